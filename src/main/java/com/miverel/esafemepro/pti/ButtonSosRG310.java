/*
 * Registers a receiver for the android.intent.action.SOS_BUTTON broadcast and calls
 * onButtonSosRG310Detected() on every listener each time it arrives. start() and stop() register
 * and unregister that receiver behind a null check, so repeated calls do nothing extra, and
 * running follows that state. The listener list is locked for add, remove and dispatch alike.
 */
package com.miverel.esafemepro.pti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifies listeners when the SOS button broadcast is received.
 */

public class ButtonSosRG310 {
    private static final String TAG = ButtonSosRG310.class.getSimpleName ();

    private ButtonSosReceiver buttonSosReceiver;
    private boolean running = false;

    /**
     * Dispatch holds this list's lock, so adds and removes from other threads wait until all
     * listeners have been called.
     */
    private final List<ButtonSosRG310Listener> listeners = new ArrayList<>();
    
    private Context context;


    public ButtonSosRG310(Context context){
        this.context = context;
    }

    public final void addListener(ButtonSosRG310Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ButtonSosRG310Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        Log.i(TAG,"Start Button SOS");
        if (buttonSosReceiver == null) {
            buttonSosReceiver = new ButtonSosReceiver();
            // Registered with no export flag, so the receiver can get the broadcast from senders
            // outside the app.
            context.registerReceiver(buttonSosReceiver, new IntentFilter("android.intent.action.SOS_BUTTON"));
        }
        running = true;
    }

    public void stop() {
        Log.i(TAG,"Stop Button SOS");
        if (buttonSosReceiver != null) {
            context.unregisterReceiver(buttonSosReceiver);
            buttonSosReceiver = null;
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }


    private class ButtonSosReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            // Repeats the filter's action check and skips intents with a null action.
            if (intent.getAction() != null && intent.getAction().equals(("android.intent.action.SOS_BUTTON"))){
                synchronized (listeners) {
                    for (ButtonSosRG310Listener listener : listeners)
                        listener.onButtonSosRG310Detected();
                }
            }


        }
    }
    /**
     * The callback carries no data; each received button broadcast counts as one press.
     */
    public interface ButtonSosRG310Listener {
        void onButtonSosRG310Detected();

    }
}
