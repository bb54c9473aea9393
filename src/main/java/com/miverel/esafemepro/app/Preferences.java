/*
 * Keeps the app's settings and device state in one private SharedPreferences file and exposes each
 * value through a static setter and getter pair. Every call looks the store up again through
 * getSharedPreferences, which needs App.getContext() to return a live context, so no method can be
 * used before that context exists. Setters write through an editor and apply(), so the new value
 * is visible to getters at once while the disk write finishes in the background. Widgets are
 * stored as Gson JSON under keys made of a prefix plus a numeric position, and getWidgets and
 * removeWidgets find them by scanning every stored key for that prefix.
 */
package com.miverel.esafemepro.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.miverel.esafemepro.models.Widget;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state of its own: every value lives in the preferences file, so all callers share the
 * same data through these static methods.
 */
public class Preferences {
    /**
     * Name of the backing file; changing it starts from an empty store and every getter falls back
     * to its default.
     */
    private final static String PREF_NAME = "DataFile";
    /**
     * The string values, not the constant names, are the keys on disk, so renaming a value orphans
     * data that is already stored.
     */
    private final static String KEY_SPLASH_TIMEOUT = "SplashTimeout";
    private final static String KEY_SERVER_IP = "ServerIp";
    private final static String KEY_SERVER_PORT = "ServerPort";
    private final static String KEY_LOGIN_SERVER = "LoginServer";
    private final static String KEY_LICENCE = "Licence";
    private final static String KEY_PTI_STATUS = "PtiStatus";
    private final static String KEY_POWER_ON = "PowerOn";
    private final static String KEY_SCREEN_OFF = "ScreenOff";
    private final static String KEY_REGISTER = "Register";
    private final static String KEY_PERIODIC_REGISTER = "PeriodicRegister";
    private final static String KEY_FORCED_GPS = "ForcedGps";
    private final static String KEY_LATITUDE = "Latitude";
    private final static String KEY_LONGITUDE = "Longitude";
    private final static String KEY_TIME = "Time";
    private final static String KEY_LAUNCH_FROM_BOOT_COMPLETED = "LaunchFromBootCompleted";
    /**
     * Stored under "InitStart", not under a name matching the constant.
     */
    private final static String KEY_FIRST_TIME_LAUNCH = "InitStart";
    private final static String KEY_PERMISSIONS_OK = "PermissionsOk";
    private final static String KEY_LOCK_CONFIG = "LockConfig";
    private final static String KEY_MEDALLION_SOS = "MedallionSos";
    private final static String KEY_SMARTBAND_SOS = "SmartbandSos";
    private final static String KEY_NAME_SMARTBAND_SOS = "NameSmartbandSos";
    private final static String KEY_POSITION_BADGE_SOS = "PositionBadgeSos";
    private final static String KEY_SIZE_BADGE_SOS = "SizeBadgeSos";
    private final static String KEY_ALPHA_BADGE_SOS = "AlphaBadgeSos";
    /**
     * Used as a prefix rather than a full key, so no other key may begin with this text:
     * getWidgets would treat it as a widget and parse the rest as an integer.
     */
    private final static String KEY_WIDGET = "Widget";
    private final static String KEY_LOCK_BP1 = "LockBp1";
    private final static String KEY_IMEI = "Imei";
    private final static String KEY_REGISTRATION_ID = "RegistrationId";
    private final static String KEY_TOKEN = "Token";
    private final static String KEY_ALGOFALL_LOG = "AlgoFallLog";
    private final static String KEY_HYPERLOG = "HyperLog";

    /**
     * Private so the class cannot be instantiated; it is used only through its static methods.
     */
    private Preferences() {

    }

    /**
     * Android caches the SharedPreferences object per file name within a process, so calling this
     * on every access returns the same instance rather than reopening the file.
     */
    private static SharedPreferences getSharedPreferences() {
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setTimeoutSplashScreen(int timeout) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_SPLASH_TIMEOUT, timeout);
        // apply() updates the in-memory copy immediately and writes to disk asynchronously, so it
        // never blocks the caller and reports no write failure.
        editor.apply();
    }

    public static int getTimeoutSplashScreen() {
        // Returns 2000 until a timeout has been stored.
        return getSharedPreferences().getInt(KEY_SPLASH_TIMEOUT, 2000);
    }

    public static void setServerIp(String serverIp) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_SERVER_IP, serverIp);
        editor.apply();
    }

    public static String getServerIp() {
        // Falls back to this host name when no server address has been saved.
        return getSharedPreferences().getString(KEY_SERVER_IP, "server.example");
    }

    public static void setServerPort(int serverPort) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_SERVER_PORT, serverPort);
        editor.apply();
    }

    public static int getServerPort() {
        // Falls back to 9006 when no port has been saved.
        return getSharedPreferences().getInt(KEY_SERVER_PORT, 9006);
    }

    public static void setLoginServer(String loginServer) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_LOGIN_SERVER, loginServer);
        editor.apply();
    }

    public static String getLoginServer() {
        return getSharedPreferences().getString(KEY_LOGIN_SERVER, "login.example");
    }

    public static void setLicence(String licence) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_LICENCE, licence);
        editor.apply();
    }

    public static String getLicence() {
        // An empty string means no licence has been stored.
        return getSharedPreferences().getString(KEY_LICENCE, "");
    }

    public static void setPtiStatus(boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_PTI_STATUS, status);
        editor.apply();
    }

    public static boolean getPtiStatus() {
        return getSharedPreferences().getBoolean(KEY_PTI_STATUS, false);
    }

    public static void setPowerOn(boolean onOff) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_POWER_ON, onOff);
        editor.apply();
    }

    public static boolean getPowerOn() {
        return getSharedPreferences().getBoolean(KEY_POWER_ON, false);
    }

    public static void setScreenOff(boolean onOff) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_SCREEN_OFF, onOff);
        editor.apply();
    }

    public static boolean getScreenOff() {
        // Unlike the other flags here, this one defaults to true when never set.
        return getSharedPreferences().getBoolean(KEY_SCREEN_OFF, true);
    }

    public static void setRegister(boolean onOff) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_REGISTER, onOff);
        editor.apply();
    }

    public static boolean getRegister() {
        return getSharedPreferences().getBoolean(KEY_REGISTER, false);
    }

    /**
     * The argument is stored as given, with no range check; the getter returns 0 until a value is
     * saved.
     */
    public static void setPeriodicRegister(int seconds) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_PERIODIC_REGISTER, seconds);
        editor.apply();
    }

    public static int getPeriodicRegister() {
        return getSharedPreferences().getInt(KEY_PERIODIC_REGISTER, 0);
    }

    public static void setForcedGps(boolean onOff) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_FORCED_GPS, onOff);
        editor.apply();
    }

    public static boolean getForcedGps() {
        return getSharedPreferences().getBoolean(KEY_FORCED_GPS, false);
    }

    /**
     * Stored as a 32-bit float, so precision is limited: near a latitude of 45 the step between
     * representable values is about 0.0000038 degrees.
     */
    public static void setLatitude(float latitude) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putFloat(KEY_LATITUDE, latitude);
        editor.apply();
    }

    public static float getLatitude() {
        // The 0.0 default cannot be told apart from a stored coordinate of exactly zero.
        return getSharedPreferences().getFloat(KEY_LATITUDE, 0.0f);
    }

    public static void setLongitude(float longitude) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putFloat(KEY_LONGITUDE, longitude);
        editor.apply();
    }

    public static float getLongitude() {
        return getSharedPreferences().getFloat(KEY_LONGITUDE, 0.0f);
    }

    public static void setTime(long time) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(KEY_TIME, time);
        editor.apply();
    }

    public static long getTime() {
        // Returns 0 until a time has been stored.
        return getSharedPreferences().getLong(KEY_TIME, 0);
    }

    public static void setLaunchFromBootCompleted(boolean onOff) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_LAUNCH_FROM_BOOT_COMPLETED, onOff);
        editor.apply();
    }

    public static boolean isLaunchFromBootCompleted() {
        return getSharedPreferences().getBoolean(KEY_LAUNCH_FROM_BOOT_COMPLETED, false);
    }

    public static void setFirstTimeLaunch(boolean onOff) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_FIRST_TIME_LAUNCH, onOff);
        editor.apply();
    }

    public static boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install reads as a first launch until false is written.
        return getSharedPreferences().getBoolean(KEY_FIRST_TIME_LAUNCH, true);
    }

    public static void setPermissionsOk(boolean onOff) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_PERMISSIONS_OK, onOff);
        editor.apply();
    }

    public static boolean isPermissionsOk() {
        // Defaults to false until permissions have been recorded as granted.
        return getSharedPreferences().getBoolean(KEY_PERMISSIONS_OK, false);
    }

    public static void setLockConfig(boolean onOff) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_LOCK_CONFIG, onOff);
        editor.apply();
    }

    public static boolean getLockConfig() {
        return getSharedPreferences().getBoolean(KEY_LOCK_CONFIG, false);
    }

    public static void setMedallionSos(String medallionSos) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MEDALLION_SOS, medallionSos);
        editor.apply();
    }

    public static String getMedallionSos() {
        // Empty string until a value is saved.
        return getSharedPreferences().getString(KEY_MEDALLION_SOS, "");
    }

    public static void setSmartbandSos(String smartbandSos) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_SMARTBAND_SOS, smartbandSos);
        editor.apply();
    }

    public static String getSmartbandSos() {
        return getSharedPreferences().getString(KEY_SMARTBAND_SOS, "");
    }

    public static void setNameSmartbandSos(String nameSmartbandSos) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_NAME_SMARTBAND_SOS, nameSmartbandSos);
        editor.apply();
    }

    public static String getNameSmartbandSos() {
        return getSharedPreferences().getString(KEY_NAME_SMARTBAND_SOS, "");
    }

    public static void setPositionBadgeSos(int pos) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_POSITION_BADGE_SOS, pos);
        editor.apply();
    }

    public static int getPositionBadgeSos() {
        // Returns 11 until a position has been stored.
        return getSharedPreferences().getInt(KEY_POSITION_BADGE_SOS, 11);
    }

    public static void setSizeBadgeSos(int size) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_SIZE_BADGE_SOS, size);
        editor.apply();
    }

    public static int getSizeBadgeSos() {
        // Returns 2 until a size has been stored.
        return getSharedPreferences().getInt(KEY_SIZE_BADGE_SOS, 2);
    }

    public static void setAlphaBadgeSos(int alpha) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_ALPHA_BADGE_SOS, alpha);
        editor.apply();
    }

    public static int getAlphaBadgeSos() {
        // Returns 5 until an alpha value has been stored.
        return getSharedPreferences().getInt(KEY_ALPHA_BADGE_SOS, 5);
    }

    /**
     * The key is the prefix joined with the position, for example position 3 gives "Widget3".
     * Writing the same position again replaces the earlier widget.
     */
    public static void setWidget(int position, Widget widget) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        Gson gson = new Gson();
        // Gson turns a null widget into the text "null", which getWidget later reads back as null.
        String json = gson.toJson(widget);
        editor.putString(KEY_WIDGET + position, json);
        editor.apply();
    }

    /**
     * Reads one widget back by rebuilding the same prefix-plus-position key that setWidget used.
     */
    public static Widget getWidget(int position) {
        Gson gson = new Gson();
        String json = getSharedPreferences().getString(KEY_WIDGET + position, "");
        // For a missing key the JSON is the empty string, and Gson returns null for empty input,
        // so callers must handle a null widget.
        return gson.fromJson(json, Widget.class);
    }

    /**
     * Builds a map from position to widget by walking every stored entry. HashMap keeps no order,
     * so callers that need positions in order must sort them.
     */
    public static HashMap<Integer, Widget> getWidgets() {
        HashMap<Integer, Widget> widgets = new HashMap<>();
        SharedPreferences sharedPreferences = getSharedPreferences();
        // getAll() returns every key in the file, so the cost grows with the total number of
        // settings, not just the number of widgets.
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_WIDGET)) {
                // replace removes every occurrence of the prefix; "Widget7" becomes "7" and parses
                // to 7. Text left over that is not numeric makes parseInt throw
                // NumberFormatException.
                int pos = Integer.parseInt(entry.getKey().replace(KEY_WIDGET, ""));
                // Re-reads and deserialises each entry through getWidget rather than using
                // entry.getValue().
                widgets.put(pos, getWidget(pos));
            }
        }
        return widgets;
    }

    /**
     * Clears every widget slot while leaving all other settings untouched.
     */
    public static void removeWidgets() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        for (Map.Entry<String, ?> entry : getSharedPreferences().getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_WIDGET)) {
                // Removals are queued on one editor and take effect together when apply() runs
                // below.
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    public static void setLockBp1(boolean lockBp1) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_LOCK_BP1, lockBp1);
        editor.apply();
    }

    public static boolean isLockBp1() {
        // Defaults to false when never set.
        return getSharedPreferences().getBoolean(KEY_LOCK_BP1, false);
    }

    public static void setImei(String imei) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_IMEI, imei);
        editor.apply();
    }

    public static String getImei() {
        // Empty string until an IMEI has been stored.
        return getSharedPreferences().getString(KEY_IMEI, "");
    }

    public static void setRegistrationId(String registrationId) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_REGISTRATION_ID, registrationId);
        editor.apply();
    }

    public static String getRegistrationId() {
        // Empty string until a registration id has been stored.
        return getSharedPreferences().getString(KEY_REGISTRATION_ID, "");
    }

    public static void setToken(String token) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_TOKEN, token);
        editor.apply();
    }

    public static String getToken() {
        // Empty string until a token has been stored.
        return getSharedPreferences().getString(KEY_TOKEN, "");
    }

    public static void setAlgoFallLog(boolean enable) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_ALGOFALL_LOG, enable);
        editor.apply();
    }

    public static boolean isAlgoFallLog() {
        // Defaults to false, so this logging stays off until enabled.
        return getSharedPreferences().getBoolean(KEY_ALGOFALL_LOG, false);
    }

    public static void setHyperLog(boolean enable) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_HYPERLOG, enable);
        editor.apply();
    }

    public static boolean isHyperLog() {
        // Defaults to false, so this logging stays off until enabled.
        return getSharedPreferences().getBoolean(KEY_HYPERLOG, false);
    }
}
