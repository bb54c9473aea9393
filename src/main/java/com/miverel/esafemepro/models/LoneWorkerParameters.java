/*
 * Presents lone-worker settings, read from an XML tree, as typed values through one lazily created
 * shared instance. Each getter passes an array of nested element names to a helper inherited from
 * SettingsManageable, together with the value to return when that setting is missing. The paths
 * below line up with the getChild chains the setters use. The setters walk the same tree from
 * jdomParser's root element, change one leaf in place, and skip quietly when the parser, the root
 * or a parent section is absent. Apart from the singleton reference, the class keeps one field of
 * its own, a one-shot timer override that getTimerValue clears when it reads it.
 */
package com.miverel.esafemepro.models;

import android.content.Context;

import com.miverel.esafemepro.utils.SettingsManageable;

/**
 * Getters and setters are grouped by XML section. A path such as {"sos", "button", "enable"} means
 * the enable child of button, under sos, under the root. Every getter has a default, so callers
 * get a usable value even when the configuration is incomplete.
 */
public class LoneWorkerParameters extends SettingsManageable {

    /**
     * The shared instance. It is null until the first getInstance call and is never reset in this
     * class, so every later call returns the same object.
     */
    private static LoneWorkerParameters loneWorkerParameters;

    /**
     * The constructor is private, so the getInstance overloads are the only way to get an
     * instance. Only they assign the singleton field.
     */
    private LoneWorkerParameters () {}

    /**
     * The method is static synchronized, so it locks on the class object. Two threads making the
     * first call together cannot both see null and build separate instances, which would leave
     * callers with objects that do not share state.
     */
    public synchronized static LoneWorkerParameters getInstance() {
        if (loneWorkerParameters == null) {
            loneWorkerParameters = new LoneWorkerParameters();
        }
        return loneWorkerParameters;
    }

    /**
     * The Context argument is never read. This overload acts exactly like the no-argument one, and
     * whichever overload runs first creates the instance.
     */
    public synchronized static LoneWorkerParameters getInstance(Context context) {
        if (loneWorkerParameters == null) {
            loneWorkerParameters = new LoneWorkerParameters();
        }
        return loneWorkerParameters;
    }

    public boolean getAdmin() {
        // If no admin element can be read, the result is false.
        return getBooleanFromJdomParser(new String[]{"admin"}, false);
    }

    public String getEnableText() {
        // The enable and disable texts default to the empty string. Callers must handle "" when
        // these elements are absent.
        return getStringFromJdomParser(new String[]{"enableText"}, "");
    }

    public String getDisableText() { return getStringFromJdomParser(new String[]{"disableText"}, ""); }

    public boolean getButtonStopEnable() { return getBooleanFromJdomParser(new String[]{"buttonStopEnable"}, false); }

    /**
     * This setter writes a child of the root directly, so it needs only the parser and root guard.
     * It does nothing when either is null.
     */
    public void setButtonStopEnable(boolean buttonStopEnable) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("buttonStopEnable"), buttonStopEnable);
        }
    }

    /**
     * The default is false, so every tag is sent unless the configuration says otherwise. Its
     * setter, just below, uses the same top-level guard as setButtonStopEnable.
     */
    public boolean getSendLastTagOnly() { return getBooleanFromJdomParser(new String[]{"sendLastTagOnly"}, false); }

    public void setSendLastTagOnly(boolean sendLastTagOnly) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("sendLastTagOnly"), sendLastTagOnly);
        }
    }


    /* prealarm */

    public int getPrealarmDuration() {
        // This is the first two-level path: the duration child of prealarm. If either element is
        // missing, the result is 30.
        return getIntFromJdomParser(new String[] {"prealarm", "duration"}, 30);
    }

    /**
     * The sound is kept as a plain integer, 0 by default, and passed through unchanged. Its
     * meaning is up to the caller.
     */
    public int getPrealarmSound() { return getIntFromJdomParser(new String[] {"prealarm", "sound"}, 0); }

    public boolean getPrealarmVibrator() {
        return getBooleanFromJdomParser(new String[] {"prealarm", "vibrator"}, true);
    }

    public boolean getPrealarmFlash() {
        return getBooleanFromJdomParser(new String[] {"prealarm", "flash"}, true);
    }

    /**
     * This flag also decides getPrealarmVolume's result whenever the volume element is missing.
     */
    public boolean getPrealarmVolumeMax() { return getBooleanFromJdomParser(new String[] {"prealarm", "volumeMax"}, true); }

    /**
     * Volume de pre-alarme ; si le parametre volume est absent (-2),
     * il est deduit de volumeMax (100 ou -1).
     */
    public int getPrealarmVolume() {
        // The -2 default acts as an "absent" marker. With no volume element and no volumeMax
        // element, volumeMax falls back to true and the result is 100. A configured 60 is returned
        // unchanged, and so is an explicit -1. A configured -2 cannot be told apart from a missing
        // element, so it is also replaced by 100 or -1.
        int volume = getIntFromJdomParser(new String[] {"prealarm", "volume"}, -2);
        if (volume == -2) {
            if (getPrealarmVolumeMax()) {
                volume = 100;
            }
            else {
                volume = -1;
            }
        }
        return volume;
    }

    public String getPrealarmPinCode() {
        // The PIN code comes back as text, default "". Leading zeros survive because nothing here
        // converts it to a number.
        return getStringFromJdomParser(new String[] {"prealarm", "pinCode"}, "");
    }

    /* sos */
    public String getSosAlarmText() {
        // The default message is French text. It is used only when sos/alarmText is missing.
        return getStringFromJdomParser(new String[] {"sos", "alarmText"}, "Envoi de l'alarme S O S");
    }

    /**
     * The SOS settings sit three levels deep: sos, then a trigger group (button, screen, shake,
     * medallion, smartband, esafemesos), then the leaf. Each enable flag defaults to false, so a
     * trigger is off unless configured.
     */
    public boolean getButtonSosEnable() { return getBooleanFromJdomParser(new String[] {"sos", "button", "enable"}, false); }

    public int getButtonSosPressDuration() {
        // If no value is configured, the required press duration is 2.
        return getIntFromJdomParser(new String[] {"sos", "button", "pressDuration"}, 2);
    }

    public boolean getButtonSosVibrator() {
        return getBooleanFromJdomParser(new String[] {"sos", "button", "vibrator"}, true);
    }

    public boolean getScreenSosEnable() { return getBooleanFromJdomParser(new String[] {"sos", "screen", "enable"}, false); }

    public int getScreenSosCounter() {
        // The screen trigger's counter defaults to 4 and its timeout to 2000. Both are raw
        // integers from the tree and are not validated here.
        return getIntFromJdomParser(new String[] {"sos", "screen", "counter"}, 4);
    }

    public int getScreenSosTimeout() {
        return getIntFromJdomParser(new String[] {"sos", "screen", "timeout"}, 2000);
    }

    public boolean getScreenSosVibrator() {
        return getBooleanFromJdomParser(new String[] {"sos", "screen", "vibrator"}, true);
    }

    public boolean getScreenSosPrealarm() {
        // This defaults to false, unlike most vibrator and flash flags in this class, which
        // default to true.
        return getBooleanFromJdomParser(new String[] {"sos", "screen", "prealarm"}, false);
    }

    public boolean getShakeSosEnable() {
        return getBooleanFromJdomParser(new String[] {"sos", "shake", "enable"}, false);
    }

    public int getShakeSosThreshold() {
        // The shake trigger's four numbers (threshold 15, timeout 1000, duration 500, counter 3)
        // are read independently. This class never cross-checks them, for example timeout against
        // duration.
        return getIntFromJdomParser(new String[] {"sos", "shake", "threshold"}, 15);
    }
    public int getShakeSosTimeout() {
        return getIntFromJdomParser(new String[] {"sos", "shake", "timeout"}, 1000);
    }
    public int getShakeSosDuration() {
        return getIntFromJdomParser(new String[] {"sos", "shake", "duration"}, 500);
    }
    public int getShakeSosCounter() {
        return getIntFromJdomParser(new String[] {"sos", "shake", "counter"}, 3);
    }

    public boolean getMedallionSosEnable() {
        return getBooleanFromJdomParser(
                new String[] {"sos", "medallion", "enable"}, false);
    }

    /**
     * All three-level setters follow this pattern. They check the parser, the root, the sos
     * section and the medallion section in that order, then pass the leaf's getChild result to the
     * parser. When any checked level is missing, the call is a silent no-op, and no missing
     * element is created by this method.
     */
    public void setMedallionSosEnable(boolean medallionSosEnable) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("sos") != null) {
                if (jdomParser.getRootElement().getChild("sos").getChild("medallion") != null) {
                    jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("sos").getChild("medallion").getChild("enable"),
                            medallionSosEnable);
                }
            }
        }
    }

    public boolean getMedallionSosConnectionLossSos() {
        // If it is not configured, the flag defaults to true.
        return getBooleanFromJdomParser(new String[] {"sos", "medallion", "connectionLossSos"}, true);
    }

    /**
     * Despite its shorter name, this setter writes the connectionLossSos element, the same leaf
     * that getMedallionSosConnectionLossSos reads.
     */
    public void setMedallionSosConnectionLoss(boolean medallionSosConnectionLossSos) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("sos") != null) {
                if (jdomParser.getRootElement().getChild("sos").getChild("medallion") != null) {
                    jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("sos").getChild("medallion").getChild("connectionLossSos"),
                            medallionSosConnectionLossSos);
                }
            }
        }
    }

    public int getMedallionSosAttemptsConnectionBeforeSos() {
        // The default is 5 attempts. setMedallionSosAttemptsConnectionBeforeSos, below, writes the
        // same leaf through setValueInt instead of setValueBoolean.
        return getIntFromJdomParser(new String[]{"sos", "medallion", "attemptsConnectionBeforeSos"}, 5);
    }

    public void setMedallionSosAttemptsConnectionBeforeSos(int medallionSosAttemptsConnectionBeforeSos) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("sos") != null) {
                if (jdomParser.getRootElement().getChild("sos").getChild("medallion") != null) {
                    jdomParser.setValueInt(jdomParser.getRootElement().getChild("sos").getChild("medallion").getChild("attemptsConnectionBeforeSos"),
                            medallionSosAttemptsConnectionBeforeSos);
                }
            }
        }
    }

    public int getMedallionSosCounter() {
        // The counter defaults to 3 and has no setter here.
        return getIntFromJdomParser(new String[] {"sos", "medallion", "counter"}, 3);
    }

    public boolean getMedallionSosRemoteAckSos() {
        return getBooleanFromJdomParser(new String[] {"sos", "medallion", "remoteAckSos"}, true);
    }

    /**
     * The smartband getters and setters mirror the medallion ones. Each setter requires both the
     * sos and smartband sections to exist before it writes.
     */
    public boolean getSmartbandSosEnable() {
        return getBooleanFromJdomParser(
                new String[] {"sos", "smartband", "enable"}, false);
    }

    public void setSmartbandSosEnable(boolean smartbandSosEnable) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("sos") != null) {
                if (jdomParser.getRootElement().getChild("sos").getChild("smartband") != null) {
                    jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("sos").getChild("smartband").getChild("enable"),
                            smartbandSosEnable);
                }
            }
        }
    }

    public boolean getSmartbandSosConnectionLoss() {
        return getBooleanFromJdomParser(new String[] {"sos", "smartband", "connectionLossSos"}, true);
    }

    /**
     * This writes connectionLossSos, the leaf that getSmartbandSosConnectionLoss reads.
     */
    public void setSmartbandSosConnectionLoss(boolean smartbandSosConnectionLoss) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("sos") != null) {
                if (jdomParser.getRootElement().getChild("sos").getChild("smartband") != null) {
                    jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("sos").getChild("smartband").getChild("connectionLossSos"),
                            smartbandSosConnectionLoss);
                }
            }
        }
    }

    public int getSmartbandSosThreshold() {
        return getIntFromJdomParser(new String[] {"sos", "smartband", "threshold"}, 100);
    }

    /**
     * This updates only the threshold leaf. The thresholdCardiacArrest leaf read by
     * getSmartbandCardiacArrestThreshold is a separate element with no setter.
     */
    public void setSmartbandSosThreshold(int smartbandSosThreshold) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("sos") != null) {
                if (jdomParser.getRootElement().getChild("sos").getChild("smartband") != null) {
                    jdomParser.setValueInt(jdomParser.getRootElement().getChild("sos").getChild("smartband").getChild("threshold"),
                            smartbandSosThreshold);
                }
            }
        }
    }

    public int getSmartbandCardiacArrestThreshold() {
        // The cardiac arrest threshold defaults to 0 when the element is missing.
        return getIntFromJdomParser(new String[] {"sos", "smartband", "thresholdCardiacArrest"}, 0);
    }

    public int getSmartbandSosAttemptsConnectionBeforeSos() {
        // The attempts count defaults to 5. Its setter below uses the same sos and smartband
        // guards.
        return getIntFromJdomParser(new String[] {"sos", "smartband", "attemptsConnectionBeforeSos"}, 5);
    }

    public void setSmartbandSosAttemptsConnectionBeforeSos(int smartbandSosAttemptsConnectionBeforeSos) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("sos") != null) {
                if (jdomParser.getRootElement().getChild("sos").getChild("smartband") != null) {
                    jdomParser.setValueInt(jdomParser.getRootElement().getChild("sos").getChild("smartband").getChild("attemptsConnectionBeforeSos"),
                            smartbandSosAttemptsConnectionBeforeSos);
                }
            }
        }
    }

    public int getEsafemeSosCounter() {
        // The esafemesos group defaults its counter to 0 and its timeout to 2000, with its
        // prealarm flag off.
        return getIntFromJdomParser(new String[] {"sos", "esafemesos", "counter"}, 0);
    }
    public int getEsafemeSosTimeout() {
        return getIntFromJdomParser(new String[] {"sos", "esafemesos", "timeout"}, 2000);
    }
    public boolean getEsafemeSosPrealarm() { return getBooleanFromJdomParser(new String[] {"sos", "esafemesos", "prealarm"}, false); }


    /* Fall */
    public String getFallAlarmText() {
        // The fall alarm text defaults to a French message. The fall settings are split into algo,
        // free and tilt groups under the fall section.
        return getStringFromJdomParser(new String[] {"fall", "alarmText"}, "Envoi de l'alarme de chute");
    }
    public boolean getAlgoFallEnable() {
        return getBooleanFromJdomParser(new String[] {"fall", "algo", "enable"}, false);
    }

    /**
     * The guards check the fall section and then the algo group. If either is missing, the
     * requested state is dropped without notice.
     */
    public void setAlgoFallEnable(boolean algoFallEnable) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("fall") != null) {
                if (jdomParser.getRootElement().getChild("fall").getChild("algo") != null) {
                    jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("fall").getChild("algo").getChild("enable"), algoFallEnable);
                }
            }
        }
    }
    public int getAlgoFallScale() {
        // The scale defaults to 5 and is returned unchanged.
        return getIntFromJdomParser(new String[] {"fall", "algo", "scale"}, 5);
    }
    public boolean getFreeFallEnable() {
        return getBooleanFromJdomParser(new String[] {"fall", "free", "enable"}, false);
    }

    /**
     * This has the same guard structure as setAlgoFallEnable, but it targets the free group.
     */
    public void setFreeFallEnable(boolean freeFallEnable) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("fall") != null) {
                if (jdomParser.getRootElement().getChild("fall").getChild("free") != null) {
                    jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("fall").getChild("free").getChild("enable"), freeFallEnable);
                }
            }
        }
    }
    public int getFreeFallEnergyThreshold() {
        // The free-fall defaults are energyThreshold 3 and duration 250. Both are plain integers
        // with no range check.
        return getIntFromJdomParser(new String[] {"fall", "free", "energyThreshold"}, 3);
    }
    public int getFreeFallDuration() {
        return getIntFromJdomParser(new String[] {"fall", "free", "duration"}, 250);
    }
    public boolean getTiltFallEnable() {
        return getBooleanFromJdomParser(new String[] {"fall", "tilt", "enable"}, false);
    }

    /**
     * This targets the tilt group. It is skipped when fall or tilt is missing.
     */
    public void setTiltFallEnable(boolean tiltFallEnable) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("fall") != null) {
                if (jdomParser.getRootElement().getChild("fall").getChild("tilt") != null) {
                    jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("fall").getChild("tilt").getChild("enable"), tiltFallEnable);
                }
            }
        }
    }
    public int getTiltFallThreshold() {
        // The tilt defaults are threshold 45 and duration 30.
        return getIntFromJdomParser(new String[] {"fall", "tilt", "threshold"}, 45);
    }
    public int getTiltFallDuration() {
        return getIntFromJdomParser(new String[] {"fall", "tilt", "duration"}, 30);
    }
    public boolean getTiltFallEnableWhenCharging() {
        // This defaults to true, so tilt detection stays on while charging unless configured off.
        return getBooleanFromJdomParser(new String[] {"fall", "tilt", "enableWhenCharging"}, true);
    }

    /* Immobility */
    public boolean getImmobilityEnable() {
        // The immobility settings sit directly under one section, so their setters check only that
        // section.
        return getBooleanFromJdomParser(new String[] {"immobility", "enable"}, false);
    }

    public void setImmobilityEnable(boolean immobilityEnable) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            // The if has no braces. It guards only the single write statement that follows it.
            if (jdomParser.getRootElement().getChild("immobility") != null)
                jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("immobility").getChild("enable"), immobilityEnable);
        }
    }

    public int getImmobilityTimeout() {
        // The timeout defaults to 30. setImmobilityTimeout writes it back as an integer.
        return getIntFromJdomParser(new String[] {"immobility", "timeout"}, 30);
    }

    public void setImmobilityTimeout(int immobilityTimeout) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("immobility") != null)
                jdomParser.setValueInt(jdomParser.getRootElement().getChild("immobility").getChild("timeout"), immobilityTimeout);
        }
    }

    public boolean getImmobilityPrealarmAckByMove() {
        // This defaults to true. setImmobilityPrealarmAckByMove, below, writes the same leaf.
        return getBooleanFromJdomParser(new String[] {"immobility", "prealarmAckByMove"}, true);
    }

    public void setImmobilityPrealarmAckByMove(boolean immobilityPrealarmAckByMove) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("immobility") != null)
                jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("immobility").getChild("prealarmAckByMove"), immobilityPrealarmAckByMove);
        }
    }

    public boolean getImmobilityEnableWhenCharging() {
        // This defaults to false, the opposite of the tilt fall default for the same idea.
        return getBooleanFromJdomParser(new String[] {"immobility", "enableWhenCharging"}, false);
    }

    public void setImmobilityEnableWhenCharging(boolean immobilityEnableWhenCharging) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("immobility") != null)
                jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("immobility").getChild("enableWhenCharging"), immobilityEnableWhenCharging);
        }
    }

    public String getImmobilityAlarmText() {
        // This returns the French default text when immobility/alarmText is missing.
        return getStringFromJdomParser(new String[] {"immobility", "alarmText"}, "Envoi de l'alarme d'immobilité");
    }
    public int getImmobilityScale() {
        // The scale defaults to 2. The setter below writes the same leaf.
        return getIntFromJdomParser(new String[] {"immobility", "scale"}, 2);
    }

    public void setImmobilityScale(int immobilityScale) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("immobility") != null)
                jdomParser.setValueInt(jdomParser.getRootElement().getChild("immobility").getChild("scale"), immobilityScale);
        }
    }

    /* Geofence */
    public boolean getGeofenceEnable() {
        // Geofencing is off by default. undefArea defaults to 10 and has no setter here.
        return getBooleanFromJdomParser(new String[] {"geofence", "enable"}, false);
    }
    public int getGeofenceUndefArea() {
        return getIntFromJdomParser(new String[] {"geofence", "undefArea"}, 10);
    }
    /**
     * Each area is returned as the raw comma-separated text, unparsed. The default for all five is
     * the same four-field string, so callers split and check it themselves.
     */
    public String getGeofenceArea1() { return getStringFromJdomParser(new String[] {"geofence", "area1"}, "1,0,0,0"); }
    public String getGeofenceArea2() { return getStringFromJdomParser(new String[] {"geofence", "area2"}, "1,0,0,0"); }
    public String getGeofenceArea3() { return getStringFromJdomParser(new String[] {"geofence", "area3"}, "1,0,0,0"); }
    public String getGeofenceArea4() { return getStringFromJdomParser(new String[] {"geofence", "area4"}, "1,0,0,0"); }
    public String getGeofenceArea5() { return getStringFromJdomParser(new String[] {"geofence", "area5"}, "1,0,0,0"); }
    public int getGeofenceSatelliteMin() {
        // The minimum satellite count defaults to 0.
        return getIntFromJdomParser(new String[] {"geofence", "satelliteMin"}, 0);
    }
    public String getGeofenceAlarmText() {
        // There are separate default texts for entering and leaving an area, and both are
        // configurable.
        return getStringFromJdomParser(new String[] {"geofence", "alarmText"}, "Envoi de l'alarme d'entrée de zone");
    }
    public String getGeofenceAlarmTextOut() {
        return getStringFromJdomParser(new String[] {"geofence", "alarmTextOut"}, "Envoi de l'alarme de sortie de zone");
    }

    /* Indoor */
    public int getIndoorScanInterval() {
        // The scan interval defaults to 0. No scheduling decision is made in this class.
        return getIntFromJdomParser(new String[] {"indoor", "scanInterval"}, 0);
    }
    public String getIndoorFilters() {
        // The filters come back as one string, "" by default, with no splitting done here.
        return getStringFromJdomParser(new String[] {"indoor", "filters"}, "");
    }
    public boolean getIndoorBeaconEnable() {
        // The beacon settings sit under indoor/beacon. They are enable (false), rssiThreshold (0)
        // and rssiAverage (5).
        return getBooleanFromJdomParser(new String[] {"indoor", "beacon", "enable"}, false);
    }
    public int getIndoorBeaconRssiThreshold() {
        return getIntFromJdomParser(new String[] {"indoor", "beacon", "rssiThreshold"}, 0);
    }
    public int getIndoorBeaconRssiAverage() {
        return getIntFromJdomParser(new String[] {"indoor", "beacon", "rssiAverage"}, 5);
    }
    public boolean getIndoorBeaconEventNoBeacon() {
        // This defaults to false.
        return getBooleanFromJdomParser(new String[] {"indoor", "beacon", "eventNoBeacon"}, false);
    }
    public int getIndoorBeaconTimeout() {
        // The beacon timeout defaults to 2000.
        return getIntFromJdomParser(new String[] {"indoor", "beacon", "timeout"}, 2000);
    }

    /* Location */
    public boolean getLocationEnable() {
        // Location reporting is off by default, with a time interval of 600 and a distance
        // interval of 0.
        return getBooleanFromJdomParser(new String[] {"location", "enable"}, false);
    }
    public int getLocationTimeInterval() {
        return getIntFromJdomParser(new String[] {"location", "timeInterval"}, 600);
    }
    public int getLocationDistanceInterval() {
        return getIntFromJdomParser(new String[] {"location", "distanceInterval"}, 0);
    }
    public boolean getLocationIndoorOutdoorDetectionEnable() {
        return getBooleanFromJdomParser(new String[] {"location", "indoorOutdoorDetection", "enable"}, false);
    }

    /**
     * Indoor/outdoor detection setters need both the location section and its
     * indoorOutdoorDetection child. Otherwise the write is skipped.
     */
    public void setLocationIndoorOutdoorDetectionEnable(boolean locationIndoorOutdoorDetectionEnable) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("location") != null) {
                if (jdomParser.getRootElement().getChild("location").getChild("indoorOutdoorDetection") != null) {
                    jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("enable"),
                            locationIndoorOutdoorDetectionEnable);
                }
            }
        }
    }

    public boolean getLocationIndoorOutdoorDetectionBeaconRelated() {
        // This defaults to false. The setter below writes the same beaconRelated leaf.
        return getBooleanFromJdomParser(new String[] {"location", "indoorOutdoorDetection", "beaconRelated"}, false);
    }

    public void setLocationIndoorOutdoorDetectionBeaconRelated(boolean locationIndoorOutdoorDetectionBeaconRelated) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("location") != null) {
                if (jdomParser.getRootElement().getChild("location").getChild("indoorOutdoorDetection") != null) {
                    jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("beaconRelated"),
                            locationIndoorOutdoorDetectionBeaconRelated);
                }
            }
        }
    }

    public int getLocationIndoorOutdoorDetectionSatNumber() {
        // The satellite number defaults to 4 and the snr value to 25. Both have integer setters
        // below.
        return getIntFromJdomParser(new String[] {"location", "indoorOutdoorDetection", "satNumber"}, 4);
    }

    public void setLocationIndoorOutdoorDetectionSatNumber(int locationIndoorOutdoorDetectionSatNumber) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("location") != null) {
                if (jdomParser.getRootElement().getChild("location").getChild("indoorOutdoorDetection") != null) {
                    jdomParser.setValueInt(jdomParser.getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("satNumber"),
                            locationIndoorOutdoorDetectionSatNumber);
                }
            }
        }
    }

    public int getLocationIndoorOutdoorDetectionSnr() {
        return getIntFromJdomParser(new String[] {"location", "indoorOutdoorDetection", "snr"}, 25);
    }

    public void setLocationIndoorOutdoorDetectionSnr(int locationIndoorOutdoorDetectionSnr) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("location") != null) {
                if (jdomParser.getRootElement().getChild("location").getChild("indoorOutdoorDetection") != null) {
                    jdomParser.setValueInt(jdomParser.getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("snr"),
                            locationIndoorOutdoorDetectionSnr);
                }
            }
        }
    }

    public boolean getLocationIndoorOutdoorManualEnable () {
        // This flag also supplies getLocationIndoorOutdoorDetectionMode's fallback.
        return getBooleanFromJdomParser(new String[] {"location", "indoorOutdoorManual", "enable"}, false);
    }

    public int getLocationIndoorOutdoorDetectionMode() {
        // The -1 default marks the mode as absent. A configured 2 is returned as 2. With no mode
        // element and indoorOutdoorManual/enable set to true, the result is 1, and with it false
        // or absent, the result is 0. A configured -1 is treated the same as a missing element.
        int mode = getIntFromJdomParser(new String[] {"location", "indoorOutdoorDetectionMode"}, -1);
        // mode absent: derived from the indoorOutdoorManual setting
        if (mode == -1) {
            if (getLocationIndoorOutdoorManualEnable())
                mode = 1;
            else
                mode = 0;
        }
        return mode;
    }
    public boolean getLocationIndoorOutdoorManualBeaconRelated () {
        // This defaults to false.
        return getBooleanFromJdomParser(new String[] {"location", "indoorOutdoorManual", "beaconRelated"}, false);
    }
    public boolean getLocationIndoorOutdoorFeedbackEnable () {
        // The indoor/outdoor feedback is off by default.
        return getBooleanFromJdomParser(new String[] {"location", "indoorOutdoorFeedback", "enable"}, false);
    }
    public String getLocationIndoorOutdoorFeedbackIndoorText() {
        // The indoor, outdoor and unknown texts each fall back to their own French default.
        return getStringFromJdomParser(new String[] {"location", "indoorOutdoorFeedback", "indoorText"}, "Je suis dedans");
    }
    public String getLocationIndoorOutdoorFeedbackOutdoorText() {
        return getStringFromJdomParser(new String[] {"location", "indoorOutdoorFeedback", "outdoorText"}, "Je suis dehors");
    }
    public String getLocationIndoorOutdoorFeedbackUnknownText() {
        return getStringFromJdomParser(new String[] {"location", "indoorOutdoorFeedback", "unknownText"}, "Etat in/outdoor indéterminé !");
    }

    /* Accelero */
    public int getAcceleroSampling() {
        // The accelerometer sampling defaults to 15. The setter below changes it only if the
        // accelero section exists.
        return getIntFromJdomParser(new String[] {"accelero", "sampling"}, 15);
    }

    public void setAcceleroSampling(int acceleroSampling) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("accelero") != null) {
                jdomParser.setValueInt(jdomParser.getRootElement().getChild("accelero").getChild("sampling"), acceleroSampling);
            }
        }
    }
    public boolean getAcceleroLog() {
        // Logging is off by default. setAcceleroLog, below, writes the same leaf.
        return getBooleanFromJdomParser(new String[] {"accelero", "log"}, false);
    }

    public void setAcceleroLog(boolean acceleroLog) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("accelero") != null) {
                jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("accelero").getChild("log"), acceleroLog);
            }
        }
    }

    public int getAcceleroFilterStable() {
        // The stability defaults are filter 4, energy minimum 7 and energy maximum 13. No check
        // here keeps the minimum below the maximum.
        return getIntFromJdomParser(new String[] {"accelero", "filterStable"}, 4);
    }
    public int getAcceleroEnergyMinStable() {
        return getIntFromJdomParser(new String[] {"accelero", "energyMinStable"}, 7);
    }
    public int getAcceleroEnergyMaxStable() {
        return getIntFromJdomParser(new String[] {"accelero", "energyMaxStable"}, 13);
    }

    /* Alarm */
    public boolean getAlarmEnable() {
        // This is one of the few top-level enable flags that default to true, so alarms stay on
        // unless configured off.
        return getBooleanFromJdomParser(new String[] {"alarm", "enable"}, true);
    }

    /**
     * The setter applies only when the alarm section exists.
     */
    public void setAlarmEnable(boolean alarmEnable) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("alarm") != null) {
                jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("alarm").getChild("enable"), alarmEnable);
            }
        }
    }

    public String getAlarmPhoneNumber() {
        // The phone number defaults to "" and the timeout to 0. Callers must handle both when
        // nothing is configured.
        return getStringFromJdomParser(new String[] {"alarm", "phoneNumber"}, "");
    }
    public int getAlarmTimeout() {
        return getIntFromJdomParser(new String[] {"alarm", "timeout"}, 0);
    }
    public boolean getAlarmLoudspeaker() {
        // The loudspeaker defaults to true.
        return getBooleanFromJdomParser(new String[] {"alarm", "loudspeaker"}, true);
    }

    public boolean getAlarmSosWithoutLoudspeaker() {
        // This defaults to false. The setter below uses the same alarm-section guard.
        return getBooleanFromJdomParser(new String[] {"alarm", "sosWithoutLoudspeaker"}, false);
    }

    public void setAlarmSosWithoutLoudspeaker(boolean alarmSosWithoutLoudspeaker) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            if (jdomParser.getRootElement().getChild("alarm") != null) {
                jdomParser.setValueBoolean(jdomParser.getRootElement().getChild("alarm").getChild("sosWithoutLoudspeaker"), alarmSosWithoutLoudspeaker);
            }
        }
    }

    public int getAlarmRingerMode() {
        // The ringer mode is a raw integer, 2 by default, passed on unchanged.
        return getIntFromJdomParser(new String[] {"alarm", "ringerMode"}, 2);
    }
    public boolean getAlarmFlash() {
        // Flash defaults to true, and the finished-alarm screen defaults to false.
        return getBooleanFromJdomParser(new String[] {"alarm", "flash"}, true);
    }
    public boolean getAlarmFinishedAlarmScreen() { return getBooleanFromJdomParser(new String[] {"alarm", "finishedAlarmScreen"}, false); }
    public int getFalseAlarmTimeout() {
        // The false-alarm timeout defaults to 30.
        return getIntFromJdomParser(new String[] {"alarm", "falseAlarmTimeout"}, 30);
    }

    /* DataNetworkMonitoring */
    public boolean getDataNetworkMonitoringEnable() {
        // Network monitoring is off by default. It has French default texts for losing and
        // regaining the connection.
        return getBooleanFromJdomParser(new String[] {"dataNetworkMonitoring", "enable"}, false);
    }
    public String getDataNetworkMonitoringLostText() {
        return getStringFromJdomParser(new String[] {"dataNetworkMonitoring", "lostText"}, "Perte de connexion réseau");
    }
    public String getDataNetworkMonitoringConnectText() {
        return getStringFromJdomParser(new String[] {"dataNetworkMonitoring", "connectText"}, "réseau connecté");
    }
    public boolean getDataNetworkMonitoringVibrator() {
        // This defaults to true.
        return getBooleanFromJdomParser(new String[] {"dataNetworkMonitoring", "vibrator"}, true);
    }

    /* Sound beacon */
    public boolean getSoundBeaconEnable() {
        // The sound beacon is off by default, and its sound number defaults to 0.
        return getBooleanFromJdomParser(new String[] {"soundBeacon", "enable"}, false);
    }
    public int getSoundBeaconSound() {
        return getIntFromJdomParser(new String[] {"soundBeacon", "sound"}, 0);
    }

    /* Timer */
    public boolean getTimerTimerOnPhone() { return getBooleanFromJdomParser(new String[] {"timer", "timerOnPhone"}, false);}
    /**
     * The timer maximum defaults to 60.
     */
    public int getTimerMaxTime() { return getIntFromJdomParser(new String[] {"timer", "maxTime"}, 60);}

    /**
     * This holds a value pushed in at runtime that overrides the configured timer value. A value
     * of -1 or below means no override is pending.
     */
    private int timerValue = -1;
    /**
     * No check is made here. Passing any negative value leaves no override in effect, because
     * getTimerValue only uses values above -1.
     */
    public void setTimerValue(int value) { this.timerValue = value;}

    public int getTimerValue() {
        // The override is used only once. After setTimerValue(20), the first call returns 20 and
        // resets the field to -1. The next call falls back to timer/value, or -1 if that is
        // missing. A pushed 0 also counts as an override.
        if (timerValue > -1) {
            int remoteTimerValue = timerValue;
            timerValue = -1;
            return remoteTimerValue;
        }
        else {
            // Without an override, the configured value is read on every call, and -1 means none
            // is set.
            return getIntFromJdomParser(new String[] {"timer", "value"}, -1);
        }
    }
    /**
     * The timer prealarm duration defaults to 3.
     */
    public int getTimerPrealarmDuration() { return getIntFromJdomParser(new String[] {"timer", "prealarmDuration"}, 3);}

}
