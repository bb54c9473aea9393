/*
 * Reports immobility when no motion is seen for a timeout given in minutes. start builds a
 * MotionDetector whose threshold is the scale times 0.3 (scale 2 gives 0.6), subscribes to it and
 * arms a CountDownTimer. Every motion event re-arms the timer. If the timer runs out, listeners
 * are notified and a new cycle begins. stop unsubscribes, stops the motion detector and cancels
 * the timer.
 */
package com.miverel.pti.immobility;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.motion.MotionDetector;
import com.miverel.pti.motion.MotionListener;

public class ImmobilityDetector extends PtiDetector<ImmobilitySettings, ImmobilityListener> implements MotionListener {

  private final static String TAG = ImmobilityDetector.class.getSimpleName();

  private Context context;
  private MotionDetector motionDetector;
  private CountDownTimer timer;

  public ImmobilityDetector(Context context) {
    this.context = context;
  }

  public boolean start(int timeoutInMin, int scale) {
    ImmobilitySettings newSettings = new ImmobilitySettings(timeoutInMin, scale);
    if (!newSettings.areValid()) {
      return false;
    }
    if (isRunning) {
      if (newSettings.equals(settings)) {
        return true;
      }
      stop();
    }
    Log.i(TAG, "Immobility is started (fired in " + timeoutInMin + " min)");
    settings = newSettings;
    motionDetector = new MotionDetector(context);
    motionDetector.addListener(this);
    // If motion detection cannot start, false is returned before any timer is armed.
    if (!motionDetector.start(settings.getScale() * 0.3f)) {
      return false;
    }
    // Minutes are converted to milliseconds; a 5 minute timeout gives 5 * 60 * 1000 = 300000 ms.
    startTimer(settings.getTimeoutInMin() * 60 * 1000);
    isRunning = true;
    return true;
  }

  @Override
  public boolean stop() {
    Log.i(TAG, "Immobility is stopped");
    if (motionDetector != null) {
      motionDetector.removeListener(this);
      motionDetector.stop();
      motionDetector = null;
    }
    if (timer != null) {
      timer.cancel();
    }
    isRunning = false;
    return true;
  }

  @Override
  public void onMotionDetected() {
    Log.i(TAG, "Immobility is restarted (fired in " + settings.getTimeoutInMin() + " min)");

    // Motion resets the immobility countdown
    startTimer(settings.getTimeoutInMin() * 60 * 1000);
  }

  /**
   * Cancelling the previous timer first keeps a single countdown alive, so each motion pushes the
   * deadline back rather than adding a second countdown.
   */
  private void startTimer(int timeoutInMs) {
    if (timer != null) {
      timer.cancel();
    }
    // Ticks every second are ignored; only onFinish acts.
    timer = new CountDownTimer(timeoutInMs, 1000) {
      @Override
      public void onTick(long millis) {
      }

      @Override
      public void onFinish() {
        Log.i(TAG, "Timeout for immobility is elapsed");

        // Start a new immobility cycle and signal that immobility is now detected
        startTimer(settings.getTimeoutInMin() * 60 * 1000);
        synchronized (listeners) {
          for (ImmobilityListener listener : listeners) {
            listener.onImmobilityDetected();
          }
        }
      }
    }.start();
  }
}
