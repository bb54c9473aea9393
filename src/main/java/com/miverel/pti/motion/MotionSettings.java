/*
 * Holds the motion threshold that MotionDetector compares with the mean residual magnitude.
 * areValid rejects thresholds below 0.1, and equals compares the threshold exactly after the base
 * check.
 */
package com.miverel.pti.motion;

import com.miverel.pti.PtiDetectorSettings;

public class MotionSettings extends PtiDetectorSettings {

  private float threshold;

  public float getThreshold() {
    return threshold;
  }

  public void setThreshold(float threshold) {
    this.threshold = threshold;
  }

  public MotionSettings(float threshold) {
    this.threshold = threshold;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && ((MotionSettings)o).threshold == threshold;
  }

  @Override
  public boolean areValid() {
    return threshold >= 0.1;
  }
}
