package host;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host part: Robolectric refuses the GpsStatus listener on every SDK above 30, where Android refuses it only to apps
 * that target S or later; the app targets 29, so the phone accepts the listener (and, with no satellites, never calls it).
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
