/*
 * Gives callers a web service call: send adds the token parameter and starts SOAPHelper with a
 * receiver bound to the calling thread. Result code 1 then becomes onDataReceived and code 2
 * becomes onErrorReceived, each with the reply string.
 */
package com.miverel.wsoutdoor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;

public class WSOutDoor {

    private final Context context;
    private final String server;
    private final String function;
    private final HashMap<String, String> params;
    private final Receiver receiver;

    public WSOutDoor(Context context, String server, String function, HashMap<String, String> params, Receiver receiver) {
        this.context = context;
        this.server = server;
        this.function = function;
        this.params = params;
        this.receiver = receiver;
    }

    public void send() {
        // First add the token to parameters...
        params.put("sJeton", SOAPHelper.getToken());

        // Create the receiver for call...
        SOAPReceiver soapReceiver = new SOAPReceiver(new Handler());
        soapReceiver.setReceiver(new SOAPReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // The codes match those SOAPHelper sends; any other code is ignored.
                switch (resultCode) {
                    case 1:
                        // Received a result from the service...
                        handleData(resultData);
                        break;
                    case 2:
                        // Received an error from the service...
                        handleError(resultData);
                        break;
                }
            }
        });
        // Call the service...
        SOAPHelper.startService(context, server, function, params, soapReceiver);
    }

    private void handleData(Bundle data) {
        if (data != null) {
            String response = data.getString("data");
            if (receiver != null) {
                receiver.onDataReceived(response);
            }
        }
    }

    private void handleError(Bundle data) {
        if (data != null) {
            // After a failed call the bundle may lack the data entry, in which case
            // onErrorReceived gets null.
            String response = data.getString("data");
            if (receiver != null) {
                receiver.onErrorReceived(response);
            }
        }
    }

    /**
     * Receives only the raw reply string; parsing is left to the implementer.
     */
    public interface Receiver {
        void onDataReceived(String response);

        void onErrorReceived(String error);
    }
}
