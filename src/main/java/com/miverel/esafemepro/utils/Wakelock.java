/*
 * Holds at most one PowerManager wake lock at a time, built with the flags passed to acquire.
 * acquire takes it with no timeout, so it stays held until release or the next acquire.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.os.PowerManager;

public class Wakelock {

    private final Context context;

    private PowerManager.WakeLock wl;

    public Wakelock(Context context) {
        this.context = context;
    }

    public void acquire(int flags) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Release the previous wake lock before replacing it
        if (wl != null && wl.isHeld())
            wl.release();

        // Get new wl
        wl = pm.newWakeLock(flags, "esafemepro:wakelock");
        wl.acquire();
    }

    public void release() {
        // Only releases a lock that is still held, so repeated calls do nothing more.
        if (wl != null && wl.isHeld())
            wl.release();
    }
}
