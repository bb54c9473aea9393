// Stand-in for the Polar BLE SDK, which no registry here serves: only what PolarOH1Monitor reads.
package com.polar.sdk.api.model;

import java.util.List;

public class PolarHrData {

    public final int hr;
    public final List<Integer> rrs;
    public final List<Integer> rrsMs;
    public final boolean contactStatus;
    public final boolean contactStatusSupported;

    public PolarHrData(int hr, List<Integer> rrs, List<Integer> rrsMs, boolean contactStatus, boolean contactStatusSupported) {
        this.hr = hr;
        this.rrs = rrs;
        this.rrsMs = rrsMs;
        this.contactStatus = contactStatus;
        this.contactStatusSupported = contactStatusSupported;
    }
}
