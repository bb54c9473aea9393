package com.miverel.esafemepro.utils;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.pm.PackageInfoCompat;

import java.text.Normalizer;
import java.util.List;

public class PackageUtil {

    public static int getVersionCode(Context context, String packageName) {

        long versionCode;
        try {
            versionCode = PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
        return (int) versionCode;
    }

    public static void delete(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void launch(Context context, String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
    }

    public static boolean isServiceRunning(Context context, String className) {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo r:rs) {
            if(r.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static String getForegroundTaskPackageName(Context context) {
        String currentPackageName = "";

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long currentTime = System.currentTimeMillis();
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    currentTime - 1000 * 10,
                    currentTime);

            if (stats != null) {
                // keep the most recently used package
                long lastTimeUsed = 0L;
                for (UsageStats usageStats : stats) {
                    if (usageStats.getLastTimeUsed() > lastTimeUsed) {
                        currentPackageName = usageStats.getPackageName();
                        lastTimeUsed = usageStats.getLastTimeUsed();
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo task = tasks.get(0); // current task
            if (task.topActivity != null) {
                currentPackageName = task.topActivity.getPackageName();
            }

        }
        return currentPackageName;
    }

    public static String getInstalledApplicationLabel(Context context) {
        StringBuilder applications = new StringBuilder();

        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for(ApplicationInfo packageInfo : packages) {
            applications.append(removeAccent(packageManager.getApplicationLabel(packageInfo).toString()));
            applications.append(";");
            applications.append(removeAccent(packageInfo.packageName));
            applications.append(",");
        }
        return TextUtils.isEmpty(applications.toString()) ? "": applications.substring(0, applications.length() - 1);
    }

    private static String removeAccent(String str) {
        return Normalizer.normalize(str.replaceAll("\\u00A0"," "), Normalizer.Form.NFD).replaceAll("[\\u0080-\\uFFFF]", "");
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


}
