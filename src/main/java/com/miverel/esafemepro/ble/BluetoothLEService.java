package com.miverel.esafemepro.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.miverel.esafemepro.utils.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Bound service managing the GATT connections of several BLE devices at once (medallion, smartband).
 * The events of a device are broadcast inside the application with its address appended to the action.
 */
public class BluetoothLEService extends Service {

    private static final String TAG = BluetoothLEService.class.getSimpleName();

    public static final String ACTION_GATT_CONNECTED = "com.miverel.esafeme.loneworker.ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.miverel.esafeme.loneworker.ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.miverel.esafeme.loneworker.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.miverel.esafeme.loneworker.ble.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.miverel.esafeme.loneworker.ble.EXTRA_DATA";
    public static final String EXTRA_UUID = "com.miverel.esafeme.loneworker.ble.EXTRA_UUID";

    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;

    // A device runs one GATT operation at a time: the others wait here until the previous one completes
    private interface GattOperation {
        boolean run();
    }
    private final Map<BluetoothGatt, Queue<GattOperation>> operations = new HashMap<>();

    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Gets the Bluetooth adapter
     * @return true if Bluetooth is available
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects to the GATT server of a device
     * @param address MAC address of the device
     * @return the GATT client, or null if the connection cannot be started
     */
    public BluetoothGatt connect(String address) {
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "Unable to connect to " + address);
            return null;
        }
        Log.i(TAG, "Connect to " + address);
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        return device.connectGatt(this, false, gattCallback);
    }

    public void disconnect(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close(BluetoothGatt gatt) {
        if (gatt != null) {
            synchronized (operations) {
                operations.remove(gatt);
            }
            gatt.close();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        return gatt.getServices();
    }

    @SuppressWarnings("deprecation")
    public void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        enqueue(gatt, () -> {
            characteristic.setValue(value);
            return gatt.writeCharacteristic(characteristic);
        });
    }

    /**
     * Enables or disables the notifications of a characteristic, on the phone and on the device (CCC descriptor)
     */
    @SuppressWarnings("deprecation")
    public void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            enqueue(gatt, () -> {
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            });
        }
    }

    private void enqueue(BluetoothGatt gatt, GattOperation operation) {
        synchronized (operations) {
            Queue<GattOperation> queue = operations.get(gatt);
            if (queue == null) {
                queue = new LinkedList<>();
                operations.put(gatt, queue);
            }
            queue.add(operation);
            if (queue.size() == 1) {
                execute(queue);
            }
        }
    }

    // Runs the first operation; one the stack refuses is dropped at once
    private void execute(Queue<GattOperation> queue) {
        while (!queue.isEmpty() && !queue.peek().run()) {
            queue.poll();
        }
    }

    private void operationCompleted(BluetoothGatt gatt) {
        synchronized (operations) {
            Queue<GattOperation> queue = operations.get(gatt);
            if (queue != null) {
                queue.poll();
                execute(queue);
            }
        }
    }

    private void broadcastUpdate(String action, BluetoothGatt gatt) {
        Intent intent = new Intent(action + gatt.getDevice().getAddress());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @SuppressWarnings("deprecation")
    private void broadcastData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE + gatt.getDevice().getAddress());
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to " + gatt.getDevice().getAddress());
                broadcastUpdate(ACTION_GATT_CONNECTED, gatt);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from " + gatt.getDevice().getAddress() + " (status " + status + ")");
                synchronized (operations) {
                    operations.remove(gatt);
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED, gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt);
            }
        }

        // A confirmed write is reported like received data (the medallion acknowledges its alerts this way)
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(gatt, characteristic);
            }
            operationCompleted(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            operationCompleted(gatt);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(gatt, characteristic);
        }
    };
}
