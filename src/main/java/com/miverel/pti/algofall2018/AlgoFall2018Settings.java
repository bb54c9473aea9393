package com.miverel.pti.algofall2018;

import com.miverel.pti.PtiDetectorSettings;

/**
 * Settings for fall detector.
 */
public class AlgoFall2018Settings extends PtiDetectorSettings {

    // Number of samples buffered, needed when we want to detect a change of position since "n" samples
    private int samplesBuffer;

    // Time before restarting to detect a fall
    private int fallDetectionTimeout;

    // Threshold of energy value below which user is considered as stationary
    private double immobilityThreshold;

    // Threshold of energy value above which an impact is detected
    private double energyThreshold;

    // Maximum time after the last free fall to detect an impact
    private double freeFallTimeout;

    // Threshold of each axis value acceleration under which we consider a potential free fall
    private double freeFallThreshold;

    // Maximum time after the impact to detect a rotation
    private int pscalarTimeout;

    // Sample number used to compare current acceleration to
    private int pscalarInterval;

    // Scalar product value under which a rotation is detected
    private double pscalarThreshold;

    // Time during which all axis have to stay under the threshold to accept it
    private long freeFallMinDuration;

    // Minimum delay after the impact before checking the rotation
    private int minDelayBeforeCheckRotation;

    // time during which the device is expected to stand still (0 disables the immobility check)
    private long immobilityMinDuration;

    // Sampling rate passed to the accelerometer
    private int samplingPeriodUs;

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

    public double getImmobilityThreshold() {
        return immobilityThreshold;
    }

    public void setImmobilityThreshold(double immobilityThreshold) {
        this.immobilityThreshold = immobilityThreshold;
    }

    public double getEnergyThreshold() {
        return energyThreshold;
    }

    public void setEnergyThreshold(double energyThreshold) {
        this.energyThreshold = energyThreshold;
    }

    public double getFreeFallTimeout() {
        return freeFallTimeout;
    }

    public void setFreeFallTimeout(double freeFallTimeout) {
        this.freeFallTimeout = freeFallTimeout;
    }

    public double getFreeFallThreshold() {
        return freeFallThreshold;
    }

    public void setFreeFallThreshold(double freeFallThreshold) {
        this.freeFallThreshold = freeFallThreshold;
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

    public double getPscalarThreshold() {
        return pscalarThreshold;
    }

    public void setPscalarThreshold(double pscalarThreshold) {
        this.pscalarThreshold = pscalarThreshold;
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

    public long getImmobilityMinDuration() {
        return immobilityMinDuration;
    }

    public void setImmobilityMinDuration(long immobilityMinDuration) {
        this.immobilityMinDuration = immobilityMinDuration;
    }

    public int getSamplingPeriodUs() {
        return samplingPeriodUs;
    }

    public void setSamplingPeriodUs(int samplingPeriodUs) {
        this.samplingPeriodUs = samplingPeriodUs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (super.equals(obj)) {
            AlgoFall2018Settings t = (AlgoFall2018Settings)obj;
            equals = ((t.samplesBuffer == samplesBuffer)
                && (t.energyThreshold == energyThreshold)
                && (t.pscalarInterval == pscalarInterval)
                && (t.pscalarThreshold == pscalarThreshold)
                && (t.pscalarTimeout == pscalarTimeout)
                && (t.freeFallThreshold == freeFallThreshold)
                && (t.freeFallTimeout == freeFallTimeout)
                && (t.freeFallMinDuration == freeFallMinDuration)
                && (t.minDelayBeforeCheckRotation == minDelayBeforeCheckRotation)
                && (t.fallDetectionTimeout == fallDetectionTimeout)
                && (t.immobilityThreshold == immobilityThreshold)
                && (t.immobilityMinDuration == immobilityMinDuration)
                && (t.samplingPeriodUs == samplingPeriodUs));
        }

        return equals;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean areValid() {
        // Supported sampling rate values are 0 to 3
        return ((samplingPeriodUs == 0) || (samplingPeriodUs == 1) || (samplingPeriodUs == 3) || (samplingPeriodUs == 2));
    }

}
