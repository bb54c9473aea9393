package com.miverel.esafemepro.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.MainActivity;
import com.miverel.esafemepro.activities.MenuActivity;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.Fresh;
import host.Host;
import server.MonitoringServer;

/** J3: the monitoring-server link through the app's own flow, behind sign-in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    private static final String S = "stubs/server/settings/";
    private MonitoringServer server;
    private Host host;

    @Before
    public void fresh() {
        Fresh.statics();
    }

    @After
    public void close() throws Exception {
        if (server != null) server.close();
        Fresh.stop(host);
    }

    private boolean got(MonitoringServer s, String part) {
        return s.frames.stream().anyMatch(f -> f.contains(part));
    }

    private long queued() {
        return new DatabaseHandler(host.app).getCount();
    }

    @Test
    public void startUpFramesAcknowledgedAndPushedSettingsLoaded() throws Exception {
        server = new MonitoringServer(0, "--pro", S + "pro.xml", "--loneworker", S + "loneworker.xml", "--menu", S + "menu.xml",
                "--mdm", S + "mdm.xml", "--scales", S + "scales.xml");
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> got(server, "OKCONFIGMDM") && got(server, "GETUTCTIME") && queued() == 0, 30000));
        assertTrue(got(server, "MODEL=") && got(server, "EVENT=19,") && got(server, "APPLIALL="));
        assertTrue(got(server, "OKCONFIGPRO") && got(server, "OKCONFIGLONEWORKER") && got(server, "OKCONFIGMENU"));
        for (String f : new String[]{"pro.xml", "loneworker.xml", "menu.xml", "mdm.xml", "scales.xml"}) {
            assertTrue(f, new File(host.app.getFilesDir(), f).exists());
        }
        // pro.xml: GPS updates and battery monitoring
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(host.until(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 5000));
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)));
        // menu.xml: the home menu shows its items; loneworker.xml: PTI can be started from the menu
        assertTrue(host.until(() -> host.screen() instanceof MenuActivity, 10000));
        MenuActivity menu = (MenuActivity) host.screen();
        android.widget.ListView list = menu.findViewById(R.id.menu);
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
        host.until(() -> menu.findViewById(R.id.fab_pti).hasOnClickListeners(), 5000);
        menu.findViewById(R.id.fab_pti).performClick();
        assertTrue(host.until(() -> got(server, "EVENT=1,") && Preferences.getPtiStatus(), 15000));
    }
}
