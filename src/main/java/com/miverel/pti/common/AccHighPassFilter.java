package com.miverel.pti.common;

/**
 * Accelerometer High Pass filter.
 *
 * Filter to be apply on accelerometer data (x-axis only).
 * Output is the squared filtered value depending on the filter coefficients.
 */
public class AccHighPassFilter {

    // input samples
    private float accXBuf[];
    // Rotating buffer index
    private RotatingBufferIndex sampleIndex;
    // filter deep (number of samples)
    private int filterDeep;
    // filter coefficients
    private float[] filterCoefs;

    private float accX;

    public AccHighPassFilter(float[] coefs) {
        sampleIndex = new RotatingBufferIndex();
        accX = 0.0f;
        filterCoefs = coefs;
        filterDeep = coefs.length;

        accXBuf = new float[filterDeep];

        // initializes rotating index
        sampleIndex.setBufferSize(filterDeep);
        sampleIndex.setCurrent(0);

    }

    /**
     * Filter accelerometer data on x-axis only.
     * Output is the squared filtered value in accX member
     *  
     * @param x : input data on x-axis
     */
    public void setNewSamples( float x) {
        // store input data in rotating buffer
        accXBuf[sampleIndex.current()] = x;

        accX = 0.0f;

        // Filtered data = input data * filter coefficients
        for (int i = 0; i < filterDeep; i++) {
            int newindex = sampleIndex.shiftedIndex((i * (-1)));
            accX = accX + (filterCoefs[i] * accXBuf[newindex]);
        }
        
        accX = accX*accX;
        sampleIndex.increment();
    }

    /**
     * the output filtered value of the filter
     * @return new filtered value of x-axis
     */
    public float getFilteredAccX() {
        return accX;
    }

}
