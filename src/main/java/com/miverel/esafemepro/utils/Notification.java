package com.miverel.esafemepro.utils;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.R;

public class Notification {

    private String text;
    private String title;
    private int id;
    private Context context;
    private Service service;
    private NotificationCompat.Builder builder;
    private Class cls;

    public Notification(Context context, int id) {
        this.id = id;
        this.context = context;

        builder = buildNotificationO(context, createChannel(context));
    }

    public Notification(Service service, int id) {
        this.id = id;
        this.service = service;

        builder = buildNotificationO(service, createChannel(service));
    }

    public void start() {
        if (builder != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(id, builder.build());
            }
        }
    }

    public void cancel() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    public void startForeground() {
        if (builder != null) {
            service.startForeground(id, builder.build());
        }
    }
    public void stopForeground() {
        if (service != null) {
            service.stopForeground(true);
        };
    }

    private NotificationCompat.Builder buildNotificationO(Context context, String channelId) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setColor(ContextCompat.getColor(context, R.color.orange));
        builder.setOngoing(true);

        return builder;
    }

    public void setContentTitle(String title) {
        if (builder != null) {
            this.title = title;
            builder.setContentTitle(title);
        }
    }

    public void setContentText(String text) {
        if (builder != null) {
            this.text = text;
            builder.setContentText(text);
        }
    }

    public void setClass(Class cls) {
        if (builder != null) {
            Intent notificationIntent = new Intent(this.service, cls);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this.service, 0, notificationIntent, 0));
        }
    }

    public void setSmallIcon(int icon) {
        if (builder != null) {
            builder.setSmallIcon(icon);
        }
    }

    public void setOngoing(boolean ongoing) {
        if (builder != null) {
            builder.setOngoing(ongoing);
        }
    }

    public void setDeleteIntent(PendingIntent pendingIntent) {
        if (builder != null) {
            builder.setDeleteIntent(pendingIntent);
        };
    }
    @TargetApi(26)
    private String createChannel(Context context) {

        String channelId = "Channel State";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    context.getResources().getString(R.string.safety_state),
                    importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return channelId;
    }
}
