/*
 * Holds the tilt threshold in degrees and the duration in seconds for TiltFallDetector. equals
 * lets the detector skip a restart with unchanged values, and areValid rejects bad input before
 * anything starts.
 */
package com.miverel.pti.tiltfall;

import com.miverel.pti.PtiDetectorSettings;

public class TiltFallSettings extends PtiDetectorSettings {

    private int tilt;
    private int duration;

    public int getTilt() {
        return tilt;
    }

    public void setTilt(int tilt) {
        this.tilt = tilt;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public TiltFallSettings(int tilt, int duration) {
        this.tilt = tilt;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object compared) {
        boolean ret = false;
        if (super.equals(compared)) {
            TiltFallSettings tmpCompared = (TiltFallSettings) compared;
            ret = (tmpCompared.tilt == this.tilt && tmpCompared.duration == this.duration);
        }
        return ret;
    }

    @Override
    public boolean areValid() {
        // Both values must be positive; for example, a tilt of 0 makes start return false.
        return (tilt > 0 && duration > 0 ? true : false);
    }
}
