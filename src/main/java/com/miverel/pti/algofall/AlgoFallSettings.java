/*
 * Holds a scale index and a sampling interval in milliseconds for the fall detector, compares them
 * on top of the parent's equality and checks they are in range.
 */
package com.miverel.pti.algofall;

import com.miverel.pti.PtiDetectorSettings;

public class AlgoFallSettings extends PtiDetectorSettings {

    private int scale;
    public int getScale() {
        return scale;
    }
    public void setScale(int scale) {
        this.scale = scale;
    }

    private int sampling; // ms
    public int getSampling() {
        return sampling;
    }
    public void setSampling(int sampling) {
        this.sampling = sampling;
    }

    /**
     * The start method relies on this to tell whether a running detector can keep its settings.
     */
    public boolean equals(Object object) {
        boolean isEqual = super.equals(object);
        if (isEqual) {

            AlgoFallSettings otherSettings = (AlgoFallSettings) object;

            isEqual = otherSettings.sampling == this.sampling &&
                    otherSettings.scale == this.scale;
        }

        return isEqual;
    }

    public boolean areValid() {
        // Scale must index the ten-entry tables, and a positive sampling interval is required.
        return (sampling > 0 && scale >= 0 && scale < 10);
    }
}
