/*
 * Keeps a Bluetooth LE link to one medallion and reports its SOS button presses, connections and
 * lost connections to a single listener. start() registers a receiver for GATT broadcasts that
 * carry this device's address and binds BluetoothLEService; the service connection then opens the
 * GATT link. Once services are discovered, the code writes a fixed set of values to
 * characteristics of one service and turns on notifications. Incoming characteristic data then
 * either triggers an SOS callback or a write back to the device. After each disconnect while
 * running, the link is closed and reopened.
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
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.miverel.esafemepro.ble.BluetoothLEService;

import java.util.List;
import java.util.UUID;

public class MedallionSosDetector {
    public interface IMedallionSosListener{
        void onMedallionSosDetected();
        void onMedallionSosConnected();
        void onMedallionSosDisconnected(int consecutiveLostConnections);
    }

    private static final String TAG = MedallionSosDetector.class.getSimpleName();
    /**
     * Raw payloads written to the device's characteristics by the helper methods below.
     */
    private static final byte[] NEW_APP_VERIFICATION_VALUE = new byte[] {-128, -66, -11, -84, -1};
    private static final byte[] ENABLE_ALERT_DETECTION_VALUE = new byte[] {2};
    private static final byte[] CANCEL_ACK = new byte[] {0};
    private static final byte[] RECEIVED_ACK= new byte[] {1};
    /**
     * The service whose characteristics every helper looks up; services with other UUIDs are
     * skipped.
     */
    private static final UUID UUID_VSN_SIMPLE_SERVICE = UUID.fromString("fffffff0-00f7-4000-b000-000000000000");
    private static final UUID UUID_DETECTION_MODE_CONFIG_CHARACTERISTIC = UUID.fromString("fffffff2-00f7-4000-b000-000000000000");
    private static final UUID UUID_ALERT_CONFIG_CHARACTERISTIC = UUID.fromString("fffffff3-00f7-4000-b000-000000000000");
    private static final UUID UUID_APP_VERIFICATION_CHARACTERISTIC = UUID.fromString("fffffff5-00f7-4000-b000-000000000000");
    private static final UUID UUID_DETECTION_NOTIF_CHARACTERISTIC = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");

    private boolean running;
    private final Context context;
    private BluetoothLEService mBluetoothLeService;
    private BluetoothGatt mBluetoothGatt;
    private final IMedallionSosListener listener;
    private final String deviceAddress;
    /**
     * Disconnects since start() or since the last successful connection, passed to the listener so
     * it can judge how long the link has been failing.
     */
    private int cptLostConnections;

    /**
     * Private, so instances are made only through Builder.build(). The Context passed in is used
     * for the receiver, the service binding and their later removal.
     */
    private MedallionSosDetector(Context context, Builder builder){
        this.context = context;
        this.listener = builder.listener;
        this.deviceAddress = builder.deviceAddress;
        this.running = false;
    }

    /**
     * Does nothing if already running, so the receiver is not registered twice and the service is
     * not bound twice.
     */
    public void start(){
        if(running)
            return;
        running = true;
        cptLostConnections = 0;
        // Each action name has the device address appended, so this receiver only matches
        // broadcasts meant for this medallion.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_CONNECTED" + deviceAddress);
        filter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_DISCONNECTED" + deviceAddress);
        filter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_SERVICES_DISCOVERED" + deviceAddress);
        filter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_DATA_AVAILABLE" + deviceAddress);

        // From Android 13 on, the receiver must declare whether it is exported. Not exported means
        // only broadcasts sent from within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mGattUpdateReceiver, filter);
        }
        // The connection to the medallion is made later, in onServiceConnected, not here.
        final Intent gattServiceIntent = new Intent(context, BluetoothLEService.class);
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }



    /**
     * Closes the GATT link before unbinding, while the service reference still exists.
     * mBluetoothLeService is cleared so that acknowledgeSos and the helpers see no service after
     * stopping.
     */
    public void stop(){
        if(!running)
            return;
        running = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect(mBluetoothGatt);
            mBluetoothLeService.close(mBluetoothGatt);
        }
        context.unbindService(mServiceConnection);
        mBluetoothLeService = null;
        context.unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Writes RECEIVED_ACK to the alert config characteristic. It does nothing when the detector is
     * stopped or the service is not yet bound.
     */
    public void acknowledgeSos(){
        if(!running)
            return;
        if(mBluetoothLeService != null) {
            acknowledgePendingAlert(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
        }
    }

    /**
     * Binding is asynchronous, so mBluetoothLeService stays null from start() until this callback
     * runs.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service)
                    .getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }

            // Connects to the medallion once the service is bound.
            mBluetoothGatt = mBluetoothLeService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is dropped here. The GATT handle stays as it is until stop() or a
            // reconnect replaces it.
            mBluetoothLeService = null;
        }
    };

    /**
     * Registered only between start() and stop(), and it matches actions by exact string with the
     * device address appended.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_CONNECTED" + deviceAddress).equals(action)) {
                // A successful connection resets the lost-connection count, so the next failure is
                // reported as 1.
                cptLostConnections = 0;
                listener.onMedallionSosConnected();
            } else if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_DISCONNECTED" + deviceAddress).equals(action)) {
                // Disconnect broadcasts that arrive after stop() are ignored, so no reconnect is
                // attempted.
                if(running){
                    cptLostConnections++;
                    listener.onMedallionSosDisconnected(cptLostConnections);
                    if(mBluetoothLeService != null){
                        // The old GATT handle is disconnected and closed before a new one is
                        // opened, so only one handle to the device is held at a time.
                        mBluetoothLeService.disconnect(mBluetoothGatt);
                        mBluetoothLeService.close(mBluetoothGatt);
                        mBluetoothGatt = mBluetoothLeService.connect(deviceAddress);
                    }
                }

            } else if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_SERVICES_DISCOVERED" + deviceAddress).equals(action)) {
                Log.i(TAG, "Services are discovered");
                // The writes are issued in a fixed order: verification, then acknowledging any
                // pending alert, then enabling detection mode, then enabling notifications. The
                // service list is fetched again for each call.
                appVerification(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                acknowledgePendingAlert(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                enableButtonAlertDetection(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                enableNotification(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
            } else if (("com.miverel.esafeme.loneworker.ble.ACTION_DATA_AVAILABLE" + deviceAddress).equals(action)) {
                byte data[] = intent.getByteArrayExtra("com.miverel.esafeme.loneworker.ble.EXTRA_DATA");
                String uuid = intent.getStringExtra("com.miverel.esafeme.loneworker.ble.EXTRA_UUID");

                Log.i(TAG,"UUID = " + uuid);
                // Rejects a missing UUID or empty data before data[0] is read below.
                if (uuid == null || data == null || data.length == 0) {
                    return;
                }
                // When the alert config characteristic reports 1 as its first byte, CANCEL_ACK is
                // written back to that same characteristic.
                if (uuid.equals(UUID_ALERT_CONFIG_CHARACTERISTIC.toString())
                        && data[0] == 1){
                    clearFlashingLed(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                }
                // Only a first byte of 3 on the detection notification characteristic counts as an
                // SOS press; any other value is ignored.
                if(uuid.equals(UUID_DETECTION_NOTIF_CHARACTERISTIC.toString())
                        && data[0] == 3){
                    listener.onMedallionSosDetected();
                }
            }
        }
    };

    /**
     * Every helper below follows the same pattern: it returns on a null list, finds the matching
     * service, looks up one characteristic and writes a fixed payload to it.
     */
    private void appVerification(List<BluetoothGattService> gattServices){
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())){
                BluetoothGattCharacteristic characteristic = gattService
                        .getCharacteristic(UUID_APP_VERIFICATION_CHARACTERISTIC);
                mBluetoothLeService.writeCharacteristic(mBluetoothGatt,characteristic,NEW_APP_VERIFICATION_VALUE);
            }
        }
    }

    private void acknowledgePendingAlert(List<BluetoothGattService> gattServices){
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())){
                BluetoothGattCharacteristic characteristic = gattService
                        .getCharacteristic(UUID_ALERT_CONFIG_CHARACTERISTIC);
                mBluetoothLeService.writeCharacteristic(mBluetoothGatt,characteristic,RECEIVED_ACK);
            }
        }
    }

    private void clearFlashingLed(List<BluetoothGattService> gattServices){
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())){
                BluetoothGattCharacteristic characteristic = gattService
                        .getCharacteristic(UUID_ALERT_CONFIG_CHARACTERISTIC);
                mBluetoothLeService.writeCharacteristic(mBluetoothGatt,characteristic,CANCEL_ACK);
            }
        }
    }

    private void enableButtonAlertDetection(List<BluetoothGattService> gattServices){
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())){
                BluetoothGattCharacteristic characteristic = gattService
                        .getCharacteristic(UUID_DETECTION_MODE_CONFIG_CHARACTERISTIC);
                mBluetoothLeService.writeCharacteristic(mBluetoothGatt,characteristic,ENABLE_ALERT_DETECTION_VALUE);
            }
        }
    }

    /**
     * Unlike the other helpers, this one subscribes to changes instead of writing a value, so that
     * ACTION_DATA_AVAILABLE broadcasts arrive for detection events.
     */
    private void enableNotification(List<BluetoothGattService> gattServices){
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())){
                BluetoothGattCharacteristic characteristic = gattService
                        .getCharacteristic(UUID_DETECTION_NOTIF_CHARACTERISTIC);
                mBluetoothLeService.setCharacteristicNotification(mBluetoothGatt,characteristic,true);
            }
        }
    }

    /**
     * Holds the three values that are fixed for a detector's lifetime. The Context given here is
     * the one used for registering and binding.
     */
    public static class Builder{
        private final Context context;
        private final IMedallionSosListener listener;
        private final String deviceAddress;

        public Builder(Context context, IMedallionSosListener listener, String deviceAddress) {
            this.context = context;
            this.listener = listener;
            this.deviceAddress = deviceAddress;
        }

        /**
         * Each call makes a new, stopped detector, so start() must be called on it before any
         * callbacks arrive.
         */
        public MedallionSosDetector build(){
            return new MedallionSosDetector(context, this);
        }
    }

}
