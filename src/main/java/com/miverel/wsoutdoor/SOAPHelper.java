/*
 * Sends one SOAP call per intent to a web service on a worker thread. It returns the raw string
 * reply to a result receiver with code 1, or with code 2 if the call throws. A session token and
 * the SOAP header from the last reply are kept in static fields and reused by later requests. When
 * a reply reports an invalid token or key, the service registers once with GEN_RegisterEx, stores
 * the returned token and replays the stored request, so the caller only sees the final outcome.
 */
package com.miverel.wsoutdoor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

public class SOAPHelper extends IntentService {
    private static final String TAG = SOAPHelper.class.getSimpleName();

    private static final String ACTION_SEND = "com.miverel.wsoutdoor.action.SEND";

    private static final String EXTRA_SERVER = "com.miverel.wsoutdoor.extra.SERVER";
    private static final String EXTRA_FUNCTION = "com.miverel.wsoutdoor.extra.FUNCTION";
    private static final String EXTRA_PARAMS = "com.miverel.wsoutdoor.extra.PARAMS";
    private static final String EXTRA_RECEIVER = "com.miverel.wsoutdoor.extra.RECEIVER";

    private static final String URL = "/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws";
    private static final String NAMESPACE = "urn:WS_OutDoor";

    /**
     * Copied from the incoming header of each non-registration reply and sent as the outgoing
     * header of the next request.
     */
    private static Element[] header;
    /**
     * Starts empty and is replaced only by a GEN_RegisterEx reply; being static, it carries over
     * from one request to the next.
     */
    private static String mToken = "";

    // A server, a function and parameters of the handled request...
    private String mServer;
    /**
     * These fields keep the original request so it can be replayed after registration, even while
     * send is running with the registration parameters.
     */
    private String mName;
    private HashMap<String, String> mParams;

    // Result receiver...
    private ResultReceiver mReceiver;

    // Re-registered once for the handled request...
    private boolean mRegistered;

    public static String getToken() {
        return mToken;
    }

    public SOAPHelper() {
        super("SOAPHelper");
    }

    /**
     * Packs the request into intent extras, with params carried as a Serializable HashMap; the
     * call itself runs later on the service's worker thread.
     */
    public static void startService(Context context, String server, String function, HashMap<String, String> params, SOAPReceiver receiver) {
        Intent intent = new Intent(context, SOAPHelper.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_SERVER, server);
        intent.putExtra(EXTRA_FUNCTION, function);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_PARAMS, params);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND.equals(action)) {
                // Store the input parameters...
                mServer = intent.getStringExtra(EXTRA_SERVER);
                mName = intent.getStringExtra(EXTRA_FUNCTION);
                mParams = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_PARAMS);
                mReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
                // Reset for each intent, so each handled request may re-register once.
                mRegistered = false;

                // Send the web service request...
                send(mServer, mName, mParams, mReceiver);
            }
        }
    }


    private void send(String server, String function, HashMap<String, String> params, ResultReceiver receiver) {
        SoapObject Request = new SoapObject(NAMESPACE, function);

        StringBuilder soaprequest = new StringBuilder(NAMESPACE + "/" + function + " {");
        if (params != null) {
            for (String key : params.keySet()) {
                // Whatever value the caller put under sJeton is replaced with the stored token, so
                // the latest token is the one sent.
                if (key.equals("sJeton")) {
                    Request.addProperty(key, mToken);
                    soaprequest.append(" sJeton:").append(mToken);
                } else {
                    Request.addProperty(key, params.get(key));
                    soaprequest.append(" ").append(key).append(":").append(params.get(key));
                }
            }
        }
        Log.d(TAG, soaprequest + " }");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.setOutputSoapObject(Request);
        envelope.dotNet = false;

        if (header != null)
            envelope.headerOut = header;

        Bundle b = new Bundle();

        HttpTransportSE trans = new HttpTransportSE("https://" + server + URL);
        try {
            // The response is cast to SoapPrimitive, so a reply that is not a simple value throws
            // and is reported with code 2.
            trans.call(NAMESPACE + "/" + function, envelope);
            String data = ((SoapPrimitive) envelope.getResponse()).toString();

            Log.d(TAG, "data received: " + data);

            if (function.equals("GEN_RegisterEx")) {
                // The GEN_RegisterEx reply becomes the new token. The receiver then gets the
                // outcome of the replayed request rather than the registration reply.
                mToken = data;
                Log.d(TAG, "new token is: " + mToken);

                // Recall the function handle with original parameters...
                send(mServer, mName, mParams, mReceiver);
                return;
            }

            b.putString("data", data);
            header = envelope.headerIn;

            // Check if the request is granted...
            try {
                JSONObject json = new JSONObject(data);
                String status = json.getString("Status");
                String message = json.getString("Message");
                if (status.equals("KO")) {
                    // Guarded by mRegistered, so a request that is still rejected after one
                    // re-registration is delivered as is instead of looping.
                    if (message.equalsIgnoreCase("Invalid token") && !mRegistered) {
                        GEN_Register();
                        return;
                    }
                }
            } catch (JSONException e) {
                // A reply that is not JSON is checked against two literal error strings instead.
                if ((data.equalsIgnoreCase("ERROR : Invalid Key") || data.equals("-1")) && !mRegistered) {
                    GEN_Register();
                    return;
                }
            }

            // Send the result to the initial caller...
            if (receiver != null) {
                receiver.send(1, b);
            }
        } catch (Exception e) {
            // Send the result to the initial caller...
            if (receiver != null) {
                // If trans.call or the cast threw, the bundle has no data entry yet, so the
                // receiver gets an empty bundle; a failing registration call also ends here.
                receiver.send(2, b);
            }
        }
    }

    private void GEN_Register() {
        HashMap<String, String> params = new HashMap<>();
        params.put("sIdentifiant", Encryption.encrypt(getIdentifier()));
        // Set before sending, so the replay triggered by the registration reply cannot register
        // again.
        mRegistered = true;
        send(mServer, "GEN_RegisterEx", params, mReceiver);
    }

    private String getIdentifier() {
        // Minutes are cut down to a multiple of ten, e.g. 47 becomes 40, so the identifier stays
        // the same for a ten-minute window; date and hour are formatted in UTC.
        int minutes = Integer.parseInt(new SimpleDateFormat("mm", Locale.getDefault()).format(System.currentTimeMillis()));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd - HH", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String message = "Bienvenue chez EXAMPLECORP le " + sdf.format(System.currentTimeMillis()) + (minutes / 10) + "0";
        return message;
    }
}
