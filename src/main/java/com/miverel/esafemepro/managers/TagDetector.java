/*
 * Passes a custom broadcast on to listeners. start() registers a receiver for the tag action, and
 * each matching broadcast hands its "s0b0" string extra to every registered listener in turn.
 * Adding, removing and dispatching all lock the listener list. The running flag makes repeated
 * start() or stop() calls do nothing, and no tag is reported until start() has been called.
 */
package com.miverel.esafemepro.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagDetector {

    // Tag
    private static final String TAG = "TagDetector";

    // Listener
    public interface ITagListener {
        void onTagDetected(String uid);
    }
    private final List<ITagListener> listeners = new ArrayList<>();

    // Context
    private Context context;

    // Tag receiver
    private TagReceiver tagReceiver;

    // Reception state
    private boolean running;

    // Constructor
    public TagDetector(Context context) {
        this.context = context;
    }

    public final void addListener(ITagListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ITagListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public boolean isRunning() {
        return running;
    }

    // Start reception
    public void start() {
        if (running)
            return;
        // A new receiver is made on each start, and stop() unregisters the one from the latest
        // start.
        tagReceiver = new TagReceiver();
        IntentFilter intentFilter = new IntentFilter("com.miverel.esafemepro.TAG");
        context.registerReceiver(tagReceiver, intentFilter);
        running = true;
    }

    // Stop reception
    public void stop() {
        if (!running)
            return;
        if (tagReceiver != null)
            context.unregisterReceiver(tagReceiver);
        running = false;
    }

    // Broadcast receiver class
    private class TagReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver is registered only for this action, so the check screens out anything
            // else delivered to it.
            if (action.equals("com.miverel.esafemepro.TAG")) {
                synchronized (listeners) {
                    for (Iterator<ITagListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                        ITagListener listener = iterator.next();
                        // The extra is read once per listener; if it is absent, each listener
                        // receives null.
                        String uid = intent.getStringExtra("s0b0");
                        listener.onTagDetected(uid);
                    }
                }
            }
        }
    }
}
