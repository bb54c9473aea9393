/*
 * Parses BLE scan results delivered by intent and forwards them to one static listener. onReceive
 * takes the result list from the intent, and parseResult sorts each result into one of two kinds.
 * A battery advertisement is recognised by battery service data and a device name of the form
 * prefix-model-serial. An iBeacon frame is recognised by a UUID that starts with the expected
 * prefix. bindListener must be called first, because results that arrive with no listener bound
 * are parsed and then dropped.
 */
package com.miverel.esafemepro.managers.indoor;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;

import com.miverel.esafemepro.utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Receiver used by the background scan.
 * A listener is used to forward beacon parameters.
 */
public class BeaconReceiver extends BroadcastReceiver
{
    private static final String TAG = BeaconReceiver.class.getSimpleName();

    /**
     * Static, so every receiver instance forwards to the single listener set through bindListener.
     */
    private static BeaconDetector.IBeaconListener mListener;

    // UUID of the battery service
    private static final ParcelUuid BATTERY_SERVICE_UUID = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * Called with the scan results delivered by the background scan.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Extract data included in the Intent
        int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
        // An intent without the callback-type extra does not carry scan results, so it is ignored.
        if (callbackType == -1) {
            return;
        }
        Log.i(TAG, "Passive background scan callback type: " + callbackType);

        ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        Log.i(TAG, "scanResults : " + scanResults);
        for(ScanResult scanResult : scanResults) {
            // On releases older than O the loop runs but parses nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                parseResult(scanResult);
            }
        }
    }

    public static void bindListener(BeaconDetector.IBeaconListener listener)
    {
        mListener = listener;
    }

    private void parseResult(ScanResult result)
    {
        ScanRecord scanRecord = result.getScanRecord();

        byte[] batteryServiceData = scanRecord.getServiceData(BATTERY_SERVICE_UUID);
        if (batteryServiceData != null) {
            // Advertising packet with battery service data detected

            String devName = scanRecord.getDeviceName();
            if (devName == null) return;

            // Names without the expected prefix are ignored even when they carry battery data.
            if (!devName.startsWith("BlueUp-")) return;

            int deviceModel, deviceSerial;
            // Splits on a literal dash, so a name made of the prefix, 12 and 345 gives model 12
            // and serial 345. A missing or non-numeric part throws, and the packet is dropped.
            try {
                String [] items = devName.split(Pattern.quote("-"));
                deviceModel = Integer.parseInt(items[1]);
                deviceSerial = Integer.parseInt(items[2]);
            } catch (Exception e) {
                return;
            }
            // Only the first byte of the service data is used, read as a signed Java byte.
            int batteryLevel = batteryServiceData[0];

            // Notify battery status to the listener
            String deviceAddress = result.getDevice().getAddress();
            if (mListener != null) {
                mListener.onAdvertisingPacketReceived(deviceAddress, deviceModel, deviceSerial, batteryLevel);
            }
        } else {
            byte[] scanRecordBytes = scanRecord.getBytes();
            // iBeacon packet :
            //  00 : flags length (value = 0x02) (1)
            //  01 : flags type (value = 0x01) (1)
            //  02 : flags (value = 0x06) (1)
            //  03 : length (value = 0x1a) (1)
            //  04 : manufacturer specific data (value = 0xff) (1)
            //  05 : company ID (value = 0x004c for Apple) (2)
            //  07 : beacon code (value = 0x02) (1)
            //  08 : beacon data length (value = 0x15) (1)
            //  09 : UUID (16)
            //  25 : Major (2)
            //  27 : Minor (2)
            //  29 : Tx Power (1)

            if(scanRecordBytes.length >= 30)
                if ((scanRecordBytes[0] == 0x02) &&
                        (scanRecordBytes[1] == 0x01) &&
                        (scanRecordBytes[2] == 0x06) &&
                        (scanRecordBytes[3] == 0x1a) &&
                        (scanRecordBytes[4] == (byte) 0xff) &&
                        (scanRecordBytes[5] == 0x4c) &&
                        (scanRecordBytes[6] == 0x00) &&
                        (scanRecordBytes[7] == 0x02) &&
                        (scanRecordBytes[8] == 0x15) &&
                        (scanRecordBytes[9] == 'N') &&
                        (scanRecordBytes[10] == 'E') &&
                        (scanRecordBytes[11] == 'O') &&
                        (scanRecordBytes[12] == 'S') &&
                        (scanRecordBytes[13] == 'A') &&
                        (scanRecordBytes[14] == 'F') &&
                        (scanRecordBytes[15] == 'E') &&
                        (scanRecordBytes[16] == '-')) {

                    // The 16 UUID bytes, whose first eight were checked above, are decoded as
                    // text.
                    String uuid = new String(scanRecordBytes, 9, 16, StandardCharsets.UTF_8);

                    // Major and minor are big-endian, and the 0xff mask stops sign extension:
                    // bytes 0x01 and 0x2C give 1 * 256 + 44 = 300.
                    int major = scanRecordBytes[25] & 0xff;
                    major *= 256;
                    major += scanRecordBytes[26] & 0xff;

                    int minor = scanRecordBytes[27] & 0xff;
                    minor *= 256;
                    minor += scanRecordBytes[28] & 0xff;

                    // Tx power @ 1m = RSSI @ 1m (dbm)
                    byte txPower = scanRecordBytes[29];
                    // txPower stays a signed byte, so a negative dBm value keeps its sign when it
                    // is widened to int for the callback.
                    int rssi = result.getRssi();
                    String deviceAddress = result.getDevice().getAddress();

                    // Notify beacon info to the listener
                    if (mListener != null) {
                        mListener.onIBeaconPacketReceived(deviceAddress, uuid, major, minor, txPower, rssi);
                    }
                }
        }
    }
}
