/*
 * Raises a screen SOS when the screen is switched on or off a set number of times with no gap
 * between toggles longer than a timeout. start builds and checks the settings, then registers a
 * receiver for screen on and off broadcasts. Each broadcast increments cntScreenOnOff; below the
 * threshold it restarts a countdown whose expiry resets the count, and at the threshold it resets
 * the count and notifies every listener. The receiver and the timer callback share cntScreenOnOff,
 * and stop unregisters the receiver and cancels the timer.
 */
package com.miverel.pti.screensos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.util.Log;

import com.miverel.pti.PtiDetector;

public class ScreenSosDetector extends PtiDetector<ScreenSosSettings, ScreenSosListener> {

    private final static String TAG = ScreenSosDetector.class.getSimpleName();
    private int cntScreenOnOff = 0;
    private CountDownTimer timer;
    private ScreenOnOffReceiver screenOnOffReceiver;
    private Context context;

    public ScreenSosDetector(Context context) {
        this.context = context;
    }

    /**
     * Returns false and changes nothing when counter or timeout is not positive. If already
     * running with equal settings it returns true and keeps the current count; with different
     * settings it stops first, so only one receiver is ever registered. Example: start(3, 5000)
     * twice leaves the first registration in place.
     */
    public boolean start(int counter, int timeout) {
        boolean ret = false;
        ScreenSosSettings tmpSettings = new ScreenSosSettings(counter, timeout);
        if (tmpSettings.areValid()) {
            if (isRunning) {
                if (tmpSettings.equals(settings))
                    return true;
                else
                    stop();
            }
            Log.i(TAG, "Screen SOS is started");
            settings = tmpSettings;
            // A fresh start forgets toggles seen under earlier settings.
            cntScreenOnOff = 0;
            timer = null;
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenOnOffReceiver = new ScreenOnOffReceiver();
            context.registerReceiver(screenOnOffReceiver, filter);
            isRunning = true;
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean stop() {
        Log.i(TAG, "Screen SOS is stopped");
        if (screenOnOffReceiver != null) {
            context.unregisterReceiver(screenOnOffReceiver);
            screenOnOffReceiver = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        isRunning = false;
        return true;
    }

    /**
     * Each toggle below the threshold cancels the pending countdown, so the window of timeout
     * milliseconds is measured from the latest toggle. Ticks every 500 ms do nothing; only
     * onFinish matters.
     */
    private void startTimer(int timeout) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(timeout, 500) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "Timeout for screen SOS is elapsed");
                // The toggles were too far apart, so counting starts again from zero.
                cntScreenOnOff = 0;

            }
        }.start();
    }

    private class ScreenOnOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_SCREEN_OFF))) {
                cntScreenOnOff++;
                Log.i(TAG, "Action Screen ON or OFF is detected: " + cntScreenOnOff);
                // Example with counter 3: the first two toggles each restart the timer, and the
                // third resets the count and notifies the listeners.
                if (cntScreenOnOff >= settings.getCounter()) {
                    cntScreenOnOff = 0;
                    synchronized (listeners) {
                        for (ScreenSosListener listener : listeners) {
                            listener.onScreenSosDetected();
                        }
                    }
                } else {
                    startTimer(settings.getTimeout());
                }
            }
        }
    }
}
