/*
 * Supplies locations from the platform GPS provider by registering itself as the platform location
 * and GPS status listener and relaying GPS enable/disable events and each non-null fix to the base
 * class listeners. The constructor records whether GPS is on. The first start reports that
 * recorded state once and then clears it, so later starts report nothing and rely on provider
 * callbacks. A start with changed parameters stops the running registration before making a new
 * one.
 */
package com.miverel.esafemepro.managers.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.widget.Toast;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.utils.Log;

public class LocationManagerFrmk extends LocationManager implements LocationListener, GpsStatus.Listener {
    private static final String TAG = LocationManagerFrmk.class.getSimpleName();

    private final Context context;
    /**
     * 1 means GPS was on at construction, 0 off, -1 already reported; a null location service
     * leaves the default 0, so the first start reports providers disabled.
     */
    private int initGps;

    public LocationManagerFrmk(Context context) {
        this.context = context;
        android.location.LocationManager locationManager = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                initGps = 1;
            } else {
                initGps = 0;
            }
        }
    }

    @Override
    public boolean startLocationUpdates(int interval, int accuracy) {
        if (interval <= 0) return false;

        if (isRunning) {
            // Only an identical pair skips the restart: running with (10, 5) and called with (10,
            // 5) returns true untouched, while (20, 5) stops and re-registers.
            if ((this.interval == interval) && (this.accuracy == accuracy)) {
                return true;            // the location updates are started with same parameters.
            } else {
                stopLocationUpdates();  // the location updates are already started : stop the updates
            }
        }

        Log.i(TAG, "Start location updates with update interval=" + interval +"s");
        this.interval = interval;
        this.accuracy = accuracy;

        if (initGps == 0) { // location providers not enabled
            synchronized (listeners) {
                for(ILocationListener listener : listeners)
                    listener.onLocationProvidersDisabled();
            }
        } else if (initGps == 1) { // location providers enabled
            synchronized (listeners) {
                for(ILocationListener listener : listeners)
                    listener.onLocationProvidersEnabled();
            }
        }

        // -1 matches neither branch above, so the initial state is announced only once.
        initGps = -1;

        android.location.LocationManager locationManager = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                // request location updates
                locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, interval * 1000, accuracy, this);
                locationManager.addGpsStatusListener(this);
            } catch(SecurityException ex) {
                // Without permission the call returns false with isRunning still false, though
                // interval, accuracy and initGps were already updated.
                Toast.makeText(context, R.string.application_not_allowed_position, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Also reached when the service lookup returned null, in which case nothing was
        // registered.
        isRunning = true;
        return true;
    }

    @Override
    public boolean stopLocationUpdates() {
        Log.i(TAG, "Stop location updates");

        android.location.LocationManager locationManager = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeGpsStatusListener(this);
            try {
                // Failures here are printed and swallowed, so stop always clears isRunning and
                // returns true.
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        isRunning = false;
        return true;
    }

    @Override
    public boolean isLocationEnabled() {
        // Always true whatever the provider state; the real state reaches callers only through the
        // listener callbacks.
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            synchronized (listeners) {
                for (ILocationListener listener : listeners)
                    listener.onLocationUpdated(location);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only GPS provider changes are forwarded; other providers are ignored.
        if (provider.equals(android.location.LocationManager.GPS_PROVIDER)) {
            synchronized (listeners) {
                for(ILocationListener listener : listeners)
                    listener.onLocationProvidersDisabled();
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals(android.location.LocationManager.GPS_PROVIDER)) {
            synchronized (listeners) {
                for (ILocationListener listener : listeners)
                    listener.onLocationProvidersEnabled();
            }
        }
    }

    /**
     * Registered as a GPS status listener in start, but status events are ignored.
     */
    @Override
    public void onGpsStatusChanged(int event) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
}
