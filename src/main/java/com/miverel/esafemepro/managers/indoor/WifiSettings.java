/*
 * Holds the Wi-Fi scanning parameters as one value, which WifiDetector compares to decide whether
 * a running detection must restart.
 */
package com.miverel.esafemepro.managers.indoor;

/**
 * Wifi's settings
 */
public class WifiSettings {

    private int scanInterval; // s
    private String filters;

    public int getScanInterval() {
        return scanInterval;
    }

    public String getFilters() {
        return filters;
    }

    public WifiSettings(int scanInterval, String filters)
    {
        this.scanInterval = scanInterval;
        this.filters = (filters != null) ? filters : "";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        WifiSettings s = (WifiSettings)obj;
        if (s.scanInterval != scanInterval)
            return false;

        if (!s.filters.equals(filters))
            return false;

        return true;
    }

    public boolean areValid() {
        return scanInterval > 0;
    }
}
