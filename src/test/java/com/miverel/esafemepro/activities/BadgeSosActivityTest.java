package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.pti.BadgeSos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;

import at.grabner.circleprogress.CircleProgressView;
import host.Host;
import server.MonitoringServer;

/** J8: the SOS badge screen moves, resizes and fades the floating badge; holding the badge raises an SOS. */
@RunWith(RobolectricTestRunner.class)
public class BadgeSosActivityTest {
    private static final String S = "stubs/server/settings/";
    private MonitoringServer server;
    private Host host;

    @After
    public void close() throws IOException {
        server.close();
        if (host != null) host.stop();
    }

    private CircleProgressView badge() {
        WindowManager wm = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        CircleProgressView found = null;
        for (View v : shadow.getViews()) {
            if (v instanceof CircleProgressView) found = (CircleProgressView) v;
        }
        return found;
    }

    private boolean sent(String prefix) {
        return server.frames.stream().anyMatch(f -> f.contains("#" + prefix));
    }

    @Test
    public void badgeScreenPlacesTheBadgeAndHoldingItRaisesAnSos() throws IOException {
        server = new MonitoringServer(0, "--pro", S + "pro.xml", "--loneworker", S + "loneworker.xml", "--menu", S + "menu.xml");
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> host.screen() instanceof MenuActivity, 30000));
        MenuActivity menu = (MenuActivity) host.screen();
        assertTrue(host.until(() -> "Lone worker".equals(menu.getTitle().toString()), 60000));
        View fab = menu.findViewById(R.id.fab_pti);
        assertTrue(host.until(() -> fab.getVisibility() == View.VISIBLE, 30000));
        fab.performClick();   // PTI on
        assertTrue(host.until(Preferences::getPtiStatus, 30000));

        RoboMenu options = new RoboMenu(menu);
        menu.onCreateOptionsMenu(options);
        menu.onOptionsItemSelected(options.findItem(R.id.action_badge_sos));
        assertTrue(host.until(() -> host.screen() instanceof BadgeSosActivity, 5000));
        BadgeSosActivity screen = (BadgeSosActivity) host.screen();
        assertTrue(host.until(() -> badge() != null, 5000));

        screen.findViewById(R.id.rad_bottom_right).performClick();
        host.run(200);
        assertEquals(32, Preferences.getPositionBadgeSos());
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) badge().getLayoutParams();
        assertTrue(moved.x > 0 && moved.y > 0);
        screen.findViewById(R.id.rad_top_left).performClick();
        host.run(200);
        WindowManager.LayoutParams top = (WindowManager.LayoutParams) badge().getLayoutParams();
        assertTrue(top.x < moved.x && top.y < moved.y);

        ((SeekBar) screen.findViewById(R.id.seekbar_size)).setProgress(0);
        host.run(200);
        int small = ((WindowManager.LayoutParams) badge().getLayoutParams()).width;
        ((SeekBar) screen.findViewById(R.id.seekbar_size)).setProgress(2);
        host.run(200);
        assertTrue(((WindowManager.LayoutParams) badge().getLayoutParams()).width > small);
        ((SeekBar) screen.findViewById(R.id.seekbar_opacity)).setProgress(4);
        host.run(200);
        assertEquals(0.4f, badge().getAlpha(), 0.01f);

        // a touch the system cancels before the fill ends raises nothing
        CircleProgressView held = badge();
        long t = SystemClock.uptimeMillis();
        held.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        held.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        host.run(2000);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().noneMatch(i -> BadgeSos.ACTION_BADGE_SOS.equals(i.getAction())));

        // held for the 1.5 s fill: the SOS after the pre-alarm
        t = SystemClock.uptimeMillis();
        held.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.run(2000);
        assertTrue(host.until(() -> sent("EVENT=3,") && sent("SOS=" + host.app.getString(R.string.sos_by_badge)), 60000));
    }
}
