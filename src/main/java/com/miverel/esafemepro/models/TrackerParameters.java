package com.miverel.esafemepro.models;

/**
 * The Class TrackerParameters.
 * <p>
 * This class allows to get and set tracker parameters.
 */
public class TrackerParameters {
    private int timesInterval;
    private int distanceInterval;

    public TrackerParameters() {
        timesInterval = 0;
        distanceInterval = 0;
    }

    public void setTimesInterval(int timesInterval) {
        this.timesInterval = timesInterval;
    }

    public int getTimesInterval() {
        return timesInterval;
    }

    public void setDistanceInterval(int distanceInterval) {
        this.distanceInterval = distanceInterval;
    }

    public int getDistanceInterval() {
        return distanceInterval;
    }
}
