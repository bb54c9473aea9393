/*
 * Detects motion from accelerometer residuals. It averages the magnitudes of the last NB_SAMPLES
 * residual vectors held in a circular buffer and notifies listeners when that average exceeds the
 * threshold. start resets the buffer, index and reference time, then attaches to a fresh
 * Accelerometer. Each sample overwrites one slot and recomputes the mean. Notifications are spaced
 * more than OVERLOAD_FILTER_MS apart in residual timestamps, so a sustained movement yields
 * repeated but throttled events.
 */
package com.miverel.pti.motion;

import android.content.Context;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;

import java.util.Arrays;

public class MotionDetector extends PtiDetector<MotionSettings, MotionListener> implements AccelerometerListener {

  private final static String TAG = MotionDetector.class.getSimpleName();
  private final static int NB_SAMPLES = 10;
  private final static int OVERLOAD_FILTER_MS = 200;

  private Context context;
  private long lastMotionMs = 0;
  /**
   * One residual magnitude per slot, written in order from 0 to 9 and then overwritten.
   */
  private double[] energyLin = new double[NB_SAMPLES];
  private int sampleIndex;
  private Accelerometer accelerometer;

  public MotionDetector(Context context) {
    this.context = context;
  }

  public boolean start(float threshold) {
    MotionSettings newSettings = new MotionSettings(threshold);
    if (!newSettings.areValid()) {
      return false;
    }
    if (isRunning) {
      if (newSettings.equals(settings)) {
        return true;
      }
      stop();
    }
    Log.i(TAG, "Motion detection is started (threshold " + threshold + " m/s2)");
    settings = newSettings;
    sampleIndex = 0;
    lastMotionMs = 0;
    Arrays.fill(energyLin, 0.0);
    accelerometer = new Accelerometer();
    if (!accelerometer.startListen(context, 1, 100, 0.5)) {
      return false;
    }
    accelerometer.addListener(this);
    isRunning = true;
    return true;
  }

  @Override
  public boolean stop() {
    Log.i(TAG, "Motion detection is stopped");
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

    // Handle sample buffer as circular
    sampleIndex %= NB_SAMPLES;

    // Compute linear energy so that positive info on all axis is not lost
    energyLin[sampleIndex] = Math.sqrt(residual.getX() * residual.getX() +
        residual.getY() * residual.getY() + residual.getZ() * residual.getZ());

    // Sum the energy over the buffer to compare its average with the threshold
    double energy = 0;
    // Slots not yet written still hold 0 after start, so early samples are averaged with zeros; a
    // single first sample of 2.0 gives a mean of 0.2.
    for (double v : energyLin) {
      energy += v;
    }

    // The first sample only records a reference time, so no event can fire until a later sample
    // arrives more than 200 after it.
    if (lastMotionMs == 0) {
      lastMotionMs = residual.getTimestamp();
    }
    if ((energy / NB_SAMPLES) > settings.getThreshold()) {
      if ((residual.getTimestamp() - lastMotionMs) > OVERLOAD_FILTER_MS) {
        lastMotionMs = residual.getTimestamp();
        Log.i(TAG, "Motion is detected");
        // Signal motion occurrence
        synchronized (listeners) {
          for (MotionListener listener : listeners) {
            listener.onMotionDetected();
          }
        }
      }
    }
    // The index grows here and is reduced modulo NB_SAMPLES at the start of the next call.
    sampleIndex++;
  }
}
