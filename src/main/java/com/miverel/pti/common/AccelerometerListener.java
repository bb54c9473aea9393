package com.miverel.pti.common;

/**
 * Interface to monitor the Accelerometer detector.<br>
 * These methods are invoked while a new filtered accelerometer 3d value is
 * available.
 */
public interface AccelerometerListener {
    /**
     * Invoked when a new filtered accelerometer 3d axis value are available.
     *
     * @param accRaw info source acceleration sample
     * @param accFilt info filtered acceleration sample
     * @param cc info on cc filtered acceleration sample
     * @param residual info on residual of cc
     */
    void onAccelerometerChanged(AccSample accRaw, AccSample accFilt, AccSample cc, AccSample residual);
}
