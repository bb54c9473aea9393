// Stand-in for the Polar BLE SDK, which no registry here serves and which drives a real device:
// only what PolarOH1Monitor calls. No Bluetooth: connecting reports the device as connected at once
// (on the main looper), and a test feeds heart rates with hrNotification().
package com.polar.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarHrData;

import java.util.Collections;

public class PolarBleApiDefaultImpl implements PolarBleApi {

    // The last API created, which hrNotification() feeds
    private static PolarBleApiDefaultImpl current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PolarBleApiCallback callback;

    private PolarBleApiDefaultImpl() {
    }

    public static PolarBleApi defaultImplementation(Context context, int features) {
        current = new PolarBleApiDefaultImpl();
        return current;
    }

    // For tests: the connected device reports a heart rate in bpm
    public static void hrNotification(String identifier, int hr) {
        PolarBleApiDefaultImpl api = current;
        api.handler.post(() -> api.callback.hrNotificationReceived(identifier,
                new PolarHrData(hr, Collections.emptyList(), Collections.emptyList(), true, true)));
    }

    @Override
    public void setPolarFilter(boolean enable) {
    }

    @Override
    public void setApiCallback(PolarBleApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void connectToDevice(String identifier) throws PolarInvalidArgument {
        if (identifier == null || identifier.isEmpty()) {
            throw new PolarInvalidArgument("No device identifier");
        }

        PolarDeviceInfo info = new PolarDeviceInfo(identifier);
        handler.post(() -> {
            callback.deviceConnecting(info);
            callback.deviceConnected(info);
            callback.hrFeatureReady(identifier);
        });
    }

    @Override
    public void disconnectFromDevice(String identifier) throws PolarInvalidArgument {
        if (identifier == null || identifier.isEmpty()) {
            throw new PolarInvalidArgument("No device identifier");
        }

        PolarDeviceInfo info = new PolarDeviceInfo(identifier);
        handler.post(() -> callback.deviceDisconnected(info));
    }

    @Override
    public void shutDown() {
        handler.removeCallbacksAndMessages(null);
    }
}
