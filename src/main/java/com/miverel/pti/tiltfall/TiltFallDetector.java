/*
 * Raises a tilt-fall alert when the device stays tilted beyond an angle for longer than a
 * duration. start checks the settings, then starts an Accelerometer and registers itself as its
 * listener. Each sample converts the cc vector into an angle from the Y axis. The first sample
 * above the threshold starts a wall-clock timer, and any sample at or below it cancels the timer.
 * When the tilt has lasted longer than the duration, every listener is notified and the timer is
 * rearmed.
 */
package com.miverel.pti.tiltfall;

import android.content.Context;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;

public class TiltFallDetector extends PtiDetector<TiltFallSettings, TiltFallListener> implements AccelerometerListener {

    private final static String TAG = TiltFallDetector.class.getSimpleName();
    private Accelerometer accelerometer;
    private boolean tiltDetected = false;
    private long tiltFallTime = 0;
    private Context context;

    public TiltFallDetector(Context context) {
        this.context = context;
    }

    public boolean start(int tilt, int duration) {
        boolean ret = false;
        TiltFallSettings tmpSettings = new TiltFallSettings(tilt, duration);
        if (tmpSettings.areValid()) {
            if (isRunning) {
                if (tmpSettings.equals(settings))
                    return true;
                else
                    stop();
            }
            Log.i(TAG, "Tilt fall detection is started (below " + tilt + "° during +" + duration + "s)");
            settings = tmpSettings;
            tiltDetected = false;
            accelerometer = new Accelerometer();
            if (accelerometer.startListen(context, 1, 100, 0.5)) {
                accelerometer.addListener(this);
                isRunning = true;
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean stop() {
        Log.i(TAG, "Tilt fall detection is stopped");
        if (accelerometer != null) {
            accelerometer.stopListen();
            accelerometer.removeListener(this);
            accelerometer = null;
        }
        isRunning = false;
        return true;
    }

    @Override
    public void onAccelerometerChanged(AccSample accRaw, AccSample accFilt, AccSample cc, AccSample residual) {
        // angle in degrees between the Y axis and the measured acceleration
        int angle = Math.abs((int) (Math.atan(Math.sqrt(cc.getX() * cc.getX() + cc.getZ() * cc.getZ()) / cc.getY()) * 180.0 / 3.14159));
        // A negative Y means the device is past horizontal, so the angle is mirrored into 90 to
        // 180 degrees. Example: (1, -1, 0) gives 180 - 45 = 135.
        if (cc.getY() < 0) {
            angle = 180 - angle;
        }
        Log.i(TAG, "Tilt = " + angle + "°");
        if (angle > settings.getTilt()) {
            if (!tiltDetected) {
                tiltDetected = true;
                // The start time is taken only on the transition into tilt, so the interval
                // measures continuous tilt.
                tiltFallTime = System.currentTimeMillis();
            }
            // Duration is in seconds. Example with duration 5: the alert fires on the first sample
            // more than 5000 ms after the tilt began. Clearing tiltDetected restarts timing on the
            // next sample, so alerts repeat every duration while the tilt lasts.
            if (System.currentTimeMillis() - tiltFallTime > settings.getDuration() * 1000) {
                tiltDetected = false;
                synchronized (listeners) {
                    for (TiltFallListener listener : listeners) {
                        listener.onTiltFallDetected();
                    }
                }
            }
        } else {
            tiltDetected = false;
        }
    }
}
