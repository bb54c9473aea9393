package com.miverel.esafemepro.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Signale l'activation et la désactivation du Bluetooth
 */
public class BluetoothConnectivity {
    private BluetoothConnectivityListener listener;

    public interface BluetoothConnectivityListener {
        void onBluetoothConnectivityChanged(boolean on);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (listener == null) {
                return;
            }
            if (state == BluetoothAdapter.STATE_ON) {
                listener.onBluetoothConnectivityChanged(true);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                listener.onBluetoothConnectivityChanged(false);
            }
        }
    };

    public BluetoothConnectivity(Context context) {
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void setBluetoothConnectivityListener(BluetoothConnectivityListener listener) {
        this.listener = listener;
    }

    public static boolean isOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
