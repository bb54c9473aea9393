/*
 * Posts a high-priority warning notification whose full-screen intent opens MenuActivity. On API
 * 26 and above it first makes sure the "Warning channel" channel exists. Each call posts under a
 * random id from 0 to 999.
 */
package com.miverel.esafemepro.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.MenuActivity;

import java.util.Random;

public class WarningNotification {

    /**
     * Used both by the builder and by buildChannel; the two must match, or on API 26 and above the
     * notification targets a channel that does not exist and is not shown.
     */
    private static final String CHANNEL_ID = "Warning channel";

    public void showNotificationWithFullScreenIntent(Context context, String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_warning)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setFullScreenIntent(getFullScreenIntent(context), true)
            .setColor(ContextCompat.getColor(context, R.color.orange));
        // Creating a channel whose id already exists does not duplicate it, so this runs on every
        // call.
        buildChannel(context);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids are drawn from 0 to 999, so two calls can pick the same id, and then the later
        // notification replaces the earlier one.
        notificationManager.notify(new Random().nextInt(1000), builder.build());
    }

    private void buildChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getResources().getString(R.string.caution);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private PendingIntent getFullScreenIntent(Context context) {
        Intent intent = new Intent(context, MenuActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent for
        // MenuActivity.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
