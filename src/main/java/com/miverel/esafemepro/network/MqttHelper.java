/*
 * Wraps a Paho Android MQTT client for one TLS connection. connect creates the client, installs
 * the caller's callback and starts an asynchronous connect that retries every 30 seconds after
 * each failure. subscribe, sendMsg and setCallback all act on the client made by connect, so
 * connect must run first: subscribe and setCallback do nothing before it, and sendMsg needs it.
 * The handler field holds the pending retry, which a successful disconnect or subscribe cancels.
 */
package com.miverel.esafemepro.network;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.utils.Log;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class MqttHelper {

    private static final String TAG = MqttHelper.class.getSimpleName();
    private static final int QOS = 1;
    private final Context context;
    private MqttAndroidClient client;
    private Handler handler;

    public MqttHelper(Context context) {
        this.context = context;
    }

    public void connect(final String serverUri, final int port, final String username, final String password, MqttCallbackExtended callback) {

        Log.d(TAG, "connecting to ssl://" + serverUri + ":" + port + " ...");
        // The value from Preferences.getLicence() becomes the MQTT client id. Each call builds a
        // new client and replaces the field.
        client = new MqttAndroidClient(context, "ssl://" + serverUri + ":" + port, Preferences.getLicence());
        client.setCallback(callback);

        try {

            final MqttConnectOptions options = new MqttConnectOptions();
            // A keep-alive of 0 turns off keep-alive pings. Automatic reconnect covers connections
            // lost after a successful connect, while failed connect attempts go through the retry
            // in onFailure.
            options.setKeepAliveInterval(0);
            options.setAutomaticReconnect(true);

            if (!TextUtils.isEmpty(username))
                options.setUserName(username);

            if (!TextUtils.isEmpty(password))
                options.setPassword(password.toCharArray());

            // The TLS socket factory is built from a keystore in the app assets, and the stream is
            // closed once the factory exists. An IOException here skips the connect entirely and
            // is only printed.
            InputStream is = context.getApplicationContext().getAssets().open("iot.eclipse.org.bks");

            options.setSocketFactory(client.getSSLSocketFactory(is, "KEYSTORE_PASSWORD"));
            is.close();

            final IMqttToken token = client.connect(options);
            token.setActionCallback(new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "connected");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "connect failed");
                    // Runs again after each failure. It replaces the handler field and re-attaches
                    // this same listener, so retries repeat every 30 seconds until one connects or
                    // the queued ones are removed.
                    handler = new Handler();
                    handler.postDelayed(() -> {
                        try {
                            client.connect(options).setActionCallback(this);
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }, 30000); // wait 30 seconds before retry
                }
            });

        } catch (MqttSecurityException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {

        if (client == null)
            return;

        try {

            // On success, any retry still queued on the current handler is dropped, so it cannot
            // reconnect afterwards.
            IMqttToken token = client.disconnect();
            token.setActionCallback(new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "disconnected");
                    if (handler != null)
                        handler.removeCallbacksAndMessages(null);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "disconnection failed");
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void subscribe(final String topic) {

        if (client == null)
            return;

        try {

            // QoS 1 asks for at-least-once delivery, so the callback may receive a message more
            // than once. Success also cancels queued connect retries.
            final IMqttToken token = client.subscribe(topic, QOS);
            token.setActionCallback(new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "subscribed to " + topic);
                    if (handler != null)
                        handler.removeCallbacksAndMessages(null);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "subscribed failed");
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void sendMsg(final String payload, final String topic) {

        final MqttMessage message = new MqttMessage();
        // Payload bytes use the platform default charset. The message goes out with MqttMessage's
        // default QoS and retain flag, and publish errors are only printed.
        message.setPayload(payload.getBytes());

        try {
            client.publish(topic, message);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored before connect. connect also installs its own callback argument, which replaces
     * whatever was set here.
     */
    public void setCallback(MqttCallbackExtended callback) {

        if (client == null)
            return;

        client.setCallback(callback);
    }
}
