package com.miverel.esafemepro.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import com.miverel.esafemepro.utils.Log;

/**
 * Checks periodically whether the notifications of the application are enabled and notifies the
 * listener once each time they are switched off.
 */
public class NotificationsMonitor {

    private static final String TAG = NotificationsMonitor.class.getSimpleName();

    private static final int CHECK_PERIOD = 30000; // ms

    public interface INotificationsMonitorListener {
        void onNotificationsOffDetected();
    }

    private final Context context;
    private final INotificationsMonitorListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Last state seen (assumed on at start, so notifications already off are reported once)
    private boolean notificationsEnabled = true;

    public NotificationsMonitor(Context context, INotificationsMonitorListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        handler.post(check);
    }

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if (notificationsEnabled && !enabled) {
                Log.i(TAG, "Notifications are switched off");
                listener.onNotificationsOffDetected();
            }
            notificationsEnabled = enabled;
            handler.postDelayed(this, CHECK_PERIOD);
        }
    };
}
