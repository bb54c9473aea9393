/*
 * Watches accelerometer residuals and tells each FreeFallListener when all three axes stay below a
 * threshold for longer than a duration in milliseconds. start validates and stores the settings,
 * creates an Accelerometer and registers this object as its listener. onAccelerometerChanged then
 * runs per sample and keeps in freeFallTime the moment the low-acceleration phase began, with 0
 * meaning none. stop releases the accelerometer.
 */
package com.miverel.pti.freefall;

import android.content.Context;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;

public class FreeFallDetector extends PtiDetector<FreeFallSettings, FreeFallListener> implements AccelerometerListener {

  private final static String TAG = FreeFallDetector.class.getSimpleName();

  private Context context;
  private long freeFallTime = 0;
  private Accelerometer accelerometer;

  public FreeFallDetector(Context context) {
    this.context = context;
  }

  public boolean start(int threshold, int duration) {

    FreeFallSettings newSettings = new FreeFallSettings(threshold, duration);
    if (!newSettings.areValid()) {
      return false;
    }
    // Restarting with identical settings does nothing and returns true; different settings stop
    // the running accelerometer first.
    if (isRunning) {
      if (newSettings.equals(settings)) {
        return true;
      }
      stop();
    }
    Log.i(TAG, "Free fall detection is started");
    settings = newSettings;
    freeFallTime = 0;
    accelerometer = new Accelerometer();
    // If the accelerometer cannot start, false is returned with the new settings already stored
    // and isRunning left false.
    if (!accelerometer.startListen(context, 1, 100, 0.5)) {
      return false;
    }
    accelerometer.addListener(this);
    isRunning = true;
    return true;
  }

  @Override
  public boolean stop() {
    Log.i(TAG, "Free fall detection is stopped");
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
    if ((Math.abs(residual.getX()) < settings.getThreshold()) && (Math.abs(residual.getY()) < settings.getThreshold()) &&
        (Math.abs(residual.getZ()) < settings.getThreshold())) {
      // Only the first quiet sample sets the start time, so later quiet samples extend the same
      // phase instead of restarting it.
      if (freeFallTime == 0) {
        freeFallTime = System.currentTimeMillis();
      }
    } else {
      freeFallTime = 0;
    }
    // Setting freeFallTime to now after firing means a continuing fall signals again after each
    // further duration; with duration 300 it fires at roughly 300, 600 and 900 ms.
    if (freeFallTime != 0 && (System.currentTimeMillis() - freeFallTime > settings.getDuration())) {
      freeFallTime = System.currentTimeMillis();
      // Signal free fall occurrence
      synchronized (listeners) {
        for (FreeFallListener listener : listeners) {
          listener.onFreeFallDetected();
        }
      }
    }
  }
}
