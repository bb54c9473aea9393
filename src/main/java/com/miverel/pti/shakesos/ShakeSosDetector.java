/*
 * Detects a series of shake peaks in the X component of the accelerometer residual signal. start
 * resets a 50-entry sample buffer and the peak state, then starts an Accelerometer and registers
 * itself as its listener. Each sample is stored, and the sample before it is tested as a local
 * maximum above the high level. Peaks are counted only when their spacing lies between the minimum
 * and maximum distances, and listeners are notified once nbPeaks are reached. Every sample is also
 * sent to the listeners as a semicolon-separated log line.
 */
package com.miverel.pti.shakesos;

import android.content.Context;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;
import com.miverel.pti.common.RotatingBufferIndex;

import java.util.Arrays;

public class ShakeSosDetector extends PtiDetector<ShakeSosSettings, ShakeSosListener> implements AccelerometerListener {

    private final static String TAG = ShakeSosDetector.class.getSimpleName();
    /**
     * Size of the buffer of residual X values; each sample reads only three neighbouring entries.
     */
    private static final int NUMBER_OF_SAMPLES = 50;
    private Accelerometer accelerometer;
    /**
     * sampleIndex marks where the next sample is written. localIndex is a second cursor set one
     * behind it to examine the candidate peak.
     */
    private RotatingBufferIndex sampleIndex = new RotatingBufferIndex();
    private RotatingBufferIndex localIndex = new RotatingBufferIndex();
    private float[] accPeaks = new float[NUMBER_OF_SAMPLES];
    private long peakTimeStamp;
    private boolean firstPeakDetected;
    private int peaksCounter;
    private Context context;

    public ShakeSosDetector(Context context) {
        this.context = context;
    }

    /**
     * Follows the same restart rule as the other detectors: equal settings while running return
     * true, and different ones stop first. areValid here accepts any settings. If the
     * accelerometer fails to start, the method returns false and isRunning stays false, although
     * the new settings are already stored.
     */
    public boolean start(ShakeSosSettings aSettings) {
        boolean ret = false;
        if (aSettings.areValid()) {
            if (isRunning) {
                if (aSettings.equals(settings))
                    return true;
                else
                    stop();
            }
            settings = aSettings;
            sampleIndex.setBufferSize(NUMBER_OF_SAMPLES);
            localIndex.setBufferSize(NUMBER_OF_SAMPLES);
            sampleIndex.setCurrent(0);
            localIndex.setCurrent(0);
            Arrays.fill(accPeaks, 0);
            peakTimeStamp = 0;
            firstPeakDetected = false;
            peaksCounter = 0;
            accelerometer = new Accelerometer();
            if (accelerometer.startListen(context, 0, 100, 0.5)) {
                accelerometer.addListener(this);
                Log.i(TAG, "SOS by shaking is started (high level = " + settings.getHighLevel() + "/minPeakDistance = " + settings.getMinPeakDistance() + "ms)/maxPeakDistance = " + settings.getMaxPeakDistance() + "ms)");
                isRunning = true;
                ret = true;
            }

        }
        return ret;
    }

    @Override
    public boolean stop() {
        Log.i(TAG, "SOS by shaking is stopped");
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
        // loads samples
        long timeStamp = accRaw.getTimestamp();
        accPeaks[sampleIndex.current()] = residual.getX();
        // detects peak
        localIndex.setCurrent(sampleIndex.shiftedIndex(-1));
        if (accPeaks[localIndex.current()] > settings.getHighLevel() && accPeaks[localIndex.current()] > accPeaks[localIndex.shiftedIndex(-1)] && accPeaks[localIndex.current()] > accPeaks[localIndex.shiftedIndex(+1)]) {
            if (firstPeakDetected) {
                // the peak is taken into account only if it is in a time range from the previous peak
                if (timeStamp - peakTimeStamp > settings.getMinPeakDistance() && timeStamp - peakTimeStamp < settings.getMaxPeakDistance()) {
                    peaksCounter++;
                    peakTimeStamp = timeStamp;
                    Log.i(TAG, "peak is detected " + peaksCounter);
                    // detection of a valid series of peaks
                    if (peaksCounter >= settings.getNbPeaks()) {
                        synchronized (listeners) {
                            for (ShakeSosListener listener : listeners) {
                                listener.onShakeSosDetected();
                            }
                        }
                        firstPeakDetected = false;
                        peaksCounter = 0;
                    }
                }
            } else {
                firstPeakDetected = true;
                peaksCounter = 1;
                Log.i(TAG, "peak is detected " + peaksCounter);
                peakTimeStamp = timeStamp;
            }
        }
        // This check runs on every sample, so a series lapses once no accepted peak arrives within
        // maxPeakDistance of the last one.
        if (timeStamp - peakTimeStamp > settings.getMaxPeakDistance()) {
            firstPeakDetected = false;
            peaksCounter = 0;
        }
        // The write position advances only after the peak check, which relies on the newest sample
        // sitting at the current index.
        sampleIndex.increment();
        synchronized (listeners) {
            for (ShakeSosListener listener : listeners) {
                // Log line format is timestamp, raw X, residual X and current peak count,
                // separated by semicolons and ended by CRLF.
                listener.onShakeSosLog(timeStamp + ";" + accRaw.getX() + ";" + residual.getX() + ";" + peaksCounter + "\r\n");
            }
        }

    }
}
