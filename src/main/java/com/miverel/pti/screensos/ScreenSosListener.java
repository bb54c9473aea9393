/*
 * Callback that ScreenSosDetector invokes on each registered listener when the toggle threshold is
 * reached.
 */
package com.miverel.pti.screensos;

public interface ScreenSosListener {

    void onScreenSosDetected();
}
