/*
 * Holds the free-fall threshold, which is compared with each residual axis, and the duration in
 * milliseconds. Equality also requires the base class equals, and areValid accepts only strictly
 * positive values for both.
 */
package com.miverel.pti.freefall;

import com.miverel.pti.PtiDetectorSettings;

public class FreeFallSettings extends PtiDetectorSettings {

  private int threshold;
  private int duration;

  public int getThreshold() {
    return threshold;
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  public int getDuration() {
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public FreeFallSettings(int threshold, int duration) {
    this.threshold = threshold;
    this.duration = duration;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) &&
        ((FreeFallSettings)o).threshold == threshold && ((FreeFallSettings)o).duration == duration;
  }

  @Override
  public boolean areValid() {
    // Zero or negative values are refused, so FreeFallDetector.start returns false for them.
    return threshold > 0 && duration > 0;
  }
}
