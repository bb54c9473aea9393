/*
 * Holds the immobility timeout in minutes and a sensitivity scale from 1 to 3, which
 * ImmobilityDetector multiplies by 0.3 to get its motion threshold. equals compares both fields
 * after the base check, and areValid enforces a positive timeout and that range.
 */
package com.miverel.pti.immobility;

import com.miverel.pti.PtiDetectorSettings;

public class ImmobilitySettings extends PtiDetectorSettings {

  private int timeoutInMin;
  private int scale;

  public int getTimeoutInMin() {
    return timeoutInMin;
  }

  public void setTimeoutInMin(int timeoutInMin) {
    this.timeoutInMin = timeoutInMin;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public ImmobilitySettings(int timeoutInMin, int scale) {
    this.timeoutInMin = timeoutInMin;
    this.scale = scale;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) &&
        ((ImmobilitySettings)o).timeoutInMin == timeoutInMin &&
        ((ImmobilitySettings)o).scale == scale;
  }

  @Override
  public boolean areValid() {
    return timeoutInMin > 0 && scale >= 1 && scale <= 3;
  }
}
