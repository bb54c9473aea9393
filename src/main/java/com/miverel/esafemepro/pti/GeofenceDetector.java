/*
 * Watches location updates and tells registered listeners when the device leaves every configured
 * area of type 2 or enters any configured area of type 1. Each update runs two separate checks
 * against up to five circular areas held in the shared GeofenceParameters. Each check sorts the
 * position as inside, outside, or within a band of width getUndefArea() on either side of the
 * radius. Two flags give hysteresis: an event fires once, and re-arms only after a later update
 * returns the calm state. Between start() and stop() the detector is registered with the
 * LocationManager, which drives onLocationUpdated.
 */
package com.miverel.esafemepro.pti;

import android.location.Location;
import android.util.Log;

import com.miverel.esafemepro.managers.location.LocationManager;
import com.miverel.esafemepro.models.GeofenceParameters;

import java.util.ArrayList;
import java.util.List;

public class GeofenceDetector implements LocationManager.ILocationListener {

    /**
     * Callbacks run on whatever thread delivers the location update, while the listener list lock
     * is held, so they should return quickly and must not block on that list from another thread.
     */
    public interface IGeofenceListener{
        void onGeofenceInDetected();
        void onGeofenceOutDetected();
    }

    private static final String TAG = GeofenceDetector.class.getSimpleName();
    /**
     * Only ever read in this class, and read afresh on every update, so changes made through
     * getParameters() take effect on the next location.
     */
    private GeofenceParameters mParameters;
    private final List<IGeofenceListener> listeners;
    private LocationManager locationManager;
    /**
     * Set when an "in" event has fired; cleared only when checkAreaIn returns 0, so a position in
     * the band leaves it as it was.
     */
    private boolean isGeofenceIn;
    /**
     * Set when an "out" event has fired; cleared only when checkAreaOut returns 0, so a position
     * in the band leaves it as it was.
     */
    private boolean isGeofenceOut;

    public GeofenceDetector(LocationManager locationManager) {
        mParameters = new GeofenceParameters();
        listeners = new ArrayList<>();
        this.locationManager = locationManager;
    }
    /**
     * Returns the held instance itself, not a copy, so callers configure areas by changing this
     * object.
     */
    public final GeofenceParameters getParameters(){
        synchronized (this) {
            return mParameters;
        }
    }

    /**
     * Guarded by the same lock the dispatch loops hold, so adding a listener during a callback on
     * another thread waits until the loop ends.
     */
    public final void addListener(IGeofenceListener listener){
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IGeofenceListener listener){
        synchronized (listeners){
            listeners.remove(listener);
        }
    }


    /**
     * Both flags are reset first, so a position already inside or outside when tracking starts
     * fires its event on the first update.
     */
    public void start(){
        Log.i(TAG, "Start geofence");

        isGeofenceIn = false;
        isGeofenceOut = false;
        if(locationManager != null){
            locationManager.addListener(this);
        }
    }

    /**
     * Flags are left as they are; the next start() clears them.
     */
    public void stop(){
        Log.i(TAG, "Stop geofence");
        if(locationManager != null){
            locationManager.removeListener(this);
        }
    }

    /**
     * A null location is ignored. The out check runs before the in check, so one update can fire
     * both events, out first. A result of 1 (the band) leaves each flag unchanged, which stops
     * repeated events while the position moves to and fro across an edge.
     */
    @Override
    public void onLocationUpdated(Location location) {
        if(location != null){
            int areaOut = checkAreaOut(location);
            if(areaOut == 2){
                if(!isGeofenceOut){
                    isGeofenceOut = true;
                    synchronized(listeners){
                        for(IGeofenceListener listener : listeners){
                            listener.onGeofenceOutDetected();
                        }
                    }
                }
            }
            else if(areaOut == 0){
                // Re-arms the out event only when checkAreaOut reports a calm state, either inside
                // an area or no areas configured.
                isGeofenceOut = false;
            }

            // Runs whatever the out result was.
            int areaIn = checkAreaIn(location);
            if(areaIn == 2){
                if(!isGeofenceIn){
                    isGeofenceIn  = true;

                    synchronized(listeners){
                        for(IGeofenceListener listener : listeners){
                            listener.onGeofenceInDetected();
                        }
                    }
                }
            }
            else if(areaIn == 0){
                // Re-arms the in event once the position is clear of every type 1 area, or none
                // are configured.
                isGeofenceIn = false;
            }
        }
    }

    @Override
    public void onLocationProvidersEnabled() {

    }

    @Override
    public void onLocationProvidersDisabled() {

    }

    /**
     * Returns 2 when the position is beyond the band of every eligible type 2 area, 0 when it is
     * well inside at least one or none are eligible, and 1 otherwise. The five area blocks are
     * identical apart from the area accessor.
     */
    private int checkAreaOut(Location currentLocation){
        // One buffer is shared by all five distance calls. Each call writes result[0] before it is
        // read, so no value carries over between areas.
        float result[] = new float[]{0};
        boolean isAlert1, isAlert2, isAlert3, isAlert4, isAlert5;
        isAlert1 = isAlert2 = isAlert3 = isAlert4 = isAlert5 = false;
        int alertCount = 0;
        int nbZoneOutsideCount = 0;
        // An area counts only if its radius is positive, the band is smaller than the radius and
        // the type matches. For example, a band of 20 with a radius of 15 skips the area, because
        // the inner edge would be negative.
        if (mParameters.getArea1().getRadius() > 0 && mParameters.getUndefArea() < mParameters.getArea1().getRadius() && mParameters.getArea1().getType() == 2) {
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), mParameters.getArea1().getLatitude(), mParameters.getArea1().getLongitude(), result);
            alertCount++;
            // The distance is cast to int, which drops any fraction. With radius 100 and band 20,
            // a distance of 79.9 becomes 79 and counts as inside, 80.7 becomes 80 and falls in the
            // band, and anything above 120 after truncation counts as outside.
            if ((int) result[0] < mParameters.getArea1().getRadius() - mParameters.getUndefArea()) {
                isAlert1 = true;
            } else if ((int) result[0] > mParameters.getArea1().getRadius() + mParameters.getUndefArea()) {
                isAlert1 = false;
                nbZoneOutsideCount++;
            } else {
                isAlert1 = false;
            }
        }
        if (mParameters.getArea2().getRadius() > 0 && mParameters.getUndefArea() < mParameters.getArea2().getRadius() && mParameters.getArea2().getType() == 2) {
            alertCount++;
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), mParameters.getArea2().getLatitude(), mParameters.getArea2().getLongitude(), result);
            if ((int) result[0] < mParameters.getArea2().getRadius() - mParameters.getUndefArea()) {
                isAlert2 = true;
            } else if ((int) result[0] > mParameters.getArea2().getRadius() + mParameters.getUndefArea()) {
                isAlert2 = false;
                nbZoneOutsideCount++;
            } else {
                isAlert2 = false;
            }
        }

        if (mParameters.getArea3().getRadius() > 0 && mParameters.getUndefArea() < mParameters.getArea3().getRadius() && mParameters.getArea3().getType() == 2) {
            alertCount++;
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), mParameters.getArea3().getLatitude(), mParameters.getArea3().getLongitude(), result);
            if ((int) result[0] < mParameters.getArea3().getRadius() - mParameters.getUndefArea()) {
                isAlert3 = true;
            } else if ((int) result[0] > mParameters.getArea3().getRadius() + mParameters.getUndefArea()) {
                isAlert3 = false;
                nbZoneOutsideCount++;
            } else {
                isAlert3 = false;
            }
        }

        if (mParameters.getArea4().getRadius() > 0 && mParameters.getUndefArea() < mParameters.getArea4().getRadius() && mParameters.getArea4().getType() == 2) {
            alertCount++;
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), mParameters.getArea4().getLatitude(), mParameters.getArea4().getLongitude(), result);
            if ((int) result[0] < mParameters.getArea4().getRadius() - mParameters.getUndefArea()) {
                isAlert4 = true;
            } else if ((int) result[0] > mParameters.getArea4().getRadius() + mParameters.getUndefArea()) {
                isAlert4 = false;
                nbZoneOutsideCount++;
            } else {
                isAlert4 = false;
            }
        }

        if (mParameters.getArea5().getRadius() > 0 && mParameters.getUndefArea() < mParameters.getArea5().getRadius() && mParameters.getArea5().getType() == 2) {
            alertCount++;
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), mParameters.getArea5().getLatitude(), mParameters.getArea5().getLongitude(), result);
            if ((int) result[0] < mParameters.getArea5().getRadius() - mParameters.getUndefArea()) {
                isAlert5 = true;
            } else if ((int) result[0] > mParameters.getArea5().getRadius() + mParameters.getUndefArea()) {
                isAlert5 = false;
                nbZoneOutsideCount++;
            } else {
                isAlert5 = false;
            }
        }


        // For example, with two eligible areas, outside both gives 2, inside one gives 0, and one
        // outside plus one in the band gives 1.
        if (alertCount > 0) {
            if (alertCount == nbZoneOutsideCount) {
                //We are outside of every alerted area
                return 2;
            } else if (isAlert1 || isAlert2 || isAlert3 || isAlert4 || isAlert5) {
                //We are in an alerted zone so right now everything's fine
                return 0;
            } else {
                //We are outside of an alerted area but still in an undefined one
                return 1;
            }
        } else {
            //No alerted areas defined
            return 0;
        }
    }

    /**
     * Mirrors checkAreaOut for type 1 areas, with the priority reversed: it returns 2 when the
     * position is well inside any eligible area, 0 only when it is beyond the band of all of them
     * or none are eligible, and 1 otherwise.
     */
    private int checkAreaIn(Location currentLocation){
        float result[] = new float[]{0};
        boolean isAlert1, isAlert2, isAlert3, isAlert4, isAlert5;
        isAlert1 = isAlert2 = isAlert3 = isAlert4 = isAlert5 = false;
        int alertCount = 0;
        int nbZoneOutsideCount = 0;
        // Same eligibility test and the same truncated distance bands as checkAreaOut, but the
        // type must be 1.
        if (mParameters.getArea1().getRadius() > 0 && mParameters.getUndefArea() < mParameters.getArea1().getRadius() && mParameters.getArea1().getType() == 1) {
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), mParameters.getArea1().getLatitude(), mParameters.getArea1().getLongitude(), result);
            alertCount++;
            if ((int) result[0] < mParameters.getArea1().getRadius() - mParameters.getUndefArea()) {
                isAlert1 = true;
            } else if ((int) result[0] > mParameters.getArea1().getRadius() + mParameters.getUndefArea()) {
                isAlert1 = false;
                nbZoneOutsideCount++;
            } else {
                isAlert1 = false;
            }
        }
        if (mParameters.getArea2().getRadius() > 0 && mParameters.getUndefArea() < mParameters.getArea2().getRadius() && mParameters.getArea2().getType() == 1) {
            alertCount++;
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), mParameters.getArea2().getLatitude(), mParameters.getArea2().getLongitude(), result);
            if ((int) result[0] < mParameters.getArea2().getRadius() - mParameters.getUndefArea()) {
                isAlert2 = true;
            } else if ((int) result[0] > mParameters.getArea2().getRadius() + mParameters.getUndefArea()) {
                isAlert2 = false;
                nbZoneOutsideCount++;
            } else {
                isAlert2 = false;
            }
        }

        if (mParameters.getArea3().getRadius() > 0 && mParameters.getUndefArea() < mParameters.getArea3().getRadius() && mParameters.getArea3().getType() == 1) {
            alertCount++;
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), mParameters.getArea3().getLatitude(), mParameters.getArea3().getLongitude(), result);
            if ((int) result[0] < mParameters.getArea3().getRadius() - mParameters.getUndefArea()) {
                isAlert3 = true;
            } else if ((int) result[0] > mParameters.getArea3().getRadius() + mParameters.getUndefArea()) {
                isAlert3 = false;
                nbZoneOutsideCount++;
            } else {
                isAlert3 = false;
            }
        }

        if (mParameters.getArea4().getRadius() > 0 && mParameters.getUndefArea() < mParameters.getArea4().getRadius() && mParameters.getArea4().getType() == 1) {
            alertCount++;
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), mParameters.getArea4().getLatitude(), mParameters.getArea4().getLongitude(), result);
            if ((int) result[0] < mParameters.getArea4().getRadius() - mParameters.getUndefArea()) {
                isAlert4 = true;
            } else if ((int) result[0] > mParameters.getArea4().getRadius() + mParameters.getUndefArea()) {
                isAlert4 = false;
                nbZoneOutsideCount++;
            } else {
                isAlert4 = false;
            }
        }

        if (mParameters.getArea5().getRadius() > 0 && mParameters.getUndefArea() < mParameters.getArea5().getRadius() && mParameters.getArea5().getType() == 1) {
            alertCount++;
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), mParameters.getArea5().getLatitude(), mParameters.getArea5().getLongitude(), result);
            if ((int) result[0] < mParameters.getArea5().getRadius() - mParameters.getUndefArea()) {
                isAlert5 = true;
            } else if ((int) result[0] > mParameters.getArea5().getRadius() + mParameters.getUndefArea()) {
                isAlert5 = false;
                nbZoneOutsideCount++;
            } else {
                isAlert5 = false;
            }
        }


        // Being inside is checked first, so one area inside outweighs any number of areas outside.
        // For example, with three eligible areas where one is inside and two are outside, the
        // result is 2.
        if (alertCount > 0) {
            if (isAlert1 || isAlert2 || isAlert3 || isAlert4 || isAlert5) {
                //We are in a forbidden zone
                return 2;
            }else if (alertCount == nbZoneOutsideCount) {
                //Everything's fine
                return 0;
            } else {
                //We are outside of a forbidden area but still in an undefined one
                return 1;
            }
        } else {
            //No forbidden areas defined
            return 0;
        }

    }
}
