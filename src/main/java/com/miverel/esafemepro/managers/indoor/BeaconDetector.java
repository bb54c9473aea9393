/*
 * Scans for BLE advertisements from two kinds of device and reports the decoded fields to one
 * listener. On Android O and later the scan is filtered and its results go through a PendingIntent
 * to BeaconReceiver, which is bound to the same listener. From Lollipop up to N the scan is
 * unfiltered and results reach parseResult through a ScanCallback, either continuously or, when
 * scanPeriod is non-zero, in timed start and stop cycles on a background thread. A
 * BluetoothConnectivity listener restarts scanning when the adapter comes back on; if the adapter
 * turns off during a scan, the detector stops, waits two seconds and calls start() to turn it on
 * again. Instances come from create(), which sets the context, listener and period that start()
 * relies on.
 */
package com.miverel.esafemepro.managers.indoor;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;

import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.utils.BluetoothConnectivity;
import com.miverel.esafemepro.utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class BeaconDetector implements BluetoothConnectivity.BluetoothConnectivityListener {

    // Listener
    public interface IBeaconListener {
        /**
         * The battery value is the first service-data byte, taken as a signed byte.
         */
        void onAdvertisingPacketReceived(String bdAddr, int deviceModel, int deviceSerial, int battery);
        void onIBeaconPacketReceived(String bdAddr, String uuid, int major, int minor, int txPower, int rssi);
    }

    // Tag
    private static final String TAG = "BeaconDetector";

    // Action
    private static final String ACTION_SCAN_CALLBACK = "com.miverel.esafemepro.ACTION_SCAN_CALLBACK";

    // Battery service uuid
    private static final ParcelUuid BATTERY_SERVICE_UUID = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    // Scanner
    private volatile BluetoothLeScanner scanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> filters;
    private ScanCallback scanCallback;
    private PendingIntent pendingIntent;

    // Scanning
    private volatile boolean mScanning = false;
    /**
     * In milliseconds, since it goes to Thread.sleep; 0 selects one continuous scan, and the value
     * is used only below O.
     */
    private int scanPeriod;

    // Listener
    private IBeaconListener listener;

    // Context
    private Context context;

    /**
     * Subscribes this object to adapter on and off changes at construction, before create() fills
     * in the other fields.
     */
    public BeaconDetector() {
        new BluetoothConnectivity(App.getContext()).setBluetoothConnectivityListener(this);
    }

    // Register a low-level scanner
    private boolean registerScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The scanner is null while the adapter is off; the next check then clears mScanning
            // so a later start() can try again.
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Log.w(TAG, "Error register scanner !");
                mScanning = false;
                return false;
            }
            ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettings = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // iBeacon uses Apple's manufacturer data
                byte[] manufacturerData = new byte[]{0x02, 0x15, 0x4E, 0x45, 0x4F, 0x53, 0x41, 0x46, 0x45, 0x2D, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                ScanFilter ibeaconScanFilter = new ScanFilter.Builder()
                        .setManufacturerData(0x004C, manufacturerData, manufacturerData)
                        .build();

                // A zero mask matches any service data under the battery UUID, provided that
                // service data is present.
                ScanFilter emsenseScanFilter = new ScanFilter.Builder()
                        .setServiceData(BATTERY_SERVICE_UUID, new byte[]{0x00}, new byte[]{0x00})
                        .build();

                // A result that passes either filter is delivered.
                filters = new ArrayList<>();
                filters.add(ibeaconScanFilter);
                filters.add(emsenseScanFilter);
            } else {
                // Below O no filter list is built; the callback receives every result and
                // parseResult does the selection.
                setupScanCallbackV21();
            }
        } else {
            Log.w(TAG, "Android version not supported !");
            mScanning = false;
            return false;
        }
        return true;
    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean startScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, BeaconReceiver.class);
            intent.setAction(ACTION_SCAN_CALLBACK);
            // Bound through a class-level call because the platform creates the receiver itself
            // from the intent.
            BeaconReceiver.bindListener(listener);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each start,
            // and stop() passes that same PendingIntent to stopScan.
            pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            int status = scanner.startScan(filters, scanSettings, pendingIntent);
            // A non-zero status is an error code, so the scan is marked as not running.
            if (status != 0) {
                Log.w(TAG, "Error start scan !");
                mScanning = false;
                return false;
            } else {
                Log.i(TAG, "Start scan");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // scanPeriod 0 starts one continuous scan; any other value hands the start and stop
            // cycling to runnableScan.
            if (scanPeriod == 0) {
                Log.i(TAG, "Start scan");
                scanner.startScan(null, scanSettings, scanCallback);
            } else {
                new Thread(runnableScan).start();
            }
        } else {
            Log.w(TAG, "Android version not supported !");
            mScanning = false;
            return false;
        }
        return true;
    }

    // Callback v.21
    private void setupScanCallbackV21() {
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                parseResult(result);
            }
        };
    }

    private void parseResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // The presence of battery service data selects the advertising-packet branch; otherwise
        // the raw record is tested as an iBeacon frame.
        byte[] serviceData = record.getServiceData(BATTERY_SERVICE_UUID);
        if (serviceData != null) {
            String name = record.getDeviceName();
            if (name == null)
                return;
            if (!name.startsWith("BlueUp-"))
                return;

            int deviceModel;
            int deviceSerial;
            try {
                // A name such as prefix-12-345 splits into three parts, giving model 12 and serial
                // 345; fewer parts or a non-numeric part throws, and the packet is dropped.
                String[] items = name.split(Pattern.quote("-"));
                deviceModel = Integer.parseInt(items[1]);
                deviceSerial = Integer.parseInt(items[2]);
            } catch (Exception e) {
                return;
            }

            // The byte is signed, so values above 127 come out negative.
            int battery = serviceData[0];

            String bdAddr = result.getDevice().getAddress();
            if (listener != null)
                listener.onAdvertisingPacketReceived(bdAddr, deviceModel, deviceSerial, battery);
        } else {
            // Parse eSafe iBeacon packet
            byte[] bytes = record.getBytes();
            boolean isIBeaconPacket;
            // Compares the flags block, the manufacturer-specific header and a fixed ID prefix at
            // set offsets; the length check keeps every index up to 29 in range.
            isIBeaconPacket = (bytes.length >= 30)
                    && (bytes[0] == 0x02)              // Length of first Data Type.
                    && (bytes[1] == 0x01)              // Flags Data Type value.
                    && (bytes[2] == 0x06)              // Flags Data Type value.
                    && (bytes[3] == 0x1A)              // Length of second Data Type.
                    && (bytes[4] == (byte) 0xFF)       // Manufacturer Specific data (RFduinoBLE.advertisementData).
                    && (bytes[5] == (byte) 0x4C)       // Company identifier code (0x004C == Apple).
                    && (bytes[6] == (byte) 0x00)       // Company identifier code (0x004C == Apple).
                    && (bytes[7] == (byte) 0x02)       // Byte 0 of remainder of advertisement data.
                    && (bytes[8] == (byte) 0x15)       // Byte 1 of remainder of advertisement data.
                    && (bytes[9] == (byte) 0x4E)       // Begins eSafe ID.
                    && (bytes[10] == (byte) 0x45)
                    && (bytes[11] == (byte) 0x4F)
                    && (bytes[12] == (byte) 0x53)
                    && (bytes[13] == (byte) 0x41)
                    && (bytes[14] == (byte) 0x46)
                    && (bytes[15] == (byte) 0x45)
                    && (bytes[16] == (byte) '-');      // Ends eSafe ID.
            if (isIBeaconPacket) {
                // The 16 bytes at indices 9 to 24 are decoded as UTF-8 text, not as a hex UUID.
                String uuid = new String(bytes, 9, 16, StandardCharsets.UTF_8);
                // The value is big-endian: bytes 25 = 0x01 and 26 = 0x02 give 256 × 1 + 2 = 258,
                // and masking with 0xFF keeps each byte in 0 to 255.
                int major = (256 * (bytes[25] & 0xFF)) + (bytes[26] & 0xFF);
                int minor = (256 * (bytes[27] & 0xFF)) + (bytes[28] & 0xFF);
                // Left signed, so 0xC5 reads as -59.
                int txPower = bytes[29];
                String bdAddr = result.getDevice().getAddress();
                if (listener != null)
                    listener.onIBeaconPacketReceived(bdAddr, uuid, major, minor, txPower, result.getRssi());
            }
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    // Start low-level scanner
    public void start() {
        // The flag is set before the adapter check, so the on event that follows enable() finds a
        // scan requested and registers the scanner.
        if (mScanning)
            return;
        mScanning = true;
        if (BluetoothConnectivity.isOn()) {
            if (registerScanner()) {
                startScanner();
            }
        } else {
            // Turn on Bluetooth
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // enable() returns without waiting; scanning resumes in onBluetoothConnectivityChanged
            // once the adapter reports it is on.
            adapter.enable();
        }
    }

    // Stop low-level scanner
    public void stop() {

        if (!mScanning)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "Stop scan");
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // stopScan is called only while the adapter is enabled.
            if (scanner != null && adapter.isEnabled()) {
                scanner.stopScan(pendingIntent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "Stop scan");
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (scanner != null && adapter.isEnabled()) {
                scanner.stopScan(scanCallback);
            }
            // With the scanner cleared, the cycling thread's null check skips stopScan.
            scanner = null;
        } else {
            Log.w(TAG, "Android version not supported !");
        }

        // Clearing the flag ends the cycling thread after its current sleep.
        mScanning = false;
    }

    // BluetoothConnectivityListener method implementation
    @Override
    public void onBluetoothConnectivityChanged(boolean bluetoothOn) {
        // Connectivity events are ignored unless a scan has been requested.
        if (mScanning) {
            if (bluetoothOn) {
                Log.i(TAG, "Bluetooth is on");
                if (registerScanner()) {
                    startScanner();
                }
            } else {
                Log.i(TAG, "Bluetooth is off");
                stop();
                try {
                    // Blocks the thread that delivers the connectivity event for two seconds.
                    Thread.sleep(2*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Turning Bluetooth on...");
                // stop() cleared mScanning, so start() runs again, sees the adapter off and calls
                // enable(); the later on event registers and starts the scanner.
                start();
            }
        }
    }

    /**
     * This is the only place context, listener and scanPeriod are set; the O path in startScanner
     * needs the context.
     */
    public static BeaconDetector create(Context context, IBeaconListener listener, int scanPeriod) {
        BeaconDetector beaconDetector = new BeaconDetector();
        beaconDetector.context = context;
        beaconDetector.listener = listener;
        beaconDetector.scanPeriod = scanPeriod;
        return beaconDetector;
    }

    // Runnable
    private final Runnable runnableScan = new Runnable() {
        public void run() {
            // Each cycle scans for scanPeriod ms and then stops before starting again; for
            // example, 5000 gives back-to-back 5 s scan windows.
            while (mScanning) {
                Log.i(TAG, "Start scan");
                // stop() may have cleared the scanner meanwhile
                try {
                    scanner.startScan(null, scanSettings, scanCallback);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(scanPeriod);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Rechecked after the sleep because stop() may have cleared the scanner meanwhile.
                if (scanner != null) {
                    Log.i(TAG, "Stop scan");
                    try {
                        scanner.stopScan(scanCallback);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
}
