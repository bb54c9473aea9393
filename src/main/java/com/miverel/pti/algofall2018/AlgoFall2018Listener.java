package com.miverel.pti.algofall2018;

/**
 * A listener for new fall detected events and log lines
 */
public interface AlgoFall2018Listener {

    /**
     * A new fall is detected
     */
    void onAlgoFall2018Detected();

    void onAlgoFall2018Log(String str);
}
