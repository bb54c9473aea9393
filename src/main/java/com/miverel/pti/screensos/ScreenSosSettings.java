/*
 * Holds the number of screen toggles and the timeout between them, in milliseconds since the
 * detector passes it to CountDownTimer. The detector uses equals to decide whether start must
 * restart, and areValid to reject bad input.
 */
package com.miverel.pti.screensos;

import com.miverel.pti.PtiDetectorSettings;

public class ScreenSosSettings extends PtiDetectorSettings {

    private int timeout;
    private int counter;

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public ScreenSosSettings(int counter, int timeout) {
        this.counter = counter;
        this.timeout = timeout;
    }

    @Override
    public boolean equals(Object compared) {
        boolean ret = false;
        // The fields are cast and compared only after the superclass check passes.
        if (super.equals(compared)) {
            ScreenSosSettings tmpCompare = (ScreenSosSettings) compared;
            ret = (tmpCompare.counter == this.counter && tmpCompare.timeout == this.timeout);
        }
        return ret;
    }

    @Override
    public boolean areValid() {
        // Both values must be positive; a zero or negative value makes start return false.
        return (counter > 0 && timeout > 0 ? true : false);
    }
}
