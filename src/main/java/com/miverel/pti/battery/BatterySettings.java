package com.miverel.pti.battery;

import com.miverel.pti.PtiDetectorSettings;

/**
 * Class to manage the battery monitoring settings.
 */
public class BatterySettings extends PtiDetectorSettings {
    private int thresholdLowLevel;

    public int getThresholdLowLevel() {
        return thresholdLowLevel;
    }

    public void setThresholdLowLevel(int thresholdLowLevel) {
        this.thresholdLowLevel = thresholdLowLevel;
    }

    /**
     * Constructor of the battery settings.
     *
     * @param thresholdPctLowLevel Battery low level in percent
     */
    public BatterySettings(int thresholdPctLowLevel) {
        this.thresholdLowLevel = thresholdPctLowLevel;
    }

    /**
     * Return if the battery settings are the same than current settings.
     *
     * @param settings : Battery settings
     * @return Boolean to indicate the comparison :
     * - True: battery settings are the same than current settings
     * - False : battery settings are not the same than current settings
     */
    @Override
    public boolean equals(Object settings) {
        return (super.equals(settings) &&
                ((BatterySettings) settings).thresholdLowLevel == thresholdLowLevel);
    }

    /**
     * Return if the battery settings are valid.
     *
     * @return Boolean to indicate the result :
     * - True: battery settings are valid
     * - False : means no
     */
    @Override
    public boolean areValid() {
        return (thresholdLowLevel > 0 && thresholdLowLevel < 100);
    }

}
