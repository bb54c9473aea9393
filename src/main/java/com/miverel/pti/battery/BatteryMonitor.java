package com.miverel.pti.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.miverel.pti.PtiDetector;

/**
 * Battery monitor detector
 *
 * Monitor the battery state, and notify the listeners for different events :
 * - battery low level
 * - battery full level
 * - battery level changing
 * - power connected
 * - power disconnected
 */
public class BatteryMonitor extends PtiDetector<BatterySettings, BatteryListener> {
    private static final String TAG = BatteryMonitor.class.getSimpleName();

    private Context context;
    private BatteryReceiver batteryReceiver;

    // last battery level percent
    private float lastBatteryPct;
    // power connected
    private boolean isPlugged = false;

    /**
     * Return the battery level percent
     * @return battery level percent
     */
    public int getBatteryPercent() {
        return (int) lastBatteryPct;
    }

    /**
     * Constructor
     * @param context: package context
     */
    public BatteryMonitor(Context context) {
        this.context = context;
    }

    /**
     * Indicate if battery is plugged
     * @return true in case of battery plugged
     */
    public boolean isPlugged() {
        return isPlugged;
    }
    /**
     * Start monitoring battery level and state
     *
     * @param thresholdLowLevel : threshold low level in percent
     * @return Boolean to indicate the start process status:
     * - true: battery monitoring is started
     * - false: battery monitoring is not started
     */
    public boolean start(int thresholdLowLevel) {
        BatterySettings batterySettings = new BatterySettings(thresholdLowLevel);
        // Check the validity of the battery settings
        if (!batterySettings.areValid()) {
            return false;
        }

        if (isRunning) {
            if (batterySettings.equals(this.settings)) {
                // The detector is already started with same parameters
                return true;
            } else {
                // Stop the detector
                stop();
            }
        }

        // Because the argument is null, the method request only the sticky intent
        // last BatteryManager intent, without registering an observer
        Log.i(TAG, "Battery monitoring is started (low bat level " + thresholdLowLevel + "%)");
        settings = batterySettings;

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        // Are we charging / charged?
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        if (isCharging) {
            // Battery charging mode
            isPlugged = true;
            synchronized (listeners) {
                for (BatteryListener listener : listeners) {
                    listener.onPowerConnected();
                }
            }
        } else {
            // Battery powered mode
            isPlugged = false;
            synchronized (listeners) {
                for (BatteryListener listener : listeners) {
                    listener.onPowerDisconnected();
                }
            }
        }

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        lastBatteryPct = 100 * level / (float) scale;

        // Evaluate battery level at the creation
        if (lastBatteryPct <= this.settings.getThresholdLowLevel()) {
            synchronized (listeners) {
                for (BatteryListener listener : listeners) {
                    listener.onBatteryLow();
                }
            }
        }
        if (lastBatteryPct >= 100.0f) {
            synchronized (listeners) {
                for (BatteryListener listener : listeners) {
                    listener.onBatteryFull();
                }
            }
        }

        // Register the receiver for power events
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        context.registerReceiver(batteryReceiver, filter);

        isRunning = true;
        return true;
    }

    /**
     * Stop the battery monitoring.
     * @return Boolean to indicate the stop process status:
     * - true: battery monitoring is stopped
     * - false: battery monitoring is not stopped
     */
    @Override
    public boolean stop() {
        Log.i(TAG, "Battery monitoring is stopped");
        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        isRunning = false;
        return true;
    }

    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String intentAction = intent.getAction();
                if (intentAction != null) {
                    switch (intentAction) {
                        case Intent.ACTION_BATTERY_CHANGED: {
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                            float batteryPct = 100 * level / (float) scale;

                            synchronized (listeners) {
                                for (BatteryListener listener : listeners) {
                                    listener.onBatteryChanged((int) batteryPct);
                                }
                            }
                            if (batteryPct >= 100.0f &&
                                    lastBatteryPct < 100.0f) {
                                synchronized (listeners) {
                                    for (BatteryListener listener : listeners) {
                                        listener.onBatteryFull();
                                    }
                                }
                            } else if (batteryPct <= settings.getThresholdLowLevel() &&
                                    lastBatteryPct >
                                            settings.getThresholdLowLevel()) {
                                synchronized (listeners) {
                                    for (BatteryListener listener : listeners) {
                                        listener.onBatteryLow();
                                    }
                                }
                            }
                            lastBatteryPct = batteryPct;
                            break;
                        }
                        case Intent.ACTION_POWER_DISCONNECTED: {
                            isPlugged = false;
                            synchronized (listeners) {
                                for (BatteryListener listener : listeners) {
                                    listener.onPowerDisconnected();
                                }
                            }
                            break;
                        }
                        case Intent.ACTION_POWER_CONNECTED: {
                            isPlugged = true;
                            synchronized (listeners) {
                                for (BatteryListener listener : listeners) {
                                    listener.onPowerConnected();
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

}
