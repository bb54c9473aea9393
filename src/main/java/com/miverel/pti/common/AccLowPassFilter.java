/*
 * Applies a finite-impulse-response low-pass filter to three-axis accelerometer samples. Each call
 * to setNewSamples stores the incoming x, y and z in per-axis circular buffers at the slot given
 * by one shared RotatingBufferIndex. It then sums each buffer weighted by a coefficient table and
 * advances the index. The constructor picks that table once through getLpCoef from an exact
 * frequency value, and fixes the buffer depth at the same time.
 */
package com.miverel.pti.common;

public class AccLowPassFilter {

	/**
	 * Depth used by the one-argument constructor; it also sets how many coefficients the sum
	 * reads.
	 */
	private static final int FILTER_DEEP = 51;

	/**
	 * Input histories per axis, all addressed by sampleIndex; Java starts them at zero, so with
	 * depth 51 the first 50 outputs are summed partly over zero slots.
	 */
	private final double accXBuf[];
	private final double accYBuf[];
	private final double accZBuf[];
	private final RotatingBufferIndex sampleIndex;
	private final int filterDeep;

	private final double[] coefs;

	/**
	 * Constructor with by default default FILTER_DEEP
	 * @param freq : lp freq to select coefs
	 */
	public AccLowPassFilter( double freq) {
		sampleIndex = new RotatingBufferIndex();

		// Sets coefs filter
		coefs = getLpCoef(freq);

		// filterDeep sets how many terms the loop sums, and it matches the buffer size given to
		// sampleIndex and the array lengths below.
		filterDeep = FILTER_DEEP;
		sampleIndex.setBufferSize(FILTER_DEEP);

		accXBuf = new double[FILTER_DEEP];
		accYBuf = new double[FILTER_DEEP];
		accZBuf = new double[FILTER_DEEP];

		sampleIndex.setCurrent(0);

	}

	/**
	 * Constructor
	 * @param freq : lp freq to select coefs
	 * @param filteringDeep : filtering deep
	 */
	public AccLowPassFilter( double freq, int filteringDeep) {

		sampleIndex = new RotatingBufferIndex();

		// Sets coefs filter
		coefs = getLpCoef(freq);

		// The caller picks the depth; the loop reads coefs[0] through coefs[filteringDeep - 1], so
		// the depth must not exceed the length of the table getLpCoef returns.
		filterDeep = filteringDeep;
		sampleIndex.setBufferSize(filteringDeep);

		accXBuf = new double[filteringDeep];
		accYBuf = new double[filteringDeep];
		accZBuf = new double[filteringDeep];

		sampleIndex.setCurrent(0);

	}

	/**
	 * filter accelerometer data input values and return filtered value
	 * @param inputSample : source data
	 * @param outputSample : filtered data
	 */
	public void setNewSamples(AccSample inputSample, AccSample outputSample) {
		// The new sample goes into the current slot before summing, so the term for i = 0 reads
		// the value just written and later terms read slots shifted by -i.
		accXBuf[sampleIndex.current()] = inputSample.getX();
		accYBuf[sampleIndex.current()] = inputSample.getY();
		accZBuf[sampleIndex.current()] = inputSample.getZ();

		// The sums are held as float, so each step casts the double product sum back to float
		// precision.
		float accX = 0f, accY = 0f, accZ = 0f;

		// output filtered data
		for (int i = 0; i < filterDeep; i++) {
			int newindex = sampleIndex.shiftedIndex((i * (-1)));
			accX = (float) (accX + (coefs[i] * accXBuf[newindex]));
			accY = (float) (accY + (coefs[i] * accYBuf[newindex]));
			accZ = (float) (accZ + (coefs[i] * accZBuf[newindex]));
		}

		// The index advances only after the sum, so the next call writes into the following slot.
		sampleIndex.increment();

		// Results are written into the caller's outputSample rather than a new object, and the
		// input timestamp passes through unchanged.
		outputSample.setTimestamp(inputSample.getTimestamp());
		outputSample.setX(accX);
		outputSample.setY(accY);
		outputSample.setZ(accZ);
	}

	/**
	 * get low pass filter coefs according to freq
	 * @param freq : choosed freq
	 * @return low pass coefs
	 */
	protected double[] getLpCoef(double freq)
    {
		// Frequencies are matched by exact double equality, so only the literal values 0.001, 0.2,
		// 0.5 and 0.9 select a table.
		if (freq==0.001) {
			 double[] fir_coef_lp_0_001hz={0.0029542,0.0030882,0.0034879,0.0041471,0.0050554,0.0061984,0.0075581,0.0091132,0.010839,0.0127083,0.0146917,0.0167579,0.0188743,0.0210075,0.0231239,0.0251901,0.0271735,0.0290428,0.0307686,0.0323237,0.0336834,0.0348265,0.0357348,0.0363940,0.0367937,0.0369276,0.0367937,0.0363940,0.0357348,0.0348265,0.0336834,0.0323237,0.0307686,0.0290428,0.0271735,0.0251901,0.0231239,0.0210075,0.0188743,0.0167579,0.0146917,0.0127083,0.0108390,0.0091132,0.0075581,0.0061984,0.0050554,0.0041471,0.0034879,0.0030882,0.0029542};
			 return fir_coef_lp_0_001hz;
		 }
		 if (freq==0.2) {
			 double[] fir_coef_lp_0_2hz={0.000077744,0.00071325,0.0012635,0.0015021,0.0011049,-0.00016326,-0.0021661,-0.0042044,-0.0051144,-0.0037357,0.00038724,0.0063983,0.012012,0.014130,0.010122,-0.00066428,-0.015831,-0.029911,-0.035682,-0.026532,0.00088852,0.044744,0.097698,0.14851,0.18518,0.19854,0.18518,0.14851,0.097698,0.044744,0.00088852,-0.026532,-0.035682,-0.029911,-0.015831,-0.00066428,0.010122,0.014130,0.012012,0.0063983,0.00038724,-0.0037357,-0.0051144,-0.0042044,-0.0021661,-0.00016326,0.0011049,0.0015021,0.0012635,0.00071325,0.000077744};
			 return fir_coef_lp_0_2hz;
		 }
		 if (freq==0.5) {
			 double[] fir_coef_lp_0_5hz={0.0010157,-0.000081593,-0.0013038,0.00010957,0.0020703,-0.00016377,-0.0034220,0.00024078,0.0054859,-0.00033577,-0.0084291,0.00044277,0.012497,-0.00055505,-0.018097,0.00066556,0.025996,-0.00076735,-0.037849,0.00085404,0.058012,-0.00092016,-0.10258,0.00096158,0.31687,0.49857,0.31687,0.00096158,-0.10258,-0.00092016,0.058012,0.00085404,-0.037849,-0.00076735,0.025996,0.00066556,-0.018097,-0.00055505,0.012497,0.00044277,-0.0084291,-0.00033577,0.0054859,0.00024078,-0.0034220,-0.00016377,0.0020703,0.00010957,-0.0013038,-0.000081593,0.0010157};
			 return fir_coef_lp_0_5hz;
		 }
		 if (freq==0.9) {
			 double[] fir_coef_lp_0_9hz={0.0010137,-0.0010752,0.0011071,-0.0010398,0.00076565,-0.00016348,-0.0008666,0.0023630,-0.0042659,0.0063911,-0.0084227,0.0099282,-0.010397,0.0093019,-0.0061706,0.00066523,0.0073479,-0.017748,0.030136,-0.043848,0.058003,-0.071584,0.083535,-0.092882,0.098834,0.89814,0.098834,-0.092882,0.083535,-0.071584,0.058003,-0.043848,0.030136,-0.017748,0.0073479,0.00066523,-0.0061706,0.0093019,-0.010397,0.0099282,-0.0084227,0.0063911,-0.0042659,0.0023630,-0.0008666,-0.00016348,0.00076565,-0.0010398,0.0011071,-0.0010752,0.0010137};
			 return fir_coef_lp_0_9hz;
		 }
		// Any other frequency returns null, which leaves coefs null in the constructor.
		return null;
	}



}
