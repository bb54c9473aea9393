package com.miverel.pti.algofall2021;

public interface AlgoFall2021Listener {
    /**
     * On fall detection notification.
     */
    void onAlgoFall2021Detected();

    /**
     * Send back the logs of detection.
     *
     * @param message : log to notice
     */
    void onAlgoFall2021Log(String message);
}
