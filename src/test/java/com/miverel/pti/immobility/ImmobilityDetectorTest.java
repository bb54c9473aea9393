package com.miverel.pti.immobility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miverel.pti.Traces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import host.Host;

/** The immobility detector on the phone's accelerometer and clock. */
@RunWith(RobolectricTestRunner.class)
public class ImmobilityDetectorTest {

    private final Host host = new Host();
    private final int[] detected = {0};

    private ImmobilityDetector started() {
        ImmobilityDetector detector = new ImmobilityDetector(host.app);
        detector.addListener(() -> detected[0]++);
        detector.start(1, 2);
        return detector;
    }

    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void stillnessForTheTimeoutIsImmobilityAndMovingRearmsIt() {
        ImmobilityDetector detector = started();
        Traces.still(host, 1000, 3000);
        later(40);
        Traces.walk(host, 4000, 2000);
        later(40);
        assertEquals(0, detected[0]);
        later(21);
        assertEquals(1, detected[0]);
        detector.stop();
    }

    @Test
    public void sameSettingsKeepTheRunningTimerAndOthersRestartIt() {
        ImmobilityDetector detector = started();
        later(40);
        detector.start(1, 2);
        later(21);
        assertEquals(1, detected[0]);

        later(40);
        detector.start(1, 3);
        later(21);
        assertEquals(1, detected[0]);
        later(40);
        assertEquals(2, detected[0]);
        detector.stop();
    }
}
