package com.miverel.esafemepro.managers;

import android.hardware.Camera;

/**
 * Flashlight using the torch mode of the legacy camera API (before Android 6)
 */
@SuppressWarnings("deprecation")
public class FlashLightCamera extends FlashLight {

    private Camera camera;

    @Override
    public void open() {
        camera = Camera.open();
    }

    @Override
    public void turnOn() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.startPreview();
    }

    @Override
    public void turnOff() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        camera.stopPreview();
    }

    @Override
    public void release() {
        camera.release();
        camera = null;
    }
}
