package com.miverel.esafemepro.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.services.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Host;

/**
 * The pre-alarm screen as MainAccessService shows it for a START_PREALARM broadcast (here a push alarm's, which has the
 * map and the second slider); MainService's end of the messages is a recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class PrealarmTest {

    private final Host host = new Host();
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void setUp() {
        Messenger mainService = new Messenger(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(host.app, MainService.class),
                new ComponentName(host.app, MainService.class), mainService.getBinder());
        host.accessibility();
        host.app.sendBroadcast(start());
        host.run(500);
    }

    @After
    public void tearDown() {
        Host.freshProcess();
    }

    private static Intent start() {
        return new Intent("com.miverel.esafemepro.START_PREALARM")
                .putExtra("title_text", "Alarm at the site")
                .putExtra("message_text", "Go to the meeting point\nhttps://maps.example/?q=48.85837,2.29448&z=15")
                .putExtra("slider1_text", "Acknowledge").putExtra("slider2_text", "Refuse")
                .putExtra("msg_slide_complete", 12).putExtra("msg_slide_complete2", 13).putExtra("metadata", "42")
                .putExtra("show_circle_progress", true).putExtra("timeout", 30)
                .putExtra("button_mute", true).putExtra("sound", R.raw.alarm);
    }

    private View prealarm() {
        ShadowWindowManagerImpl wm = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v.findViewById(R.id.blur_lock_view) != null) return v;
        }
        return null;
    }

    @Test
    public void mapButtonShowsThePositionOfTheMessage() throws Exception {
        View prealarm = prealarm();
        assertEquals("Go to the meeting point\n", ((TextView) prealarm.findViewById(R.id.tv_message)).getText().toString());
        View map = prealarm.findViewById(R.id.btn_map);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        host.run(500);
        WebView webView = prealarm.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(host.until(() -> shadowOf(webView).getLastLoadedUrl() != null, 5000));
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl()
                .startsWith("file:///android_asset/Carto.html?Lat=48.85837&Lng=2.29448&Zoom=15&Comment=Alarm at the site"));
        host.app.getAssets().open("Carto.html").close();
        map.performClick();
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void muteStopsTheSoundAndBringsItBack() {
        ImageButton mute = prealarm().findViewById(R.id.btn_mute);
        assertEquals(View.VISIBLE, mute.getVisibility());
        mute.performClick();
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(android.R.drawable.ic_lock_silent_mode, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void firstSliderAcknowledgesAndSecondRefuses() {
        host.slide(prealarm().findViewById(R.id.slide_to_act_2));
        assertNull(prealarm());
        assertTrue(messages.toString(), messages.contains(13));
        assertFalse(messages.contains(12));
    }

    @Test
    public void pinAfterTheSecondSliderSendsTheSecondSlidersMessage() throws Exception {
        host.app.sendBroadcast(new Intent("com.miverel.esafemepro.STOP_PREALARM"));
        String xml = Files.readString(Path.of("stubs/server/settings/loneworker.xml")).replace("<pinCode></pinCode>", "<pinCode>1234</pinCode>");
        Files.writeString(new File(host.app.getFilesDir(), "loneworker.xml").toPath(), xml);
        assertTrue(LoneWorkerParameters.getInstance().load());
        host.app.sendBroadcast(start());
        host.run(500);
        View prealarm = prealarm();
        host.slide(prealarm.findViewById(R.id.slide_to_act_2));
        assertEquals(View.VISIBLE, prealarm.findViewById(R.id.blur_lock_view).getVisibility());
        host.typePin(prealarm, "1234");
        assertNull(prealarm());
        assertTrue(messages.toString(), messages.contains(13));
        assertFalse(messages.contains(12));
    }

    @Test
    public void interruptedAccessibilityFeedbackStillTakesTheStop() {
        host.accessibility().onInterrupt();
        host.app.sendBroadcast(new Intent("com.miverel.esafemepro.STOP_PREALARM"));
        host.run(300);
        assertNull(prealarm());
    }

    @Test
    public void countdownRunsDown() {
        at.grabner.circleprogress.CircleProgressView countdown = prealarm().findViewById(R.id.circle_progress);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(host.until(() -> countdown.getCurrentValue() <= 28, 5000));
        assertNotNull(prealarm());
        host.slide(prealarm().findViewById(R.id.slide_to_act));
        assertNull(prealarm());
        assertTrue(messages.toString(), messages.contains(12));
    }
}
