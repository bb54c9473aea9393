package com.miverel.esafemepro.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PermissionUtils {

    /**
     * check if runtime permission needed (for Android Marshmallow + Only)
     * @return true if Android M or later
     */
    public static boolean useRunTimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * check if only one permission has been grant
     * @return true if permission granted
     */
    public static boolean hasPermission(Activity activity, String permission) {
        boolean hasPermission = true;
        if (useRunTimePermissions()) {
            if (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                hasPermission = true;
            } else {
                hasPermission = (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
        }
        return hasPermission;
    }

    /**
     * check if all permissions have been grant
     * @param permissions varargs permissions passed as a String[]
     * @return true if all permission granted
     */
    public static boolean hasPermissions(Activity activity, String... permissions) {
        boolean granted = true;
        if (useRunTimePermissions()) {
            for (String permission : permissions) {
                if (!hasPermission(activity, permission)) {
                    granted = false;
                    break;
                }
            }
        }
        return granted;
    }

    /**
     * request permissions required
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (useRunTimePermissions()) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRational(Activity activity, String permission) {
        if (useRunTimePermissions()) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        return Build.MODEL.startsWith("FX") || GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public static boolean isLocationEnabled(Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        if (lm != null) {
            gpsEnabled  = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled =  lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return gpsEnabled || networkEnabled;
    }

    public static boolean isUsageStatsGranted(Activity activity) {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps;
            int mode = -1;
            try {
                ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
                appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
                if (appOps!= null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                applicationInfo.uid, applicationInfo.packageName);
                    } else {
                        mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                applicationInfo.uid, applicationInfo.packageName);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            hasPermission = (mode == AppOpsManager.MODE_ALLOWED);
        }
        return hasPermission;
    }

    public static boolean isPermissionOverlayGranted(Activity activity) {
        return !useRunTimePermissions() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(activity));
    }

    public static boolean isNotificationPolicyAccessGranted(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                return notificationManager.isNotificationPolicyAccessGranted();
            }
        }
        return true;
    }

    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> accessibilityService) {
        ComponentName expectedComponentName = new ComponentName(context, accessibilityService);

        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null)
            return false;

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);

            if (enabledService != null && enabledService.equals(expectedComponentName))
                return true;
        }

        return false;
    }

}
