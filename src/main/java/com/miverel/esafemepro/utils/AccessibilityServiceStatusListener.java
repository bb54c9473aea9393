/*
 * Tracks whether MainAccessService is enabled in the system accessibility settings and whether it
 * still answers, and reports each change to one listener. listen checks the setting at once and
 * registers a ContentObserver on the enabled-services setting, which repeats that check on every
 * change. While the service is enabled, a timer ticks every minute and opens a five-second window
 * of check broadcasts. A connected broadcast from the service closes the window and marks the
 * service available. A window that runs out marks it unavailable and stops all checking until the
 * next enabled result.
 */
package com.miverel.esafemepro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;

import com.miverel.esafemepro.services.MainAccessService;

public class AccessibilityServiceStatusListener {

    private static final String TAG = AccessibilityServiceStatusListener.class.getSimpleName();

    private final Context context;

    /**
     * Both flags start true, so the getters report enabled and available until a check says
     * otherwise.
     */
    private boolean isAccessibilityServiceEnabled = true;
    private boolean isAccessibilityServiceAvailable = true;

    private IAccessibilityServiceStatusListener listener;

    private CountDownTimer periodicalCheckingTimer;
    private CountDownTimer timeout;

    private AccessibilityServiceReceiver accessibilityServiceReceiver;

    public interface IAccessibilityServiceStatusListener {

        void onAccessibilityServiceEnabled();
        void onAccessibilityServiceDisabled();
        void onAccessibilityServiceAvailable();
        void onAccessibilityServiceUnavailable();

    }

    public boolean isAccessibilityServiceEnabled() {
        return isAccessibilityServiceEnabled;
    }

    public boolean isAccessibilityServiceAvailable() {
        return isAccessibilityServiceAvailable;
    }

    public AccessibilityServiceStatusListener(Context context) {
        this.context = context;
    }

    /**
     * unlisten runs first, so a second call replaces the earlier listener and registers the
     * observer once more rather than twice.
     */
    public void listen(IAccessibilityServiceStatusListener listener) {
        if (context == null) return;

        unlisten();
        this.listener = listener;

        if (PermissionUtils.isAccessibilityServiceEnabled(context, MainAccessService.class)) {
            Log.d(TAG, "accessibility service is enabled");

            isAccessibilityServiceEnabled = true;
            // An enabled result also resets availability, because the timer now starting will
            // decide it again.
            isAccessibilityServiceAvailable = true;

            if (listener != null) listener.onAccessibilityServiceEnabled();

            startTimerForCheckingAccessibilityService();
        }
        else {
            Log.d(TAG, "accessibility service is disabled");

            // Availability is not touched here; only an elapsed timeout clears it.
            isAccessibilityServiceEnabled = false;

            if (listener != null) listener.onAccessibilityServiceDisabled();

            stopTimerForCheckingAccessibilityService();
        }

        Uri uri = Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        context.getContentResolver().registerContentObserver(uri, false, accessibilityServiceObserver);
    }
    public void unlisten() {
        if (context == null) return;
        context.getContentResolver().unregisterContentObserver(accessibilityServiceObserver);

        stopTimerForCheckingAccessibilityService();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * onChange runs on that thread.
     */
    private final ContentObserver accessibilityServiceObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (PermissionUtils.isAccessibilityServiceEnabled(context, MainAccessService.class)) {
                Log.d(TAG, "accessibility service is enabled");

                isAccessibilityServiceEnabled = true;
                isAccessibilityServiceAvailable = true;

                if (listener != null) listener.onAccessibilityServiceEnabled();

                startTimerForCheckingAccessibilityService();
            }
            else {
                Log.d(TAG, "accessibility service is disabled");

                isAccessibilityServiceEnabled = false;

                if (listener != null) listener.onAccessibilityServiceDisabled();

                stopTimerForCheckingAccessibilityService();
            }
        }
    };

    private class AccessibilityServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction() != null) && (intent.getAction().equals("com.miverel.esafemepro.ACCESS_SERVICE_CONNECTED"))) {
                // Cancelling the pending timeout stops its onFinish from marking the service
                // unavailable after the service has answered.
                if (timeout != null) timeout.cancel();

                isAccessibilityServiceAvailable = true;
                if (listener != null) listener.onAccessibilityServiceAvailable();
            }
        }
    }

    private void startTimerForCheckingAccessibilityService() {
        // The receiver is registered only once and kept across restarts, while the periodic timer
        // is cancelled and replaced, so only one periodic timer runs.
        if (accessibilityServiceReceiver == null) {

            accessibilityServiceReceiver = new AccessibilityServiceReceiver();
            context.registerReceiver(accessibilityServiceReceiver, new IntentFilter("com.miverel.esafemepro.ACCESS_SERVICE_CONNECTED"));
        }

        if (periodicalCheckingTimer != null) periodicalCheckingTimer.cancel();
        periodicalCheckingTimer = new CountDownTimer(Long.MAX_VALUE, 60000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG,"check if accessibility service is available");

                if (timeout != null) timeout.cancel();
                // Each minute's tick opens a 5000 ms window that sends a check broadcast every 500
                // ms, about ten in all; if no connected broadcast arrives in that time, onFinish
                // reports the service unavailable.
                timeout = new CountDownTimer(5000L, 500L) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        context.sendBroadcast(new Intent("com.miverel.esafemepro.CHECK_CONNECTION_ACCESS_SERVICE"));
                    }

                    @Override
                    public void onFinish() {
                        Log.d(TAG, "timeout for checking accessibility service is triggered");

                        isAccessibilityServiceAvailable = false;
                        if (listener != null) listener.onAccessibilityServiceUnavailable();

                        // Once the service is reported unavailable, the timers and the receiver
                        // all stop until a setting change or a new listen call finds it enabled.
                        stopTimerForCheckingAccessibilityService();
                    }
                };
                timeout.start();
            }

            @Override
            public void onFinish() { }
        };
        periodicalCheckingTimer.start();
    }
    /**
     * Each part is set to null after it stops, so a second call does nothing more and a later
     * start registers the receiver again.
     */
    private void stopTimerForCheckingAccessibilityService() {
        if (periodicalCheckingTimer != null) {
            periodicalCheckingTimer.cancel();
            periodicalCheckingTimer = null;
        }
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
        if (accessibilityServiceReceiver != null) {
            context.unregisterReceiver(accessibilityServiceReceiver);
            accessibilityServiceReceiver = null;
        }
    }
}
