/*
 * Callbacks through which the heart-rate monitor reports connection changes, low battery, stress
 * and cardiac-arrest detections.
 */
package com.miverel.pti.polaroh1;

public interface PolarOH1Listener {

    void onPolarOH1Connected();

    void onPolarOH1Disconnected();

    void onPolarOH1Lost();

    void onPolarOH1BatteryLow();

    void onPolarOH1ConnectionLostTimeout();

    void onStressDetected();

    void onCardiacArrestDetected();

}
