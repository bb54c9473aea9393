/*
 * Holds the peak count, the residual amplitude threshold and the minimum and maximum spacing
 * between peaks used by ShakeSosDetector. Instances are built with the default constructor and
 * filled through setters. equals compares all four values so the detector can skip a restart when
 * nothing changed.
 */
package com.miverel.pti.shakesos;

import com.miverel.pti.PtiDetectorSettings;

public class ShakeSosSettings extends PtiDetectorSettings {

    private int nbPeaks;
    private float highLevel;
    private int maxPeakDistance;
    private int minPeakDistance;

    public int getNbPeaks() {
        return nbPeaks;
    }

    public void setNbPeaks(int nbPeaks) {
        this.nbPeaks = nbPeaks;
    }

    public float getHighLevel() {
        return highLevel;
    }

    public void setHighLevel(float highLevel) {
        this.highLevel = highLevel;
    }

    public int getMaxPeakDistance() {
        return maxPeakDistance;
    }

    public void setMaxPeakDistance(int maxPeakDistance) {
        this.maxPeakDistance = maxPeakDistance;
    }

    public int getMinPeakDistance() {
        return minPeakDistance;
    }

    public void setMinPeakDistance(int minPeakDistance) {
        this.minPeakDistance = minPeakDistance;
    }

    @Override
    public boolean equals(Object compared) {
        boolean ret = false;
        if (super.equals(compared)) {
            ShakeSosSettings tmpCompare = (ShakeSosSettings) compared;
            // highLevel is a float compared with ==, so only an exact match counts as equal.
            ret = (tmpCompare.nbPeaks == this.nbPeaks && tmpCompare.highLevel == this.highLevel && tmpCompare.maxPeakDistance == this.maxPeakDistance && tmpCompare.minPeakDistance == this.minPeakDistance);
        }
        return ret;
    }

    @Override
    public boolean areValid() {
        // Any combination of values is accepted, so start never rejects a ShakeSosSettings on
        // validity.
        return true;
    }
}
