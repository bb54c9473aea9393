/*
 * Tracks one Bluetooth beacon by MAC address, its uuid, major and minor identifiers, and a sliding
 * window of its latest RSSI readings. setRssi pushes readings into the window and getRssi averages
 * them, so beacons can be sorted by signal strength through compareTo. Equality depends only on
 * the MAC. The window and its size are set up only by the five-argument constructor, so RSSI
 * methods need a beacon built that way.
 */
package com.miverel.esafemepro.models;

import androidx.collection.CircularArray;

/**
 * Classe représentant la balise eSafeMe Beacon
 */
public class Beacon implements Comparable<Beacon>
{
    private String mac;                            // adresse mac
    private String uuid;                           // uuid
    private int major;                             // major
    private int minor;                             // minor
    private int average;                           // nombre de signaux qui vont être "moyennés"

    private CircularArray<Integer> rssis;          // dernière tranche de signaux reçus
    private boolean elected = false;               // vrai si la balise a été élue

    private int batteryLevel = -1;                 // niveau batterie 0..100% si != -1
    private int rssiCalibratedAt1m = -1;           // rssi 1m

    private int timeout;


    public Beacon() {
    }

    public Beacon(String mac) {
        this.mac = mac;
    }

    public Beacon(String mac, String uuid, int major, int minor, int average) {
        this.mac = mac;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;

        // A zero or negative window size is raised to 1, so the window always keeps at least one
        // reading.
        if (average > 0) {
            this.average = average;
        }  else {
            this.average = 1;
        }
        rssis = new CircularArray<>(this.average);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        // Beacons with the same MAC are equal whatever their uuid, major, minor or readings.
        if (!mac.equals(((Beacon)o).mac)) {
            return false;
        }

        return true;
    }

    public int getRssi()
    {
        // Until the window holds "average" readings it returns -100 as a weak placeholder. Once
        // full it returns the integer mean. Example: readings -70, -71 and -73 with average 3 give
        // -214 / 3 = -71, because Java division truncates toward zero.
        if (average == 0) {
            return rssis.getFirst();
        } else {
            if (rssis.size() < average) {
                return -100;
            } else {
                int sum = 0;
                for (int i = 0; i < average; i++) {
                    sum += rssis.get(i);
                }
                return sum / average;
            }
        }
    }

    public void setRssi(int rssi)
    {
        // Newest reading goes in at index 0 and the oldest is dropped from the end, so the window
        // never grows past "average".
        rssis.addFirst(rssi);
        // Only the last "average" readings are used
        if (rssis.size() > average) {
            rssis.popLast();
        }
    }

    public int getRssiCalibratedAt1m() {
        return rssiCalibratedAt1m;
    }

    public void setRssiCalibratedAt1m(int rssiCalibratedAt1m) {
        this.rssiCalibratedAt1m = rssiCalibratedAt1m;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public int compareTo(Beacon o) {
        // Orders by averaged RSSI ascending. A beacon at -90 sorts before one at -60, and a beacon
        // whose window is not yet full counts as -100.
        return Integer.valueOf(getRssi()).compareTo(o.getRssi());
    }

    public boolean isElected() {
        return elected;
    }

    public void setElected(boolean elected) {
        this.elected = elected;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
