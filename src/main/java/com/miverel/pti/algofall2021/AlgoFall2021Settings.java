/*
 * Holds the tuning values the fall detector reads on every sample: buffer size, free-fall
 * amplitude and duration limits, the time windows and thresholds of the level and rotation checks,
 * and the immobility check. The detector sizes its buffers from samplesBuffer in start and reads
 * the other values from the same object as samples arrive. Times are in milliseconds, measured
 * from sample timestamps.
 */
package com.miverel.pti.algofall2021;

import com.miverel.pti.PtiDetectorSettings;

public class AlgoFall2021Settings extends PtiDetectorSettings {

    /**
     * Sizes every detector buffer and the accelerometer history; the detector also discards this
     * many first samples before running the state machine.
     */
    private int samplesBuffer = 100; // Number of samples in buffers
    /**
     * Counted from the free-fall stop timestamp; once exceeded the state machine resets, whatever
     * state it is in.
     */
    private int fallDetectionTimeout = 2500; // ms, time-out of a fall detection sequence after free fall
    /**
     * A sample counts as free fall only if each absolute axis of the real sample and the max-min
     * spread across its axes are all below this value.
     */
    private double freeFallThreshold = 5; // m/s^2

    /**
     * A free fall lasting this long triggers a detection directly, skipping the level, rotation
     * and immobility checks.
     */
    private int freeFallMaxDuration = 220; // ms, free fall duration leading to a detection
    /**
     * A free fall ending shorter than this resets the detector instead of moving to the level and
     * rotation check; with the default, a 5 ms drop is discarded.
     */
    private long freeFallMinDuration = 10; // ms, minimal free fall duration: filter shock, noise
    private int minDelayBeforeCheckRotation = 0; // ms, delay after free fall before rotation check
    /**
     * Rotation is flagged when the dot product of the current static sample with the one
     * pscalarInterval samples earlier falls below this; buffered values start at 100, so it cannot
     * fire during warm-up.
     */
    private double pscalarThreshold = 19; // Scalar product threshold for rotation detection
    /**
     * Level and rotation must both be seen before this much time passes after free fall stops, or
     * the detector resets.
     */
    private int pscalarTimeout = 1000; // ms, max delay after free fall to detect level and rotation

    /**
     * Reads back into the accelerometer history, so with the default it compares samples 99 apart
     * inside a 100-sample buffer.
     */
    private int pscalarInterval = 99; // Shift in samples between the compared static samples

    /**
     * Dynamic spreads are summed and peaks searched only within this window, while the rotation
     * check runs until pscalarTimeout.
     */
    private int maxDelayForCheckLevel = 700; // ms, max delay after free fall to check levelling condition
    /**
     * A peak needs the real spread above this and one of the last five dynamic spreads above
     * maxDynDiffThreshold, or the same test with the roles swapped.
     */
    private double maxDiffThreshold = 20.0;
    private double maxDynDiffThreshold = 10.0;

    /**
     * Compared with the running sum of dynamic spreads since free fall stopped; for example ten
     * samples of spread 40 give 400, which passes.
     */
    private double sumThreshold = 380; // Threshold of the sum of dynamic differences

    // Immobility check
    private double immobilityThreshold = 5; // m/s^2
    /**
     * With the default, dynamic samples must stay below immobilityThreshold on all axes for 100
     * ms; any larger sample restarts the count.
     */
    private long immobilityMinDuration = 100; // ms, 0 disables the immobility check


    // Getters and setters

    public int getSamplesBuffer() {
        return samplesBuffer;
    }

    public void setSamplesBuffer(int samplesBuffer) {
        this.samplesBuffer = samplesBuffer;
    }


    public int getFallDetectionTimeout() {
        return fallDetectionTimeout;
    }

    public void setFallDetectionTimeout(int fallDetectionTimeout) {
        this.fallDetectionTimeout = fallDetectionTimeout;
    }

    public double getFreeFallThreshold() {
        return freeFallThreshold;
    }

    public void setFreeFallThreshold(double freeFallThreshold) {
        this.freeFallThreshold = freeFallThreshold;
    }

    public int getFreeFallMaxDuration() {
        return freeFallMaxDuration;
    }

    public void setFreeFallMaxDuration(int freeFallMaxDuration) {
        this.freeFallMaxDuration = freeFallMaxDuration;
    }

    public long getFreeFallMinDuration() {
        return freeFallMinDuration;
    }

    public void setFreeFallMinDuration(long freeFallMinDuration) {
        this.freeFallMinDuration = freeFallMinDuration;
    }

    public int getMinDelayBeforeCheckRotation() {
        return minDelayBeforeCheckRotation;
    }

    public void setMinDelayBeforeCheckRotation(int minDelayBeforeCheckRotation) {
        this.minDelayBeforeCheckRotation = minDelayBeforeCheckRotation;
    }

    public double getPscalarThreshold() {
        return pscalarThreshold;
    }

    public void setPscalarThreshold(double pscalarThreshold) {
        this.pscalarThreshold = pscalarThreshold;
    }

    public int getPscalarTimeout() {
        return pscalarTimeout;
    }

    public void setPscalarTimeout(int pscalarTimeout) {
        this.pscalarTimeout = pscalarTimeout;
    }

    public int getPscalarInterval() {
        return pscalarInterval;
    }

    public void setPscalarInterval(int pscalarInterval) {
        this.pscalarInterval = pscalarInterval;
    }

    public int getMaxDelayForCheckLevel() {
        return maxDelayForCheckLevel;
    }

    public void setMaxDelayForCheckLevel(int maxDelayForCheckLevel) {
        this.maxDelayForCheckLevel = maxDelayForCheckLevel;
    }

    public double getMaxDiffThreshold() {
        return maxDiffThreshold;
    }

    public void setMaxDiffThreshold(double maxDiffThreshold) {
        this.maxDiffThreshold = maxDiffThreshold;
    }

    public double getMaxDynDiffThreshold() {
        return maxDynDiffThreshold;
    }

    public void setMaxDynDiffThreshold(double maxDynDiffThreshold) {
        this.maxDynDiffThreshold = maxDynDiffThreshold;
    }

    public double getSumThreshold() {
        return sumThreshold;
    }

    public void setSumThreshold(double sumThreshold) {
        this.sumThreshold = sumThreshold;
    }

    public double getImmobilityThreshold() {
        return immobilityThreshold;
    }

    public void setImmobilityThreshold(double immobilityThreshold) {
        this.immobilityThreshold = immobilityThreshold;
    }

    public long getImmobilityMinDuration() {
        return immobilityMinDuration;
    }

    public void setImmobilityMinDuration(long immobilityMinDuration) {
        this.immobilityMinDuration = immobilityMinDuration;
    }

    /**
     * Accepts every combination, so start never rejects these settings.
     */
    @Override
    public boolean areValid() {
        return true;
    }

    @Override
    public boolean equals(Object object) {
        if (!super.equals(object))
            return false;
        AlgoFall2021Settings settings = (AlgoFall2021Settings) object;
        // A match lets start leave a running detection untouched; any difference makes it stop and
        // restart with fresh buffers.
        return settings.samplesBuffer == this.samplesBuffer &&

                settings.fallDetectionTimeout == this.fallDetectionTimeout &&

                settings.freeFallThreshold == this.freeFallThreshold &&
                settings.freeFallMaxDuration == this.freeFallMaxDuration &&
                settings.freeFallMinDuration == this.freeFallMinDuration &&
                settings.minDelayBeforeCheckRotation == this.minDelayBeforeCheckRotation &&

                settings.pscalarThreshold == this.pscalarThreshold &&
                settings.pscalarTimeout == this.pscalarTimeout &&
                settings.pscalarInterval == this.pscalarInterval &&

                settings.maxDelayForCheckLevel == this.maxDelayForCheckLevel &&
                settings.maxDiffThreshold == this.maxDiffThreshold &&
                settings.maxDynDiffThreshold == this.maxDynDiffThreshold &&
                settings.sumThreshold == this.sumThreshold &&

                settings.immobilityThreshold == this.immobilityThreshold &&
                settings.immobilityMinDuration == this.immobilityMinDuration;
    }
}
