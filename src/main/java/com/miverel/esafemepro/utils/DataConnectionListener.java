/*
 * Passes mobile data connection changes from TelephonyManager to any number of registered
 * listeners. The constructor subscribes to data-connection-state callbacks. Each connected or
 * disconnected state is then sent to every listener while the list's lock is held.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class DataConnectionListener extends PhoneStateListener {

    private static final String TAG = DataConnectionListener.class.getSimpleName();

    public interface IDataConnectionListener {
        void onDataConnected();
        void onDataDisconnected();
    }

    /**
     * Every method synchronizes on this list, so an add or remove made during a dispatch waits
     * until the dispatch ends.
     */
    private final List<IDataConnectionListener> listeners = new ArrayList<IDataConnectionListener>();

    public final void addListener(IDataConnectionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IDataConnectionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * With a null context or no telephony service, no callbacks ever arrive.
     */
    public DataConnectionListener(Context context) {
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            }
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        Log.d(TAG, "onDataConnectionStateChanged: " + state);

        // Other states, such as connecting or suspended, are only logged.
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                synchronized (listeners) {
                    for (IDataConnectionListener listener : listeners)
                        listener.onDataDisconnected();
                }
                break;
            case TelephonyManager.DATA_CONNECTED:
                synchronized (listeners) {
                    for (IDataConnectionListener listener : listeners)
                        listener.onDataConnected();
                }
                break;
        }
    }
}
