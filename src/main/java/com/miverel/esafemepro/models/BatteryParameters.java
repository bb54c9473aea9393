/*
 * Holds two battery percentage thresholds, 20 for low and 98 for full by default. The setters
 * store any int as given, with no range check.
 */
package com.miverel.esafemepro.models;

public class BatteryParameters
{
    private int threshold = 20;                      // low battery threshold (percentage)
    private int thresholdFull = 98;                  // full battery threshold (percentage)

    ///////////////////////////// GETTERS / SETTERS ////////////////////////////

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThresholdFull(int thresholdFull) {
        this.thresholdFull = thresholdFull;
    }

    public int getThresholdFull() {
        return thresholdFull;
    }
}
