/*
 * Supplies locations from the Google Play services fused provider. Start reports the current
 * provider state, registers a receiver that reports only later changes of that state, delivers the
 * last known fix, then requests periodic high-accuracy updates whose batches are relayed fix by
 * fix. A second receiver watches for replacement of the Play services package and re-issues the
 * same request, polling every five seconds while services are unavailable. Stop removes the
 * updates, both receivers and the poll timer. The restarts reuse the request and callback fields,
 * so a start must have set them first.
 */
package com.miverel.esafemepro.managers.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.miverel.esafemepro.utils.Log;

public class LocationManagerGms extends LocationManager {
    private static final String TAG = LocationManagerGms.class.getSimpleName();

    private final Context context;
    private final FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private LocationProviderReceiver locationProviderReceiver;
    private GmsPackageReceiver gmsPackageReceiver;

    /**
     * Last state reported to listeners; the provider receiver compares against it so it fires only
     * on a change.
     */
    private boolean locationEnabled;
    private CountDownTimer timerCheckPlayServices;

    public LocationManagerGms(Context context) {
        this.context = context;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        locationEnabled = false;
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean startLocationUpdates(int interval, int accuracy) {
        if (interval <= 0) return false;

        if (isRunning) {
            // Only the interval is compared: a call with the same interval but another accuracy
            // returns true and keeps the old accuracy.
            if (this.interval == interval) {
                return true;            // the location updates are started with same parameters.
            } else {
                stopLocationUpdates();  // the location updates are already started : stop the updates
            }
        }

        Log.d(TAG, "Start location updates with update interval=" + interval +"s");
        this.interval = interval;
        this.accuracy = accuracy;

        if (isLocationEnabled()) {
            locationEnabled = true;
            synchronized (listeners) {
                for(ILocationListener listener : listeners)
                    listener.onLocationProvidersEnabled();
            }
        } else {
            locationEnabled = false;
            synchronized (listeners) {
                for(ILocationListener listener : listeners)
                    listener.onLocationProvidersDisabled();
            }
        }

        // The null check keeps repeated starts from registering the receiver twice; stop clears it
        // so the next start registers again.
        if (locationProviderReceiver == null) {
            locationProviderReceiver = new LocationProviderReceiver();
            context.registerReceiver(locationProviderReceiver, new IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION));
        }

        // Either fine or coarse permission is enough; with neither, the call returns false with
        // the provider receiver already registered and isRunning false.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // get last location
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                // The last known location can be null when the device has no cached fix, and then
                // nothing is sent.
                if (location != null) {
                    synchronized (listeners) {
                        for(ILocationListener listener : listeners)
                            listener.onLocationUpdated(location);
                    }
                }
            });
        } else {
            return false;
        }

        // An interval of 10 s becomes 10000 ms; the 1000 ms fastest interval lets fixes arrive as
        // often as once a second. The accuracy argument is not used here, since priority is always
        // high accuracy.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(interval * 1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.d(TAG, "new location is detected");
                // One result may carry several fixes; each is forwarded in order to every
                // listener.
                for (Location location : locationResult.getLocations()) {
                    synchronized (listeners) {
                        for (ILocationListener listener : listeners)
                            listener.onLocationUpdated(location);
                    }
                }
            }
        };

        // request location updates
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

        // The package replaced broadcast carries a package: URI, so the filter needs that data
        // scheme to match it.
        if (gmsPackageReceiver == null) {
            gmsPackageReceiver = new GmsPackageReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
            intentFilter.addDataScheme("package");
            context.registerReceiver(gmsPackageReceiver, intentFilter );
        }

        isRunning = true;
        return true;
    }

    @Override
    public boolean stopLocationUpdates() {
        Log.d(TAG, "Stop location updates");

        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        // Stop and unregister the BroadcastReceivers:
        if (locationProviderReceiver != null) {
            // Unregistering a receiver that is not registered throws, so the field is nulled to
            // keep a second stop from unregistering again.
            context.unregisterReceiver(locationProviderReceiver);
            locationProviderReceiver = null;
        }

        if (gmsPackageReceiver != null) {
            context.unregisterReceiver(gmsPackageReceiver);
            gmsPackageReceiver = null;
        }

        if (timerCheckPlayServices != null)
            timerCheckPlayServices.cancel();

        isRunning = false;
        return true;
    }

    @Override
    public boolean isLocationEnabled() {
        android.location.LocationManager locationManager = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            // Each provider is queried in its own try, so a failing query leaves only that flag
            // false; a null service makes both fail and reports disabled.
            gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {};
        try {
            networkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {};

        if ((gpsEnabled) || (networkEnabled)) {
            return true;
        }

        return false;
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS, such as missing, updating or disabled, counts as
        // unavailable.
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            return false;
        } else {
            return true;
        }
    }

    private void startTimer() {
        // Cancelling the previous timer keeps at most one poll running.
        if (timerCheckPlayServices != null) timerCheckPlayServices.cancel();

        // A Long.MAX_VALUE duration means onFinish is never reached in practice; it ticks every
        // 5000 ms until services answer SUCCESS, then cancels itself and re-issues the stored
        // request.
        timerCheckPlayServices = new CountDownTimer(Long.MAX_VALUE, 5000) {
            @SuppressLint("MissingPermission")
            @Override
            public void onTick(long millisUntilFinished) {
                if (checkPlayServices()) {
                    timerCheckPlayServices.cancel();
                    timerCheckPlayServices = null;
                    Log.d(TAG, "Restart location updates");
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                }
            }
            @Override
            public void onFinish() { }
        }.start();
    }

    private class LocationProviderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PROVIDERS_CHANGED fires for any provider change, so turning GPS off while network
            // stays on sends nothing; only an overall on/off transition reaches listeners.
            if (isLocationEnabled()) {
                if (!locationEnabled) {
                    Log.d(TAG, "location is enabled");
                    locationEnabled = true;
                    synchronized (listeners) {
                        for(ILocationListener listener : listeners)
                            listener.onLocationProvidersEnabled();
                    }
                }
            } else {
                if (locationEnabled) {
                    Log.d(TAG, "location is disabled");
                    locationEnabled = false;
                    synchronized (listeners) {
                        for(ILocationListener listener : listeners)
                            listener.onLocationProvidersDisabled();
                    }
                }
            }
        }
    }

    // Restarts the location updates when the Google Play services package is replaced,
    // or waits until Play services are available again.
    private class GmsPackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only replacement of the Play services package is acted on; other packages are
            // ignored.
            if (intent.getData() != null && intent.getData().toString().contains("com.google.android.gms")) {
                if (checkPlayServices()) {
                    Log.d(TAG, "Restart location updates");
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                } else {
                    startTimer();
                }
            }
        }
    }
}
