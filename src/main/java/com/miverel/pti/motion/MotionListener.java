package com.miverel.pti.motion;

// Called when motion is detected
public interface MotionListener {
  void onMotionDetected();
}
