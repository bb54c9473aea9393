package com.miverel.esafemepro.pti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.MainActivity;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.ble.BluetoothLEDeviceScanActivity;
import com.miverel.esafemepro.services.MainAccessService;
import com.miverel.pti.polaroh1.PolarOH1Listener;
import com.miverel.pti.polaroh1.PolarOH1Monitor;
import com.polar.sdk.api.PolarBleApiDefaultImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import host.Host;
import server.MonitoringServer;

/** J14 worn devices: the BLE scan screen, the medallion and the smartband over GATT, the Polar monitor, the sound beacon. */
@RunWith(RobolectricTestRunner.class)
public class WornDevicesTest {

    private static final String MEDALLION = "D0:00:00:00:00:01";
    private static final String SMARTBAND = "D0:00:00:00:00:02";
    private static final UUID MEDALLION_NOTIF = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");
    private static final UUID HEART_RATE = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID SMARTBAND_EVENT = UUID.fromString("00000205-37cb-11e3-8682-0002a5d5c51b");

    private MonitoringServer server;
    private Host host;


    @After
    public void close() throws Exception {
        if (server != null) server.close();
        // the phone takes down the overlays (alarm flash, sound beacon) of the accessibility service when it ends
        android.app.Service access = host == null ? null : host.services.get(MainAccessService.class);
        if (access != null) {
            host.app.sendBroadcast(new Intent(MainAccessService.ACTION_STOP_FLASH_SCREEN));
            host.run(1500);
            WindowManager wm = (WindowManager) access.getSystemService(Context.WINDOW_SERVICE);
            ShadowWindowManagerImpl windows = Shadow.extract(wm);
            for (View v : new java.util.ArrayList<>(windows.getViews())) {
                if (!(v.getContext() instanceof android.app.Activity) && v.getParent() != null) wm.removeViewImmediate(v);
            }
        }
        if (host != null) host.stop();
    }

    /** loneworker.xml with extra elements in sos and at its root: the phone holds it from an earlier session, the server pushes it again. */
    private File loneworker(String sosExtra, String extra) throws Exception {
        String xml = Files.readString(Path.of("stubs/server/settings/loneworker.xml"))
                .replace("</sos>", sosExtra + "</sos>").replace("</loneworker>", extra + "</loneworker>");
        File file = File.createTempFile("loneworker", ".xml");
        file.deleteOnExit();
        Files.writeString(file.toPath(), xml);
        host = new Host();
        Files.writeString(new File(host.app.getFilesDir(), "loneworker.xml").toPath(), xml);
        Files.copy(Path.of("stubs/server/settings/pro.xml"), new File(host.app.getFilesDir(), "pro.xml").toPath());
        host.grantAll();
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return file;
    }

    /** Signs in against a monitoring server pushing pro.xml and this loneworker.xml, with the PTI on. */
    private void start(String sosExtra, String extra) throws Exception {
        File file = loneworker(sosExtra, extra);
        server = new MonitoringServer(0, "--pro", "stubs/server/settings/pro.xml", "--loneworker", file.getPath());
        Host.signedIn(server.getPort());
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> got("OKCONFIGLONEWORKER"), 60000));
    }

    private boolean got(String part) {
        return server.frames.stream().anyMatch(f -> f.contains("#" + part));
    }

    private BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** The device accepts the phone's GATT connection. */
    private BluetoothGatt connect(String address) {
        assertTrue(host.until(() -> !shadowOf(device(address)).getBluetoothGatts().isEmpty(), 60000));
        shadowOf(device(address)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        host.run(500);
        List<BluetoothGatt> gatts = shadowOf(device(address)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The device notifies a new value of a characteristic. */
    @SuppressWarnings("deprecation")
    private void notify(BluetoothGatt gatt, UUID uuid, byte... value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    private boolean notified(String text) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence("android.text")).contains(text));
    }

    @Test
    public void scanScreenListsDevicesAndStoresThePickedMedallion() throws Exception {
        start("<medallion><enable>1</enable></medallion>", "");
        BluetoothLEDeviceScanActivity screen = (BluetoothLEDeviceScanActivity) host.launch(new Intent(host.app, BluetoothLEDeviceScanActivity.class));
        host.advertise(new ScanResult(device("D0:00:00:00:00:09"), ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -60, 0),
                new ScanResult(device(MEDALLION), ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -50, 0));
        host.run(300);
        ListView list = screen.findViewById(R.id.lv_ble_devices);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(String.valueOf(list.getAdapter().getItem(1)).contains(MEDALLION));
        shadowOf(list).performItemClick(1);
        assertEquals(MEDALLION, Preferences.getMedallionSos());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void medallionSosRaisesSosAndTheSoundBeaconStopsFromItsOverlay() throws Exception {
        Preferences.setMedallionSos(MEDALLION);
        start("<medallion><enable>1</enable></medallion>", "<soundBeacon><enable>1</enable><sound>3</sound></soundBeacon>");
        MainAccessService access = host.accessibility();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        BluetoothGatt gatt = connect(MEDALLION);
        notify(gatt, MEDALLION_NOTIF, (byte) 3);
        assertTrue(host.until(() -> got("EVENT=3,") && got("SOS=" + host.app.getString(R.string.sos_by_medallion)), 60000));
        ShadowWindowManagerImpl windows = Shadow.extract(access.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(host.until(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                && windows.getViews().stream().anyMatch(View::isLongClickable), 60000));
        View stop = windows.getViews().stream().filter(View::isLongClickable).findFirst().get();
        assertTrue(stop.performLongClick());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(windows.getViews().contains(stop));
    }

    @Test
    public void lostMedallionCountsReconnectionAttemptsThenWarnsAndRaisesSos() throws Exception {
        Preferences.setMedallionSos(MEDALLION);
        start("<medallion><enable>1</enable><connectionLossSos>1</connectionLossSos><attemptsConnectionBeforeSos>3</attemptsConnectionBeforeSos></medallion>", "");
        connect(MEDALLION);
        String lost = "SOS=" + host.app.getString(R.string.sos_by_loss_of_connection_with_medallion);
        shadowOf(device(MEDALLION)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(host.until(() -> notified(host.app.getString(R.string.medallion_disconnected)), 60000));
        for (int attempt = 2; attempt <= 3; attempt++) {
            host.run(1000);
            assertFalse("SOS before attempt " + attempt, got(lost));
            int gatts = shadowOf(device(MEDALLION)).getBluetoothGatts().size();
            BluetoothGatt last = shadowOf(device(MEDALLION)).getBluetoothGatts().get(gatts - 1);
            shadowOf(last).getGattCallback().onConnectionStateChange(last, 133, BluetoothProfile.STATE_DISCONNECTED);
        }
        assertTrue(host.until(() -> got(lost), 60000));
    }

    @Test
    public void smartbandHeartRateAboveThresholdRaisesItsAlarmAndLowBatterySends32() throws Exception {
        Preferences.setSmartbandSos(SMARTBAND);
        Preferences.setNameSmartbandSos("Band");
        start("<smartband><enable>1</enable><threshold>120</threshold></smartband>", "");
        BluetoothGatt gatt = connect(SMARTBAND);
        notify(gatt, HEART_RATE, (byte) 0, (byte) 90);
        notify(gatt, SMARTBAND_EVENT, (byte) 7, (byte) 2);
        assertTrue(host.until(() -> got("EVENT=32,"), 60000));
        assertFalse(got("EVENT=3,"));
        notify(gatt, HEART_RATE, (byte) 0, (byte) 150);
        assertTrue(host.until(() -> got("EVENT=3,") && got("SOS=" + host.app.getString(R.string.sos_by_smartband)), 60000));
    }

    @Test
    public void polarMonitorHeartRateAboveThresholdRaisesTheSmartbandAlarm() throws Exception {
        Preferences.setSmartbandSos(SMARTBAND);
        Preferences.setNameSmartbandSos("Polar OH1 A1B2C3D4");
        start("<smartband><enable>1</enable><threshold>120</threshold></smartband>", "");
        PolarBleApiDefaultImpl.hrNotification(SMARTBAND, 90);
        host.run(1000);
        assertFalse(got("EVENT=3,"));
        PolarBleApiDefaultImpl.hrNotification(SMARTBAND, 150);
        assertTrue(host.until(() -> got("EVENT=3,") && got("SOS=" + host.app.getString(R.string.sos_by_smartband)), 60000));
    }

    @Test
    public void polarMonitorStartedAgainWithOtherThresholdsReportsNoLoss() {
        host = new Host();
        List<String> events = new ArrayList<>();
        PolarOH1Monitor monitor = new PolarOH1Monitor(host.app);
        monitor.addListener((PolarOH1Listener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PolarOH1Listener.class},
                (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }));
        assertTrue(monitor.start(SMARTBAND, 120, 0, 30000, 10000));
        host.run(300);
        assertTrue(monitor.start(SMARTBAND, 130, 0, 30000, 10000));
        host.run(300);
        assertEquals(List.of("onPolarOH1Connected", "onPolarOH1Connected"), events);
    }

    @Test
    public void polarMonitorRefusingItsSettingsStops() {
        host = new Host();
        PolarOH1Monitor monitor = new PolarOH1Monitor(host.app);
        assertFalse(monitor.start(SMARTBAND, 120, 0, 0, 10000));
        assertTrue(monitor.stop());
    }
}
