/*
 * Listens for SOS intents and passes each accepted one to the registered listeners as an Sos type.
 * start() registers two receivers, one for the eSafeMe SOS action and a non-exported one for the
 * badge and menu actions; stop() unregisters both. Null checks make repeated calls of either do
 * nothing extra. eSafeMe intents can be required to arrive several times, each within a timeout of
 * the last, before an SOS is reported, using cntIntentEsafemeSos and a CountDownTimer that clears
 * it. Badge and menu intents are reported every time.
 */
package com.miverel.esafemepro.pti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;

import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class BroadcastSos {

    private static final String TAG = BroadcastSos.class.getSimpleName ();

    /**
     * Sent by the eSafeMe app; its receiver is registered with plain registerReceiver, with no
     * export flag.
     */
    private final static String ACTION_ESAFEME_SOS = "com.miverel.esafeme.loneworker.SOS";

    private final Context context;

    private BroadcastSosReceiver broadcastSosReceiver;
    private BroadcastSosReceiver appSosReceiver;
    private boolean running = false;
    /**
     * Number of eSafeMe intents since the last report or timeout.
     */
    private int cntIntentEsafemeSos = 0;
    private CountDownTimer timer;

    /**
     * Guarded by its own lock for add, remove and dispatch, so changes from other threads wait
     * until a dispatch loop ends.
     */
    private final List<BroadcastSosListener> listeners = new ArrayList<>();


    public BroadcastSos(Context context) {
        this.context = context;
    }

    public final void addListener(BroadcastSosListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(BroadcastSosListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        Log.d(TAG,"Start SOS by broadcast");
        if (broadcastSosReceiver == null) {
            // Setup filters for incoming broadcast
            broadcastSosReceiver = new BroadcastSosReceiver();
            IntentFilter intentFilter = new IntentFilter(ACTION_ESAFEME_SOS);
            context.registerReceiver(broadcastSosReceiver, intentFilter);
        }
        if (appSosReceiver == null) {
            // Badge and menu SOS are only accepted from within this app
            appSosReceiver = new BroadcastSosReceiver();
            IntentFilter appFilter = new IntentFilter(BadgeSos.ACTION_BADGE_SOS);
            appFilter.addAction("com.miverel.esafemepro.MENU_SOS");
            // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from this app.
            ContextCompat.registerReceiver(context, appSosReceiver, appFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        running = true;
    }

    public void stop() {
        Log.d(TAG,"Stop SOS by broadcast");
        if (broadcastSosReceiver != null) {
            // Remove broadcast receiver
            context.unregisterReceiver(broadcastSosReceiver);
            broadcastSosReceiver = null;
        }
        if (appSosReceiver != null) {
            context.unregisterReceiver(appSosReceiver);
            appSosReceiver = null;
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }



    /**
     * Each call cancels the previous timer, so the timeout counts from the latest eSafeMe intent
     * and not the first; only onFinish does anything.
     */
    private void startTimer(int timeout) {
        if (timer != null)
            timer.cancel ();
        timer = new CountDownTimer(timeout, 500) {
            @Override
            public void onTick(long l) {
                // Nothing
            }
            @Override
            public void onFinish() {
                // Clearing the count on timeout means a new series must start again from the first
                // intent.
                cntIntentEsafemeSos = 0;
                Log.d(TAG,"counter of intents from eSafeMe SOS = " + cntIntentEsafemeSos + "(timeout)");
            }
        }.start();
    }



    private class BroadcastSosReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                // Intent from eSafeMe App.
                if (intent.getAction().equals(ACTION_ESAFEME_SOS)) {
                    // A configured counter of 0 turns off counting, and every eSafeMe intent
                    // raises an SOS at once.
                    if (LoneWorkerParameters.getInstance().getEsafemeSosCounter() == 0) {
                        synchronized (listeners) {
                            for (BroadcastSosListener listener : listeners)
                                listener.onBroadcastSosDetected(Sos.ESAFEME_SOS);
                        }
                    }
                    else {
                        cntIntentEsafemeSos++;
                        Log.d(TAG,"counter of intents from eSafeMe SOS = " + cntIntentEsafemeSos);
                        // With a counter of 3, the first and second intents each restart the
                        // timer, and a third before it expires reports the SOS and resets the
                        // count to 0.
                        if (cntIntentEsafemeSos >= LoneWorkerParameters.getInstance().getEsafemeSosCounter()) {
                            cntIntentEsafemeSos = 0;
                            synchronized (listeners) {
                                for (BroadcastSosListener listener : listeners)
                                    listener.onBroadcastSosDetected(Sos.ESAFEME_SOS);
                            }
                        }
                        else {
                            // The timeout is the value given by LoneWorkerParameters, passed to
                            // CountDownTimer as milliseconds.
                            startTimer(LoneWorkerParameters.getInstance().getEsafemeSosTimeout());
                        }
                    }
                }
                // SOS triggered from the menu
                else if (intent.getAction().equals("com.miverel.esafemepro.MENU_SOS")) {
                    synchronized (listeners) {
                        for (BroadcastSosListener listener : listeners)
                            listener.onBroadcastSosDetected(Sos.MENU);
                    }
                }
                // SOS triggered by the badge (BadgeSos)
                else if (intent.getAction().equals(BadgeSos.ACTION_BADGE_SOS)) {
                    synchronized (listeners) {
                        for (BroadcastSosListener listener : listeners)
                            listener.onBroadcastSosDetected(Sos.BADGE);
                    }
                }
            }
        }
    }

    /**
     * Called from onReceive, on the thread the receiver runs on, with the source of the SOS.
     */
    public interface BroadcastSosListener {

        void onBroadcastSosDetected(Sos type);
    }
}
