/*
 * Callbacks from ShakeSosDetector: one for a completed shake series, and one for a per-sample log
 * line.
 */
package com.miverel.pti.shakesos;

public interface ShakeSosListener {

    void onShakeSosDetected();

    void onShakeSosLog(String message);
}
