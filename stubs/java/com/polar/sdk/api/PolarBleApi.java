// Stand-in for the Polar BLE SDK, which no registry here serves and which drives a real device:
// only what PolarOH1Monitor calls.
package com.polar.sdk.api;

import com.polar.sdk.api.errors.PolarInvalidArgument;

public interface PolarBleApi {

    void setPolarFilter(boolean enable);

    void setApiCallback(PolarBleApiCallback callback);

    void connectToDevice(String identifier) throws PolarInvalidArgument;

    void disconnectFromDevice(String identifier) throws PolarInvalidArgument;

    void shutDown();
}
