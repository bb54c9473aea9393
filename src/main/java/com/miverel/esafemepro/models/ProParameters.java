package com.miverel.esafemepro.models;

import android.content.Context;

import com.miverel.esafemepro.utils.SettingsManageable;

/**
 * The Class ProParameters.
 * <p>
 * This class allows to provide default values for pro parameters and to get the parameter value
 * according to its representation in the parameters XML file.
 * </p>
 */
public class ProParameters extends SettingsManageable {
    private static ProParameters proParameters = null;

    private ProParameters() {
    }

    public synchronized static ProParameters getInstance() {
        if (proParameters == null) {
            proParameters = new ProParameters();
        }
        return proParameters;
    }

    public synchronized static ProParameters getInstance(Context context) {
        if (proParameters == null) {
            proParameters = new ProParameters();
        }
        return proParameters;
    }

    public boolean getMam() {
        return getBooleanFromJdomParser(new String[]{"mam"}, true);
    }

    /**
     * @return Gprs reporting
     */
    public boolean getReportingGprs() {
        return getBooleanFromJdomParser(new String[]{"reporting", "gprs"}, true);
    }

    /**
     * @return Contacts for SMS reporting
     */
    public String getReportingSms() {
        return getStringFromJdomParser(new String[]{"reporting", "sms"}, "");
    }

    /**
     * @return Contacts for vocal reporting
     */
    public String getReportingVocal() {
        return getStringFromJdomParser(new String[]{"reporting", "vocal"}, "");
    }

    /**
     * @return GPS feature enable
     */
    public boolean getGpsEnable() {
        return getBooleanFromJdomParser(new String[]{"gps", "enable"}, true);
    }

    /**
     * @return GPS Mode
     */
    public int getGpsMode() {
        return getIntFromJdomParser(new String[]{"gps", "mode"}, 1);
    }

    /**
     * @return Time interval
     */
    public int getGpsTimeInterval() {
        return getIntFromJdomParser(new String[]{"gps", "timeInterval"}, 120);
    }

    /**
     * @return Fix timeout
     */
    public int getGpsFixTimeout() {
        return getIntFromJdomParser(new String[]{"gps", "fixTimeout"}, 60);
    }

    /**
     * @return Synchronization timeout
     */
    public int getGpsSynchroTimeout() {
        return getIntFromJdomParser(new String[]{"gps", "synchroTimeout"}, 24 * 60);
    }

    /**
     * @return GPS Accuracy
     */
    public int getGpsAccuracy() {
        return getIntFromJdomParser(new String[]{"gps", "accuracy"}, 5);
    }

    /**
     * @return GPS status enabled
     */
    public boolean getGpsStatus() {
        return getBooleanFromJdomParser(new String[]{"gps", "status"}, true);
    }

    public boolean getGpsWarningGpsOff() {
        return getBooleanFromJdomParser(new String[]{"gps", "warningGpsOff"}, true);
    }

    /**
     * @return Battery alarm enabled
     */
    public boolean getBatteryEnable() {
        return getBooleanFromJdomParser(new String[]{"battery", "enable"}, true);
    }

    /**
     * @return Battery: Threshold in % (between 0 and 100)
     */
    public int getBatteryThreshold() {
        return getIntFromJdomParser(new String[]{"battery", "threshold"}, 20);
    }

    /**
     * @return Battery: Threshold Full in % (between 0 and 100)
     */
    public int getBatteryThresholdFull() {
        return getIntFromJdomParser(new String[]{"battery", "thresholdFull"}, 98);
    }

    /**
     * @return Server close connection timeout
     */
    public int getServerCloseTimeout() {
        return getIntFromJdomParser(new String[]{"server", "closeTimeout"}, 30);
    }

    /**
     * @return fail time interval to send SMS
     */
    public int getServerFailTimeInterval() {
        return getIntFromJdomParser(new String[]{"server", "failTimeInterval"}, 2);
    }

    /**
     * @return fail SMS enabled
     */
    public boolean getServerFailSmsEnable() {
        return getBooleanFromJdomParser(new String[]{"server", "failSmsEnable"}, true);
    }

    /**
     * @return phone number to send fail SMS
     */
    public String getServerFailSms() {
        return getStringFromJdomParser(new String[]{"server", "failSms"}, "0033123456789");
    }

    public String getOthersCommandSyncPhoneNumber() {
        return getStringFromJdomParser(new String[]{"others", "commandSyncPhoneNumber"}, "");
    }

    /**
     * @return Pti status after system reboot
     */
    public int getOthersPtiStatusAfterBoot() {
        return getIntFromJdomParser(new String[]{"others", "ptiStatusAfterBoot"}, 1);
    }

    /**
     * @return Timer value
     */
    public int getOthersTimer() {
        return getIntFromJdomParser(new String[]{"others", "timer"}, 0);
    }

    /**
     * @return Pti monitoring value
     */
    public int getOthersPtiMonitoring() {
        return getIntFromJdomParser(new String[]{"others", "ptiMonitoring"}, 30);
    }

    public boolean getAdmin() {
        return false;
    }

    public boolean getPushAlarmEnableWhenCharging() {
        return getBooleanFromJdomParser(new String[]{"others", "pushAlarmEnableWhenCharging"}, true);
    }

    public boolean getTagEnable() {
        return getBooleanFromJdomParser(new String[]{"tag", "enable"}, true);
    }

    public String getConfidentialityUrlFr() {
        return getStringFromJdomParser(new String[]{"confidentialityUrl", "fr"}, "https://privacy.example/fr/");
    }

    public String getConfidentialityUrlEn() {
        return getStringFromJdomParser(new String[]{"confidentialityUrl", "en"}, "https://privacy.example/en/");
    }

    public boolean getHyperLog() {
        return getBooleanFromJdomParser(new String[]{"hyperLog"}, false);
    }

    public String getMqttServer() {
        return getStringFromJdomParser(new String[]{"mqtt", "server"}, "");
    }

    public int getMqttPort() {
        return getIntFromJdomParser(new String[]{"mqtt", "port"}, 8883);
    }

    public String getMqttUser() {
        return getStringFromJdomParser(new String[]{"mqtt", "user"}, "");
    }

    public String getMqttPassword() {
        return getStringFromJdomParser(new String[]{"mqtt", "password"}, "");
    }

    public int getWarningSound() {
        return getIntFromJdomParser(new String[]{"warning", "sound"}, 11);
    }
}
