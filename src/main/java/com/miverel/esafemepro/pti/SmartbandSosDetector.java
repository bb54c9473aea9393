/*
 * Watches one Bluetooth LE wristband, identified by its address, and turns its notifications into
 * calls on an ISmartbandSosListener. start registers a receiver for GATT broadcasts whose actions
 * end with that address and binds BluetoothLEService; the binding callback opens the GATT
 * connection. Service discovery then enables event and heart-rate notifications and writes the
 * mode characteristic. Data broadcasts feed low-battery detection and a heart-rate latch that
 * raises one SOS per rise above the threshold. While running, each drop is counted and
 * reconnected; stop closes GATT, unbinds and unregisters, and the running flag makes repeated
 * start or stop calls do nothing.
 */
package com.miverel.esafemepro.pti;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.ble.BluetoothLEService;

import java.util.List;
import java.util.UUID;

public class SmartbandSosDetector {
    private static final String TAG = SmartbandSosDetector.class.getSimpleName();

    /**
     * Standard Bluetooth heart rate measurement characteristic; its notifications carry the heart
     * rate read in the data branch of the receiver.
     */
    private static final UUID UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_MODE_CHARACTERISTIC = UUID.fromString("00000202-37cb-11e3-8682-0002a5d5c51b");
    private static final UUID UUID_EVENT_CHARACTERISTIC = UUID.fromString("00000205-37cb-11e3-8682-0002a5d5c51b");
    /**
     * Single byte written to the mode characteristic by setContinousMode once services are
     * discovered.
     */
    private static final byte[] MANUAL_HR=new byte[]{0x03};

    /**
     * Compared with byte 1 of an event payload whose byte 0 equals HARDWARE_EVENT_CODE.
     */
    private static final int LOW_BATTERY_VALUE = 0x2;
    private static final int HARDWARE_EVENT_CODE = 0x7;

    public interface ISmartbandSosListener {
        void onSmartbandSosDetected();
        void onSmartbandSosConnected();
        /**
         * Receives the number of drops since the last successful connection or since start, so
         * three drops in a row pass 3.
         */
        void onSmartbandSosDisconnected(int cptLostConnections);
        void onSmartbandSosLowBatteryDetected();
    }

    private final Context context;
    private final ISmartbandSosListener listener;
    private final String deviceAddress;
    /**
     * Heart rate above which an SOS is raised; the latch re-arms only once the rate falls below
     * threshold - 20.
     */
    private final int threshold;

    /**
     * Latch set by the first reading above threshold, so later high readings do not repeat the SOS
     * callback.
     */
    private boolean stressInProgress;
    private BluetoothLEService mBluetoothLeService;
    /**
     * Handle returned by connect, replaced on every reconnect and passed to every
     * BluetoothLEService call.
     */
    private BluetoothGatt mBluetoothGatt;
    private int cptLostConnections;
    private boolean running;

    /**
     * Takes listener, address and threshold from the builder; nothing is registered or bound until
     * start.
     */
    private SmartbandSosDetector(Context context, Builder builder){
        this.context = context;
        this.listener = builder.listener;
        this.deviceAddress = builder.deviceAddress;
        this.threshold = builder.threshold;

        running = false;
    }

    public void start() {
        if (running)
            return;

        running = true;
        // Latch and drop counter start fresh for every session.
        stressInProgress = false;
        cptLostConnections = 0;

        final IntentFilter intentFilter = new IntentFilter();
        // Each action is suffixed with the device address so only broadcasts for this band match;
        // onReceive rebuilds the same strings and the two must stay identical.
        intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_CONNECTED" + deviceAddress);
        intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_DISCONNECTED" + deviceAddress);
        intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_SERVICES_DISCOVERED" + deviceAddress);
        intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_DATA_AVAILABLE" + deviceAddress);
        // Not exported, so the receiver gets only broadcasts sent from inside the app.
        ContextCompat.registerReceiver(context, mGattUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        final Intent gattServiceIntent = new Intent(context, BluetoothLEService.class);
        // Binding is asynchronous; the GATT connection is opened later in onServiceConnected.
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        if (!running)
            return;

        running = false;

        // The service is still null if stop runs before the binding completes or after it was
        // lost, so the GATT calls are skipped then.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect(mBluetoothGatt);
            mBluetoothLeService.close(mBluetoothGatt);
        }

        // Clearing the reference means a late disconnect broadcast cannot use a service that is no
        // longer bound.
        context.unbindService(mServiceConnection);
        mBluetoothLeService = null;

        context.unregisterReceiver(mGattUpdateReceiver);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only because BluetoothLEService returns its LocalBinder to this
            // in-process binding.
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            mBluetoothGatt = mBluetoothLeService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Nulling the reference makes stop and the reconnect branch skip their GATT calls.
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_CONNECTED" + deviceAddress).equals(action)) {
                // A successful connection resets the drop count, so the next drop is reported as 1
                // again.
                cptLostConnections = 0;
                listener.onSmartbandSosConnected();
            }else if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_DISCONNECTED" + deviceAddress).equals(action)) {
                // stop clears running before disconnecting, so the disconnect it causes is neither
                // counted nor reconnected.
                if (running){
                    cptLostConnections++;
                    listener.onSmartbandSosDisconnected(cptLostConnections);

                    // The old GATT is disconnected and closed before connect returns a fresh
                    // handle stored for later calls.
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.disconnect(mBluetoothGatt);
                        mBluetoothLeService.close(mBluetoothGatt);

                        mBluetoothGatt = mBluetoothLeService.connect(deviceAddress);
                    }
                }
            }else if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_SERVICES_DISCOVERED" + deviceAddress).equals(action)) {
                Log.i(TAG, "Services are discovered");
                // All three setup steps read the same discovered service list; notifications are
                // enabled before the mode byte is written.
                setNotificationOnEvent(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                setHeartRateMeasurementNotification(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                setContinousMode(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
            }else if (("com.miverel.esafeme.loneworker.ble.ACTION_DATA_AVAILABLE" + deviceAddress).equals(action)) {
                // Payload bytes and the characteristic UUID that produced them, as put into the
                // broadcast by BluetoothLEService.
                final byte code[] = intent.getByteArrayExtra("com.miverel.esafeme.loneworker.ble.EXTRA_DATA");
                final String uuid = intent.getStringExtra("com.miverel.esafeme.loneworker.ble.EXTRA_UUID");

                if (UUID_EVENT_CHARACTERISTIC.toString().equals(uuid)) {
                    // The length check guards index 1; for example the payload {0x07, 0x02}
                    // triggers the low-battery callback, while {0x07} is ignored.
                    if (code!=null && code.length>1 && code[0]==HARDWARE_EVENT_CODE && code[1]==LOW_BATTERY_VALUE) {
                        listener.onSmartbandSosLowBatteryDetected();
                    }
                }else if (UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC.toString().equals(uuid)){
                    // Payloads shorter than two bytes carry no heart-rate byte and are dropped.
                    if (code == null || code.length < 2) {
                        return;
                    }
                    // Heart rate is an unsigned byte
                    int heartRate = code[1] & 0xFF;
                    Log.i(TAG, "Heart rate = " + heartRate);
                    // Hysteresis: with threshold 120, readings of 125 then 130 give one SOS, 110
                    // keeps the latch set, 95 re-arms it, and 121 gives a second SOS.
                    if(heartRate < threshold - 20){
                        stressInProgress = false;
                    }
                    if(heartRate > threshold){
                        if(!stressInProgress){
                            listener.onSmartbandSosDetected();
                        }
                        stressInProgress = true;
                    }
                }
            }
        }
    };

    /**
     * Enables notifications on every characteristic with the event UUID in any service; a null
     * list, as before discovery, does nothing.
     */
    private void setNotificationOnEvent(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (UUID_EVENT_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {
                    mBluetoothLeService.setCharacteristicNotification(mBluetoothGatt, gattCharacteristic, true);
                }
            }
        }
    }

    /**
     * Same scan as setNotificationOnEvent, applied to the heart rate measurement characteristic.
     */
    private void setHeartRateMeasurementNotification(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {
                    mBluetoothLeService.setCharacteristicNotification(mBluetoothGatt, gattCharacteristic, true);
                }
            }
        }
    }

    private void setContinousMode(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {

            // Loops through available Characteristics.
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (UUID_MODE_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {
                    // Writes MANUAL_HR to the mode characteristic found by UUID in the same
                    // service as the match.
                    mBluetoothLeService.writeCharacteristic(mBluetoothGatt, gattService.getCharacteristic(UUID_MODE_CHARACTERISTIC), MANUAL_HR);
                }
            }
        }
    }

    /**
     * Collects the four values a detector needs; all are fixed once the builder is created.
     */
    public static class Builder{
        private final Context context;
        private final ISmartbandSosListener listener;
        private final String deviceAddress;
        private final int threshold;

        public Builder(Context context, ISmartbandSosListener listener, String deviceAddress, int threshold){
            this.context = context;
            this.listener = listener;
            this.deviceAddress = deviceAddress;
            this.threshold = threshold;
        }

        /**
         * Every call returns a new detector that does not share state with earlier ones.
         */
        public SmartbandSosDetector build(){
            return new SmartbandSosDetector(context, this);
        }
    }
}
