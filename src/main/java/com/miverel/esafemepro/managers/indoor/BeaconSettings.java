/*
 * Holds the four beacon scanning parameters as one value, which BeaconLocationManager compares to
 * decide whether a running scan must restart.
 */
package com.miverel.esafemepro.managers.indoor;

/**
 * Beacon's settings
 */
public class BeaconSettings {

    private int scanPeriod;
    private int rssiThreshold;
    private int rssiAverage;
    private int timeout;

    public int getScanPeriod() {
        return scanPeriod;
    }

    public int getRssiThreshold() {
        return rssiThreshold;
    }

    public int getRssiAverage() {
        return rssiAverage;
    }

    public int getTimeout() {
        return timeout;
    }

    public BeaconSettings(int scanPeriod, int rssiThreshold, int rssiAverage, int timeout)
    {
        this.scanPeriod = scanPeriod;
        this.rssiThreshold = rssiThreshold;
        this.rssiAverage = rssiAverage;
        this.timeout = timeout;
    }

    /**
     * Equal only when all four fields match, so a change to any single one makes start() stop and
     * restart.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        BeaconSettings s = (BeaconSettings)obj;
        if (s.scanPeriod != scanPeriod)
            return false;

        if (s.rssiThreshold != rssiThreshold)
            return false;

        if (s.rssiAverage != rssiAverage)
            return false;

        if (s.timeout != timeout)
            return false;

        return true;
    }

    /**
     * Always returns true, so start() never rejects these settings.
     */
    public boolean areValid() {
        return true;  // Theoretically, all values are OK (more or less...).
    }
}
