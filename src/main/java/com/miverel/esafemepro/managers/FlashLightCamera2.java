package com.miverel.esafemepro.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.miverel.esafemepro.utils.Log;

/**
 * Flashlight using the torch mode of the camera2 API (Android 6+)
 */
@TargetApi(Build.VERSION_CODES.M)
public class FlashLightCamera2 extends FlashLight {

    private static final String TAG = "FlashLightCamera2";

    private final CameraManager cameraManager;
    // First camera with a flash
    private String cameraId;

    public FlashLightCamera2(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void open() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash != null && flash) {
                    cameraId = id;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "open: " + e.getMessage());
        }
    }

    @Override
    public void turnOn() {
        setTorchMode(true);
    }

    @Override
    public void turnOff() {
        setTorchMode(false);
    }

    @Override
    public void release() {
        setTorchMode(false);
    }

    private void setTorchMode(boolean enabled) {
        if (cameraId == null) {
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, enabled);
        } catch (CameraAccessException e) {
            Log.e(TAG, "setTorchMode: " + e.getMessage());
        }
    }
}
