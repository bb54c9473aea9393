/*
 * Base for location sources: subclasses start and stop updates with an interval and an accuracy,
 * and push provider on/off changes and new fixes to the registered listeners. The list is shared
 * with subclasses and locked on itself whenever it is changed or walked.
 */
package com.miverel.esafemepro.managers.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationManager {

    protected int interval;
    protected int accuracy;
    protected boolean isRunning = false;
    /**
     * Duplicates are kept, so a listener added twice gets every event twice; remove drops one
     * occurrence per call.
     */
    protected final List<ILocationListener> listeners = new ArrayList<>();

    public interface ILocationListener {      // interface of objects which will receive location updates.
        void onLocationProvidersEnabled();
        void onLocationProvidersDisabled();
        void onLocationUpdated(Location location);
    }

    public final void addListener(ILocationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ILocationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public abstract boolean startLocationUpdates(int interval, int accuracy);
    public abstract boolean stopLocationUpdates();
    public abstract boolean isLocationEnabled();
}
