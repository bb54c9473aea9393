package com.miverel.pti.battery;

/**
 * Interface to monitor the battery level and status.<br>
 * These methods are invoked while battery state has been changed.
 */
public interface BatteryListener {
    /**
     * Invoked when battery level changes
     * @param percent new battery level.
     */
    void onBatteryChanged(int percent);

    /**
     * Invoked when battery level is full.
     */
    void onBatteryFull();

    /**
     * Invoked when battery level is Low.
     */
    void onBatteryLow();

    /**
     * Invoked when power is connected.
     */
    void onPowerConnected();

    /**
     * Invoked when power is disconnected.
     */
    void onPowerDisconnected();
}
