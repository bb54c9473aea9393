package com.miverel.esafemepro.pti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;

import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.ScalesParameters;
import com.miverel.pti.Traces;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Host;

/** PtiController with the settings files in place and the phone's sensors and broadcasts: what it reports to its listener. */
@RunWith(RobolectricTestRunner.class)
public class PtiControllerTest {

    private final Host host = new Host();
    private final List<String> reported = new ArrayList<>();
    private PtiController controller;

    /** Writes loneworker.xml (the sample with these changes) and scales.xml where the app keeps them, then starts PTI. */
    private void start(Path scales, String... loneworker) throws Exception {
        Files.copy(PtiSettings.sample("loneworker.xml", loneworker), new File(host.app.getFilesDir(), "loneworker.xml").toPath());
        Files.copy(scales, new File(host.app.getFilesDir(), "scales.xml").toPath());
        LoneWorkerParameters.getInstance().load();
        ScalesParameters.getInstance().load();
        MenuParameters.getInstance().load();
        controller = new PtiController(host.app, null);
        controller.addListener(new Recorder(reported));
        controller.start();
        host.run(300);
    }

    private static Path scales(String xml) throws Exception {
        Path file = Files.createTempFile("scales-", ".xml");
        Files.writeString(file, xml);
        file.toFile().deleteOnExit();
        return file;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.stop();
        Host.freshProcess();
    }

    private static final String[] FALL_ONLY = {"fall/algo/enable=1", "immobility/enable=0", "sos/shake/enable=0"};

    /** Walking is no fall, nor, where the algorithm awaits immobility after the landing, moving on after one. */
    private void fallIsDetectedAndWalkIsNot(Path scales, boolean movingOn) throws Exception {
        start(scales, FALL_ONLY);
        long t = Traces.walk(host, 1000, 8000);
        if (movingOn) t = Traces.struggle(host, Traces.land(host, t, 4000), 3000);
        host.run(300);
        assertEquals(List.of(), reported);
        Traces.fall(host, t);
        host.run(300);
        assertEquals(List.of("fall"), reported);
    }

    @Test
    public void fall2016() throws Exception {
        fallIsDetectedAndWalkIsNot(scales("<scales><algoFall>2016</algoFall></scales>"), false);
    }

    @Test
    public void fall2020() throws Exception {
        fallIsDetectedAndWalkIsNot(PtiSettings.scales("algoFall2020"), true);
    }

    @Test
    public void fall2021() throws Exception {
        fallIsDetectedAndWalkIsNot(PtiSettings.scales("algoFall2021"), true);
    }

    @Test
    public void fallDuringASuspendIsNotReported() throws Exception {
        start(scales("<scales><algoFall>2018</algoFall></scales>"), FALL_ONLY);
        controller.startSuspend();
        long t = Traces.fall(host, 1000);
        assertEquals(List.of(), reported);
        controller.stopSuspend();
        Traces.fall(host, t);
        assertEquals(List.of("fall"), reported);
    }

    @Test
    public void fallAfterATimerStartedDuringASuspendIsReported() throws Exception {
        start(scales("<scales><algoFall>2018</algoFall></scales>"), FALL_ONLY);
        controller.startSuspend();
        controller.startTimer(5);
        controller.stopTimer();
        Traces.fall(host, 1000);
        assertEquals(List.of("fall"), reported);
    }

    @Test
    public void fallLogIsWrittenBeforeItsBufferHasGoneRound() throws Exception {
        Host.prefs("AlgoFallLog=true");
        start(PtiSettings.scales("algoFall2020"), FALL_ONLY);
        // the fall comes before the 500th logged sample: the log is written 500 samples later, its buffer not yet full,
        // with every sample logged up to then
        Traces.still(host, Traces.fall(host, 1000, 2500), 6000);
        assertEquals(List.of("fall"), reported);
        File dir = host.app.getExternalFilesDir(null);
        assertTrue(host.until(() -> {
            File[] logs = dir.listFiles((d, name) -> name.startsWith("algofall2020_"));
            try {
                return logs != null && logs.length == 1 && Files.readAllLines(logs[0].toPath()).size() >= 500;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void screenSwitchedOnAndOffFourTimesIsAnSos() throws Exception {
        start(scales("<scales/>"), "sos/screen/enable=1", "sos/screen/counter=4", "immobility/enable=0", "sos/shake/enable=0", "fall/algo/enable=0");
        for (int i = 0; i < 3; i++) host.app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
        host.run(300);
        assertEquals(List.of(), reported);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run(300);
        assertEquals(List.of("sos SCREEN"), reported);
    }

    @Test
    public void sosBroadcastsRg310ButtonAndTimerApp() throws Exception {
        ShadowBuild.setModel("RG310");
        PackageInfo timerApp = new PackageInfo();
        timerApp.packageName = "com.miverel.esafeme.timer";
        shadowOf(host.app.getPackageManager()).installPackage(timerApp);
        start(scales("<scales/>"), "sos/button/enable=1", "immobility/enable=0", "sos/shake/enable=0", "fall/algo/enable=0");
        for (String action : new String[]{"com.miverel.esafeme.loneworker.SOS", "android.intent.action.SOS_BUTTON",
                "com.miverel.esafeme.timer.START", "com.miverel.esafeme.timer.SOS"}) {
            host.app.sendBroadcast(new Intent(action));
            host.run(300);
        }
        assertEquals(List.of("sos ESAFEME_SOS", "sos BUTTON", "timer app started", "sos TIMER"), reported);
    }

    @Test
    public void phoneLyingFlatIsATiltFallUnlessCharging() throws Exception {
        tiltFallUnlessCharging(BatteryManager.BATTERY_PLUGGED_USB);
    }

    @Test
    public void phoneLyingFlatOnAWirelessChargerIsATiltFallOnlyOnceUnplugged() throws Exception {
        tiltFallUnlessCharging(BatteryManager.BATTERY_PLUGGED_WIRELESS);
    }

    private void tiltFallUnlessCharging(int plugged) throws Exception {
        host.battery(80, plugged);
        start(scales("<scales/>"), "fall/tilt/enable=1", "fall/tilt/duration=1", "fall/tilt/enableWhenCharging=0",
                "immobility/enable=0", "sos/shake/enable=0", "fall/algo/enable=0");
        lieFlat(2500);
        assertEquals(List.of(), reported);

        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.run(300);
        lieFlat(2500);
        assertTrue(reported.contains("fall"));
    }

    /** The phone lying flat, fed in real time (the tilt detector counts on the wall clock). */
    private void lieFlat(long millis) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() < start + millis) {
            host.accelerate(0.3f, 0.5f, 9.8f, System.currentTimeMillis());
            Host.sleep(10);
        }
    }

    /** Records what the controller reports. */
    private static class Recorder implements PtiController.IPtiListener {
        private final List<String> reported;

        Recorder(List<String> reported) {
            this.reported = reported;
        }

        @Override public void onSosDetected(Sos sos) { reported.add("sos " + sos.name()); }
        @Override public void onFallDetected() { reported.add("fall"); }
        @Override public void onImmobilityDetected() { reported.add("immobility"); }
        @Override public void onTimerStarted(int minutes) { }
        @Override public void onTimerStopped() { }
        @Override public void onTimerElapsed() { }
        @Override public void onTimerUpdated(int secondsUntilFinished) { }
        @Override public void onModeAlarmStopped(String exitCause) { }
        @Override public void onGeofenceOutDetected() { reported.add("geofence out"); }
        @Override public void onGeofenceInDetected() { reported.add("geofence in"); }
        @Override public void onMedallionLowBat() { }
        @Override public void onPtiStarted() { }
        @Override public void onPtiStopped() { }
        @Override public void onMedallionConnected() { }
        @Override public void onMedallionDisconnected() { }
        @Override public void onSmartbandConnected() { }
        @Override public void onSmartbandLost() { }
        @Override public void onESafeMeTimerStarted() { reported.add("timer app started"); }
    }
}
