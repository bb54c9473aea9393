/*
 * Callbacks a Tracker sends on each detection tick and when tracking stops.
 */
package com.miverel.pti.tracker;

public interface TrackerListener {
    void onTrackDetected();

    void onTrackEnded();
}
