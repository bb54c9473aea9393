package com.miverel.esafemepro.pti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.MainActivity;
import com.miverel.esafemepro.activities.MenuActivity;
import com.miverel.esafemepro.services.MainService;
import com.miverel.pti.Traces;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import at.grabner.circleprogress.CircleProgressView;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import host.Host;
import server.MonitoringServer;

/** Lone-worker protection end to end: settings from the server stand-in, sensors fed through Robolectric, events back to the server. */
@RunWith(RobolectricTestRunner.class)
public class PtiTest {

    private MonitoringServer server;
    private Host host;

    /** Signs in, takes the settings from the server (the sample ones, with these changes), then switches PTI on from the menu. */
    private void ptiOn(Path scales, String... loneworker) throws Exception {
        signedIn(scales, loneworker);
        switchPti();
        assertTrue(arrives("EVENT=1,"));
    }

    private void signedIn(Path scales, String... loneworker) throws Exception {
        server = new MonitoringServer(0, "--pro", "stubs/server/settings/pro.xml", "--menu", "stubs/server/settings/menu.xml",
                "--loneworker", PtiSettings.sample("loneworker.xml", loneworker).toString(), "--scales", scales.toString());
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        host.accessibility();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> sent("OKCONFIGLONEWORKER") && menu() != null, 60000));
        host.run(500);
    }

    /** The PTI button of the menu. */
    private void switchPti() {
        menu().findViewById(R.id.fab_pti).performClick();
        host.run(300);
    }

    /** Moves the clock on (the detectors' and the app's timers), as time passes on the phone. */
    private void later(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        host.run(300);
    }

    private Activity menu() {
        Activity menu = null;
        for (Activity a : host.activities) {
            if (a instanceof MenuActivity) menu = a;
        }
        return menu;
    }

    /**
     * Waits for a frame holding the text. An event queued while the app is closing its idle connection waits for the
     * app's retry timer (pro.xml server/failTimeInterval, 2 min): the clock is moved on by that much if need be.
     */
    private boolean arrives(String text) {
        if (host.until(() -> sent(text), 15000)) return true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        return host.until(() -> sent(text), 15000);
    }

    private boolean sent(String text) {
        for (String frame : server.frames) {
            if (frame.contains(text)) return true;
        }
        return false;
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /** The pre-alarm shown over the screen, if any. */
    private View prealarm() {
        for (View v : overlays()) {
            if (v.findViewById(R.id.blur_lock_view) != null) return v;
        }
        return null;
    }

    private String prealarmTitle() {
        View prealarm = prealarm();
        return prealarm == null ? null : ((TextView) prealarm.findViewById(R.id.tv_title)).getText().toString();
    }

    private boolean flashing() {
        for (View v : overlays()) {
            if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == 0x80FF0000) return true;
        }
        return false;
    }

    @After
    public void tearDown() throws Exception {
        Service ms = host == null ? null : host.services.get(MainService.class);
        if (ms != null) ms.onDestroy();
        if (host != null) {
            // the pre-alarm's and the flash's threads end within a second: let them, inside this test
            host.app.sendBroadcast(new Intent("com.miverel.esafemepro.STOP_PREALARM"));
            host.run(1500);
        }
        if (server != null) server.close();
        Host.freshProcess();
    }

    @Test
    public void timerFromTheServerEndsInItsPrealarmAcknowledgedWithThePin() throws Exception {
        signedIn(Path.of("stubs/server/settings/scales.xml"), "timer/prealarmDuration=1", "prealarm/pinCode=1234",
                "immobility/enable=0", "sos/shake/enable=0", "fall/algo/enable=0");
        server.send("TIMER=1");
        switchPti();
        assertTrue(arrives("EVENT=1,"));
        host.run(1000);
        switchPti();
        assertEquals(host.app.getString(R.string.stop_disable_timer_in_progress), ShadowToast.getTextOfLatestToast());

        later(Duration.ofSeconds(61));
        assertTrue(host.until(() -> host.app.getString(R.string.end_of_timer).equals(prealarmTitle()), 10000));
        View prealarm = prealarm();
        host.slide(prealarm.findViewById(R.id.slide_to_act));
        assertEquals(View.VISIBLE, prealarm.findViewById(R.id.blur_lock_view).getVisibility());
        host.typePin(prealarm, "4321");
        assertEquals(host.app.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        assertTrue(prealarm() != null);
        host.typePin(prealarm, "1234");
        assertTrue(arrives("EVENT=8,"));
        assertTrue(prealarm() == null);
        assertFalse(sent("EVENT=2,"));

        switchPti();
        assertTrue(arrives("EVENT=2,"));
    }

    @Test
    public void timerPrealarmCountsDownThenSendsNoAcknowledgement() throws Exception {
        signedIn(Path.of("stubs/server/settings/scales.xml"), "timer/prealarmDuration=1",
                "immobility/enable=0", "sos/shake/enable=0", "fall/algo/enable=0");
        server.send("TIMER=1");
        switchPti();
        assertTrue(arrives("EVENT=1,"));
        later(Duration.ofSeconds(61));
        assertTrue(host.until(() -> prealarm() != null, 60000));
        CircleProgressView countdown = prealarm().findViewById(R.id.circle_progress);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(host.until(() -> countdown.getCurrentValue() <= 57, 60000));
        later(Duration.ofSeconds(61));
        assertTrue(arrives("EVENT=9,"));
        assertFalse(sent("EVENT=8,"));
    }

    @Test
    public void stillnessRaisesImmobilityThenItsAlarm() throws Exception {
        ptiOn(Path.of("stubs/server/settings/scales.xml"), "immobility/timeout=1", "immobility/prealarmAckByMove=0", "prealarm/duration=3",
                "sos/shake/enable=0", "fall/algo/enable=0");
        Traces.still(host, 1000, 3000);
        later(Duration.ofSeconds(61));
        assertTrue(host.until(() -> host.app.getString(R.string.immobility_detected).equals(prealarmTitle()), 10000));
        assertTrue(arrives("EVENT=40,"));
        assertTrue(arrives("EVENT=5,"));
    }

    /** PTI switched on while the phone charges, with immobility (one minute) off when charging. */
    private void ptiOnWhileCharging() throws Exception {
        signedIn(Path.of("stubs/server/settings/scales.xml"), "immobility/timeout=1", "immobility/enableWhenCharging=0",
                "sos/shake/enable=0", "fall/algo/enable=0");
        host.battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        switchPti();
        assertTrue(arrives("EVENT=1,"));
    }

    @Test
    public void chargingKeepsImmobilityOffUntilUnplugged() throws Exception {
        ptiOnWhileCharging();
        later(Duration.ofSeconds(61));
        host.run(2000);
        assertFalse(sent("EVENT=40,"));

        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.run(300);
        later(Duration.ofSeconds(61));
        assertTrue(arrives("EVENT=40,"));
    }

    @Test
    public void chargerUnpluggedInAlarmModeStartsNoImmobilityThatOutlivesThePti() throws Exception {
        ptiOnWhileCharging();
        host.app.sendBroadcast(new Intent("com.miverel.esafeme.loneworker.SOS"));
        assertTrue(arrives("EVENT=3,"));
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.run(300);
        switchPti();
        assertTrue(arrives("EVENT=2,"));
        later(Duration.ofSeconds(61));
        host.run(2000);
        assertFalse(sent("EVENT=40,"));
    }

    @Test
    public void shakingRaisesTheSosPrealarmThenTheSos() throws Exception {
        ptiOn(Path.of("stubs/server/settings/scales.xml"), "prealarm/duration=3", "immobility/enable=0", "fall/algo/enable=0");
        Traces.shake(host, 1000, 3000);
        assertTrue(host.until(() -> host.app.getString(R.string.sos_detected).equals(prealarmTitle()), 10000));
        assertTrue(arrives("EVENT=38,"));
        assertTrue(arrives("EVENT=3,"));
        assertTrue(arrives("SOS=" + host.app.getString(R.string.sos_by_shaking)));
    }

    @Test
    public void sosBroadcastFromAnotherAppIsAnSosWithoutPrealarm() throws Exception {
        ptiOn(Path.of("stubs/server/settings/scales.xml"), "immobility/enable=0", "sos/shake/enable=0", "fall/algo/enable=0");
        host.app.sendBroadcast(new Intent("com.miverel.esafeme.loneworker.SOS"));
        assertTrue(arrives("EVENT=3,"));
        assertTrue(arrives("SOS=" + host.app.getString(R.string.sos_by_esafeme_sos)));
        assertFalse(sent("EVENT=38,"));
        assertTrue(host.until(this::flashing, 10000));
    }

    @Test
    public void geofenceAreaEnteredAndLeft() throws Exception {
        ptiOn(Path.of("stubs/server/settings/scales.xml"), "immobility/enable=0", "sos/shake/enable=0", "fall/algo/enable=0",
                "geofence/enable=1", "geofence/undefArea=10", "geofence/area1=1,48.85837,2.29448,200",
                "geofence/area2=2,48.85837,2.29448,5000", "geofence/area3=1,0,0,0", "geofence/area4=1,0,0,0", "geofence/area5=1,0,0,0");
        at(48.87, 2.30);
        assertFalse(sent("EVENT=22,") || sent("EVENT=23,"));
        at(48.8584, 2.2945);
        assertTrue(arrives("EVENT=22,"));
        at(48.95, 2.40);
        assertTrue(arrives("EVENT=23,"));
    }

    /** The phone's GPS gives this position (after the app's update interval). */
    private void at(double latitude, double longitude) {
        later(Duration.ofSeconds(121));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        host.run(500);
    }

    @Test
    public void ptiStartsAndStopsFromTheMenu() throws Exception {
        ptiOn(Path.of("stubs/server/settings/scales.xml"));
        switchPti();
        assertTrue(arrives("EVENT=2,"));
    }

    @Test
    public void fallNotAcknowledgedBecomesAnAlarmThatPicksUpTheAlarmNumber() throws Exception {
        ptiOn(Path.of("stubs/server/settings/scales.xml"), "prealarm/duration=3", "alarm/phoneNumber=+33600000000",
                "immobility/enable=0", "sos/shake/enable=0");
        long t = Traces.walk(host, 1000, 5000);
        host.run(500);
        assertFalse(sent("EVENT=39,"));
        Traces.fall(host, t);
        assertTrue(host.until(() -> host.app.getString(R.string.fall_detected).equals(prealarmTitle()), 10000));
        assertTrue(arrives("EVENT=39,"));
        assertTrue(arrives("EVENT=4,"));
        assertTrue(host.until(this::flashing, 10000));

        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+33600000000");
        host.run(300);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+33600000000");
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(host.until(audio::isSpeakerphoneOn, 5000));
        assertTrue(host.until(() -> !flashing(), 5000));
    }
}
