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
import android.os.Looper;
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
import org.robolectric.shadows.ShadowWindowManagerImpl;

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
        server = new MonitoringServer(0, "--pro", "stubs/server/settings/pro.xml", "--menu", "stubs/server/settings/menu.xml",
                "--loneworker", PtiSettings.sample("loneworker.xml", loneworker).toString(), "--scales", scales.toString());
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        host.accessibility();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> sent("OKCONFIGLONEWORKER") && menu() != null, 60000));
        host.run(500);
        menu().findViewById(R.id.fab_pti).performClick();
        assertTrue(arrives("EVENT=1,"));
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
        if (server != null) server.close();
        PtiSettings.forgetSingletons();
    }

    @Test
    public void ptiStartsAndStopsFromTheMenu() throws Exception {
        ptiOn(Path.of("stubs/server/settings/scales.xml"));
        menu().findViewById(R.id.fab_pti).performClick();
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
