package com.miverel.esafemepro.managers.indoor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.miverel.esafemepro.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import server.MonitoringServer;

/** J13 indoor: BLE beacons elected to tag events (and indoor status), Wi-Fi access points to tag events. */
@RunWith(RobolectricTestRunner.class)
public class IndoorTest {

    private MonitoringServer server;
    private Host host;


    @After
    public void close() throws Exception {
        if (server != null) server.close();
        if (host != null) host.stop();
    }

    /** Signs in against a monitoring server that pushes pro.xml and loneworker.xml with the given extra elements. */
    private void start(String loneworkerExtra) throws Exception {
        String xml = Files.readString(Path.of("stubs/server/settings/loneworker.xml"))
                .replace("</loneworker>", loneworkerExtra + "</loneworker>");
        File file = File.createTempFile("loneworker", ".xml");
        file.deleteOnExit();
        Files.writeString(file.toPath(), xml);
        server = new MonitoringServer(0, "--pro", "stubs/server/settings/pro.xml", "--loneworker", file.getPath());
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        wifi().setWifiEnabled(true);
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> got("OKCONFIGLONEWORKER"), 60000));
    }

    private boolean got(String part) {
        return server.frames.stream().anyMatch(f -> f.contains("#" + part));
    }

    private WifiManager wifi() {
        return (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
    }

    /** An iBeacon advertisement (Apple manufacturer data) of the 16-character UUID, heard at this RSSI from this address. */
    private static ScanResult beacon(String address, String uuid, int rssi) {
        byte[] b = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, b, 0, head.length);
        System.arraycopy(uuid.getBytes(StandardCharsets.US_ASCII), 0, b, 9, 16);
        b[29] = (byte) -59;
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(b), rssi, System.nanoTime());
    }

    private static android.net.wifi.ScanResult ap(String ssid, String bssid, int level) {
        android.net.wifi.ScanResult r = new android.net.wifi.ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.level = level;
        return r;
    }

    private void scanResults(android.net.wifi.ScanResult... results) {
        shadowOf(wifi()).setScanResults(List.of(results));
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Test
    public void strongestBeaconIsTheIndoorTagThenNoBeaconEvent() throws Exception {
        start("<indoor><beacon><enable>1</enable><rssiThreshold>-90</rssiThreshold><rssiAverage>1</rssiAverage>"
                + "<timeout>1000</timeout><eventNoBeacon>1</eventNoBeacon></beacon></indoor>"
                + "<location><indoorOutdoorDetectionMode>3</indoorOutdoorDetectionMode><indoorOutdoorFeedback><enable>1</enable>"
                + "<indoorText>Inside</indoorText><outdoorText>Outside</outdoorText><unknownText>Unknown</unknownText></indoorOutdoorFeedback></location>");
        for (int i = 0; i < 3; i++) {
            host.advertise(beacon("C0:00:00:00:00:01", "NEOSAFE-11110001", -60), beacon("C0:00:00:00:00:02", "NEOSAFE-22220002", -80));
            host.run(300);
        }
        assertTrue(host.until(() -> got("EVENT=10,B1110001,"), 60000));
        assertTrue(got("EVENT=41,"));
        assertFalse(got("EVENT=10,B2220002,"));
        assertTrue(host.until(() -> host.texts().contains("Inside"), 60000));
        // no more advertisements: after the timeout the last beacon is reported gone
        assertTrue(host.until(() -> got("EVENT=47,B1110001,"), 30000));
    }

    @Test
    public void beaconBelowTheRssiThresholdIsIgnored() throws Exception {
        start("<indoor><beacon><enable>1</enable><rssiThreshold>-80</rssiThreshold><rssiAverage>1</rssiAverage><timeout>5000</timeout></beacon></indoor>");
        host.advertise(beacon("C0:00:00:00:00:03", "NEOSAFE-33330003", -85));
        host.run(2000);
        host.advertise(beacon("C0:00:00:00:00:04", "NEOSAFE-44440004", -75));
        assertTrue(host.until(() -> got("EVENT=10,B4440004,"), 60000));
        assertFalse(got("EVENT=10,B3330003,"));
    }

    @Test
    public void beaconRssiIsAveragedOverTheWindow() throws Exception {
        start("<indoor><beacon><enable>1</enable><rssiThreshold>0</rssiThreshold><rssiAverage>3</rssiAverage><timeout>5000</timeout></beacon></indoor>");
        // the last and strongest single reading is the first beacon's, but its average (-77) is below the second's (-70)
        host.advertise(beacon("C0:00:00:00:00:06", "NEOSAFE-66660006", -70), beacon("C0:00:00:00:00:06", "NEOSAFE-66660006", -70),
                beacon("C0:00:00:00:00:06", "NEOSAFE-66660006", -70), beacon("C0:00:00:00:00:05", "NEOSAFE-55550005", -90),
                beacon("C0:00:00:00:00:05", "NEOSAFE-55550005", -90), beacon("C0:00:00:00:00:05", "NEOSAFE-55550005", -50));
        assertTrue(host.until(() -> got("EVENT=10,B6660006,"), 60000));
        host.run(2000);
        assertFalse(got("EVENT=10,B5550005,"));
    }

    @Test
    public void strongestWifiAccessPointIsTheTag() throws Exception {
        start("<indoor><scanInterval>30</scanInterval></indoor>");
        scanResults(ap("lab", "00:11:22:aa:bb:01", -70), ap("office", "00:11:22:aa:bb:02", -50), ap("", "00:00:00:00:00:00", -20));
        assertTrue(host.until(() -> got("EVENT=10,22aabb02,"), 60000));
        assertFalse(got("EVENT=10,22aabb01,"));
    }

    @Test
    public void wifiSsidFilterKeepsOnlyMatchingAccessPoints() throws Exception {
        start("<indoor><scanInterval>30</scanInterval><filters>lab,store</filters></indoor>");
        scanResults(ap("office", "00:11:22:aa:bb:02", -40), ap("lab-2", "00:11:22:aa:bb:01", -70), ap("street", "00:11:22:aa:bb:03", -60));
        assertTrue(host.until(() -> got("EVENT=10,22aabb01,"), 60000));
        assertFalse(got("EVENT=10,22aabb02,"));
    }
}
