/*
 * Connects to one Polar heart-rate sensor through the Polar BLE SDK and turns its events into
 * listener notifications. start validates a settings object, builds a fresh API instance wired to
 * the shared callback, asks it to connect and arms a countdown that reports a lost link until a
 * connection arrives. The callback cancels that countdown on connection, reconnects after
 * unexpected disconnections while running, warns on low battery and compares each heart-rate
 * reading against the stress and cardiac thresholds. stop requests disconnection and clears the
 * running flag, so the next disconnection shuts the API down instead of reconnecting.
 */
package com.miverel.pti.polaroh1;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.polar.sdk.api.PolarBleApi;
import com.polar.sdk.api.PolarBleApiCallback;
import com.polar.sdk.api.PolarBleApiDefaultImpl;
import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarHrData;

import java.util.UUID;

public class PolarOH1Monitor extends PtiDetector<PolarOH1Settings, PolarOH1Listener> {

    private static final String TAG = "PolarOH1Monitor";

    private final Context context;

    /**
     * Null until start first builds it; replaced by a new instance on each start that gets past
     * validation.
     */
    private PolarBleApi api;

    /**
     * Latched flags so each detection notifies once per episode; start clears both so a new
     * session can fire again.
     */
    private boolean isStress;

    private boolean isCardiacArrest;

    /**
     * Countdown armed after each connect request; cancelled on connection, on stop or when a new
     * one is armed.
     */
    private CountDownTimer timer;

    public PolarOH1Monitor(Context context) {
        this.context = context;
    }

    /**
     * Returns false for invalid settings or an address the SDK rejects, and true once connecting;
     * while running, settings equal to the current ones return true and keep the existing
     * connection untouched.
     */
    public boolean start(String deviceAddress, int stressThreshold, int cardiacArrestThreshold, int connectionLostTimeoutInMs, int connectionLostIntervalInMs) {
        PolarOH1Settings newSettings = new PolarOH1Settings(deviceAddress, stressThreshold, cardiacArrestThreshold, connectionLostTimeoutInMs, connectionLostIntervalInMs);

        if (!newSettings.areValid()) {
            return false;
        } else if (isRunning) {
            if (newSettings.equals(settings)) {
                return true;
            }

            // Different settings: tear down the old connection, timer and API before replacing
            // them.
            stop();
            api.shutDown();
        }

        settings = newSettings;

        isStress = false;
        isCardiacArrest = false;

        // The callback is attached before connectToDevice so connection events reach it.
        api = PolarBleApiDefaultImpl.defaultImplementation(context, 5);
        api.setPolarFilter(false);
        api.setApiCallback(polarBleApiCallback);

        try {
            api.connectToDevice(settings.getDeviceAddress());
            startConnectionTimeout(settings.getConnectionLostTimeoutInMs(), settings.getConnectionLostIntervalInMs());

            Log.i(TAG, "Polar OH1 monitor is started (device address " + settings.getDeviceAddress() + " / stress >" + settings.getStressThreshold() + " bpm / cardiac >" + settings.getCardiacArrestThreshold());
            // Set only after the connect request is accepted, so a failed start leaves the monitor
            // stopped.
            isRunning = true;

            return true;
        } catch (PolarInvalidArgument e) {
            // The SDK rejected the address: release the new API and report failure.
            e.printStackTrace();
            api.shutDown();

            return false;
        }
    }

    @Override
    public boolean stop() {
        Log.d(TAG, "Polar OH1 monitor is stopped");

        // Before any start there is no API to disconnect, so stopping still returns true.
        if (api == null) {
            return true;
        }

        try {
            // Only requests the disconnection; when deviceDisconnected runs after isRunning is
            // cleared below, it notifies listeners and shuts the API down rather than
            // reconnecting.
            api.disconnectFromDevice(settings.getDeviceAddress());
        } catch (PolarInvalidArgument e) {
            e.printStackTrace();
        }

        if (timer != null) {
            // Prevents lost and timeout notifications after stopping.
            timer.cancel();
        }

        isRunning = false;

        return true;
    }

    /**
     * Cancels any previous countdown and arms a new one: each tick after the first reports
     * onPolarOH1Lost, and onFinish reports onPolarOH1ConnectionLostTimeout unless deviceConnected
     * cancels it first. For example, a 10000 ms timeout with a 2000 ms interval skips the
     * immediate tick, reports lost on the later ticks and reports the timeout after about 10 s.
     */
    private void startConnectionTimeout(int connectionLostTimeoutInMs, int connectionLostIntervalInMs) {
        if (timer != null) {
            timer.cancel();
        }

        timer = new CountDownTimer(connectionLostTimeoutInMs, connectionLostIntervalInMs) {
            // Belongs to this countdown only, so each rearm starts counting from zero.
            private int _counter = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                // The first tick fires immediately, so only later ticks report a lost connection
                if (_counter > 0) {
                    Log.d(TAG, "Connection is lost");

                    // Holds the listeners lock for the whole notification loop, as every loop here
                    // does.
                    synchronized (listeners) {
                        for (PolarOH1Listener listener : listeners) {
                            listener.onPolarOH1Lost();
                        }
                    }
                }

                _counter++;
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "Connection lost timeout is elapsed");

                synchronized (listeners) {
                    for (PolarOH1Listener listener : listeners) {
                        listener.onPolarOH1ConnectionLostTimeout();
                    }
                }
            }
        }.start();
    }

    /**
     * One callback object shared by every API instance start creates; it reads the monitor's
     * current settings, timer and flags.
     */
    private final PolarBleApiCallback polarBleApiCallback = new PolarBleApiCallback() {
        @Override
        public void blePowerStateChanged(boolean powered) {
            super.blePowerStateChanged(powered);
        }

        @Override
        public void deviceConnected(PolarDeviceInfo polarDeviceInfo) {
            super.deviceConnected(polarDeviceInfo);

            Log.d(TAG, "CONNECTED: " + polarDeviceInfo.deviceId);

            // Once linked, stop both the lost reports and the pending timeout.
            if (timer != null) {
                timer.cancel();
            }

            synchronized (listeners) {
                for (PolarOH1Listener listener : listeners) {
                    listener.onPolarOH1Connected();
                }
            }
        }

        @Override
        public void deviceConnecting(PolarDeviceInfo polarDeviceInfo) {
            super.deviceConnecting(polarDeviceInfo);
        }

        @Override
        public void deviceDisconnected(PolarDeviceInfo polarDeviceInfo) {
            super.deviceDisconnected(polarDeviceInfo);

            Log.d(TAG, "DISCONNECTED: " + polarDeviceInfo.deviceId);

            // isRunning tells a requested disconnection after stop apart from an unexpected drop.
            if (!isRunning) {
                synchronized (listeners) {
                    for (PolarOH1Listener listener : listeners) {
                        listener.onPolarOH1Disconnected();
                    }
                }

                // Ends the API once the requested disconnection has happened.
                api.shutDown();
            } else {
                synchronized (listeners) {
                    for (PolarOH1Listener listener : listeners) {
                        listener.onPolarOH1Lost();
                    }
                }

                // Unexpected drop: request reconnection and rearm the countdown so a prolonged
                // loss ends in the timeout notification.
                try {
                    api.connectToDevice(settings.getDeviceAddress());
                    startConnectionTimeout(settings.getConnectionLostTimeoutInMs(), settings.getConnectionLostIntervalInMs());
                } catch (PolarInvalidArgument e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void hrFeatureReady(String identifier) {
            super.hrFeatureReady(identifier);
        }

        @Override
        public void disInformationReceived(String identifier, UUID uuid, String value) {
            super.disInformationReceived(identifier, uuid, value);
        }

        @Override
        public void batteryLevelReceived(String identifier, int level) {
            super.batteryLevelReceived(identifier, level);

            Log.d(TAG, "BATTERY: " + level);

            // Not latched: every battery report at or below 20 notifies again.
            if (level <= 20) {
                synchronized (listeners) {
                    for (PolarOH1Listener listener : listeners) {
                        listener.onPolarOH1BatteryLow();
                    }
                }
            }
        }

        @Override
        public void hrNotificationReceived(String identifier, PolarHrData data) {
            super.hrNotificationReceived(identifier, data);

            Log.d(TAG, "HR value: " + data.hr + " rrsMs: " + data.rrsMs + " rr: " + data.rrs + " contact: " + data.contactStatus + "," + data.contactStatusSupported);

            // Hysteresis with a 20 bpm band: with threshold 120, a reading of 125 fires once,
            // readings of 100 to 120 keep the state, and only a reading below 100 rearms
            // detection.
            if (settings.getStressThreshold() > 0) {
                if (data.hr < settings.getStressThreshold() - 20) {
                     isStress = false;
                } else if (data.hr > settings.getStressThreshold()) {
                    if (!isStress) {
                        Log.d(TAG, "Stress !");

                        synchronized (listeners) {
                            for (PolarOH1Listener listener : listeners) {
                                listener.onStressDetected();
                            }
                        }
                    }

                    isStress = true;
                }
            } else {
                // A zero threshold disables stress detection and clears the latch.
                isStress = false;
            }

            // With threshold 40, a reading of 35 fires once, further readings below 40 stay
            // silent, and any reading of 40 or more rearms detection; a zero threshold disables
            // the check.
            if (settings.getCardiacArrestThreshold() > 0) {
                if (data.hr >= settings.getCardiacArrestThreshold()) {
                    isCardiacArrest = false;
                } else if (data.hr < settings.getCardiacArrestThreshold()) {
                    if (!isCardiacArrest) {
                        Log.d(TAG, "Cardiac arrest !");

                        synchronized (listeners) {
                            for (PolarOH1Listener listener : listeners) {
                                listener.onCardiacArrestDetected();
                            }
                        }
                    }

                    isCardiacArrest = true;
                }
            } else {
                isCardiacArrest = false;
            }
        }

        @Override
        public void polarFtpFeatureReady(String identifier) {
            super.polarFtpFeatureReady(identifier);
        }
    };
}
