/*
 * Runs a repeating timer that sends onTrackDetected to every registered TrackerListener, once
 * right at start and again at the end of each interval. An optional second timer stops the tracker
 * after a set number of minutes. startForALimitedTime validates a fresh TrackerSettings, stops any
 * running session whose settings differ, then arms both timers; stop cancels them and sends
 * onTrackEnded. The listeners set, the current settings and the isRunning flag come from
 * PtiDetector and are shared with it.
 */
package com.miverel.pti.tracker;

import android.os.CountDownTimer;
import android.util.Log;

import com.miverel.pti.PtiDetector;

public class Tracker extends PtiDetector<TrackerSettings, TrackerListener> {
    private static final String TAG = Tracker.class.getSimpleName();

    /**
     * Re-created at the end of each interval, so it always holds the timer for the current
     * interval.
     */
    private CountDownTimer periodicTimer;
    private CountDownTimer durationTimer;

    // *****************************************************************************************************************
    // PUBLIC API
    // *****************************************************************************************************************

    public boolean start(int timeIntervalInS) {
        return startForALimitedTime(0, timeIntervalInS);    // 0 means no duration
    }

    public boolean startForALimitedTime(final int durationInMin, final int timeIntervalInS) {

        TrackerSettings settings = new TrackerSettings(timeIntervalInS, durationInMin);
        if (!settings.areValid()) {
            return false;
        }
        // A running tracker with equal settings is left untouched and reports success. Different
        // settings call stop first, so listeners see onTrackEnded before the new session's first
        // onTrackDetected.
        if (isRunning) {
            if (settings.equals(this.settings)) {
                return true;
            } else {
                stop();
            }
        }
        this.settings = settings;

        // Start the periodic timer...
        startPeriodicTimer(this.settings.getTimeIntervalInS() * 1000);

        String message = "Tracker is started (every " + timeIntervalInS + "s)";

        // Start the duration timer...
        if (durationInMin != 0) {
            // Minutes become milliseconds, e.g. 5 gives 300000 ms; with 0 no duration timer is
            // armed and the tracker runs until stop is called.
            startDurationTimer(durationInMin * 60 * 1000);
            message +=  " for " + durationInMin + "min";
        }

        Log.i(TAG, message);

        // Listeners get a first onTrackDetected at once, before any interval has elapsed; the lock
        // keeps the set from changing during the loop.
        synchronized (listeners) {
            for (TrackerListener listener : listeners) {
                listener.onTrackDetected();
            }
        }

        // Set last, after the timers are running and the listeners have been notified.
        isRunning = true;
        return true;
    }

    @Override
    public boolean stop() {
        // Runs and notifies listeners whether or not a session is active.
        Log.i(TAG, "Tracker is stopped");

        // Stop all timers...
        if (periodicTimer != null) {
            periodicTimer.cancel();
        }
        if (durationTimer != null) {
            durationTimer.cancel();
        }

        synchronized (listeners) {
            for (TrackerListener listener : listeners) {
                listener.onTrackEnded();
            }
        }

        isRunning = false;
        return true;
    }

    // *****************************************************************************************************************
    // PRIVATE API
    // *****************************************************************************************************************

    private void startPeriodicTimer(final long periodInMs) {
        // Stop the current periodic timer...
        if (periodicTimer != null) {
            periodicTimer.cancel();
        }

        // Start a periodic timer...
        periodicTimer = new CountDownTimer(periodInMs, 1000) {
            public void onTick(long millisUntilFinished) {
                // nothing to do for a periodic time
            }

            public void onFinish() {
                Log.i(TAG, "Periodic tracker is flagged");

                synchronized (listeners) {
                    for (TrackerListener listener : listeners) {
                        listener.onTrackDetected();
                    }
                }

                // Re-arming replaces periodicTimer with a new instance, which is why stop cancels
                // whatever the field holds at that moment.
                startPeriodicTimer(periodInMs);
            }
        }.start();
    }

    private void startDurationTimer(final long durationInMs) {
        // Stop the current duration timer...
        if (durationTimer != null) {
            durationTimer.cancel();
        }

        // Start the duration timer...
        durationTimer = new CountDownTimer(durationInMs, 1000) {
            public void onTick(long millisUntilFinished) {
                // nothing to do on tick
            }

            public void onFinish() {
                Log.i(TAG, "Tracker has expired");
                // Expiry ends the session the same way a manual stop does, cancelling the periodic
                // timer and sending onTrackEnded.
                stop();
            }
        }.start();
    }
}
