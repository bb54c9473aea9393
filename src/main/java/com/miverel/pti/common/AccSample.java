package com.miverel.pti.common;

/**
 * One accelerometer sample: the three axes (m/s²) and its time stamp (ms).
 */
public class AccSample {

    private float x;
    private float y;
    private float z;
    private long timestamp;

    public AccSample() {
    }

    public AccSample(float x, float y, float z, long timestampMs) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.timestamp = timestampMs;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
