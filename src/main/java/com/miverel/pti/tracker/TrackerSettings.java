/*
 * Holds a tracker's interval in seconds and run length in minutes, where 0 minutes means
 * unlimited, and lets Tracker compare and validate them.
 */
package com.miverel.pti.tracker;

import com.miverel.pti.PtiDetectorSettings;

public class TrackerSettings extends PtiDetectorSettings {
    private int timeIntervalInS;

    public int getTimeIntervalInS() {
        return timeIntervalInS;
    }

    public void setTimeIntervalInS(int timeIntervalInS) {
        this.timeIntervalInS = timeIntervalInS;
    }

    private int durationInMin;

    public int getDurationInMin() {
        return durationInMin;
    }

    public void setDurationInMin(int durationInMin) {
        this.durationInMin = durationInMin;
    }

    public TrackerSettings(int timeIntervalInS, int durationInMin) {
        this.timeIntervalInS = timeIntervalInS;
        this.durationInMin = durationInMin;
    }

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        // The two fields are compared only when super.equals accepts the object; otherwise the
        // result stays false.
        if (super.equals(object)) {
            TrackerSettings otherSettings = (TrackerSettings) object;
            sameSame = (otherSettings.timeIntervalInS == this.timeIntervalInS) && (otherSettings.durationInMin == this.durationInMin);
        }

        return sameSame;
    }

    @Override
    public boolean areValid() {
        // The interval must be at least one second and the duration not negative, e.g. (30, 0) is
        // valid while (0, 5) or (30, -1) is rejected.
        return (timeIntervalInS > 0) && (durationInMin >= 0);
    }
}
