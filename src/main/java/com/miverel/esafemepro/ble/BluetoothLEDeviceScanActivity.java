package com.miverel.esafemepro.ble;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans the BLE devices around and stores the one picked as the medallion or the smartband
 */
public class BluetoothLEDeviceScanActivity extends AppCompatActivity {

    private static final String TAG = BluetoothLEDeviceScanActivity.class.getSimpleName();

    private static final int PERMISSIONS_REQUEST_CODE = 1;

    private BluetoothLeScanner scanner;
    private boolean scanning = false;
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_scan);

        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.ble_bluetooth_off, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        scanner = bluetoothAdapter.getBluetoothLeScanner();

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.lv_ble_devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> select(position));

        if (!PermissionUtils.hasPermissions(this, getScanPermissions())) {
            PermissionUtils.requestPermissions(this, getScanPermissions(), PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also reached once the permissions are granted
        if (scanner != null && PermissionUtils.hasPermissions(this, getScanPermissions())) {
            scanner.startScan(scanCallback);
            scanning = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanning) {
            scanner.stopScan(scanCallback);
            scanning = false;
        }
    }

    private String[] getScanPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
        }
        return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (!devices.contains(device)) {
                String name = device.getName() != null ? device.getName() : "";
                Log.i(TAG, "Device found: " + name + " " + device.getAddress());
                devices.add(device);
                names.add(name);
                adapter.add(name + "\n" + device.getAddress());
            }
        }
    };

    /**
     * The device is the medallion or the smartband, whichever is enabled; the user chooses when both are
     */
    private void select(int position) {
        boolean medallion = LoneWorkerParameters.getInstance(this).getMedallionSosEnable();
        boolean smartband = LoneWorkerParameters.getInstance(this).getSmartbandSosEnable();
        if (medallion && smartband) {
            new AlertDialog.Builder(this)
                    .setItems(new String[] { getString(R.string.medallion), getString(R.string.ble_smartband) },
                            (dialog, which) -> store(position, which == 0))
                    .show();
        } else {
            store(position, medallion);
        }
    }

    private void store(int position, boolean medallion) {
        String address = devices.get(position).getAddress();
        if (medallion) {
            Preferences.setMedallionSos(address);
        } else {
            Preferences.setSmartbandSos(address);
            Preferences.setNameSmartbandSos(names.get(position));
        }
        finish();
    }
}
