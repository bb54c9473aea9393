/*
 * Abstract base declaring the open, turn on, turn off and release steps of a flashlight.
 */
package com.miverel.esafemepro.managers;

/**
 * Base class for Flashlight
 *
 */
public abstract class FlashLight {
    public abstract void open();

    public abstract void turnOn();

    public abstract void turnOff();

    public abstract void release();
}
