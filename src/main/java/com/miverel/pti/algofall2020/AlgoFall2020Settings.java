/*
 * Holds the tuning values the fall detector reads on each sample, with defaults set in the
 * constructor. Durations are compared against differences of sample timestamps, so they share that
 * unit. equals compares every field after super.equals, which lets start() skip a restart when
 * handed equal settings, and areValid returns true for any values.
 */
package com.miverel.pti.algofall2020;

import com.miverel.pti.PtiDetectorSettings;

public class AlgoFall2020Settings extends PtiDetectorSettings {

	/**
	 * Ring buffer size and warm-up sample count; also passed to the accelerometer when listening
	 * starts.
	 */
	private int samplesBuffer;
	/**
	 * Cap on the time from the end of free fall to any alert, checked in every state.
	 */
	private int fallDetectionTimeout;
	/**
	 * Upper bound for both the axis spread and each axis magnitude during free fall.
	 */
	private double freeFallThreshold;
	/**
	 * A free fall lasting this long raises an alert on its own.
	 */
	private int freeFallMaxDuration;
	/**
	 * Shortest free fall that leads on to the impact and rotation checks.
	 */
	private long freeFallMinDuration;
	/**
	 * Delay after free fall before a low scalar product counts as rotation.
	 */
	private int minDelayBeforeCheckRotation;
	/**
	 * A scalar product below this counts as rotation.
	 */
	private double pscalarThreshold;
	/**
	 * Time after free fall by which spike and rotation must both be seen, or the attempt resets.
	 */
	private int pscalarTimeout;
	/**
	 * How many samples back the scalar product reaches; the detector passes it negated to the
	 * accelerometer.
	 */
	private int pscalarInterval;
	/**
	 * Window after free fall in which spikes and the dynamic sum are gathered.
	 */
	private int maxDelayForCheckLevel;
	/**
	 * Spike threshold for the raw axis spread.
	 */
	private double maxDiffThreshold;
	/**
	 * Spike threshold for the dynamic axis spread.
	 */
	private double maxDynDiffThreshold;
	/**
	 * The running dynamic-spread sum must exceed this for an impact to count.
	 */
	private double sumThreshold;
	/**
	 * Per-axis dynamic limit below which a sample counts as still.
	 */
	private double immobilityThreshold;
	/**
	 * Stillness time needed before the alert; 0 skips the stillness check.
	 */
	private long immobilityMinDuration;
	
	public AlgoFall2020Settings() {
		super();
		samplesBuffer = 100;
		fallDetectionTimeout = 2500;
		freeFallThreshold = 5.0;
		freeFallMaxDuration = 220;
		freeFallMinDuration = 10;
		minDelayBeforeCheckRotation = 0;
		pscalarThreshold = 19.0;
		pscalarTimeout = 1000;
		pscalarInterval = 99;
		maxDelayForCheckLevel = 700;
		maxDiffThreshold = 20.0;
		maxDynDiffThreshold = 10.0;
		sumThreshold = 380.0;
		immobilityThreshold = 5.0;
		immobilityMinDuration = 100;
	}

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

	@Override
	public boolean equals(Object o) {
		// The cast runs only when super.equals returned true; doubles are compared with ==, so
		// only identical values match.
		boolean ret = super.equals(o);
		if(ret) {
			AlgoFall2020Settings other = (AlgoFall2020Settings)o;
			ret = other.samplesBuffer == samplesBuffer &&
					other.fallDetectionTimeout == fallDetectionTimeout &&
					other.freeFallThreshold == freeFallThreshold &&
					other.freeFallMaxDuration == freeFallMaxDuration &&
					other.freeFallMinDuration == freeFallMinDuration &&
					other.minDelayBeforeCheckRotation == minDelayBeforeCheckRotation &&
					other.pscalarThreshold == pscalarThreshold &&
					other.pscalarTimeout == pscalarTimeout &&
					other.pscalarInterval == pscalarInterval &&
					other.maxDelayForCheckLevel == maxDelayForCheckLevel &&
					other.maxDiffThreshold == maxDiffThreshold &&
					other.maxDynDiffThreshold == maxDynDiffThreshold &&
					other.sumThreshold == sumThreshold &&
					other.immobilityThreshold == immobilityThreshold &&
					other.immobilityMinDuration == immobilityMinDuration;
		}
		return ret;
	}

	@Override
	public boolean areValid() {
		
		return true;
	}
}
