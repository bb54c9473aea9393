/*
 * Holds four settings: a power-on flag, a screen-off flag, a register flag and a periodic register
 * number. Get and set accessors read and replace each one. With the no-argument constructor, the
 * defaults are false, true, false and 0, so the screen-off flag starts true.
 */
package com.miverel.esafemepro.models;

public class ModeAcc {
    private boolean mPowerOn = false;
    private boolean mScreenOff = true;
    private boolean mRegister = false;
    /**
     * Plain int with no range check; any value passed to the constructor or setter is stored as
     * given.
     */
    private int     mPeriodicRegister = 0;

    public ModeAcc() {
    }

    public ModeAcc(boolean powerOn, boolean screenOff, boolean register, int periodicRegister) {
        mPowerOn = powerOn;
        mScreenOff = screenOff;
        mRegister = register;
        mPeriodicRegister = periodicRegister;
    }

    public boolean getPowerOn () {
        return mPowerOn;
    }

    public void setPowerOn(boolean powerOn) {
        mPowerOn = powerOn;
    }

    public boolean getScreenOff () {
        return mScreenOff;
    }

    public void setScreenOff(boolean screenOff) {
        mScreenOff = screenOff;
    }

    public boolean getRegister () {
        return mRegister;
    }

    public void setRegister(boolean register) {
        mRegister = register;
    }

    public int getPeriodicRegister () {
        return mPeriodicRegister;
    }

    public void setPeriodicRegister(int periodicRegister) {
        mPeriodicRegister = periodicRegister;
    }
}
