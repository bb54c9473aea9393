package com.miverel.esafemepro.services;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.network.RemoteMessageParser;
import com.miverel.esafemepro.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link FirebaseService} allows to
 * receive Firebase Cloud Messaging (FCM) messages.
 */
public class FirebaseService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseService";

    public static final String ACTION_PUSH_TOKEN = "com.miverel.esafemepro.PUSH_TOKEN";

    /**
     * Called if the FCM registration token is updated.
     * @param token The new token.
     */
    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "Refreshed token: " + token);
        // Save the new FCM token.
        Preferences.setToken(token);
        // Broadcast that a new FCM token is available.
        sendBroadcast(new Intent(ACTION_PUSH_TOKEN));
    }

    /**
     * Called when message is received.
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "From: " + remoteMessage.getFrom());
        // Convert the data params to a JSONObject.
        JSONObject jsonObject = new JSONObject();
        for (String key : remoteMessage.getData().keySet()) {
            try {
                jsonObject.put(key, JSONObject.wrap(remoteMessage.getData().get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
                // Return without any process in case of error.
                return;
            }
        }
        // Add the 'google.sent_time' value to the JSON object.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            jsonObject.put("google.sent_time", dateFormat.format(remoteMessage.getSentTime()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Parse the received message.
        new RemoteMessageParser().parse(this, jsonObject);
    }
}
