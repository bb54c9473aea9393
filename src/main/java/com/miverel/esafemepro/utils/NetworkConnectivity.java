package com.miverel.esafemepro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

public class NetworkConnectivity {

    private static final String TAG = NetworkConnectivity.class.getSimpleName();

    private NetworkConnectivityListener networkConnectivityListener;
    public void setNetworkConnectivityListener(NetworkConnectivityListener networkConnectivityListener) {
        this.networkConnectivityListener = networkConnectivityListener;
    }

    public interface NetworkConnectivityListener {
        void onNetworkConnected();
        void onNetworkDisconnected();
    }

    public NetworkConnectivity(Context context) {
        registerNetworkCallback(context);
    }

    private void registerNetworkCallback(Context context) {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (NetworkConnectivity.this.networkConnectivityListener != null) {
                        NetworkConnectivity.this.networkConnectivityListener.onNetworkConnected();
                    }
                }
                @Override
                public void onLost(Network network) {
                    if (NetworkConnectivity.this.networkConnectivityListener != null) {
                        NetworkConnectivity.this.networkConnectivityListener.onNetworkDisconnected();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
