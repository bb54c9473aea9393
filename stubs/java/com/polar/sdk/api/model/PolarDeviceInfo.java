// Stand-in for the Polar BLE SDK, which no registry here serves: only what PolarOH1Monitor reads.
package com.polar.sdk.api.model;

public class PolarDeviceInfo {

    public final String deviceId;

    public PolarDeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }
}
