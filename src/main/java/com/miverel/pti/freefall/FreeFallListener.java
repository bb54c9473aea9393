package com.miverel.pti.freefall;

// Called when free fall is detected
public interface FreeFallListener {
  void onFreeFallDetected();
}
