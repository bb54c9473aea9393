// Stand-in for the Polar BLE SDK, which no registry here serves: only what PolarOH1Monitor catches.
package com.polar.sdk.api.errors;

public class PolarInvalidArgument extends Exception {

    public PolarInvalidArgument(String message) {
        super(message);
    }
}
