// Stand-in for the Polar BLE SDK, which no registry here serves and which drives a real device:
// only what PolarOH1Monitor overrides; every event is ignored unless overridden.
package com.polar.sdk.api;

import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarHrData;

import java.util.UUID;

public abstract class PolarBleApiCallback {

    public void blePowerStateChanged(boolean powered) {
    }

    public void deviceConnected(PolarDeviceInfo polarDeviceInfo) {
    }

    public void deviceConnecting(PolarDeviceInfo polarDeviceInfo) {
    }

    public void deviceDisconnected(PolarDeviceInfo polarDeviceInfo) {
    }

    public void hrFeatureReady(String identifier) {
    }

    public void disInformationReceived(String identifier, UUID uuid, String value) {
    }

    public void batteryLevelReceived(String identifier, int level) {
    }

    public void hrNotificationReceived(String identifier, PolarHrData data) {
    }

    public void polarFtpFeatureReady(String identifier) {
    }
}
