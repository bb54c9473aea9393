package com.miverel.esafemepro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.services.MainService;

/**
 * {@code BroadcastReceiver} to handle the ACTION_BOOT_COMPLETED event: starts the main service,
 * which then sends the boot event.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i(TAG, "Boot is completed");
            Preferences.setLaunchFromBootCompleted(true);
            context.startService(new Intent(context, MainService.class));
        }
    }
}
