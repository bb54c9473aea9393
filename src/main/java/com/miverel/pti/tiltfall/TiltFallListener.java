/*
 * Callback that TiltFallDetector invokes on each listener when a sustained tilt is detected.
 */
package com.miverel.pti.tiltfall;

public interface TiltFallListener {

    void onTiltFallDetected();
}
