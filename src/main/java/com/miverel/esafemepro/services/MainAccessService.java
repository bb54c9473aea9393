/*
 * An accessibility service that ignores accessibility events and instead hosts alert features
 * driven by in-app broadcasts: prealarm, SOS badge overlay, screen flash and sound beacon.
 * onServiceConnected registers a non-exported MessageReceiver for these actions, and onDestroy
 * unregisters it. The receiver keeps at most one instance of each helper in a field, creating it
 * on a start or show action and stopping or removing it and clearing the field on the matching
 * stop action. It also answers a connection check with ACCESS_SERVICE_CONNECTED, so other
 * components can tell the service is running.
 */
package com.miverel.esafemepro.services;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.activities.WakeUpActivity;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.managers.Prealarm;
import com.miverel.esafemepro.managers.ScreenFlash;
import com.miverel.esafemepro.managers.StatusBarFlash;
import com.miverel.esafemepro.pti.BadgeSos;
import com.miverel.esafemepro.pti.BadgeSosCoordinates;
import com.miverel.esafemepro.pti.SoundBeacon;

/**
 * Accessibility service for this application.
 */
public class MainAccessService extends AccessibilityService {
    private static final String TAG = "MainAccessService";

    public static final String ACTION_START_PREALARM = "com.miverel.esafemepro.START_PREALARM";
    public static final String ACTION_STOP_PREALARM = "com.miverel.esafemepro.STOP_PREALARM";
    public static final String ACTION_SHOW_BADGE_SOS = "com.miverel.esafemepro.SHOW_BADGE_SOS";
    public static final String ACTION_REMOVE_BADGE_SOS = "com.miverel.esafemepro.REMOVE_BADGE_SOS";
    public static final String ACTION_START_FLASH_SCREEN = "com.miverel.esafemepro.START_FLASH_SCREEN";
    public static final String ACTION_STOP_FLASH_SCREEN = "com.miverel.esafemepro.STOP_FLASH_SCREEN";
    public static final String ACTION_START_SOUND_BEACON = "com.miverel.esafemepro.START_SOUND_BEACON";
    public static final String ACTION_STOP_SOUND_BEACON = "com.miverel.esafemepro.STOP_SOUND_BEACON";
    public static final String ACTION_CHECK_CONNECTION_ACCESS_SERVICE = "com.miverel.esafemepro.CHECK_CONNECTION_ACCESS_SERVICE";
    /**
     * The reply to the connection check is not in the receiver's filter, so the service never
     * receives its own reply.
     */
    public static final String ACCESS_SERVICE_CONNECTED = "com.miverel.esafemepro.ACCESS_SERVICE_CONNECTED";

    /**
     * Null until onServiceConnected; it is cleared after unregistering so that unregisterReceiver
     * is not called twice.
     */
    private MessageReceiver messageReceiver;
    private Prealarm prealarm;
    private StatusBarFlash statusBarFlash;
    private ScreenFlash screenFlash;
    private BadgeSos badgeSos;
    private SoundBeacon soundBeacon;

    /**
     * Callback for AccessibilityEvents.
     * @param event An event.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    /**
     * Callback for interrupting the accessibility feedback.
     */
    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy can run without onServiceConnected having registered the receiver, hence the
        // null check.
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
    }

    /**
     * Callback for the accessibility service connection.
     */
    @Override
    protected void onServiceConnected() {
        IntentFilter messageFilter = new IntentFilter(ACTION_START_PREALARM);
        messageFilter.addAction(ACTION_STOP_PREALARM);
        messageFilter.addAction(ACTION_SHOW_BADGE_SOS);
        messageFilter.addAction(ACTION_REMOVE_BADGE_SOS);
        messageFilter.addAction(ACTION_START_FLASH_SCREEN);
        messageFilter.addAction(ACTION_STOP_FLASH_SCREEN);
        messageFilter.addAction(ACTION_START_SOUND_BEACON);
        messageFilter.addAction(ACTION_STOP_SOUND_BEACON);
        messageFilter.addAction(ACTION_CHECK_CONNECTION_ACCESS_SERVICE);
        // Register the message receiver to receive the intents handled by this service (sent by this app only).
        messageReceiver = new MessageReceiver();
        ContextCompat.registerReceiver(this, messageReceiver, messageFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Handles intents.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter delivers only the listed actions, so the action is never null here.
            switch (intent.getAction()) {
                case ACTION_START_PREALARM:
                    // A running prealarm is reused and restarted with the new extras; a new one is
                    // created only when none exists or the previous one has stopped.
                    if (prealarm == null || !prealarm.isRunning()) {
                        prealarm = new Prealarm(context);
                    }
                    prealarm.start(intent.getExtras());
                    // From Android 8.1 on, WakeUpActivity is also launched; FLAG_ACTIVITY_NEW_TASK
                    // is required to start an activity from a service context.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        Intent activityIntent = new Intent(context, WakeUpActivity.class);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(activityIntent);
                    }
                    break;
                case ACTION_STOP_PREALARM:
                    if (prealarm != null) {
                        prealarm.stop();
                        prealarm = null;
                    }
                    break;
                case ACTION_SHOW_BADGE_SOS:
                    // The same dimension is passed as width and height, so the badge is square.
                    int badgeDimension = BadgeSosCoordinates.getDimension(context);
                    if (badgeSos == null) {
                        badgeSos = new BadgeSos(context, badgeDimension, badgeDimension, Preferences.getAlphaBadgeSos());
                    } else {
                        // The old overlay is removed before it is replaced, so only one badge is
                        // shown; each show re-reads the alpha and the position.
                        badgeSos.remove();
                        badgeSos = new BadgeSos(context, badgeDimension, badgeDimension, Preferences.getAlphaBadgeSos());
                    }
                    badgeSos.show(BadgeSosCoordinates.getX(context), BadgeSosCoordinates.getY(context));
                    break;
                case ACTION_REMOVE_BADGE_SOS:
                    if (badgeSos != null) {
                        badgeSos.remove();
                        badgeSos = null;
                    }
                    break;
                case ACTION_START_FLASH_SCREEN:
                    if (screenFlash == null) {
                        screenFlash = new ScreenFlash(context);
                    }
                    // start is called on every request, even if the flash is already running.
                    screenFlash.start();
                    break;
                case ACTION_STOP_FLASH_SCREEN:
                    if (screenFlash != null) {
                        screenFlash.stop();
                        screenFlash = null;
                    }
                    break;
                case ACTION_START_SOUND_BEACON:
                    // A missing "id" extra yields -1, and the request is then ignored without
                    // creating a beacon.
                    int soundId = intent.getIntExtra("id", -1);
                    if (soundId != -1) {
                        if (soundBeacon == null) {
                            soundBeacon = new SoundBeacon(context);
                        }
                        // One beacon instance is reused for successive sound ids until a stop
                        // action clears it.
                        soundBeacon.start(soundId);
                    }
                    break;
                case ACTION_STOP_SOUND_BEACON:
                    if (soundBeacon != null) {
                        soundBeacon.stop();
                        soundBeacon = null;
                    }
                    break;
                case ACTION_CHECK_CONNECTION_ACCESS_SERVICE:
                    sendBroadcast(new Intent(ACCESS_SERVICE_CONNECTED));
                    break;
                default:
                    break;
            }
        }
    }
}
