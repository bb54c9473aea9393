package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import server.MonitoringServer;

/** J7: the admin screen reached from the menu: push token, Wi-Fi BSSID, accelerometer logging, saving. */
@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {
    private static final String S = "stubs/server/settings/";
    private MonitoringServer server;
    private Host host;

    @After
    public void close() throws IOException {
        server.close();
        if (host != null) host.stop();
    }

    @Test
    public void adminShowsTokenAndBssidTogglesAccelerometerLogAndSaves() throws IOException {
        // loneworker.xml with a Wi-Fi scan every 10 s
        Path loneworker = Files.createTempFile("loneworker", ".xml");
        Files.writeString(loneworker, Files.readString(Path.of(S + "loneworker.xml"))
                .replace("</loneworker>", "<indoor><scanInterval>10</scanInterval></indoor></loneworker>"));
        server = new MonitoringServer(0, "--pro", S + "pro.xml", "--loneworker", loneworker.toString(), "--menu", S + "menu.xml");
        Host.signedIn(server.getPort());
        Host.prefs("Token=push-token-123");
        host = new Host();
        host.grantAll();
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> host.screen() instanceof MenuActivity, 30000));
        MenuActivity menu = (MenuActivity) host.screen();
        assertTrue(host.until(() -> "Lone worker".equals(menu.getTitle().toString()), 60000));

        assertTrue(host.until(() -> server.frames.stream().anyMatch(f -> f.contains("#OKCONFIGMENU")), 60000));
        android.view.View fab = menu.findViewById(R.id.fab_pti);
        assertTrue(host.until(() -> fab.getVisibility() == android.view.View.VISIBLE, 30000));
        fab.performClick();   // PTI on: the accelerometer log needs it
        assertTrue(host.until(Preferences::getPtiStatus, 30000));

        RoboMenu options = new RoboMenu(menu);
        menu.onCreateOptionsMenu(options);
        menu.onOptionsItemSelected(options.findItem(R.id.action_admin));
        assertTrue(host.until(() -> host.screen() instanceof AdminActivity, 5000));
        AdminActivity admin = (AdminActivity) host.screen();
        assertEquals("push-token-123", ((TextView) admin.findViewById(R.id.tv_push_token)).getText().toString());

        // a Wi-Fi scan finds an access point
        ScanResult ap = new ScanResult();
        ap.SSID = "office";
        ap.BSSID = "00:11:22:33:44:55";
        ap.level = -40;
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(List.of(ap));
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        TextView bssid = admin.findViewById(R.id.tv_wifi_bssid);
        assertTrue(host.until(() -> "00:11:22:33:44:55".equals(bssid.getText().toString()), 30000));

        Button log = admin.findViewById(R.id.bt_log_acc);
        log.performClick();
        assertTrue(host.until(() -> "Stop".contentEquals(log.getText()), 10000));
        log.performClick();
        assertTrue(host.until(() -> "Start".contentEquals(log.getText()), 10000));

        assertFalse(Preferences.getLockConfig());
        ((Switch) admin.findViewById(R.id.switch_lock_config)).setChecked(true);
        ((Switch) admin.findViewById(R.id.switch_algo_fall_log)).setChecked(true);
        admin.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertTrue(Preferences.getLockConfig());
        assertTrue(Preferences.isAlgoFallLog());
        assertTrue(admin.isFinishing());
    }
}
