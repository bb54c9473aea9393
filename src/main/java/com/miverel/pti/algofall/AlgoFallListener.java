package com.miverel.pti.algofall;

/**
 * Callbacks for fall-detector listeners; onAlgoFallDetected signals each detection.
 */
public interface AlgoFallListener {

    public void onAlgoFallDetected();
    public void onAlgoFallLog(String msg);

};
