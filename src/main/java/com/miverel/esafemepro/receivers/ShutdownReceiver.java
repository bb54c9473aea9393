/*
 * On device shutdown, sends a STOP event first, only when the PTI status preference is on. It then
 * always sends a TEL_STOP event. Both events have an empty payload, the current time and the
 * latest CurrentLocation fix. Any other action is ignored.
 */
package com.miverel.esafemepro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.CurrentLocation;
import com.miverel.esafemepro.models.Event;

import java.util.Date;

/**
 * {@code BroadcastReceiver} to handle the ACTION_SHUTDOWN event.
 */
public class ShutdownReceiver extends BroadcastReceiver {
    private static final String TAG = "ShutdownReceiver";

    /**
     * The system calls this method when it receives a broadcast Intent.
     * Only Intent.ACTION_SHUTDOWN is handled.
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Checking for a null action first keeps the equals call below from throwing.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                Log.i(TAG, "Shutdown is detected");
                // With PTI active, STOP goes out before TEL_STOP, so the PTI stop is recorded
                // ahead of the device stop.
                if (Preferences.getPtiStatus()) {
                    Event ptiEvent = new Event(Event.STOP, "".getBytes(), new Date().getTime(), 0,
                            CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                            (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                            CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    ptiEvent.send();
                }
                // Sent whatever the PTI status, so every detected shutdown produces a TEL_STOP
                // event.
                Event shutdownEvent = new Event(Event.TEL_STOP, "".getBytes(), new Date().getTime(), 0,
                        CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                        (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                        CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                shutdownEvent.send();
            }
        }
    }
}
