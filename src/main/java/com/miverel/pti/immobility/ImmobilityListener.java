package com.miverel.pti.immobility;

// Called when inactivity is detected
public interface ImmobilityListener {
  void onImmobilityDetected();
}
