/*
 * Reports two things to one IPowerSaveListener: whether the device's battery saver is on, and
 * whether the app is exempt from battery optimizations. It reports both right away when listen is
 * called, then again each time the system broadcasts a change. listen and unlisten share the two
 * receiver fields with the inner receiver classes, and both receivers read the listener field, so
 * a new listen call also redirects later broadcasts. The receivers stay registered on the stored
 * context until unlisten runs, so each listen needs a matching unlisten before that context goes
 * away.
 */
package com.miverel.esafemepro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

public class PowerSaveListener {

    private static final String TAG = PowerSaveListener.class.getSimpleName();
    /**
     * The action PowerSaveWhiteListReceiver checks for; the receiver is registered for it only on
     * API 23 and above.
     */
    private static final String ACTION_POWER_SAVE_WHITELIST_CHANGED = "android.os.action.POWER_SAVE_WHITELIST_CHANGED";

    private final Context context;
    private PowerSaveModeReceiver powerSaveModeReceiver;
    private PowerSaveWhiteListReceiver powerSaveWhiteListReceiver;
    /**
     * Set by listen and read by both receivers' onReceive; when it is null, state changes are only
     * logged.
     */
    private IPowerSaveListener listener;

    public PowerSaveListener(Context context) {
        this.context = context;
    }

    public void listen(IPowerSaveListener listener) {
        // With no context nothing can be registered, so both listen and unlisten return at once in
        // that case.
        if (context == null)
            return;

        // Drops any receivers from an earlier listen first, so calling listen twice never leaves
        // two receivers of the same kind registered.
        unlisten();

        this.listener = listener;

        // Pushes the current state at once, so the listener does not have to wait for the first
        // broadcast; exactly one of the two power-save callbacks runs here.
        if (isPowerSaveMode(context)) {
            Log.d(TAG, "power save mode is enabled");
            if (listener != null)
                listener.onPowerSaveModeEnabled();
        }
        else {
            Log.d(TAG, "power save mode is disabled");
            if (listener != null)
                listener.onPowerSaveModeDisabled();
        }

        if (powerSaveModeReceiver == null) {
            powerSaveModeReceiver = new PowerSaveModeReceiver();
            context.registerReceiver(
                powerSaveModeReceiver,
                new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        }

        // Below API 23 the exemption state is neither reported nor watched;
        // isIgnoringBatteryOptimizations would return true there anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A false result leads to onBatteryOptimizationsList and a true one to
            // onNotOnBatteryOptimizationsList; PowerSaveWhiteListReceiver uses the same mapping.
            if (!isIgnoringBatteryOptimizations(context)) {
                Log.d(TAG, "package is on the device's power whitelist");
                if (listener != null)
                    listener.onBatteryOptimizationsList();
            }
            else {
                Log.d(TAG, "package is not on the device's power whitelist");
                if (listener != null)
                    listener.onNotOnBatteryOptimizationsList();
            }
            if (powerSaveWhiteListReceiver == null) {
                powerSaveWhiteListReceiver = new PowerSaveWhiteListReceiver();
                context.registerReceiver(
                    powerSaveWhiteListReceiver,
                    new IntentFilter(ACTION_POWER_SAVE_WHITELIST_CHANGED));
            }
        }
    }

    /**
     * Each receiver is unregistered only when non-null and is then cleared, so calling unlisten
     * again, or before any listen, does nothing further.
     */
    public void unlisten() {
        if (context == null)
            return;

        if (powerSaveModeReceiver != null) {
            context.unregisterReceiver(powerSaveModeReceiver);
            powerSaveModeReceiver = null;
        }
        if (powerSaveWhiteListReceiver != null) {
            context.unregisterReceiver(powerSaveWhiteListReceiver);
            powerSaveWhiteListReceiver = null;
        }
    }

    /**
     * Returns false when the PowerManager service cannot be obtained.
     */
    public boolean isPowerSaveMode(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
            return pm.isPowerSaveMode();

        return false;
    }

    /**
     * Returns true below API 23 and when no PowerManager is available, so both cases count as
     * exempt.
     */
    public boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (pm != null)
                return pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return true;
    }

    private class PowerSaveModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores intents whose action is missing or different; the state is read again from
            // PowerManager rather than from the intent.
            if (intent.getAction() != null && intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                if (isPowerSaveMode(context)) {
                    Log.d(TAG, "power save mode is enabled");
                    if (listener != null)
                        listener.onPowerSaveModeEnabled();
                }
                else {
                    Log.d(TAG, "power save mode is disabled");
                    if (listener != null)
                        listener.onPowerSaveModeDisabled();
                }
            }
        }
    }

    private class PowerSaveWhiteListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same action check as the mode receiver; the exemption state is queried afresh on
            // each broadcast.
            if (intent.getAction() != null && intent.getAction().equals(ACTION_POWER_SAVE_WHITELIST_CHANGED)) {
                if (!isIgnoringBatteryOptimizations(context)) {
                    Log.d(TAG, "package is on the device's power whitelist");
                    if (listener != null)
                        listener.onBatteryOptimizationsList();
                }
                else {
                    Log.d(TAG, "package is not on the device's power whitelist");
                    if (listener != null)
                        listener.onNotOnBatteryOptimizationsList();
                }
            }
        }
    }

    /**
     * Each power-save report calls exactly one of the first two methods, and each exemption report
     * calls exactly one of the last two.
     */
    public interface IPowerSaveListener {
        void onPowerSaveModeEnabled();
        void onPowerSaveModeDisabled();
        void onBatteryOptimizationsList();
        void onNotOnBatteryOptimizationsList();
    }
}
