/*
 * Relays the two timer actions from eSafeMe to listeners, START as onStartDetected and SOS as
 * onSosDetected, passing the receiver's context. A single receiver filters both actions; start()
 * registers it once and stop() unregisters it, with running following that state. Unlike
 * BroadcastSos there is no counting or timeout: every matching intent is dispatched as soon as it
 * arrives.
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
 * Relays the eSafeMe timer START and SOS intents to listeners.
 */

public class ESafeMeTimerSos {

    private static final String TAG = ESafeMeTimerSos.class.getSimpleName ();


    /**
     * Sent when the eSafeMe timer starts; reported as onStartDetected.
     */
    private final static String ACTION_ESAFEME_TIMER_START = "com.miverel.esafeme.timer.START";

    /**
     * Sent when the eSafeMe timer raises an SOS; reported as onSosDetected.
     */
    private final static String ACTION_ESAFEME_TIMER_SOS = "com.miverel.esafeme.timer.SOS";

    private ESafeMeTimerSosReceiver eSafeMeTimerSosReceiver;
    private boolean running = false;

    /**
     * Locked for add, remove and the dispatch loops, so each dispatch sees a stable list.
     */
    private final List<IESafeMeTimerSosListener> listeners = new ArrayList<>();
    
    private Context context;
    
    public ESafeMeTimerSos(Context context){
        this.context = context;
    }

    public final void addListener(IESafeMeTimerSosListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IESafeMeTimerSosListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        Log.i(TAG, "Start SOS by eSafeMe TIMER");
        if (eSafeMeTimerSosReceiver == null) {
            // Setup filters for incoming intent
            eSafeMeTimerSosReceiver = new ESafeMeTimerSosReceiver();
            IntentFilter intentFilter = new IntentFilter(ACTION_ESAFEME_TIMER_START);
            intentFilter.addAction(ACTION_ESAFEME_TIMER_SOS);
            // Registered with no export flag, so the eSafeMe app, which sends from outside this
            // app, can reach it.
            context.registerReceiver(eSafeMeTimerSosReceiver, intentFilter);
        }
        running = true;
    }

    public void stop() {
        Log.i(TAG,"Stop SOS by broadcast");
        if (eSafeMeTimerSosReceiver != null) {
            context.unregisterReceiver(eSafeMeTimerSosReceiver);
            eSafeMeTimerSosReceiver = null;
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }




    /*
     ************************************************** BROADCAST RECEIVER **************************************************
     */


    private class ESafeMeTimerSosReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with a null action is ignored, and so is any action other than the two
            // below.
            if (intent.getAction() != null) {
                // Timer started in eSafeMe
                if (intent.getAction().equals(ACTION_ESAFEME_TIMER_START)) {
                    synchronized (listeners) {
                        for (IESafeMeTimerSosListener listener : listeners)
                            listener.onStartDetected(context);
                    }
                }
                // Timer SOS from eSafeMe
                else if (intent.getAction().equals(ACTION_ESAFEME_TIMER_SOS)) {
                    synchronized (listeners) {
                        for (IESafeMeTimerSosListener listener : listeners)
                            listener.onSosDetected(context);
                    }
                }
            }
        }
    }




    /**
     * Both callbacks run on the receiver's thread and must return quickly, since onReceive waits
     * for each listener in turn.
     */
    public interface IESafeMeTimerSosListener {
        void onStartDetected(Context context);

        void onSosDetected(Context context);
    }
}
