/*
 * Wraps the platform SMS API so callers can send texts and hear about sent and received messages.
 * send() dispatches a text with a pending broadcast that reports the sent result. start()
 * registers one receiver for both that broadcast and incoming-SMS broadcasts, and the receiver
 * passes each event to every registered listener while holding the listener list's lock. Parts of
 * a multipart message are joined into one body before listeners see it. start() must be called
 * before any callback can arrive, stop() unregisters, and both do nothing without a context.
 */
package com.miverel.esafemepro.managers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SMSManager {

    private static final String TAG = "SMSManager";
    private static final String ACTION_SMS_SENT = "com.miverel.esafemepro.SMS_SENT";
    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Callbacks run from the receiver's onReceive; returning true from onSMSReceived asks that
     * receivers later in the ordered broadcast not get the message.
     */
    public interface ISMSListener {
        void onSMSSent();
        boolean onSMSReceived(String mobileNumber, String text);
    }
    /**
     * Guarded by its own monitor in add, remove and dispatch; duplicates are allowed, so a
     * listener added twice is called twice and one remove drops only one entry.
     */
    private final List<ISMSListener> listeners = new ArrayList<>();

    // Context
    private Context mContext;

    // SMS Receiver
    private SMSReceiver mSMSReceiver = null;

    // Constructor
    public SMSManager(Context context) {
        mContext = context;
    }

    public final void addListener(ISMSListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ISMSListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        if (mContext == null)
            return;
        // The null check makes a repeated start() register only once; the same receiver instance
        // is registered under two separate filters.
        if (mSMSReceiver == null) {
            mSMSReceiver = new SMSReceiver();
            IntentFilter intentFilter = new IntentFilter(ACTION_SMS_SENT);
            mContext.registerReceiver(mSMSReceiver, intentFilter);
            IntentFilter smsReceivedFilter = new IntentFilter(ACTION_SMS_RECEIVED);
            // Requiring the BROADCAST_SMS permission limits incoming-SMS broadcasts to senders
            // holding that permission.
            mContext.registerReceiver(mSMSReceiver, smsReceivedFilter, android.Manifest.permission.BROADCAST_SMS, null);
        }
    }

    public void stop() {
        if (mContext == null)
            return;
        if (mSMSReceiver != null) {
            // A single unregister removes the receiver from both filters it was registered with;
            // clearing the field lets a later start() register again.
            mContext.unregisterReceiver(mSMSReceiver);
            mSMSReceiver = null;
        }
    }

    // Send a SMS
    public void send(String number, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        // A null or empty number or text sends nothing, so no sent broadcast follows.
        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(text)) {
            // Request code 0 with no flags makes repeated sends share one PendingIntent, and no
            // delivery intent is passed, so only the sent result is ever reported.
            smsManager.sendTextMessage(number, null, text, PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_SMS_SENT), 0), null);
        }
    }

    private class SMSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ISMSListener listener;
            if (intent.getAction().equals(ACTION_SMS_SENT)) {
                // Only a successful send reaches listeners; any other result code is dropped
                // silently.
                if (getResultCode() == Activity.RESULT_OK) {
                    synchronized (listeners) {
                        for (Iterator<ISMSListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                            listener = iterator.next();
                            listener.onSMSSent();
                        }
                    }
                }
            } else if (intent.getAction().equals(ACTION_SMS_RECEIVED)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    // The "pdus" extra holds one raw PDU per message part, and each is decoded in
                    // order.
                    SmsMessage[] smsMessages = new SmsMessage[pdus.length];
                    for (int i = 0; i < pdus.length; i++)
                        smsMessages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    if (smsMessages.length > 0) {
                        // A long SMS comes in several parts
                        StringBuilder messageBody = new StringBuilder();
                        for (SmsMessage smsMessage : smsMessages)
                            messageBody.append(smsMessage.getMessageBody());
                        // The sender address is taken from the first part only.
                        String number = smsMessages[0].getDisplayOriginatingAddress();
                        synchronized (listeners) {
                            for (Iterator<ISMSListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                                listener = iterator.next();
                                // Every listener is still called after one asks to abort.
                                if (listener.onSMSReceived(number, messageBody.toString()))
                                    abortBroadcast();
                            }
                        }
                    }
                }
            }
        }
    }

}
