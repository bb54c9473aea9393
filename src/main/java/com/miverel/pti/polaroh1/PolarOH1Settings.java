/*
 * Immutable value object holding one monitor configuration: the sensor's Bluetooth address, the
 * two heart-rate thresholds and the connection-loss timing. The monitor compares a new instance
 * with the current one through equals to decide whether a restart is needed, and refuses to start
 * unless areValid holds.
 */
package com.miverel.pti.polaroh1;

import android.bluetooth.BluetoothAdapter;

import com.miverel.pti.PtiDetectorSettings;

public class PolarOH1Settings extends PtiDetectorSettings {

    private final String deviceAddress;
    private final int stressThreshold;
    private final int cardiacArrestThreshold;
    private final int connectionLostIntervalInMs;
    private final int connectionLostTimeoutInMs;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public int getStressThreshold() {
        return stressThreshold;
    }

    public int getCardiacArrestThreshold() {
        return cardiacArrestThreshold;
    }

    public int getConnectionLostIntervalInMs() {
        return connectionLostIntervalInMs;
    }

    public int getConnectionLostTimeoutInMs() {
        return connectionLostTimeoutInMs;
    }

    /**
     * Takes the timeout before the interval, the reverse of the field order, so callers must pass
     * arguments in this parameter order.
     */
    public PolarOH1Settings(String deviceAddress, int stressThreshold, int cardiacArrestThreshold, int connectionLostTimeoutInMs, int connectionLostIntervalInMs) {
        this.deviceAddress = deviceAddress;
        this.stressThreshold = stressThreshold;
        this.cardiacArrestThreshold = cardiacArrestThreshold;
        this.connectionLostIntervalInMs = connectionLostIntervalInMs;
        this.connectionLostTimeoutInMs = connectionLostTimeoutInMs;
    }

    @Override
    public boolean equals(Object otherSettings) {
        // The cast and field comparison below run only when the base comparison succeeds.
        boolean result = super.equals(otherSettings);

        if (result) {
            PolarOH1Settings other = (PolarOH1Settings) otherSettings;

            result = other.deviceAddress.equals(this.deviceAddress)
                    && other.stressThreshold == this.stressThreshold
                    && other.cardiacArrestThreshold == this.cardiacArrestThreshold
                    && other.connectionLostIntervalInMs == this.connectionLostIntervalInMs
                    && other.connectionLostTimeoutInMs == this.connectionLostTimeoutInMs;
        }

        return result;
    }

    @Override
    public boolean areValid() {
        // Zero thresholds pass and disable the matching check in the monitor, while both timing
        // values must be positive; the address must be in the form Android's checkBluetoothAddress
        // accepts, six colon-separated upper-case hex pairs.
        return BluetoothAdapter.checkBluetoothAddress(deviceAddress)
                && stressThreshold >= 0
                && cardiacArrestThreshold >= 0
                && connectionLostIntervalInMs > 0
                && connectionLostTimeoutInMs > 0;
    }
}
