package com.miverel.esafemepro.managers;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.miverel.esafemepro.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * During an alarm, answers the incoming calls from the given phone numbers, on the loudspeaker if asked,
 * and notifies the listeners once the call is picked up.
 */
public class IncomingCallAutoPickUp {

    private static final String TAG = IncomingCallAutoPickUp.class.getSimpleName();

    public interface IIncomingCallAutoPickUpListener {
        void onIncomingCallPickedUp();
    }

    private final List<IIncomingCallAutoPickUpListener> listeners = new ArrayList<>();

    private final Context context;
    private final TelephonyManager telephonyManager;
    private List<String> phoneNumbers = new ArrayList<>();
    private boolean speaker = false;
    // Set when a ringing call has been answered, until it is off-hook
    private boolean pickingUp = false;

    public IncomingCallAutoPickUp(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void setIncomingPhoneNumbersAutoPickUp(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public final void addListener(IIncomingCallAutoPickUpListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void start() {
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stop() {
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    private boolean isAutoPickUpNumber(String incomingNumber) {
        if (incomingNumber == null || incomingNumber.isEmpty()) {
            return false;
        }
        for (String phoneNumber : phoneNumbers) {
            if (PhoneNumberUtils.compare(phoneNumber.trim(), incomingNumber)) {
                return true;
            }
        }
        return false;
    }

    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (isAutoPickUpNumber(incomingNumber) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.i(TAG, "Auto pick up of the incoming call from " + incomingNumber);
                        pickingUp = true;
                        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                        telecomManager.acceptRingingCall();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (pickingUp) {
                        pickingUp = false;
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setSpeakerphoneOn(speaker);
                        synchronized (listeners) {
                            for (IIncomingCallAutoPickUpListener listener : listeners) {
                                listener.onIncomingCallPickedUp();
                            }
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    pickingUp = false;
                    break;
            }
        }
    };
}
