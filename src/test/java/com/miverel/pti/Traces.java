package com.miverel.pti;

import host.Host;

/**
 * Accelerometer traces (m/s², one sample every 10 ms unless said) of a phone worn upright, fed to the phone's accelerometer.
 * Each returns the time (ms) after its last sample, where the next trace may start.
 */
public final class Traces {

    private Traces() {
    }

    /** Standing still, upright (gravity on +Y), with a faint sensor noise. */
    public static long still(Host host, long t, long duration) {
        for (long end = t + duration; t < end; t += 10) {
            float n = (float) (0.05 * Math.sin(t * 0.37));
            host.accelerate(0.3f + n, 9.78f - n, 0.6f + n, t);
        }
        return t;
    }

    /** A fall: a landing (see land), then 3 s lying flat (gravity on +Z). */
    public static long fall(Host host, long t) {
        return fall(host, t, 4000);
    }

    /** The same fall after this time upright (ms). */
    public static long fall(Host host, long t, long upright) {
        t = land(host, t, upright);
        for (long end = t + 3000; t < end; t += 10) {
            float n = (float) (0.05 * Math.sin(t * 0.37));
            host.accelerate(0.4f + n, 0.6f - n, 9.78f + n, t);
        }
        return t;
    }

    /** This time upright (ms), 150 ms of free fall, a 100 ms impact (landing flat). */
    public static long land(Host host, long t, long upright) {
        t = still(host, t, upright);
        for (long end = t + 150; t < end; t += 10) {
            host.accelerate(0.2f, 0.4f, 0.3f, t);
        }
        for (long end = t + 100; t < end; t += 10) {
            host.accelerate(-20f, 5f, 45f, t);
        }
        return t;
    }

    /** Lying flat and struggling: the phone swung round flat (X and Y), ±10 m/s², three times a second. */
    public static long struggle(Host host, long t, long duration) {
        for (long end = t + duration; t < end; t += 10) {
            double w = 2 * Math.PI * 3 * t / 1000.0;
            host.accelerate((float) (10 * Math.sin(w)), (float) (0.6 + 10 * Math.cos(w)), 9.78f, t);
        }
        return t;
    }

    /** An ordinary walk: two steps a second, upright, swinging ±3 m/s² up and down and ±1.5 m/s² sideways. */
    public static long walk(Host host, long t, long duration) {
        for (long end = t + duration; t < end; t += 10) {
            double w = 2 * Math.PI * 2 * t / 1000.0;
            host.accelerate((float) (1.0 * Math.sin(w)), (float) (9.81 + 3.0 * Math.sin(w)), (float) (1.5 * Math.cos(w)), t);
        }
        return t;
    }

    /** Shaking the phone hard sideways (X), five times a second, sampled every 5 ms. */
    public static long shake(Host host, long t, long duration) {
        for (long end = t + duration; t < end; t += 5) {
            host.accelerate((float) (45 * Math.sin(2 * Math.PI * 5 * t / 1000.0)), 9.81f, 0.5f, t);
        }
        return t;
    }
}
