/*
 * Runs the background service that ties the lone-worker protection features together. It loads the
 * PRO, LoneWorker, MDM, menu and scales settings, and starts or stops the PTI controller along
 * with the location, battery, beacon, Wi-Fi, tag and tracking monitors. Their callbacks become
 * Event objects sent to the server. Commands arrive from the server link (onDataReceived into
 * commandParserGprs), from SMS (onSMSReceived into commandParserSms), from MQTT messages and from
 * in-app broadcasts handled by the inner receivers, while bound UI clients talk through a
 * Messenger handled by IncomingHandlerCallback and get replies via sendMessage2Clients. Several
 * callbacks read and write shared fields: indoorOutdoorStatus, nearestBeacon, timer, lowBat and
 * the warning sound.
 */
package com.miverel.esafemepro.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.AlertDialogActivity;
import com.miverel.esafemepro.activities.FinishedAlarmActivity;
import com.miverel.esafemepro.activities.MenuActivity;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.EventHandler;
import com.miverel.esafemepro.database.PushAlarmHandler;
import com.miverel.esafemepro.database.PushAlarmHandlerReceiver;
import com.miverel.esafemepro.managers.ComProtocolManager;
import com.miverel.esafemepro.managers.DPManager;
import com.miverel.esafemepro.managers.ForegroundNotificationManager;
import com.miverel.esafemepro.managers.NotificationsMonitor;
import com.miverel.esafemepro.managers.SMSManager;
import com.miverel.esafemepro.managers.TagDetector;
import com.miverel.esafemepro.managers.indoor.BeaconLocationManager;
import com.miverel.esafemepro.managers.indoor.WifiDetector;
import com.miverel.esafemepro.managers.location.LocationManager;
import com.miverel.esafemepro.managers.location.LocationManagerFrmk;
import com.miverel.esafemepro.managers.location.LocationManagerGms;
import com.miverel.esafemepro.models.Beacon;
import com.miverel.esafemepro.models.CurrentLocation;
import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MdmParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.ModeAlarmInfo;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.PushAlarm;
import com.miverel.esafemepro.models.RawSoundFiles;
import com.miverel.esafemepro.models.ScalesParameters;
import com.miverel.esafemepro.models.TimerParameters;
import com.miverel.esafemepro.network.MqttHelper;
import com.miverel.esafemepro.network.RemoteMessageParser;
import com.miverel.esafemepro.pti.PtiController;
import com.miverel.esafemepro.pti.Sos;
import com.miverel.esafemepro.receivers.PackageReceiver;
import com.miverel.esafemepro.receivers.ShutdownReceiver;
import com.miverel.esafemepro.utils.AESCrypt;
import com.miverel.esafemepro.utils.AccessibilityServiceStatusListener;
import com.miverel.esafemepro.utils.Alarm;
import com.miverel.esafemepro.utils.DataConnectionListener;
import com.miverel.esafemepro.utils.FileLogger;
import com.miverel.esafemepro.utils.FileUtils;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.Notification;
import com.miverel.esafemepro.utils.PackageUtil;
import com.miverel.esafemepro.utils.PowerSaveListener;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.esafemepro.utils.Speaker;
import com.miverel.esafemepro.utils.StringParser;
import com.miverel.esafemepro.utils.TonePlayer;
import com.miverel.esafemepro.utils.WarningNotification;
import com.miverel.esafemepro.utils.WarningSound;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.battery.BatteryMonitor;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.tracker.Tracker;
import com.miverel.pti.tracker.TrackerListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every monitor's listener interface so that one object can register itself (`this`)
 * with each manager. Those callbacks all feed the same fields and the same event pipeline. The
 * MQTT callback interface lets MqttHelper.connect report connection, message and delivery events
 * straight back here.
 */
public class MainService extends Service implements ComProtocolManager.IComProtocolManagerListener, SMSManager.ISMSListener, TagDetector.ITagListener, LocationManager.ILocationListener, NotificationsMonitor.INotificationsMonitorListener, BatteryListener, TrackerListener, PtiController.IPtiListener, BeaconLocationManager.IBeaconLocationListener, WifiDetector.IWifiListener, SettingsManageable.ISettingsListener, DataConnectionListener.IDataConnectionListener, PushAlarmHandlerReceiver.Receiver, MqttCallbackExtended {

    private static final String TAG = MainService.class.getSimpleName();

    /**
     * Broadcast after a new push token has been stored in Preferences. PushReceiver answers it by
     * sending a TOKEN= DATA event. It stays private because only this class sends it, from
     * checkPushToken and the REFRESHPUSHTOKEN command.
     */
    private static final String ACTION_PUSH_TOKEN = "com.miverel.esafemepro.PUSH_TOKEN";
    /**
     * The public PUSH_* actions are listened for by PushReceiver, which registerReceivers sets up
     * as not exported, so other apps cannot deliver them.
     */
    public static final String ACTION_PUSH_SYNCHRO = "com.miverel.esafemepro.PUSH_SYNCHRO";
    public static final String ACTION_PUSH_ALARM = "com.miverel.esafemepro.PUSH_ALARM";
    public static final String ACTION_PUSH_INDOOR = "com.miverel.esafemepro.PUSH_INDOOR";
    public static final String ACTION_PUSH_OUTDOOR = "com.miverel.esafemepro.PUSH_OUTDOOR";
    public static final String ACTION_PUSH_STOP_MODE_ALARM_REMOTE = "com.miverel.esafemepro.PUSH_STOP_MODE_ALARM_REMOTE";
    /**
     * Sent by onTagDetected and by the beacon onLocationUpdated with extras "id" (the tag text, or
     * "B" plus the beacon id) and "date" (device time in ms).
     */
    public static final String ACTION_TAG_DETECTED = "com.miverel.esafemepro.TAG_DETECTED";
    public static final String ACTION_MESSENGER_CANCEL_NOTIFS = "com.miverel.esafeme.messenger.CANCEL_NOTIFS";

    /**
     * The menu actions and the plugin actions below are handled by PluginReceiver. MSG 23 of
     * IncomingHandlerCallback also re-broadcasts ACTION_MENU_BP1, so the menu and the button share
     * one path.
     */
    public static final String ACTION_MENU_TEST = "com.miverel.esafeme.menu.TEST";
    public static final String ACTION_MENU_BP1 = "com.miverel.esafeme.menu.BP1";
    public static final String ACTION_MENU_BP2 = "com.miverel.esafeme.menu.BP2";
    public static final String ACTION_MENU_BP3 = "com.miverel.esafeme.menu.BP3";
    public static final String ACTION_MENU_BP4 = "com.miverel.esafeme.menu.BP4";
    public static final String ACTION_MENU_BP5 = "com.miverel.esafeme.menu.BP5";

    public static final String ACTION_PICTURE = "com.miverel.esafemepro.PICTURE";
    public static final String ACTION_TEXT = "com.miverel.esafemepro.TEXT";
    public static final String ACTION_ADDRESS = "com.miverel.esafemepro.ADDRESS";
    public static final String ACTION_GUARD = "com.miverel.esafemepro.GUARD";
    public static final String ACTION_FORMS = "com.miverel.esafemepro.FORMS";

    /**
     * Private action names that identify the Alarm instances created here. Each one is reused
     * whenever the matching alarm is restarted.
     */
    private static final String ACTION_ALARM_MANAGE_EVENT = "com.miverel.esafemepro.ALARM_MANAGE_EVENT";
    private static final String ACTION_ALARM_TEST = "com.miverel.esafemepro.ALARM_TEST";
    private static final String ACTION_ALARM_CHECK_PUSHTOKEN = "com.miverel.esafemepro.ALARM_CHECK_PUSHTOKEN";
    private static final String ACTION_ALARM_CHECK_PUSH_ALARMS = "com.miverel.esafemepro.ALARM_CHECK_PUSH_ALARMS";

    /**
     * UTC time in milliseconds, parsed from the server's UTCTIME= answer, and 0 until that answer
     * arrives. While it is 0, every "OK" from the server sends another GETUTCTIME request, so the
     * request stops repeating once a valid answer has been parsed. It is static, so
     * getStartingDate can read it without a service instance.
     */
    private static long startingDate;

    public static long getStartingDate() {
        return startingDate;
    }

    /**
     * Handler(Callback) binds to the looper of the thread that constructs the service, which is
     * the main thread. Messages from bound clients are therefore handled there, one at a time, by
     * IncomingHandlerCallback.
     */
    private final Messenger messenger = new Messenger(new Handler(new IncomingHandlerCallback()));
    /**
     * Holds the reply Messengers of bound clients, added on MSG_REGISTER_CLIENT and removed on
     * MSG_UNREGISTER_CLIENT or when a send fails. ArrayList.add does not check for duplicates, so
     * a client that registers twice gets every message twice until it unregisters twice.
     */
    private ArrayList<Messenger> clients = new ArrayList<>();


    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients receive the Messenger interface, not LocalBinder, so they communicate
        // only through the Constant.MSG_* codes handled by IncomingHandlerCallback.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // The service marks permissions as granted and sets a splash timeout of 1000 before
        // anything else runs, so UI started later reads these values.
        Preferences.setPermissionsOk(true);
        Preferences.setTimeoutSplashScreen(1000);
        // The service goes into the foreground first, under NOTIFY_SERVICE_ID. The indoor/outdoor,
        // battery and PTI indicators later update that same notification through the singleton
        // manager.
        ForegroundNotificationManager.getInstance().start(this, Constant.NOTIFY_SERVICE_ID);

        // Whenever feedback is enabled, the indoor indicator is shown at start, before any
        // detection has changed indoorOutdoorStatus. onSettingsLoaded for LoneWorkerParameters
        // then redraws it from the actual status.
        if(LoneWorkerParameters.getInstance(MainService.this).getLocationIndoorOutdoorFeedbackEnable()) {
            ForegroundNotificationManager.getInstance().indoor();
        }

        // init registers the data, SMS and broadcast listeners before any settings load, so
        // commands and broadcasts triggered during loading have a receiver.
        init();
        sendInitEvents();
        // Each settings listener is added before its load call, so a notification issued by that
        // load reaches onSettingsLoaded. MenuParameters and ScalesParameters are only loaded and
        // have no listener here.
        MenuParameters.getInstance().load();
        ProParameters.getInstance().addListener(this);
        ProParameters.getInstance().load();
        LoneWorkerParameters.getInstance().addListener(this);
        LoneWorkerParameters.getInstance().load();
        MdmParameters.getInstance().addListener(this);
        MdmParameters.getInstance().load();
        ScalesParameters.getInstance().load();

        // Runs after the loads, so the token check uses settings already in memory. It does
        // nothing when no push token is stored yet.
        checkPushToken();

        // Applies the after-boot policy, read three times from the same setting. 0 clears the
        // stored PTI flag, 1 always starts PTI, and 2 restarts it only if Preferences says it was
        // on. Any other value leaves PTI untouched. It comes after the settings loads because
        // startPti needs LoneWorkerParameters to exist and passes on the locationManager created
        // by the PRO settings load.
        if(ProParameters.getInstance(MainService.this).getOthersPtiStatusAfterBoot() == 0) {
            // Stop PTI
            Preferences.setPtiStatus(false);
        }
        else if(ProParameters.getInstance(MainService.this).getOthersPtiStatusAfterBoot() == 1) {
            // Start PTI
            startPti();
        }
        else if(ProParameters.getInstance(MainService.this).getOthersPtiStatusAfterBoot() == 2) {
            // Start or stop PTI according to its previous state
            if(Preferences.getPtiStatus()) {
                startPti();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand with startId " + startId + ": " + intent);

        // On each start command the service brings up a screen. FinishedAlarmActivity is shown
        // only when a PTI controller exists, the finished-alarm-screen setting is on and alarm
        // mode is active. Otherwise MenuActivity opens. FLAG_ACTIVITY_NEW_TASK is required because
        // the activity is started from a service context.
        if(ptiController != null && LoneWorkerParameters.getInstance().getAlarmFinishedAlarmScreen() && ptiController.isModeAlarm()) {
            Intent finishedAlarmIntent = new Intent(this, FinishedAlarmActivity.class);
            finishedAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(finishedAlarmIntent);
        }
        else {
            Intent menuIntent = new Intent(this, MenuActivity.class);
            menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(menuIntent);
        }

        // START_STICKY asks the system to recreate the service after it is killed. Each recreation
        // runs onCreate again, and then onStartCommand with a null intent.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // Alarms and receivers are removed first, so no scheduled callback or broadcast reaches
        // the service while its parts are being stopped below.
        cancelAlarms();
        unregisterReceivers();

        if(notifUnlock != null) {
            notifUnlock.cancel();
        }

        ForegroundNotificationManager.getInstance().stop();

        // With the after-boot policy 0, the stored PTI flag is cleared before stopPti. A stop
        // caused by destroying the service then leaves PTI off on the next start.
        if(ProParameters.getInstance(MainService.this).getOthersPtiStatusAfterBoot() == 0) {
            Preferences.setPtiStatus(false);
        }
        stopPti();

        // The service removes itself as listener before stopping, so no beacon callback reaches it
        // during teardown. It nulls the field so a later settings load would build a new manager.
        if(beaconLocationManager != null) {
            beaconLocationManager.removeListener(this);
            beaconLocationManager.stop();
            beaconLocationManager = null;
        }

        if(locationManager != null) {
            locationManager.stopLocationUpdates();
        }

        if(batteryMonitor != null) {
            batteryMonitor.stop();
        }

        if(wifiDetector != null) {
            wifiDetector.stop();
        }

        // ComProtocolManager is a singleton that outlives this instance. Stopping it and removing
        // the listener keeps a destroyed service from receiving onDataReceived.
        ComProtocolManager.getInstance().stop();
        ComProtocolManager.getInstance().removeListener(this);

        if(speaker != null) {
            speaker.destroy();
        }

        if(mqttHelper != null) {
            mqttHelper.disconnect();
        }

        if(smsManager != null) {
            smsManager.stop();
        }
    }

    private void init() {

        Log.i(TAG, "init()");
        // DataConnectionListener reports onDataConnected/onDataDisconnected. The connected case
        // also triggers a count of stored events via getEventsCount.
        dataConnectionListener = new DataConnectionListener(this);
        dataConnectionListener.addListener(this);

        // Registers for onDataReceived, which is the entry point of every server command parsed by
        // commandParserGprs.
        ComProtocolManager.getInstance().addListener(this);

        speaker = new Speaker(this);
        // The speaker voices the SOS, fall, immobility, geofence, SPEECH= and data-network texts.
        // Each of those callers checks it for null first.
        speaker.allow(true);

        // NotificationsMonitor is created only on API 19 (KitKat) and later, so notifsMonitor
        // stays null on older systems.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            notifsMonitor = new NotificationsMonitor(this, this);
            notifsMonitor.start();
        }

        // SMSManager delivers incoming texts to onSMSReceived. Only texts carrying the 8-character
        // command prefix are treated as commands.
        smsManager = new SMSManager(this);
        smsManager.addListener(this);
        smsManager.start();

        // Also loads any pending push alarm, so alarms saved before a restart are shown again.
        registerReceivers();
    }

    /**
     * Checks that the stored push token is still accepted by posting it alone, as
     * registration_ids, to the FCM send endpoint. A "success" of "1" means it is valid. Any other
     * value deletes the token and fetches a new one. A network failure or non-2xx answer retries
     * after 120000 ms (2 minutes) through an Alarm, and each retry calls this method again. An
     * empty stored token skips the whole check.
     */
    private void checkPushToken() {
        if (!Preferences.getToken().isEmpty()) {
            JSONObject json = new JSONObject();
            try {
                // A JSONException here is only logged, and the request is then sent with an empty
                // JSON object.
                json.put("registration_ids", new JSONArray().put(Preferences.getToken()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());

            // The authorization key comes from the native getApiKey, so the library loaded in the
            // static block must be present before this runs.
            Request request = new Request.Builder()
                    .url("https://fcm.googleapis.com/fcm/send")
                    .header("Authorization", "key=" + getApiKey())
                    .post(body)
                    .build();

            OkHttpClient client = new OkHttpClient();

            // enqueue runs the call asynchronously, and both callbacks run on an OkHttp worker
            // thread rather than the main thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "Fail to send request for checking push token !");

                    Alarm alarm = new Alarm((context, intent) -> {
                        Log.i(TAG, "Alarm for checking push token is triggered");
                        checkPushToken();
                    });
                    // Every failure creates a new Alarm under the same action, so the check keeps
                    // repeating every 2 minutes until a request goes through.
                    alarm.start(MainService.this, 120000, ACTION_ALARM_CHECK_PUSHTOKEN);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read before the status check. Since it can be read only once,
                    // the same text is reused for the JSON parse.
                    String responseText = response.body().string();

                    if(response.isSuccessful()) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseText);
                            // The request names exactly one token, so "1" means that token was
                            // accepted. A "0" means it was refused and must be replaced.
                            if (jsonObject.getString("success").equals("1")) {
                                Log.i(TAG, "Push token is registered");
                            } else {
                                Log.i(TAG, "Push token is not registered ! Creates a new one.");

                                // Deletes the old token first, then requests a new one, so the new
                                // token differs from the refused one. The new value is stored and
                                // ACTION_PUSH_TOKEN is broadcast, and PushReceiver turns that into
                                // a TOKEN= event for the server.
                                FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
                                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task2 -> {
                                        if (!task2.isSuccessful()) return;
                                        android.util.Log.i(TAG, "Refreshed token");
                                        Preferences.setToken(task2.getResult());
                                        Intent intent = new Intent(ACTION_PUSH_TOKEN);
                                        sendBroadcast(intent);
                                    });
                                });
                            }
                        } catch (JSONException e) {
                        }
                    }
                    else {
                        Log.i(TAG, "Fail to send request for checking push token !");

                        Alarm alarm = new Alarm((context, intent) -> {
                            Log.i(TAG, "Alarm for checking push token is triggered");
                            checkPushToken();
                        });
                        alarm.start(MainService.this, 120000, ACTION_ALARM_CHECK_PUSHTOKEN);
                    }
                    // The response is closed only when string() and the parsing above return
                    // normally.
                    response.close();
                }
            });
        }
    }

    private void sendInitEvents() {
        // Hardware identification
        String modelModified = "MODEL=" + Build.MODEL.replace(' ','_');
        // Every Event in this class takes the same arguments in the same order: type, payload
        // bytes, device time in ms, 0, the last fix time, latitude and longitude narrowed to
        // float, altitude, speed, bearing, and a trailing string. That string is empty everywhere
        // except in SYNCHRO events, which carry the server address. Position fields are copied
        // from the CurrentLocation singleton when the event is built.
        Event modelEvent = new Event(Event.DATA, (modelModified + " " + Build.VERSION.RELEASE).getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        modelEvent.send();

        // The boot flag is consumed here, so TEL_START is sent once per boot-triggered launch and
        // not on later restarts of the service.
        if(Preferences.isLaunchFromBootCompleted()) {
            Preferences.setLaunchFromBootCompleted(false);
            Event bootEvent = new Event(Event.TEL_START, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            bootEvent.send();
        }

        // The first-launch flag is cleared before sending, so INIT and the APPLIALL= list of
        // installed application labels are sent only once per installation.
        if(Preferences.isFirstTimeLaunch()) {
            Preferences.setFirstTimeLaunch(false);
            // First running
            Event initEvent = new Event(Event.INIT, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            initEvent.send();
            // Installed applications list
            Event installedAppsEvent = new Event(Event.DATA, ("APPLIALL=" + PackageUtil.getInstalledApplicationLabel(MainService.this)).getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            installedAppsEvent.send();
        }

        // Push token
        if(!Preferences.getToken().isEmpty()) {
            Event pushtokenEvent = new Event(Event.DATA, ("TOKEN=" + Preferences.getToken()).getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            pushtokenEvent.send();
        }
    }

    /**
     * Handles broadcasts from the companion apps and from the menu. Each content action (picture,
     * text, address, guard, forms) sends a typed event with an empty payload, followed by a DATA
     * event whose payload starts with the matching "NAME=" prefix and carries the content. The
     * menu actions send test and button events and can start alarm mode or set the indoor/outdoor
     * status.
     */
    private class PluginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_PICTURE)) {
                // Without a "path" extra nothing is sent. A file that cannot be opened or read
                // raises IOException, which is logged, and again neither event is sent.
                if (intent.getStringExtra("path") != null) {
                    File file = new File(intent.getStringExtra("path"));

                    try (FileInputStream fis = new FileInputStream(file)) {
                        DataInputStream dis = new DataInputStream(fis);
                        // The buffer is sized to the file length, so the whole picture is held in
                        // memory and goes into a single DATA event.
                        byte[] data = new byte[(int) file.length()];
                        dis.readFully(data);
                        dis.close();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bos.write("PICTURE=".getBytes());
                        bos.write(data);
                        Event pictureEvent = new Event(Event.PICTURE, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        Event forwardEvent = new Event(Event.DATA, bos.toByteArray(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        // The typed event goes first and the DATA event carrying the content
                        // second, the same order used for every content action here.
                        pictureEvent.send();
                        forwardEvent.send();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (intent.getAction().equals(ACTION_TEXT)) {
                String text = intent.getStringExtra("text");
                // A missing "text" extra sends nothing. Example: text "hello" becomes the DATA
                // payload "TEXT=hello".
                if(text != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        bos.write(("TEXT=" + text).getBytes());
                        Event textEvent = new Event(Event.TEXT, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        Event forwardEvent = new Event(Event.DATA, bos.toByteArray(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        textEvent.send();
                        forwardEvent.send();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (intent.getAction().equals(ACTION_ADDRESS)) {
                String address = intent.getStringExtra("address");
                // The other package is launched only after both address events are queued. A
                // missing "address" extra skips the events and the launch.
                if(address != null) {
                    Event addressEvent = new Event(Event.ADDRESS, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    Event forwardEvent = new Event(Event.DATA, ("ADDRESS=" + address).getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    addressEvent.send();
                    forwardEvent.send();
                    PackageUtil.launch(context, "com.miverel.esafeme.loneworker");
                }
            }
            else if (intent.getAction().equals(ACTION_GUARD)) {
                String tagId = intent.getStringExtra("id");
                String photoPath = intent.getStringExtra("path");
                String tagText = intent.getStringExtra("text");
                // All three extras must be present, or nothing is sent. The payload joins id and
                // text with tabs, then appends the photo bytes. For id "T1" and text "ok" with an
                // empty path, the payload is "GUARD=T1\tok\t" with no photo.
                if((tagId != null) && (photoPath != null) && (tagText != null)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        bos.write(("GUARD=" + tagId + "\t" + tagText + "\t").getBytes());
                        // An empty path means no photo. A non-empty path that cannot be read
                        // throws IOException, which skips both events.
                        if (!photoPath.equals("")) {
                            File photo = new File(intent.getStringExtra("path"));
                            try (FileInputStream fis = new FileInputStream(photo)) {
                                DataInputStream dis = new DataInputStream(fis);
                                byte[] data = new byte[(int) photo.length()];
                                dis.readFully(data);
                                dis.close();
                                bos.write(data);
                            }
                        }
                        Event guardEvent = new Event(Event.GUARD, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        Event forwardEvent = new Event(Event.DATA, bos.toByteArray(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        guardEvent.send();
                        forwardEvent.send();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (intent.getAction().equals(ACTION_FORMS)) {
                // Same handling as ACTION_PICTURE, with the "FORMS=" prefix and a FORMS typed
                // event.
                if (intent.getStringExtra("path") != null) {
                    File file = new File(intent.getStringExtra("path"));

                    try (FileInputStream fis = new FileInputStream(file)) {
                        DataInputStream dis = new DataInputStream(fis);
                        byte[] data = new byte[(int) file.length()];
                        dis.readFully(data);
                        dis.close();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bos.write("FORMS=".getBytes());
                        bos.write(data);
                        Event formsEvent = new Event(Event.FORMS, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        Event forwardEvent = new Event(Event.DATA, bos.toByteArray(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        formsEvent.send();
                        forwardEvent.send();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (intent.getAction().equals(ACTION_MENU_TEST)) {
                Log.i(TAG, "TEST is requested");

                // Opens a dialog saying the connection test is running. Its outcome is reported
                // later through MSG_SHOW_MESSAGE to bound clients.
                Intent alertIntent = new Intent(context, AlertDialogActivity.class);
                Bundle args = new Bundle();
                args.putString("title", getResources().getString(R.string.test_connection));
                args.putString("message", getResources().getString(R.string.connection_in_progress) + "...");
                args.putString("button_positive", "OK");
                alertIntent.putExtras(args);
                alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(alertIntent);

                // Arms a 30000 ms (30 s) timeout. If the server's "OK" reaches commandParserGprs
                // first, that code cancels this alarm and reports success. Otherwise this callback
                // clears alarmTest, so a late "OK" reports nothing, and then reports failure.
                alarmTest = new Alarm((context1, intent1) -> {
                    Log.i(TAG, "Alarm for test server is triggered");

                    alarmTest = null;
                    sendMessage2Clients(Constant.MSG_SHOW_MESSAGE, 0, 0, getResources().getString(R.string.connection_failed) + " !");
                });
                alarmTest.start(context, 30000, ACTION_ALARM_TEST);

                Event testEvent = new Event(Event.TEST, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                testEvent.send();
            } else if (intent.getAction().equals(ACTION_MENU_BP1)) {
                Log.i(TAG, "BP1 is detected");
                // BP1 is locked once pressed and unlocked only when commandParserGprs receives
                // "OK" from the server, so repeated presses before that answer are ignored.
                if (Preferences.isLockBp1()) {
                    return;
                }
                if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorDetectionMode() == 0) { // If indoor/outdoor feature is deactivated
                    Intent alertIntent = new Intent(context, AlertDialogActivity.class);
                    Bundle args = new Bundle();
                    if (intent.getStringExtra("title") != null)
                        args.putString("title", intent.getStringExtra("title"));
                    else
                        args.putString("title", "");
                    args.putString("message", context.getResources().getString(R.string.connection_in_progress) + ". " + context.getResources().getString(R.string.please_wait) + "...");
                    args.putString("button_positive", "OK");
                    alertIntent.putExtras(args);
                    alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(alertIntent);
                }
                // The same sysDate goes into the event and into ModeAlarmInfo, so the EVENTSRC=
                // report in onModeAlarmStopped names the exact time of the button press.
                long sysDate = (new Date()).getTime();
                Event bp1Event = new Event(Event.BP1, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                bp1Event.send();

                // With the "alarm" extra, the button also starts alarm mode and records BP1 as its
                // origin. Without a PTI controller, only the event is sent.
                if (intent.getBooleanExtra("alarm", false)) {
                    if (ptiController != null) {
                        ptiController.startModeAlarm();
                        ModeAlarmInfo.getInstance().setType(Event.BP1);
                        ModeAlarmInfo.getInstance().setSysDate(sysDate);
                    }
                }
                Preferences.setLockBp1(true);
                // Indoor can be set manually only when a beacon is currently known. Otherwise a
                // toast asks the user to move closer to a beacon and retry, and the status stays
                // unchanged.
                if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorDetectionMode() > 0) {
                    if (nearestBeacon == null) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_beacon_detected) + ". " + getResources().getString(R.string.get_close_beacon_and_retry) + ".", Toast.LENGTH_LONG).show();
                    } else {
                        Log.i(TAG, "Indoor is set manually");
                        indoorOutdoorStatus = STATUS_INDOOR;
                        Event indoorEvent = new Event(Event.INDOOR, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        indoorEvent.send();
                        if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackEnable()) {
                            ForegroundNotificationManager.getInstance().indoor();
                            sendMessage2Clients(Constant.MSG_STATUS_INDOOR, 0, 0, null);
                        }

                        if (LoneWorkerParameters.getInstance(context).getIndoorBeaconEnable()) {
                            Event beaconEvent = null;
                            // When getBatteryLevel returns -1, only the beacon id is sent.
                            // Otherwise the level is appended after a colon: level 80 gives
                            // "B<id>:80", where <id> is the UUID from index 9 onward.
                            if (nearestBeacon.getBatteryLevel() == -1) {
                                beaconEvent = new Event(Event.TAG, ("B" + nearestBeacon.getUuid().substring(9)).getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                            } else {
                                beaconEvent = new Event(Event.TAG, ("B" + nearestBeacon.getUuid().substring(9) + ":" + nearestBeacon.getBatteryLevel()).getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                            }
                            beaconEvent.send();
                        }
                    }
                }
            } else if (intent.getAction().equals(ACTION_MENU_BP2)) {
                Log.i(TAG, "BP2 is detected");
                // BP2, BP4 and BP5 share one pattern: send the button event and, with the "alarm"
                // extra and a running PTI controller, start alarm mode recording that button and
                // time.
                long sysDate = (new Date()).getTime();
                Event event2Manager = new Event(Event.BP2, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event2Manager.send();
                if (intent.getBooleanExtra("alarm", false)) {
                    if(ptiController != null) {
                        ptiController.startModeAlarm();
                        ModeAlarmInfo.getInstance().setType(Event.BP2);
                        ModeAlarmInfo.getInstance().setSysDate(sysDate);
                    }
                }
            } else if (intent.getAction().equals(ACTION_MENU_BP3)) {
                Log.i(TAG, "BP3 is detected");
                long sysDate = (new Date()).getTime();
                Event event2Manager = new Event(Event.BP3, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event2Manager.send();
                if (intent.getBooleanExtra("alarm", false)) {
                    if(ptiController != null) {
                        ptiController.startModeAlarm();
                        ModeAlarmInfo.getInstance().setType(Event.BP3);
                        ModeAlarmInfo.getInstance().setSysDate(sysDate);
                    }
                }

                // BP3 sets outdoor manually whenever the indoor/outdoor feature is on, without
                // needing a beacon.
                if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorDetectionMode() > 0) {
                    Log.i(TAG, "Outdoor is set manually");
                    indoorOutdoorStatus = STATUS_OUTDOOR;

                    // In mode 1 the beacon scan restarts and nearestBeacon is cleared. Because
                    // onLocationUpdated ignores a UUID equal to nearestBeacon, the next sighting,
                    // even of the same beacon, is reported again.
                    if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorDetectionMode() == 1) {
                        if (beaconLocationManager != null) {
                            beaconLocationManager.stop();
                            nearestBeacon = null;
                            beaconLocationManager.start(500, LoneWorkerParameters.getInstance().getIndoorBeaconRssiThreshold(), LoneWorkerParameters.getInstance().getIndoorBeaconRssiAverage(), LoneWorkerParameters.getInstance().getIndoorBeaconTimeout());
                        }
                    }

                    Event outdoorEvent = new Event(Event.OUTDOOR, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    outdoorEvent.send();
                    if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackEnable()) {
                        ForegroundNotificationManager.getInstance().outdoor();
                        sendMessage2Clients(Constant.MSG_STATUS_OUTDOOR, 0, 0, null);
                    }
                }
            } else if (intent.getAction().equals(ACTION_MENU_BP4)) {
                Log.i(TAG, "BP4 is detected");
                long sysDate = (new Date()).getTime();
                Event event2Manager = new Event(Event.BP4, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event2Manager.send();
                if (intent.getBooleanExtra("alarm", false)) {
                    if(ptiController != null) {
                        ptiController.startModeAlarm();
                        ModeAlarmInfo.getInstance().setType(Event.BP4);
                        ModeAlarmInfo.getInstance().setSysDate(sysDate);
                    }
                }
            } else if (intent.getAction().equals(ACTION_MENU_BP5)) {
                Log.i(TAG, "BP5 is detected");
                long sysDate = (new Date()).getTime();
                Event event2Manager = new Event(Event.BP5, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event2Manager.send();
                if (intent.getBooleanExtra("alarm", false)) {
                    if(ptiController != null) {
                        ptiController.startModeAlarm();
                        ModeAlarmInfo.getInstance().setType(Event.BP5);
                        ModeAlarmInfo.getInstance().setSysDate(sysDate);
                    }
                }
            } else if (intent.getAction().equals(ACTION_MESSENGER_CANCEL_NOTIFS)) {
                Log.i(TAG, "cancel notification request from MESSENGER is detected");
                // The notification id is offset by NOTIFY_MESSENGER_ID. Example: idfil 3 cancels
                // notification NOTIFY_MESSENGER_ID + 3. The -1 default means the extra was
                // missing, and then nothing is cancelled.
                int msgId = intent.getExtras().getInt("idfil", -1);
                if ((msgId != -1)) {
                    NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notifMgr.cancel(msgId + Constant.NOTIFY_MESSENGER_ID);
                }
            }
        }

    }

    /**
     * Handles this app's own push-related broadcasts: token refresh, server synchro, push alarms,
     * indoor/outdoor status set remotely, and remote stop of alarm mode.
     */
    private class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_PUSH_TOKEN)) {
                Log.i(TAG, "Push token is received");
                // Reads the token from Preferences at the moment the broadcast is received, so it
                // sends the value stored just before the broadcast.
                Event pushTokenEvent = new Event(Event.DATA, ("TOKEN=" + Preferences.getToken()).getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                pushTokenEvent.send();
            } else if (intent.getAction().equals(ACTION_PUSH_SYNCHRO)) {
                Log.i(TAG, "Push notification is synchro");
                Event synchroEvent = new Event(Event.SYNCHRO, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                synchroEvent.send();
            } else if (intent.getAction().equals(ACTION_PUSH_ALARM)) {
                Log.i(TAG, "Push alarm is received");
                PushAlarm pushAlarm = intent.getParcelableExtra("push_alarm");
                if(pushAlarm != null) {
                    // A push alarm is kept only if the setting allows alarms while charging, or if
                    // a battery monitor exists and reports the device unplugged. Otherwise it is
                    // dropped without saving.
                    if(ProParameters.getInstance().getPushAlarmEnableWhenCharging() || (batteryMonitor != null && !batteryMonitor.isPlugged())) {
                        // The alarm is stamped with the current indoor status, and
                        // onPushAlarmLoaded later passes that stamp to the prealarm screen as
                        // "indoor".
                        pushAlarm.setIndoor(indoorOutdoorStatus == STATUS_INDOOR);
                        // Saving completes in onPushAlarmSaved, which loads the next pending alarm
                        // and shows it.
                        PushAlarmHandler.savePushAlarm(context, pushAlarm, pushAlarmHandlerReceiver);
                        // Only one polling alarm exists at a time. It fires first after 5000 ms
                        // and then every 5000 ms, loading pending alarms until onPushAlarmLoaded
                        // finds none and cancels it.
                        if(alarmCheckPushAlarms == null) {
                            alarmCheckPushAlarms = new Alarm((context1, intent1) -> {
                                PushAlarmHandler.loadPushAlarm(context1, pushAlarmHandlerReceiver);
                            });
                            alarmCheckPushAlarms.startRepeating(context, 5000, 5000, ACTION_ALARM_CHECK_PUSH_ALARMS);
                        }
                    }
                }
            } else if (intent.getAction().equals(ACTION_PUSH_INDOOR)) {
                Log.i(TAG, "Push indoor is received");
                // Remote indoor/outdoor commands apply only in detection modes 2 and 3. In modes 0
                // and 1 the status stays as it is.
                if(LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 2 || LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 3) {
                    indoorOutdoorStatus = STATUS_INDOOR;
                    if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorFeedbackEnable()) {
                        ForegroundNotificationManager.getInstance().indoor();
                        sendMessage2Clients(Constant.MSG_STATUS_INDOOR, 0, 0, null);
                    }
                }
            } else if (intent.getAction().equals(ACTION_PUSH_OUTDOOR)) {
                Log.i(TAG, "Push outdoor is received");
                if(LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 2 || LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 3) {
                    indoorOutdoorStatus = STATUS_OUTDOOR;
                    if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorFeedbackEnable()) {
                        ForegroundNotificationManager.getInstance().outdoor();
                        sendMessage2Clients(Constant.MSG_STATUS_OUTDOOR, 0, 0, null);
                    }
                }
            }
            else if (intent.getAction().equals(ACTION_PUSH_STOP_MODE_ALARM_REMOTE)) {
                Log.i(TAG, "Push stop mode alarm remote is received");
                if(ptiController != null) {
                    // The "remote" reason ends up as the last field of the EVENTSRC= report sent
                    // by onModeAlarmStopped.
                    ptiController.stopModeAlarm("remote");
                }
            }
        }
    }

    /**
     * Handles every Constant.MSG_* code sent by bound clients on the main thread. It returns false
     * for unknown codes, so the Handler falls back to its own handleMessage. Confirmations of SOS,
     * fall, immobility, timer and push alarms come back here from the prealarm screens and become
     * events. The remaining codes are status queries, which are answered through
     * sendMessage2Clients only where the code says so.
     */
    private class IncomingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // One timestamp per message is shared by all events it produces, so an SOS and its
            // SOS= origin carry the same time.
            long sysDate = (new Date()).getTime();
            Event event = null;
            switch (msg.what) {
                case Constant.MSG_REGISTER_CLIENT: // Registers a client
                    clients.add(msg.replyTo);
                    break;
                case Constant.MSG_UNREGISTER_CLIENT: // Unregisters a client
                    clients.remove(msg.replyTo);
                    break;

                case Constant.MSG_SOS: // Confirmed SOS
                    Log.i(TAG, "Message confirmed SOS is received");
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // While a call is in progress, the whole SOS is dropped: no sound, alarm mode
                    // or event.
                    if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                        // Refused if phone is in usage (Call in progress)
                        break;
                    }
                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconEnable()) {
                        Intent soundBeaconIntent = new Intent("com.miverel.esafemepro.START_SOUND_BEACON");
                        soundBeaconIntent.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
                        sendBroadcast(soundBeaconIntent);
                    }
                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getButtonSosVibrator()) {
                        vibrate(1500);
                    }
                    // Alarm mode starts when alarms are enabled or an alarm phone number is set.
                    // Either condition alone is enough.
                    if ((LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmEnable()) || (!LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmPhoneNumber().equals(""))) {
                        if(ptiController != null) {
                            ptiController.startModeAlarmSos();
                        }
                    }
                    if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText())) {
                        Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText(), Toast.LENGTH_SHORT).show();
                        if(speaker != null) {
                            speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText());
                        }
                    }

                    // Sends an SOS event
                    event = new Event(Event.SOS, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    // Priority 1 is set on SOS, fall and immobility events and on the GETUTCTIME
                    // request. Other events keep the default.
                    event.setPriority(1);
                    event.send();

                    // Sends the origin of the SOS
                    if (msg.obj != null) {
                        Bundle args = (Bundle) msg.obj;
                        String reason = args.getString("data");
                        if (reason != null) {
                            event = new Event(Event.DATA, ("SOS=" + reason).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                            event.setPriority(1);
                            event.send();
                        }
                    }
                    ModeAlarmInfo.getInstance().setType(Event.SOS);
                    ModeAlarmInfo.getInstance().setSysDate(sysDate);
                    break;
                case Constant.MSG_FALL: // Confirmed fall
                    // Unlike the SOS case, there is no call-state check or vibration here. Sound
                    // beacon, message, alarm mode and the FALL event follow.
                    Log.i(TAG, "Message confirmed fall is received");
                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconEnable()) {
                        Intent soundBeaconIntent = new Intent("com.miverel.esafemepro.START_SOUND_BEACON");
                        soundBeaconIntent.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
                        sendBroadcast(soundBeaconIntent);
                    }
                    if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getFallAlarmText())) {
                        Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getFallAlarmText(), Toast.LENGTH_SHORT).show();
                        if(speaker != null) {
                            speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getFallAlarmText());
                        }
                    }
                    if ((LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmEnable()) || (!LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmPhoneNumber().equals(""))) {
                        if(ptiController != null) {
                            ptiController.startModeAlarm();
                        }
                    }
                    event = new Event(Event.FALL, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    event.setPriority(1);
                    event.send();
                    ModeAlarmInfo.getInstance().setType(Event.FALL);
                    ModeAlarmInfo.getInstance().setSysDate(sysDate);
                    break;
                case Constant.MSG_IMMOBILITY: // Confirmed immobility
                    Log.i(TAG, "Message confirmed immobility is received");
                    if (LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconEnable()) {
                        Intent soundBeaconIntent = new Intent("com.miverel.esafemepro.START_SOUND_BEACON");
                        soundBeaconIntent.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
                        sendBroadcast(soundBeaconIntent);
                    }
                    if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getImmobilityAlarmText())) {
                        Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getImmobilityAlarmText(), Toast.LENGTH_SHORT).show();
                        if(speaker != null) {
                            speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getImmobilityAlarmText());
                        }
                    }
                    if ((LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmEnable()) || (!LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmPhoneNumber().equals(""))) {
                        if(ptiController != null) {
                            ptiController.startModeAlarm();
                        }
                    }
                    event = new Event(Event.IMMOBILITY, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    event.setPriority(1);
                    event.send();
                    ModeAlarmInfo.getInstance().setType(Event.IMMOBILITY);
                    ModeAlarmInfo.getInstance().setSysDate(sysDate);
                    break;
                // Timer acknowledgements carry no payload. They report whether the user confirmed
                // the end-of-timer prealarm started by onTimerElapsed.
                case Constant.MSG_TIMER_ACK: // Timer ack
                    Log.i(TAG, "Message confirmed Timer ACK is received");
                    event = new Event(Event.TIMER_ACK, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    event.send();
                    break;
                case Constant.MSG_TIMER_NACK: // Timer nack
                    Log.i(TAG, "Message confirmed Timer NACK is received");

                    event = new Event(Event.TIMER_NACK, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    event.send();
                    break;

                case Constant.MSG_PUSH_ACK: // Push notification ack
                    Log.i(TAG, "Push notification is acknowledged");
                    event = new Event(Event.PUSH_ACK, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    event.send();
                    // The Bundle may carry "data" (the push text, sent as PUSHMESSAGE=) and "id"
                    // (the stored push alarm). The id is marked handled in the database, and
                    // onPushAlarmAck then loads the next pending alarm.
                    if (msg.obj != null) {
                        Bundle args = (Bundle) msg.obj;
                        String pushMessage = args.getString("data");
                        if (pushMessage != null) {
                            Log.i(TAG, "Push notification message is " + pushMessage);
                            Event pushEvent = new Event(Event.DATA, ("PUSHMESSAGE=" + pushMessage).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                            pushEvent.send();
                        }
                        int id = args.getInt("id", -1);
                        if(id != -1) {
                            PushAlarmHandler.ackPushAlarm(MainService.this, id, pushAlarmHandlerReceiver);
                        }
                    }
                    break;
                case Constant.MSG_PUSH_NACK: // Push notification nack
                    Log.i(TAG, "Push notification is not acknowledged");
                    event = new Event(Event.PUSH_NACK, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    event.send();
                    // Refused and timed-out push alarms are marked in the database exactly like
                    // acknowledged ones, so they are not shown again.
                    if (msg.obj != null) {
                        Bundle args = (Bundle) msg.obj;
                        String pushMessage = args.getString("data");
                        if (pushMessage != null) {
                            Log.i(TAG, "Push notification message is " + pushMessage);
                            Event pushEvent = new Event(Event.DATA, ("PUSHMESSAGE=" + pushMessage).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                            pushEvent.send();
                        }
                        int id = args.getInt("id", -1);
                        if(id != -1) {
                            PushAlarmHandler.ackPushAlarm(MainService.this, id, pushAlarmHandlerReceiver);
                        }
                    }
                    break;

                case Constant.MSG_PREALARM_STOPPED: // Cancel pre-alarm
                    Log.i(TAG, "Pre-alarm is stopped");
                    if(ptiController != null) {
                        // Resumes the detection that startSuspend paused when the prealarm began.
                        ptiController.stopSuspend();
                    }
                    break;
                case Constant.MSG_GET_BAT: // Battery status request
                    // Answers from the lowBat flag, which onBatteryLow sets and onPowerConnected
                    // clears.
                    if (lowBat)
                        sendMessage2Clients(Constant.MSG_LOW_BAT, 0, 0, null);
                    else
                        sendMessage2Clients(Constant.MSG_NO_LOW_BAT, 0, 0, null);
                    break;
                // Only sends SETTIMER=<value> to the server. The local timer starts only when a
                // TIMER= command later reaches commandParserGprs.
                case Constant.MSG_START_TIMER: // Start timer from menu
                    if (msg.obj != null) {
                        Bundle args = (Bundle) msg.obj;
                        String value = args.getString("data");
                        if (value != null) {
                            event = new Event(Event.DATA, ("SETTIMER=" + value).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                            event.send();
                        }
                    }
                    break;
                case 23: // BP1 from menu
                    // Re-broadcasts the BP1 action, so this code follows the same PluginReceiver
                    // path and the same lock as the menu button.
                    sendBroadcast(new Intent(ACTION_MENU_BP1));
                    break;
                case Constant.MSG_GET_TIMER: // Timer status request
                    // arg1 carries the remaining seconds held in timer, which is 0 when no timer
                    // runs.
                    sendMessage2Clients(Constant.MSG_TIMER, timer, 0, null);
                    break;
                case 26:
                    break;
                case Constant.MSG_GET_INDOOR_OUTDOOR_STATUS: // Indoor/outdoor status request
                    // A reply is sent only when the feature and its feedback are both enabled.
                    // Otherwise the client receives nothing.
                    if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() > 0) {
                        if(LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackEnable()) {
                            if(indoorOutdoorStatus == STATUS_INDOOR) {
                                sendMessage2Clients(Constant.MSG_STATUS_INDOOR, 0, 0, null);
                            }
                            else if(indoorOutdoorStatus == STATUS_OUTDOOR) {
                                sendMessage2Clients(Constant.MSG_STATUS_OUTDOOR, 0, 0, null);
                            }
                            else {
                                sendMessage2Clients(Constant.MSG_STATUS_UNKNOWN, 0, 0, null);
                            }
                        }
                    }
                    break;
                case Constant.MSG_GET_WIFI: // Wifi status request
                    // MSG_ERROR with an empty string tells the client the Wi-Fi error is cleared.
                    // No reply is sent when no Wi-Fi detector runs.
                    if (wifiDetector != null) {
                        if (!wifiDetector.isWifi()) {
                            sendMessage2Clients(Constant.MSG_ERROR, 0, 0, getResources().getString(R.string.wifi_not_enabled));
                        }
                        else {
                            sendMessage2Clients(Constant.MSG_ERROR, 0, 0, "");
                        }
                    }
                    break;
                case Constant.MSG_GET_WIFI_BSSID: // Wifi BSSID request
                    sendMessage2Clients(Constant.MSG_WIFI_BSSID, 0, 0, wifiBssid);
                    break;
                case Constant.MSG_SHOW_MENU: // Shows the menu
                    Intent menuIntent = new Intent(App.getContext(), MenuActivity.class);
                    menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(menuIntent);
                    break;
                case Constant.MSG_LOG_ACC: // Starts or stops the accelerometer logging
                    // Toggles accelerometer logging and works only while a PTI controller exists.
                    // The first call starts it and the next call stops it. Each stop drops the
                    // FileLogger reference, so the next start creates a new one.
                    if(ptiController != null) {
                        if(accelerometer == null) {
                            accelerometer = new Accelerometer();
                            if (accelerometer.startListen(getApplicationContext(), 0, 100, 0.2)) {
                                // Each sample becomes one CSV line of 13 semicolon-separated
                                // fields ending in CRLF: timestamp, then raw, high-pass gravity,
                                // low-pass gravity and linear x, y, z.
                                accelerometer.addListener((AccSample sample, AccSample gravityHP, AccSample gravityLP, AccSample linear) -> {
                                    String line = sample.getTimestamp() + ";" + sample.getX() + ";" + sample.getY() + ";" + sample.getZ() +
                                            ";" + gravityHP.getX() + ";" + gravityHP.getY() + ";" + gravityHP.getZ() +
                                            ";" + gravityLP.getX() + ";" + gravityLP.getY() + ";" + gravityLP.getZ() +
                                            ";" + linear.getX() + ";" + linear.getY() + ";" + linear.getZ() + "\r\n";

                                    // The logger is created on the first sample rather than at
                                    // start, so a start that never produces samples creates no
                                    // log.
                                    if(accLogger == null) {
                                        accLogger = new FileLogger(MainService.this, 100, "acc" , "csv");
                                        accLogger.writePeriodicallyAt(0);
                                    }
                                    accLogger.add(line);
                                });
                                sendMessage2Clients(Constant.MSG_LOG_ACC_IN_PROGRESS, 0, 0, null);
                            }
                            else {
                                accelerometer.stopListen();
                                accelerometer = null;
                                accLogger = null;
                            }
                        }
                        else {
                            accelerometer.stopListen();
                            accelerometer = null;
                            accLogger = null;
                            sendMessage2Clients(Constant.MSG_NO_LOG_ACC, 0, 0, null);
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.first_activate_security), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constant.MSG_GET_LOG_ACC: // Accelerometer logging status request
                    if(accelerometer == null) {
                        sendMessage2Clients(Constant.MSG_NO_LOG_ACC, 0, 0, null);
                    }
                    else {
                        sendMessage2Clients(Constant.MSG_LOG_ACC_IN_PROGRESS, 0, 0, null);
                    }
                    break;
                case Constant.MSG_STOP_MODE_ALARM_MANUAL: // Stops the alarm mode from the slider
                    if(ptiController != null) {
                        ptiController.stopModeAlarm("slider");
                    }
                    break;
                case Constant.MSG_START_PTI:
                    startPti();
                    break;
                case Constant.MSG_STOP_PTI:
                    stopPti();
                    break;
                case Constant.MSG_EXIT_APP: // Shutdown request
                    // Exit is refused while a timer counts down (timer > 0). Otherwise EXIT is
                    // sent, clients are told, and the service stops itself.
                    if(timer > 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop_disable_timer_in_progress), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        event = new Event(Event.EXIT, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        event.send();
                        sendMessage2Clients(Constant.MSG_APP_EXITED, 0, 0, null);
                        stopSelf();
                    }
                    break;
                case Constant.MSG_FALSE_ALARM: // Stops the alarm mode as a false alarm
                    if(ptiController != null) {
                        ptiController.stopModeAlarm("slider,false_alarm");
                    }
                    break;
                // This request and the ones below reply only when a problem exists. Silence means
                // the checked condition is fine or its monitor is not running.
                case Constant.MSG_GET_ACCESS_SERVICE: // Accessibility service status request
                    if(accessibilityServiceStatusListener != null) {
                        if (!accessibilityServiceStatusListener.isAccessibilityServiceEnabled() || !accessibilityServiceStatusListener.isAccessibilityServiceAvailable()) {
                            sendMessage2Clients(Constant.MSG_ERROR_ACCESS_SERVICE, 0, 0, null);
                        }
                    }
                    break;
                case Constant.MSG_GET_POWER_SAVE_MODE: // Power save mode status request
                    if(powerSaveListener != null) {
                        if (powerSaveListener.isPowerSaveMode(MainService.this)) {
                            sendMessage2Clients(Constant.MSG_POWER_SAVE_MODE, 0, 0, null);
                        }
                    }
                    break;
                case Constant.MSG_GET_APP_POWER_WHITELIST: // Background activity status request
                    if(powerSaveListener != null) {
                        // The whitelist warning applies only to the one manufacturer named in the
                        // check, as in the PowerSaveListener callbacks.
                        if (!powerSaveListener.isIgnoringBatteryOptimizations(MainService.this) && Build.MANUFACTURER.equals("Xiaomi")) {
                            sendMessage2Clients(Constant.MSG_APP_POWER_SAVE_WHITELIST, 0, 0, null);
                        }
                    }
                    break;
                case Constant.MSG_GET_LOCATION: // Location status request
                    if (locationManager != null) {
                        if (!locationManager.isLocationEnabled() && ProParameters.getInstance().getGpsWarningGpsOff()) {
                            sendMessage2Clients(Constant.MSG_LOCATION_DISABLED, 0, 0, null);
                        }
                    }
                    break;
                case Constant.MSG_GET_SMARTBAND: // Smartband status request
                    if(ptiController != null) {
                        if(!ptiController.isSmartbandConnected()) {
                            sendMessage2Clients(Constant.MSG_SMARTBAND_LOST, 0, 0, null);
                        }
                    }
                    break;
                case Constant.MSG_STOP_SMARTBAND: // Smartband stop
                    // After the smartband is stopped, the warning sound stops only if no other
                    // warning condition checked by stopWarningSound remains.
                    if(ptiController != null) {
                        ptiController.stopSmartband();
                    }
                    stopWarningSound();
                    break;
                case Constant.MSG_GET_MEDALLION: // Medallion status request
                    if(ptiController != null) {
                        if(!ptiController.isMedallionConnected()) {
                            sendMessage2Clients(Constant.MSG_MEDALLION_LOST, 0, 0, null);
                        }
                    }
                    break;
                case Constant.MSG_STOP_MEDALLION: // Medallion stop
                    if(ptiController != null) {
                        ptiController.stopMedallionSos();
                    }
                    stopWarningSound();
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * On every screen-on, when an MDM password is set, posts an unlock notification. Its delete
     * intent starts UnlockService with the password as an extra. The notification is rebuilt each
     * time and stored in notifUnlock so onDestroy can cancel it.
     */
    private class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!TextUtils.isEmpty(MdmParameters.getInstance().getPassword())) {
                notifUnlock = new Notification(context, Constant.NOTIFY_UNLOCK_ID);
                notifUnlock.setContentTitle(context.getResources().getString(R.string.slide_to_unlock));
                notifUnlock.setSmallIcon(R.drawable.ic_status_miverel);
                notifUnlock.setOngoing(false);

                Intent serviceIntent = new Intent(context, UnlockService.class);
                serviceIntent.setAction("com.miverel.esafemepro.services.action.UNLOCK");
                serviceIntent.putExtra("com.miverel.esafemepro.services.extra.CODE", MdmParameters.getInstance().getPassword());
                // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent of
                // the same identity, so the extra always carries the current password.
                notifUnlock.setDeleteIntent(PendingIntent.getService(context, 1, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                notifUnlock.start();
            }
        }
    }

    /**
     * Lets an in-process caller reach the service instance directly. getService returns the
     * running MainService.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            // Returns this instance so clients can call public methods
            return MainService.this;
        }
    }

    private final IBinder binder = new LocalBinder();


    /**
     * Walks the list backwards so that removing a dead client at index i does not shift entries
     * still to be visited. A RemoteException from send means that client's process is gone.
     */
    private void sendMessage2Clients(int what, int arg1, int arg2, Object obj) {
        // Sends message to the server clients (MESSENGER)
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                clients.get(i).send(Message.obtain(null, what, arg1, arg2, obj));
            } catch (RemoteException e) {
                // The client is dead. Removes it from the list.
                clients.remove(i);
            }
        }
    }

    /**
     * Dispatches one command received from the server on prefix or exact match. Prefix-based
     * config commands carry a decimal size, a comma and that many base64 characters, which are
     * decoded into the settings file and reloaded. Text that matches no branch is tried as
     * TRACKING=<interval>,<duration> and then as LICENSE=. Unknown commands are ignored.
     */
    private void commandParserGprs(String command) {
        Event event = null;
        String[] valuesOut = null;

        Log.i(TAG, "analyse command GPRS : " + command);
        Pattern patternTracking = Pattern.compile("TRACKING=(\\d+),(\\d+)");
        // "OK" is the server's plain answer. It releases the BP1 lock and closes the waiting
        // message, completes a pending connection test, and asks for UTC time until startingDate
        // is set.
        if (command.equals("OK")) {
            if (Preferences.isLockBp1()) {
                sendMessage2Clients(Constant.MSG_CLOSE_MESSAGE, 0, 0, null);
                Preferences.setLockBp1(false);
            }

            // Test successful
            if (alarmTest != null) {
                alarmTest.cancel(MainService.this);
                alarmTest = null;

                sendMessage2Clients(Constant.MSG_SHOW_MESSAGE, 0, 0, getResources().getString(R.string.connection_success) + ".");
            }
            // The answer comes back as a UTCTIME= command handled below, so once it parses, later
            // "OK"s stop sending requests.
            if(startingDate == 0) {
                Event getUtcTimeEvent = new Event(Event.DATA, "GETUTCTIME".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                getUtcTimeEvent.setPriority(1);
                getUtcTimeEvent.send();
            }
        } else {
            // Format: "CONFIGPRO=<size>,<base64>". The size sits between index 10 (the prefix
            // length) and the first comma. Example: "CONFIGPRO=12,<12 chars>" takes exactly the 12
            // characters after the comma. A size that is not a number, or larger than the
            // characters present, makes parseInt or substring throw.
            if (command.startsWith("CONFIGPRO=")) {
                int commaPos = command.indexOf(',');
                if(commaPos != -1) {
                    int size = Integer.parseInt(command.substring(10, commaPos));
                    String xmlEncoded = command.substring(commaPos + 1, commaPos + 1 + size);
                    if (!TextUtils.isEmpty(xmlEncoded)) {
                        // The base64 text is decoded as it streams into pro.xml, and ProParameters
                        // is reloaded only if the write succeeds. That reload reaches
                        // onSettingsLoaded, which restarts the location, battery, tag, event and
                        // MQTT parts. The OKCONFIGPRO acknowledgement and the toast also depend on
                        // the write.
                        boolean result = FileUtils.write(getFilesDir() + "/pro.xml", new Base64InputStream(new ByteArrayInputStream(xmlEncoded.getBytes()), Base64.DEFAULT), false);
                        if (result) {
                            ProParameters.getInstance().load();
                            event = new Event(Event.DATA, "OKCONFIGPRO".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                            event.send();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.update_parameters), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (command.startsWith("CONFIGLONEWORKER=")) {
                int commaPos = command.indexOf(',');
                if(commaPos != -1) {
                    // Same format. 17 is the length of "CONFIGLONEWORKER=". The reload reapplies
                    // indoor/outdoor, beacon, Wi-Fi and tracking settings through
                    // onSettingsLoaded.
                    int size = Integer.parseInt(command.substring(17, commaPos));
                    String xmlEncoded = command.substring(commaPos + 1, commaPos + 1 + size);
                    if (!TextUtils.isEmpty(xmlEncoded)) {
                        boolean result = FileUtils.write(getFilesDir() + "/loneworker.xml", new Base64InputStream(new ByteArrayInputStream(xmlEncoded.getBytes()), Base64.DEFAULT), false);
                        if (result) {
                            LoneWorkerParameters.getInstance().load();
                            event = new Event(Event.DATA, "OKCONFIGLONEWORKER".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                            event.send();
                        }
                    }
                }
            } else if (command.startsWith("CONFIGMDM=")) {
                int commaPos = command.indexOf(',');
                if(commaPos != -1) {
                    // Same format. 10 is the length of "CONFIGMDM=". The reload restarts
                    // application blocking and the device password handling.
                    int size = Integer.parseInt(command.substring(10, commaPos));
                    String xmlEncoded = command.substring(commaPos + 1, commaPos + 1 + size);
                    if (!TextUtils.isEmpty(xmlEncoded)) {
                        boolean result = FileUtils.write(getFilesDir() + "/mdm.xml", new Base64InputStream(new ByteArrayInputStream(xmlEncoded.getBytes()), Base64.DEFAULT), false);
                        if (result) {
                            MdmParameters.getInstance().load();
                            event = new Event(Event.DATA, "OKCONFIGMDM".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                            event.send();
                        }
                    }
                }
            } else if (command.startsWith("CONFIGMENU=")) {
                int commaPos = command.indexOf(',');
                if(commaPos != -1) {
                    // Same format. 11 is the length of "CONFIGMENU=". MenuParameters has no
                    // listener here, so only the file and the in-memory menu change.
                    int size = Integer.parseInt(command.substring(11, commaPos));
                    String xmlEncoded = command.substring(commaPos + 1, commaPos + 1 + size);
                    if (!TextUtils.isEmpty(xmlEncoded)) {
                        boolean result = FileUtils.write(getFilesDir() + "/menu.xml", new Base64InputStream(new ByteArrayInputStream(xmlEncoded.getBytes()), Base64.DEFAULT), false);
                        if (result) {
                            MenuParameters.getInstance().load();
                            event = new Event(Event.DATA, "OKCONFIGMENU".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                            event.send();
                        }
                    }
                }
            } else if (command.startsWith("CONFIGMAM=")) {
                int commaPos = command.indexOf(',');
                if(commaPos != -1) {
                    // The size between "CONFIGMAM=" and the comma must parse as an integer, or
                    // parseInt throws before the OKCONFIGMAM acknowledgement is sent.
                    Integer.parseInt(command.substring(10, commaPos));
                    event = new Event(Event.DATA, "OKCONFIGMAM".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                    event.send();
                }
            } else if (command.startsWith("TIMER=") && command.length() > 6) {
                // Trace with PTI on: "TIMER=30" has length 8 (≤ 9), so iTmr = 30. If the
                // LoneWorker timer value is 45, startTimer(45) runs. If it is -1, startTimer(30)
                // runs. "TIMER=0" stops the timer. A value longer than 3 digits keeps iTmr at 0
                // and also stops it.
                int iTmr = 0;
                if(Preferences.getPtiStatus()) {
                    // "TIMER=" is 6 characters, so a length of at most 9 allows a value of up to 3
                    // digits.
                    if(command.length() <= 9) {
                        iTmr = Integer.parseInt(command.substring(6));
                    }

                    if (iTmr == 0) {
                        if(ptiController != null) {
                            ptiController.stopTimer();
                        }
                    } else {
                        // The timer value from the LoneWorker settings takes precedence when it is set
                        int timerValue = LoneWorkerParameters.getInstance().getTimerValue();
                        if (timerValue != -1) {
                            iTmr = timerValue;
                        }
                        if(iTmr != 0) {
                            if(ptiController != null) {
                                ptiController.startTimer(iTmr);
                            }
                        }
                        else {
                            if(ptiController != null) {
                                ptiController.stopTimer();
                            }
                        }
                    }
                }
                else {
                    // With PTI off, the server is told SETTIMER=0 whenever a non-zero timer was
                    // requested, so it does not wait for a timer that cannot run.
                    if(command.length() > 9) {
                        iTmr = 0;
                    }
                    else {
                        iTmr = Integer.parseInt(command.substring(6));
                    }

                    if(iTmr != 0) {
                        // PTI is stopped, so timer cannot be set
                        event = new Event(Event.DATA, "SETTIMER=0".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        event.send();
                    }
                }
            } else if (command.startsWith("IP=") && command.length() > 3) {
                String optValue = command.substring(3);
                String serverIp = getIp(optValue);
                int serverPort = getPort(optValue);
                if (!serverIp.isEmpty() && (serverPort != -1)) {
                    Preferences.setServerIp(serverIp);
                    Preferences.setServerPort(serverPort);
                }
            } else if (command.startsWith("SYNC=") && command.length() > 5) {
                // A valid host and port do not change the stored server. They are sent inside a
                // SYNCHRO event as its trailing string, exactly as received.
                String optValue = command.substring(5);
                String serverIp = getIp(optValue);
                int serverPort = getPort(optValue);
                if (!serverIp.isEmpty() && (serverPort != -1)) {
                    event = new Event(Event.SYNCHRO, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), optValue);
                    event.send();
                }
            } else if (command.equals("FINISH")) {
                // After the toast and MSG_FINISH to clients, the registration id is erased, the
                // stored server address points at a fixed host, and the service stops itself.
                Toast.makeText(this, getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.app_requires_subscription), Toast.LENGTH_SHORT).show();
                sendMessage2Clients(Constant.MSG_FINISH, 0, 0, null);

                // the License is revoked: erases it !
                Preferences.setRegistrationId("");
                Preferences.setServerIp("primary.example");

                stopSelf();
            } else if (command.equals("FINISHLAUNCHER")) {
                // Only broadcasts the launcher exit action. The launcher itself handles it.
                Intent intentExit = new Intent("com.miverel.esafeme.launcher.EXIT");
                sendBroadcast(intentExit);
            } else if (command.startsWith("LAUNCHAPP=") && command.length() > 10) {
                // Everything after the 10-character "LAUNCHAPP=" prefix is taken as the package
                // name.
                String packageName = command.substring(10);
                PackageUtil.launch(getApplicationContext(), packageName);
            } else if (command.startsWith("SPEECH=") && command.length() > 7) {
                // Everything after "SPEECH=" is spoken. Nothing happens if the speaker was not
                // created.
                if(speaker != null) {
                    speaker.speak(command.substring(7));
                }
            } else if (command.equals("STOP")) {
                Intent intentStop = new Intent("com.miverel.esafeme.loneworker.STOP");
                sendBroadcast(intentStop);
            } else if (command.equals("MODEACC=?")) {
                // Replies with the five stored flags, separated by commas. Booleans appear as
                // "true"/"false" and the period as a number. For example, power-on true,
                // screen-off false, register true, period 15 and forced GPS false give
                // "MODEACC=true,false,true,15,false".
                event = new Event(Event.DATA, ("MODEACC=" + Preferences.getPowerOn() + "," + Preferences.getScreenOff() + "," + Preferences.getRegister() + "," + Preferences.getPeriodicRegister() + "," + Preferences.getForcedGps()).getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                event.send();
            } else if (command.startsWith("MODEACC=")) {
                // Expects single digits, except for the period. Example: "MODEACC=1,0,1,15,0" sets
                // power-on, clears screen-off, sets register, stores period 15 and clears forced
                // GPS. Values 1 to 5 are read from indices 1 to 5, and a non-matching command
                // changes nothing.
                if((valuesOut = StringParser.parse("(\\w+)=(\\d{1}),(\\d{1}),(\\d{1}),(\\d+),(\\d{1})", command)) != null) {
                    Preferences.setPowerOn(valuesOut[1].equals("1") ? true : false);
                    Preferences.setScreenOff(valuesOut[2].equals("1") ? true : false);
                    Preferences.setRegister(valuesOut[3].equals("1") ? true : false);
                    Preferences.setPeriodicRegister(Integer.parseInt(valuesOut[4]));
                    Preferences.setForcedGps(valuesOut[5].equals("1") ? true : false);
                }
            } else if (command.equals("REFRESHPUSHTOKEN")) {
                // Same delete-then-get sequence as checkPushToken. The new token is stored and
                // announced through ACTION_PUSH_TOKEN, which PushReceiver forwards to the server.
                FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task2 -> {
                        if (!task2.isSuccessful()) return;
                        android.util.Log.i(TAG, "Refreshed token");
                        Preferences.setToken(task2.getResult());
                        Intent intent = new Intent(ACTION_PUSH_TOKEN);
                        sendBroadcast(intent);
                    });
                });
            } else if (command.startsWith("UTCTIME=") && command.length() == 24) {
                String utcTime = command.substring(8);

                // Parses the UTC date
                DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSS");
                // The stamp is read as UTC regardless of the device zone. A ParseException is
                // logged and leaves startingDate unchanged, so "OK" keeps asking for the time.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    startingDate = format.parse(utcTime).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (command.startsWith("MODEACCGLOBAL=")) {
                String xmlXOR = command.substring(14);
                // Unlike the CONFIG commands, the text after the 14-character "MODEACCGLOBAL="
                // prefix is written to scales.xml as is, without base64 decoding, and then
                // reloaded.
                boolean result = FileUtils.write(getFilesDir() + "/scales.xml", new ByteArrayInputStream(xmlXOR.getBytes()), false);
                if (result) {
                    ScalesParameters.getInstance().load();
                }
            } else {
                Matcher matcherTracking = patternTracking.matcher(command);
                // Example: "TRACKING=30,600" gives interval "30" and duration "600". Note that
                // startForALimitedTime receives them in the order (duration, interval).
                if (matcherTracking.matches()) {
                    String interval = matcherTracking.group(1);
                    String duration = matcherTracking.group(2);
                    if((duration != null) && (interval != null)) {
                        // A separate Tracker serves the limited tracking session, so the
                        // background tracker created in onSettingsLoaded keeps running alongside
                        // it.
                        Tracker trackerByEvent = new Tracker();
                        trackerByEvent.addListener(new TrackerListener() {
                            @Override
                            public void onTrackDetected() {
                                Log.i(TAG, "Track by event is detected");
                                Event localizeEvent = new Event(Event.POSITION, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                                localizeEvent.send();
                            }

                            @Override
                            public void onTrackEnded() {
                                Log.i(TAG, "Track by event is ended");

                                // Restore the default GPS parameters
                                if(locationManager != null) {
                                    locationManager.startLocationUpdates(ProParameters.getInstance().getGpsTimeInterval(), ProParameters.getInstance().getGpsAccuracy());
                                }
                            }
                        });
                        if (trackerByEvent.startForALimitedTime(Integer.parseInt(duration), Integer.parseInt(interval))) {
                            // Allows to fix GPS as fast as possible
                            if(locationManager != null) {
                                // Location updates speed up only if the tracker actually started.
                                // On failure the normal settings stay in place.
                                locationManager.startLocationUpdates(1, 100);
                            }
                        }
                        else {
                            Log.e(TAG, "Error while starting tracking !");
                        }
                    }
                }
                else {
                    // "LICENSE=" is 8 characters, so a total length of 17 means exactly 9
                    // characters of licence. That value feeds the MQTT topics and the EVENTSRC=
                    // report, and it is stored only when it differs.
                    if (command.startsWith("LICENSE=") && command.length() == 17) {
                        String newLicence = command.substring(8);
                        if(!Preferences.getLicence().equals(newLicence)) {
                            Preferences.setLicence(newLicence);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies one SMS command. Most commands run only when isEncrypted is true, that is, when
     * onSMSReceived decrypted the text. ALERT= is the one command accepted from unencrypted texts.
     * An unencrypted text matching any other prefix matches no branch and is ignored.
     */
    private void commandParserSms(String command, boolean isEncrypted) {
        Event event = null;
        String tab_texte[] = null;

        Log.i(TAG, "analyse command SMS : " + command);
        // SYNC= needs decryption. Without it, the command falls through the else branches and
        // matches nothing.
        if (command.startsWith("SYNC=") && command.length() > 5 && isEncrypted) {
            String optValue = command.substring(5);
            String serverIp = getIp(optValue);
            int serverPort = getPort(optValue);
            if (!serverIp.equals("") && (serverPort != -1)) {
                event = new Event(Event.SYNCHRO, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), optValue);
                event.send();
            }
        } else {
            // Accepted even without encryption. The text after "ALERT=" goes to each client in a
            // Bundle under "data", with what 14 and arg1 -1. Dead clients are removed as in
            // sendMessage2Clients.
            if (command.startsWith("ALERT=") && command.length() > 6) {
                Bundle args = new Bundle();
                args.putString("data", command.substring(6));
                for (int i = clients.size() - 1; i >= 0; i--) {
                    try {
                        clients.get(i).send(Message.obtain(null, 14, -1, 0, args));
                    } catch (RemoteException e) {
                        clients.remove(i);
                    }
                }
            } else if (command.startsWith("IP=") && command.length() > 3 && isEncrypted) {
                String optValue = command.substring(3);
                String serverIp = getIp(optValue);
                int serverPort = getPort(optValue);
                if (!serverIp.equals("") && (serverPort != -1)) {
                    Preferences.setServerIp(serverIp);
                    Preferences.setServerPort(serverPort);
                }
            } else {
                // Same effect as the server's FINISH, except for the fixed host stored as the
                // server address.
                if (command.equals("FINISH") && isEncrypted) {
                    Toast.makeText(this, getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.app_requires_subscription), Toast.LENGTH_SHORT).show();
                    sendMessage2Clients(Constant.MSG_FINISH, 0, 0, null);

                    // the License is revoked: erases it !
                    Preferences.setRegistrationId("");
                    Preferences.setServerIp("secondary.example");

                    stopSelf();
                } else {
                    if (command.equals("FINISHLAUNCHER") && isEncrypted) {
                        Intent intentExit = new Intent("com.miverel.esafeme.launcher.EXIT");
                        sendBroadcast(intentExit);
                    } else if (command.startsWith("LAUNCHAPP=") && command.length() > 10 && isEncrypted) {
                        String packageName = command.substring(10);
                        PackageUtil.launch(getApplicationContext(), packageName);
                    } else if (command.startsWith("SPEECH=") && command.length() > 7 && isEncrypted) {
                        if(speaker != null) {
                            speaker.speak(command.substring(7));
                        }
                    } else if (command.equals("STOP") && isEncrypted) {
                        Intent intentStop = new Intent("com.miverel.esafeme.loneworker.STOP");
                        sendBroadcast(intentStop);
                    } else if (command.startsWith("MODEACC=") && isEncrypted) {
                        if ((tab_texte = StringParser.parse("(\\w+)=(\\d{1}),(\\d{1}),(\\d{1}),(\\d+),(\\d{1})", command)) != null) {
                            Preferences.setPowerOn(tab_texte[1].equals("1") ? true : false);
                            Preferences.setScreenOff(tab_texte[2].equals("1") ? true : false);
                            Preferences.setRegister(tab_texte[3].equals("1") ? true : false);
                            Preferences.setPeriodicRegister(Integer.parseInt(tab_texte[4]));
                            Preferences.setForcedGps(tab_texte[5].equals("1") ? true : false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a freshly loaded settings set, and is called for each of the three registered
     * parameter classes. Each part is created once and then restarted with the new values, or
     * stopped and released when its feature is off, so repeated loads do not duplicate monitors.
     */
    @Override
    public void onSettingsLoaded(Class<?> clazz) {
        if(clazz == ProParameters.class) {
            Log.i(TAG, "PRO settings are loaded");
            if (ProParameters.getInstance(MainService.this).getGpsEnable()) {
                if (locationManager == null) {
                    // Models whose name starts with the checked prefix use the framework location
                    // manager. All others use the play-services one. The choice is made only when
                    // the manager is first created.
                    if(!Build.MODEL.startsWith("FX")) {
                        locationManager = new LocationManagerGms(MainService.this);
                    }
                    else {
                        locationManager = new LocationManagerFrmk(MainService.this);
                    }
                    locationManager.addListener(MainService.this);
                }
                // Location updates restart on every PRO load, so a new interval or accuracy takes
                // effect immediately.
                locationManager.startLocationUpdates(ProParameters.getInstance(MainService.this).getGpsTimeInterval(), ProParameters.getInstance(MainService.this).getGpsAccuracy());
            } else {
                if(locationManager != null) {
                    locationManager.stopLocationUpdates();
                    locationManager = null;
                }
            }

            if (batteryMonitor == null) {
                batteryMonitor = new BatteryMonitor(MainService.this);
                batteryMonitor.addListener(MainService.this);
            }
            // The battery monitor is created once but restarted with the current threshold on
            // every PRO load. A failed start is only logged.
            if(!batteryMonitor.start(ProParameters.getInstance().getBatteryThreshold())) {
                Log.e(TAG, "Error while starting battery monitoring !");
            }

            if (ProParameters.getInstance(MainService.this).getTagEnable()) {
                if (tagDetector == null) {
                    tagDetector = new TagDetector(MainService.this);
                    tagDetector.addListener(MainService.this);
                }
                tagDetector.start();
            } else {
                if(tagDetector != null) {
                    tagDetector.stop();
                }
            }

            // Writes the timer parameters on every PRO load, so the stored timer settings follow
            // the latest configuration.
            TimerParameters timerParameters = new TimerParameters(MainService.this);
            timerParameters.write();

            // The event-management alarm is created once and restarted on every load with no
            // initial delay, so stored events are counted at once and then periodically.
            if (alarmManageEvent == null) {
                alarmManageEvent = new Alarm((context, intent) -> {
                    Log.i(TAG, "Alarm for event management is triggered");
                    getEventsCount();
                });
            }
            // Values below 5 are minutes and 5 or more are seconds. Example: 2 gives 2 × 60000 =
            // 120000 ms, while 30 gives 30 × 1000 = 30000 ms.
            if(ProParameters.getInstance(MainService.this).getServerFailTimeInterval() < 5) {
                // Evaluates periodically (interval in minutes) if there are any events to send
                alarmManageEvent.startRepeating(MainService.this, 0, ProParameters.getInstance(MainService.this).getServerFailTimeInterval() * 60000, ACTION_ALARM_MANAGE_EVENT);
            }
            else {
                // Interval given in seconds
                alarmManageEvent.startRepeating(MainService.this, 0, ProParameters.getInstance(MainService.this).getServerFailTimeInterval() * 1000, ACTION_ALARM_MANAGE_EVENT);
            }

            Preferences.setHyperLog(ProParameters.getInstance(MainService.this).getHyperLog());

            // MQTT connects only when both a server and a user are set, and only if no helper
            // exists yet. Clearing either setting disconnects, drops the helper and stops the ping
            // timer started in connectComplete.
            if(!TextUtils.isEmpty(ProParameters.getInstance().getMqttServer()) && !TextUtils.isEmpty(ProParameters.getInstance().getMqttUser())) {
                if(mqttHelper == null) {
                    mqttHelper = new MqttHelper(MainService.this);
                    mqttHelper.connect(ProParameters.getInstance().getMqttServer(), ProParameters.getInstance().getMqttPort(), ProParameters.getInstance().getMqttUser(), ProParameters.getInstance().getMqttPassword(), this);
                }
            }
            else {
                if(mqttHelper != null) {
                    mqttHelper.disconnect();
                    mqttHelper = null;
                }
                if(timerPingMqtt != null) {
                    timerPingMqtt.cancel();
                    timerPingMqtt = null;
                }
            }
        }
        else if(clazz == LoneWorkerParameters.class) {
            Log.i(TAG, "LoneWorker settings are loaded");

            // Redraws the foreground indicator and tells clients the current status when the
            // feature and its feedback are on. Otherwise both are cleared.
            if(LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() > 0 && LoneWorkerParameters.getInstance().getLocationIndoorOutdoorFeedbackEnable()) {
                if (indoorOutdoorStatus == STATUS_INDOOR) {
                    ForegroundNotificationManager.getInstance().indoor();
                    sendMessage2Clients(Constant.MSG_STATUS_INDOOR, 0, 0, null);
                } else if (indoorOutdoorStatus == STATUS_OUTDOOR) {
                    ForegroundNotificationManager.getInstance().outdoor();
                    sendMessage2Clients(Constant.MSG_STATUS_OUTDOOR, 0, 0, null);
                } else if (indoorOutdoorStatus == STATUS_UNKNOWN) {
                    ForegroundNotificationManager.getInstance().unknown();
                    sendMessage2Clients(Constant.MSG_STATUS_UNKNOWN, 0, 0, null);
                }
            }
            else {
                ForegroundNotificationManager.getInstance().clear();
                sendMessage2Clients(Constant.MSG_CLEAR_STATUS_INDOOR_OUTDOOR, 0, 0, null);
            }
            // Any countdown from an earlier load is cancelled first, so only one indoor/outdoor
            // reminder runs at a time.
            if(timerIndoorOutdoor != null) {
                timerIndoorOutdoor.cancel();
            }
            if (LoneWorkerParameters.getInstance().getLocationIndoorOutdoorDetectionMode() == 0) {
                indoorOutdoorStatus = STATUS_UNKNOWN;
            } else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 2) {
                if (indoorOutdoorStatus == STATUS_UNKNOWN) {
                    // Displays a pop-up to indicate that the indoor/outdoor status is unknown
                    timerIndoorOutdoor = new CountDownTimer(30000, 30000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            if (indoorOutdoorStatus == STATUS_UNKNOWN) {
                                Intent alertIntent = new Intent(MainService.this, AlertDialogActivity.class);
                                Bundle args = new Bundle();
                                args.putString("title", getResources().getString(R.string.warning));
                                args.putString("message", getResources().getString(R.string.indoor_outdoor_status_unknown) + ". " + getResources().getString(R.string.indicate_indoor_outdoor) + ".");
                                args.putString("button_positive", "OK");
                                args.putInt("msg_button_positive", Constant.MSG_SHOW_MENU);
                                alertIntent.putExtras(args);
                                alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(alertIntent);

                                TonePlayer.play(87);
                                start();
                            } else {
                                timerIndoorOutdoor.cancel();
                            }
                        }
                    }.start();
                }
            } else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 3) {
                if (indoorOutdoorStatus == STATUS_UNKNOWN) { // If no indoor detected
                    // In mode 3 the warning is shown once, 30 s after loading, if no beacon has
                    // set indoor by then, and it does not repeat.
                    timerIndoorOutdoor = new CountDownTimer(30000, 30000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            if (indoorOutdoorStatus == STATUS_UNKNOWN) {
                                Intent alertIntent = new Intent(MainService.this, AlertDialogActivity.class);
                                Bundle args = new Bundle();
                                args.putString("title", getResources().getString(R.string.warning));
                                args.putString("message", getResources().getString(R.string.no_beacon_detected) + ". " + getResources().getString(R.string.get_close_beacon) + ".");
                                args.putString("button_positive", "OK");
                                alertIntent.putExtras(args);
                                alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(alertIntent);
                            }
                        }
                    }.start();
                }
            }

            if (LoneWorkerParameters.getInstance().getIndoorBeaconEnable()) {
                if (beaconLocationManager == null) {
                    beaconLocationManager = new BeaconLocationManager(MainService.this);
                    beaconLocationManager.addListener(MainService.this);
                }
                // Beacon scanning restarts on every load with the current RSSI threshold,
                // averaging and timeout.
                beaconLocationManager.start(500, LoneWorkerParameters.getInstance().getIndoorBeaconRssiThreshold(), LoneWorkerParameters.getInstance().getIndoorBeaconRssiAverage(), LoneWorkerParameters.getInstance().getIndoorBeaconTimeout());
            } else {
                if (beaconLocationManager != null) {
                    beaconLocationManager.removeListener(this);
                    beaconLocationManager.stop();
                    beaconLocationManager = null;
                }
            }

            if (LoneWorkerParameters.getInstance().getIndoorScanInterval() > 0) {
                if (wifiDetector == null) {
                    wifiDetector = new WifiDetector(MainService.this);
                    wifiDetector.addListener(MainService.this);
                }
                // A scan interval above 0 starts Wi-Fi detection with the current filters. An
                // interval of 0 stops it and releases the detector.
                wifiDetector.start(LoneWorkerParameters.getInstance().getIndoorScanInterval(), LoneWorkerParameters.getInstance().getIndoorFilters());
            } else {
                if (wifiDetector != null) {
                    wifiDetector.stop();
                    wifiDetector.removeListener(this);
                    wifiDetector = null;
                }
            }

            if (LoneWorkerParameters.getInstance().getLocationEnable()) {
                // Background tracking runs when either a time or a distance interval is set, but
                // Tracker.start receives only the time interval.
                if (LoneWorkerParameters.getInstance().getLocationTimeInterval() > 0 || LoneWorkerParameters.getInstance().getLocationDistanceInterval() > 0) { // Starts background tracking
                    if (tracker == null) {
                        tracker = new Tracker();
                        tracker.addListener(MainService.this);
                    }
                    if (!tracker.start(LoneWorkerParameters.getInstance().getLocationTimeInterval())) {
                        Log.e(TAG, "Error while starting tracking !");
                    }
                } else {
                    if (tracker != null) {
                        tracker.stop();
                        tracker.removeListener(this);
                        tracker = null;
                    }
                }
            } else {
                if (tracker != null) {
                    tracker.stop();
                    tracker.removeListener(this);
                    tracker = null;
                }
            }
        }
        else if(clazz == MdmParameters.class) {
            Log.i(TAG, "MDM settings are loaded");
            // Blocking uses a comma-separated package list. Any earlier scan timer is cancelled so
            // that only one runs.
            if (!TextUtils.isEmpty(MdmParameters.getInstance().getBlockedPackages())) { // Starts scanning applications to block
                if (timerScanApplication != null) {
                    timerScanApplication.cancel();
                }
                // Long.MAX_VALUE with a 1000 ms interval makes onTick run every second for
                // practical purposes. onFinish restarts it in case it ever ends.
                timerScanApplication = new CountDownTimer(Long.MAX_VALUE, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.i(TAG, "Timer for applications scan is triggered");
                        String packageName = PackageUtil.getForegroundTaskPackageName(MainService.this);
                        if (!packageName.isEmpty()) {
                            try {
                                PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
                                // The list is split on every load tick. "a.b,c.d" blocks exactly
                                // those two names, and a name with a space next to the comma never
                                // matches.
                                String[] packages = MdmParameters.getInstance().getBlockedPackages().split(",");
                                for (String pack : packages) {
                                    if (pack.equals(pi.packageName)) {
                                        // Return to home
                                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                                        startMain.addCategory(Intent.CATEGORY_HOME);
                                        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        startActivity(startMain);
                                        Toast.makeText(MainService.this, R.string.application_not_authorized, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                // Thrown when the foreground package name is not installed. The
                                // tick is then skipped.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        start();
                    }
                }.start();
            } else {
                if (timerScanApplication != null) {
                    timerScanApplication.cancel();
                }
            }

            if(!TextUtils.isEmpty(MdmParameters.getInstance().getPassword())) {
                // unlock runs before the new password is set, so the device policy takes the
                // password from the latest MDM settings.
                DPManager.get(this).unlock();
                DPManager.get(this).setPassword(MdmParameters.getInstance().getPassword());
            }
        }
    }

    @Override
    public void onDataReceived(String data) {
        // Every text from the server link goes to commandParserGprs unchanged.
        commandParserGprs(data);
    }

    @Override
    public void onNotificationsOffDetected() {
        Log.i(TAG, "notifications off from PRO is detected");
        // The payload is this app's package name, telling the server whose notifications were
        // switched off.
        Event event = new Event(Event.NOTIF_OFF, this.getPackageName().getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    @Override
    public void onBatteryLow() {
        Log.i(TAG, "battery is low");

        ForegroundNotificationManager.getInstance().batteryLow();
        sendMessage2Clients(Constant.MSG_LOW_BAT, 0, 0, null);
        // lowBat is what MSG_GET_BAT reports to clients that ask later.
        lowBat = true;
        Event event = new Event(Event.BATT_LOW, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    @Override
    public void onBatteryFull() {
        Log.i(TAG, "battery is full");
        Event event = new Event(Event.BATT_FULL, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    @Override
    public void onBatteryChanged(int level) {
    }

    @Override
    public void onErrorDetected() {
    }

    @Override
    public void onPowerConnected() {
        Log.i(TAG, "Power is connected");

        ForegroundNotificationManager.getInstance().powerOn();
        sendMessage2Clients(Constant.MSG_NO_LOW_BAT, 0, 0, null);
        // Power connected counts as the end of the low-battery state, so lowBat is cleared here
        // rather than on a level change.
        lowBat = false;
        Event event = new Event(Event.BATT_POWER_OK, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    @Override
    public void onPowerDisconnected() {
        Log.i(TAG, "Power is disconnected");

        Event event = new Event(Event.BATT_POWER_NOK, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    @Override
    public void onLocationUpdated(Location location) {
        // Null fixes are ignored, so CurrentLocation keeps the last real position.
        if(location == null) {
            return;
        }

        Log.i(TAG, "new location is detected " + location.getLatitude() + ";" + location.getLongitude() + ";" + location.getTime());

        // Corrects a one hour shift of the GPS time on Titan-1 with Android 4.4.2
        if (Build.MODEL.equals("Titan-1") && Build.VERSION.RELEASE.equals("4.4.2")) {
            if (location.getProvider().equals("gps")) {
                // Adds 3,600,000 ms (one hour) only to fixes from the "gps" provider on the
                // checked model and release. Example: 1,000 ms becomes 3,601,000 ms.
                location.setTime(location.getTime() + 1 * (60 * 60 * 1000));
            }
        }

        // Updates new position, date and accuracy
        CurrentLocation.getInstance().set(location);
    }

    @Override
    public void onLocationProvidersEnabled() {
        Event event = new Event(Event.LOCATION_ON, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();

        // The sound stops only if stopWarningSound finds no other warning condition still active.
        stopWarningSound();
    }

    @Override
    public void onLocationProvidersDisabled() {
        Event event = new Event(Event.LOCATION_OFF, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();

        // The full-screen warning, the client message and the sound are given only when the
        // GPS-off warning is enabled. The LOCATION_OFF event is sent in all cases.
        if(ProParameters.getInstance().getGpsWarningGpsOff()) {
            WarningNotification warningNotification = new WarningNotification();
            warningNotification.showNotificationWithFullScreenIntent(this, getResources().getString(R.string.warning), getResources().getString(R.string.location_disabled) + " !");

            sendMessage2Clients(Constant.MSG_LOCATION_DISABLED, 0, 0, null);

            startWarningSound();
        }
    }

    @Override
    public void onSMSSent() {
        Log.i(TAG, "SMS is sent");
    }

    @Override
    public boolean onSMSReceived(String phone, String data) {
        Log.i(TAG, "SMS is received");
        if (!TextUtils.isEmpty(data) && data.startsWith("ESAFEME#")) {
            data = data.substring(8);

            // Decryption SMS
            boolean isEncrypted = false;
            Date date = new Date();
            // Minutes are rounded down to tens through integer division. Minute 47 gives 47/10 =
            // 4, times 10 = 40, so "40". Minute 5 gives "00". The key therefore changes every ten
            // minutes.
            String mam = String.format(Locale.US, "%02d", Math.round(Integer.parseInt(new SimpleDateFormat("m").format(date.getTime()))/10) * 10);
            String password = "";

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The key concatenates two fixed parts, the registration id, the GMT hour as
            // yyyyMMddHH and the ten-minute value. Sender and receiver must fall in the same
            // ten-minute window for decryption to succeed.
            password = "KEY_PREFIX" + Preferences.getRegistrationId() + "KEY_SUFFIX" + simpleDateFormat.format(date.getTime()) + mam;

            try {
                // Decryption with a dynamic password based on the time
                AESCrypt aesCrypt = new AESCrypt(password);
                // If decryption throws, data keeps the undecrypted text and isEncrypted stays
                // false. commandParserSms then runs only the commands allowed without encryption.
                data = aesCrypt.decrypt(data);
                isEncrypted = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Splits on '#' and passes each piece to commandParserSms. Example: "ALERT=hi#STOP"
            // gives "ALERT=hi", then "STOP".
            while (!data.equals("")) {
                String singleCommand = "";
                int cPos = data.indexOf('#');
                if (cPos != -1) {
                    singleCommand = data.substring(0, cPos);
                    data = data.replace(singleCommand + "#", "");
                } else {
                    singleCommand = data;
                    data = "";
                }
                // Some commands are applied only if the decryption is successful
                commandParserSms(singleCommand, isEncrypted);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTagDetected(String tagUuid) {
        Log.i(TAG, "tag id=" + tagUuid + " is detected");

        long sysDate = new Date().getTime();
        Event tagEvent = new Event(Event.TAG, tagUuid.getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        // The tag event is sent only when GPRS reporting is enabled. The tone, toast and broadcast
        // happen either way.
        if(ProParameters.getInstance(MainService.this).getReportingGprs()) {
            if(LoneWorkerParameters.getInstance(MainService.this).getSendLastTagOnly()) {
                tagEvent.sendLastTagOnly();
            }
            else {
                tagEvent.send();
            }
        }
        // Tone 25, the toast and the ACTION_TAG_DETECTED broadcast give local feedback with the
        // tag id and the detection time.
        TonePlayer.play(25);
        Toast.makeText(this, R.string.tag_detected, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(ACTION_TAG_DETECTED);
        intent.putExtra("id", tagUuid);
        intent.putExtra("date", sysDate);
        sendBroadcast(intent);
    }

    @Override
    public void onTrackDetected() {
        Log.i(TAG, "Track is detected");

        // Each detection from the background tracker sends the current CurrentLocation fix as a
        // POSITION event.
        Event localizeEvent = new Event(Event.POSITION, "".getBytes(), (new Date().getTime()), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        localizeEvent.send();
    }

    @Override
    public void onTrackEnded() {
        Log.i(TAG, "Track is ended");
    }

    @Override
    public void onPtiStarted() {
        Log.i(TAG, "PTI is started");

        ForegroundNotificationManager.getInstance().ptiOn();
        // The PTI flag is stored so that the after-boot policy 2 can restart PTI next time.
        Preferences.setPtiStatus(true);
        sendMessage2Clients(Constant.MSG_PTI_STARTED, 0, 0, null);
        Event event = new Event(Event.START, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();

        // Listens to the accessibility service status
        (accessibilityServiceStatusListener = new AccessibilityServiceStatusListener(this)).listen(new AccessibilityServiceStatusListener.IAccessibilityServiceStatusListener() {
            @Override
            public void onAccessibilityServiceEnabled() {
                // Stop warning sound if it is enabled
                stopWarningSound();
            }

            @Override
            public void onAccessibilityServiceDisabled() {
                // A disabled but available service warns here. The unavailable case warns in
                // onAccessibilityServiceUnavailable, so each state warns once.
                if(accessibilityServiceStatusListener.isAccessibilityServiceAvailable()) {
                    WarningNotification warningNotification = new WarningNotification();
                    warningNotification.showNotificationWithFullScreenIntent(MainService.this, getResources().getString(R.string.warning), getResources().getString(R.string.error_access_service) + " !");

                    sendMessage2Clients(Constant.MSG_ERROR_ACCESS_SERVICE, 0, 0, null);

                    startWarningSound();
                }
            }

            @Override
            public void onAccessibilityServiceAvailable() {
               // Stop warning sound if it is enabled
               stopWarningSound();
            }

            @Override
            public void onAccessibilityServiceUnavailable() {
                WarningNotification warningNotification = new WarningNotification();
                warningNotification.showNotificationWithFullScreenIntent(MainService.this, getResources().getString(R.string.warning), getResources().getString(R.string.error_access_service) + " !");

                sendMessage2Clients(Constant.MSG_ERROR_ACCESS_SERVICE, 0, 0, null);

                startWarningSound();
            }
        });

        (powerSaveListener = new PowerSaveListener(this)).listen(new PowerSaveListener.IPowerSaveListener() {
            @Override
            public void onPowerSaveModeEnabled() {
                WarningNotification warningNotification = new WarningNotification();
                warningNotification.showNotificationWithFullScreenIntent(MainService.this, getResources().getString(R.string.warning), getResources().getString(R.string.power_save_mode_activated) + " !");

                sendMessage2Clients(Constant.MSG_POWER_SAVE_MODE, 0, 0, null);

                startWarningSound();
            }

            @Override
            public void onPowerSaveModeDisabled() {
                // Stop warning sound if it is enabled
                stopWarningSound();
            }

            // The whitelist warning applies only on the one manufacturer named in the check, and
            // elsewhere this callback does nothing.
            @Override
            public void onBatteryOptimizationsList() {
                // Checks its presence in "List of applications that are not optimized" on Xiaomi
                if (Build.MANUFACTURER.equals("Xiaomi")) {
                    WarningNotification warningNotification = new WarningNotification();
                    warningNotification.showNotificationWithFullScreenIntent(MainService.this, getResources().getString(R.string.warning), getResources().getString(R.string.background_activity_not_allowed) + " !");

                    sendMessage2Clients(Constant.MSG_APP_POWER_SAVE_WHITELIST, 0, 0, null);

                    startWarningSound();
                }
            }

            @Override
            public void onNotOnBatteryOptimizationsList() {
                // Stop warning sound if it is enabled
                if (Build.MANUFACTURER.equals("Xiaomi")) {
                    stopWarningSound();
                }
            }
        });
    }

    @Override
    public void onPtiStopped() {
        Log.i(TAG, "PTI is stopped");

        ForegroundNotificationManager.getInstance().ptiOff();
        Preferences.setPtiStatus(false);
        sendMessage2Clients(Constant.MSG_PTI_STOPPED, 0, 0, null);
        Event event = new Event(Event.STOP, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();

        // Accelerometer logging belongs to a PTI session and stops with it, clearing the logger.
        if(accelerometer != null) {
            accelerometer.stopListen();
            accelerometer = null;
            accLogger = null;
        }

        if(accessibilityServiceStatusListener != null) {
            accessibilityServiceStatusListener.unlisten();
            accessibilityServiceStatusListener = null;
        }

        if(powerSaveListener != null) {
            powerSaveListener.unlisten();
            powerSaveListener = null;
        }

        // The sound stops only if the remaining checks in stopWarningSound pass. The listeners
        // above are already released, so their checks are skipped.
        stopWarningSound();
    }

    @Override
    public void onSosDetected(Sos type) {
        Log.i(TAG, "SOS " + type + " is detected");

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // As with MSG_SOS, an SOS during a call is dropped completely.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Refused if phone is in usage (Call in progress)
            return;
        }

        // Shake and cardiac SOS always go through a prealarm first. Screen SOS and the other
        // origin checked here do so only when their own prealarm setting is on. Any other origin
        // raises the alarm at once below.
        if((type == Sos.SHAKE) || ((type == Sos.SCREEN) && LoneWorkerParameters.getInstance().getScreenSosPrealarm()) || ((type == Sos.CARDIAC)) || ((type == Sos.ESAFEME_SOS) && LoneWorkerParameters.getInstance().getEsafemeSosPrealarm())) {
            startPrealarmSos(type);
        } else {
            if (LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconEnable()) {
                Intent intent = new Intent("com.miverel.esafemepro.START_SOUND_BEACON");
                intent.putExtra("id", RawSoundFiles.get(LoneWorkerParameters.getInstance(getApplicationContext()).getSoundBeaconSound()));
                sendBroadcast(intent);
            }
            if (LoneWorkerParameters.getInstance(getApplicationContext()).getButtonSosVibrator()) {
                vibrate(1500);
            }
            if ((LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmEnable()) || (!LoneWorkerParameters.getInstance(getApplicationContext()).getAlarmPhoneNumber().equals(""))) {
                if(ptiController != null) {
                    ptiController.startModeAlarmSos();
                }
            }
            if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText())) {
                Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText(), Toast.LENGTH_SHORT).show();
                if(speaker != null) {
                    speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getSosAlarmText());
                }
            }

            long sysDate = (new Date()).getTime();
            Event event = new Event(Event.SOS, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            event.setPriority(1);
            event.send();

            // The origin name is sent as "SOS=<type>" with the same time and priority as the SOS
            // event.
            if (!TextUtils.isEmpty(type.toString())) {
                Event eventOrigin = new Event(Event.DATA, ("SOS=" + type.toString()).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                eventOrigin.setPriority(1);
                eventOrigin.send();
            }
            ModeAlarmInfo.getInstance().setType(Event.SOS);
            ModeAlarmInfo.getInstance().setSysDate(sysDate);
        }
    }

    /**
     * Starts the cancellable countdown before an SOS is confirmed. Detection is suspended, a
     * PREALARM_SOS event is sent, and START_PREALARM is broadcast with the display, sound and
     * flash options. MSG_SOS is passed under "msg_timeout". The MSG_SOS case of
     * IncomingHandlerCallback is the confirmed-SOS path, and MSG_PREALARM_STOPPED resumes
     * detection.
     */
    public void startPrealarmSos(Sos type) {
        // Suspends immobility, tag and GPS track detection
        if(ptiController != null) {
            ptiController.startSuspend();
        }

        // Creates an event
        Event event = new Event(Event.PREALARM_SOS, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();

        Bundle args = new Bundle();
        args.putString("title_text", getResources().getString(R.string.sos_detected));
        args.putString("message_text", getResources().getString(R.string.alert_in));
        args.putString("slider1_text", getResources().getString(R.string.cancel));
        args.putBoolean("show_circle_progress", true);
        args.putInt("timeout", LoneWorkerParameters.getInstance(MainService.this).getPrealarmDuration());
        args.putInt("volume", LoneWorkerParameters.getInstance(MainService.this).getPrealarmVolume());
        // A sound id is added only when the prealarm sound setting is above 0. RawSoundFiles maps
        // that setting to a resource.
        if(LoneWorkerParameters.getInstance(MainService.this).getPrealarmSound() > 0) {
            args.putInt("sound", RawSoundFiles.get(LoneWorkerParameters.getInstance(MainService.this).getPrealarmSound()));
        }
        args.putBoolean("vibrator", LoneWorkerParameters.getInstance(MainService.this).getPrealarmVibrator());
        args.putBoolean("flash_camera", LoneWorkerParameters.getInstance(MainService.this).getPrealarmFlash());
        args.putBoolean("flash_screen", true);
        args.putInt("msg_timeout", Constant.MSG_SOS);
        // The SOS origin travels with the prealarm as "metadata".
        args.putString("metadata", type.toString());

        Intent intent = new Intent("com.miverel.esafemepro.START_PREALARM");
        intent.putExtras(args);
        sendBroadcast(intent);
    }

    @Override
    public void onFallDetected() {
        Log.i(TAG, "Fall is detected");

        // Suspends immobility, tag and GPS track detection
        if(ptiController != null) {
            ptiController.startSuspend();
        }

        // Creates an event
        Event event = new Event(Event.PREALARM_FALL, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();

        Bundle args = new Bundle();
        args.putString("title_text", getResources().getString(R.string.fall_detected));
        args.putString("message_text", getResources().getString(R.string.alert_in));
        args.putString("slider1_text", getResources().getString(R.string.cancel));
        args.putBoolean("show_circle_progress", true);
        args.putInt("timeout", LoneWorkerParameters.getInstance(MainService.this).getPrealarmDuration());
        args.putInt("volume", LoneWorkerParameters.getInstance(MainService.this).getPrealarmVolume());
        if(LoneWorkerParameters.getInstance(MainService.this).getPrealarmSound() > 0) {
            args.putInt("sound", RawSoundFiles.get(LoneWorkerParameters.getInstance(MainService.this).getPrealarmSound()));
        }
        args.putBoolean("vibrator", LoneWorkerParameters.getInstance(MainService.this).getPrealarmVibrator());
        args.putBoolean("flash_camera", LoneWorkerParameters.getInstance(MainService.this).getPrealarmFlash());
        args.putBoolean("flash_screen", true);
        args.putInt("msg_timeout", Constant.MSG_FALL);

        Intent intent = new Intent("com.miverel.esafemepro.START_PREALARM");
        intent.putExtras(args);
        sendBroadcast(intent);
    }

    @Override
    public void onImmobilityDetected() {
        Log.i(TAG, "Immobility is detected");

        // Suspends immobility, tag and GPS track detection
        if(ptiController != null) {
            ptiController.startSuspend();
        }

        // Creates an event
        Event event = new Event(Event.PREALARM_IMMOBILITY, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();

        Bundle args = new Bundle();
        args.putString("title_text", getResources().getString(R.string.immobility_detected));
        args.putString("message_text", getResources().getString(R.string.alert_in));
        args.putString("slider1_text", getResources().getString(R.string.cancel));
        args.putBoolean("show_circle_progress", true);
        args.putInt("timeout", LoneWorkerParameters.getInstance(MainService.this).getPrealarmDuration());
        args.putInt("volume", LoneWorkerParameters.getInstance(MainService.this).getPrealarmVolume());
        if(LoneWorkerParameters.getInstance(MainService.this).getPrealarmSound() > 0) {
            args.putInt("sound", RawSoundFiles.get(LoneWorkerParameters.getInstance(MainService.this).getPrealarmSound()));
        }
        args.putBoolean("vibrator", LoneWorkerParameters.getInstance(MainService.this).getPrealarmVibrator());
        args.putBoolean("flash_camera", LoneWorkerParameters.getInstance(MainService.this).getPrealarmFlash());
        args.putBoolean("flash_screen", true);
        args.putInt("msg_timeout", Constant.MSG_IMMOBILITY);

        Intent intent = new Intent("com.miverel.esafemepro.START_PREALARM");
        intent.putExtras(args);
        sendBroadcast(intent);
    }

    @Override
    public void onMedallionLowBat() {
        Log.i(TAG, "Medallion low battery is detected");

        // Creates an event
        Event event = new Event(Event.BATT_LOW_MEDAL, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    @Override
    public void onMedallionConnected() {
        // A reconnected medallion stops the sound only if stopWarningSound finds the other
        // conditions clear, including the smartband.
        stopWarningSound();
    }

    @Override
    public void onMedallionDisconnected() {
        Log.i(TAG, "Medallion is disconnected");

        WarningNotification warningNotification = new WarningNotification();
        // A full-screen warning, a client message and a warning sound are raised together. The
        // sound lasts until the medallion reconnects or is stopped by MSG_STOP_MEDALLION.
        warningNotification.showNotificationWithFullScreenIntent(MainService.this, getResources().getString(R.string.warning), getResources().getString(R.string.medallion_disconnected) + " !");

        sendMessage2Clients(Constant.MSG_MEDALLION_LOST, 0, 0, null);

        startWarningSound();
    }

    @Override
    public void onESafeMeTimerStarted() {
        Log.i(TAG, "Timer from eSafeMe TIMER is started");

        // Reports the start as APP_TIMER_START without changing the local timer field.
        Event event = new Event(Event.APP_TIMER_START, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    @Override
    public void onGeofenceOutDetected() {
        Log.i(TAG, "Geofence OUT is detected");

        // The spoken and toast text is optional. The ZONE_OUT event is sent even when the text is
        // empty.
        if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmTextOut())) {
            Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmTextOut(), Toast.LENGTH_SHORT).show();
            if(speaker != null) {
                speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmTextOut());
            }
        }
        Event event = new Event(Event.ZONE_OUT, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    @Override
    public void onGeofenceInDetected() {
        Log.i(TAG, "Geofence IN is detected");

        if (!TextUtils.isEmpty(LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmText())) {
            Toast.makeText(getApplicationContext(), LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmText(), Toast.LENGTH_SHORT).show();
            if(speaker != null) {
                speaker.speak(LoneWorkerParameters.getInstance(getApplicationContext()).getGeofenceAlarmText());
            }
        }
        Event event = new Event(Event.ZONE_IN, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
        event.send();
    }

    /**
     * Seconds left on the PTI timer, 0 when idle. It is updated by the timer callbacks, reported
     * by MSG_GET_TIMER and blocks MSG_EXIT_APP while above 0.
     */
    private int timer = 0;
    @Override
    public void onTimerStarted(int interval) {
        Log.i(TAG, "Timer is started for " + interval + " minutes");

        // The interval arrives in minutes and is stored in seconds. Example: 15 minutes gives 900.
        timer = interval * 60;
        sendMessage2Clients(Constant.MSG_TIMER_STARTED, timer, 0, null);
    }

    @Override
    public void onTimerStopped() {
        Log.i(TAG, "Timer is stopped");

        timer = 0;
        sendMessage2Clients(Constant.MSG_TIMER_STOPPED, 0, 0, null);
    }

    @Override
    public void onTimerUpdated(int remaining) {
        Log.i(TAG, "Timer is decremented by 1s, alarm in " + remaining + "s");

        // Each update replaces the stored value with the controller's remaining seconds, and
        // clients get it in arg1.
        timer = remaining;
        sendMessage2Clients(Constant.MSG_TIMER, remaining, 0, null);
    }

    @Override
    public void onTimerElapsed() {
        // Ends timer
        timer = 0;
        if(ptiController != null) {
            ptiController.stopTimer();
        }

        Bundle args = new Bundle();
        args.putString("title_text", getResources().getString(R.string.end_of_timer));
        args.putString("message_text", getResources().getString(R.string.alert_in));
        args.putString("slider1_text", getResources().getString(R.string.cancel));
        args.putBoolean("show_circle_progress", true);
        // The timer prealarm duration is multiplied by 60. A setting of 2 gives a timeout value of
        // 120.
        args.putInt("timeout", LoneWorkerParameters.getInstance().getTimerPrealarmDuration() * 60);
        args.putInt("volume", LoneWorkerParameters.getInstance(MainService.this).getPrealarmVolume());
        if (LoneWorkerParameters.getInstance(MainService.this).getPrealarmSound() > 0) {
            args.putInt("sound", RawSoundFiles.get(LoneWorkerParameters.getInstance(MainService.this).getPrealarmSound()));
        }
        args.putBoolean("vibrator", LoneWorkerParameters.getInstance(MainService.this).getPrealarmVibrator());
        args.putBoolean("flash_camera", LoneWorkerParameters.getInstance(MainService.this).getPrealarmFlash());
        args.putBoolean("flash_screen", true);
        // Sliding to confirm sends MSG_TIMER_ACK and a timeout sends MSG_TIMER_NACK. Both are
        // turned into events by IncomingHandlerCallback.
        args.putInt("msg_slide_complete", Constant.MSG_TIMER_ACK);
        args.putInt("msg_timeout", Constant.MSG_TIMER_NACK);

        Intent intent = new Intent("com.miverel.esafemepro.START_PREALARM");
        intent.putExtras(args);
        sendBroadcast(intent);
    }

    @Override
    public void onModeAlarmStopped(String stopWith) {
        sendMessage2Clients(Constant.MSG_MODE_ALARM_STOPPED, 0, 0, null);

        // The stop is reported to the server only when the finished-alarm-screen setting is on.
        // Clients are told in all cases.
        if(LoneWorkerParameters.getInstance().getAlarmFinishedAlarmScreen()) {
            long sysDate = (new Date()).getTime();
            Event event = new Event(Event.ALARM_STOP, "".getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            event.send();

            try {
                // The alarm start time recorded in ModeAlarmInfo is formatted as 14-digit UTC
                // yyyyMMddHHmmss.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String dateUtc = simpleDateFormat.format(ModeAlarmInfo.getInstance().getSysDate());

                // Payload: "EVENTSRC=<licence>,<alarm type>,<UTC start>,<reason>". The reason is
                // whatever the stopper passed, such as "slider", "slider,false_alarm" or "remote".
                Event eventAlarmInfo = new Event(Event.DATA, ("EVENTSRC=" + Preferences.getLicence() + "," + ModeAlarmInfo.getInstance().getType() + "," + dateUtc + "," + stopWith).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                eventAlarmInfo.send();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSmartbandConnected() {
        stopWarningSound();
    }

    @Override
    public void onSmartbandLost() {
        WarningNotification warningNotification = new WarningNotification();
        warningNotification.showNotificationWithFullScreenIntent(MainService.this, getResources().getString(R.string.warning), getResources().getString(R.string.smartband_disconnected) + " !");

        sendMessage2Clients(Constant.MSG_SMARTBAND_LOST, 0, 0, null);

        startWarningSound();
    }

    /**
     * The last beacon reported by the beacon manager, or null. It lets repeated reports of the
     * same UUID be ignored, supplies the id for BP1 indoor and NO_BEACON, and holds the last
     * battery level sent.
     */
    private Beacon nearestBeacon = null;

    @Override
    public void onLocationUpdated(String uuid) {
        if(TextUtils.isEmpty(uuid)) {
            return;
        }

        // A repeat of the current nearest beacon sends nothing, so each beacon change produces one
        // report.
        if ((nearestBeacon != null) && (uuid.equals(nearestBeacon.getUuid()))) {
            return;
        }

        // Beacon ids are shown and sent as "B" followed by the UUID from index 9 onward, so the
        // UUID must have at least 9 characters.
        Log.i(TAG, "New beacon location B" + uuid.substring(9));

        nearestBeacon = new Beacon();
        nearestBeacon.setUuid(uuid);

        Event beaconEvent = null;
        Event indoorEvent = null;
        long sysDate = (new Date()).getTime();
        // Per detection mode: 0 always sends the TAG event, 1 only while indoor, 2 only while the
        // status is known, and 3 first switches an unknown status to indoor and then always sends.
        // The broadcast below goes out in every mode.
        if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 0) // If indoor/outdoor feature is deactivated
        {
            beaconEvent = new Event(Event.TAG, ("B" + uuid.substring(9)).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            if(LoneWorkerParameters.getInstance(MainService.this).getSendLastTagOnly()) {
                beaconEvent.sendLastTagOnly();
            }
            else {
                beaconEvent.send();
            }
        } else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 1) {
            if (indoorOutdoorStatus == STATUS_INDOOR) {
                beaconEvent = new Event(Event.TAG, ("B" + uuid.substring(9)).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                if(LoneWorkerParameters.getInstance(MainService.this).getSendLastTagOnly()) {
                    beaconEvent.sendLastTagOnly();
                }
                else {
                    beaconEvent.send();
                }
            }
        } else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 2) {
            if (indoorOutdoorStatus != STATUS_UNKNOWN) {
                beaconEvent = new Event(Event.TAG, ("B" + uuid.substring(9)).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                if(LoneWorkerParameters.getInstance(MainService.this).getSendLastTagOnly()) {
                    beaconEvent.sendLastTagOnly();
                }
                else {
                    beaconEvent.send();
                }
            }
        } else if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 3) {
            // In mode 3 a beacon sighting is itself the indoor signal. The waiting reminder dialog
            // from onSettingsLoaded is closed through MSG_CLOSE_MESSAGE when feedback is on.
            if (indoorOutdoorStatus == STATUS_UNKNOWN) { // Set state to indoor and sends event
                indoorOutdoorStatus = STATUS_INDOOR;
                indoorEvent = new Event(Event.INDOOR, "".getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                indoorEvent.send();
                if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackEnable()) {
                    ForegroundNotificationManager.getInstance().indoor();
                    sendMessage2Clients(Constant.MSG_STATUS_INDOOR, 0, 0, null);
                    sendMessage2Clients(Constant.MSG_CLOSE_MESSAGE, 0, 0, null);
                }
            }
            beaconEvent = new Event(Event.TAG, ("B" + uuid.substring(9)).getBytes(), sysDate, 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            if(LoneWorkerParameters.getInstance(MainService.this).getSendLastTagOnly()) {
                beaconEvent.sendLastTagOnly();
            }
            else {
                beaconEvent.send();
            }
        }
        Intent intent = new Intent(ACTION_TAG_DETECTED);
        intent.putExtra("id", "B" + uuid.substring(9));
        intent.putExtra("date", sysDate);
        sendBroadcast(intent);
    }

    @Override
    public void onBatteryLevelUpdated(String uuid, int level) {
        if(TextUtils.isEmpty(uuid)) {
            return;
        }

        Log.i(TAG, "Update of battery level " + level + "% for beacon B" + uuid.substring(9));
        // Only the current nearest beacon is tracked, and only a change of level is sent. Example:
        // from -1 to 80 sends "B<id>:80", while a second 80 sends nothing.
        if (nearestBeacon != null) {
            if (uuid.equals(nearestBeacon.getUuid())) {
                if (level != nearestBeacon.getBatteryLevel()) {
                    nearestBeacon.setBatteryLevel(level);

                    // In mode 1 the level is sent only while indoor. The other modes send it
                    // regardless of status.
                    if (LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorDetectionMode() == 1) {
                        if (indoorOutdoorStatus == STATUS_INDOOR) {
                            Event beaconEvent = new Event(Event.TAG, ("B" + uuid.substring(9) + ":" + level).getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                            beaconEvent.send();
                        }
                    } else {
                        Event beaconEvent = new Event(Event.TAG, ("B" + uuid.substring(9) + ":" + level).getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
                        beaconEvent.send();
                    }
                }
            }
        }
    }

    @Override
    public void onNoBeaconDetected() {
        Log.i(TAG, "No more beacons detected");
        // With the no-beacon event enabled, the last beacon id (or empty text if none) is reported
        // and nearestBeacon is cleared, so the next sighting counts as new. With the setting off,
        // nearestBeacon is kept.
        if(LoneWorkerParameters.getInstance(MainService.this).getIndoorBeaconEventNoBeacon()) {
            String content = "";
            if (nearestBeacon != null) {
                content = "B" + nearestBeacon.getUuid().substring(9);
            }
            Event beaconEvent = new Event(Event.NO_BEACON, content.getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            beaconEvent.send();
            nearestBeacon = null;
        }
    }

    @Override
    public void onWifiDetected(String bssid) {
        Log.i(TAG, "New hotspot WIFI is detected");

        // The raw BSSID is kept for MSG_GET_WIFI_BSSID and pushed to clients at once.
        wifiBssid = bssid;
        sendMessage2Clients(Constant.MSG_WIFI_BSSID, 0, 0, wifiBssid);
        bssid = bssid.replaceAll(":", "");
        // Example: "AA:BB:CC:DD:EE:FF" loses its colons to give 12 characters, and substring(4)
        // sends the last 8, "CCDDEEFF", as the tag.
        if (bssid.length() == 12) { // Ignore if BSSID size is not 12 at the end of filtering
            Event tagEvent = new Event(Event.TAG, bssid.substring(4).getBytes(), (new Date()).getTime(), 0, CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(), (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(), CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            if (LoneWorkerParameters.getInstance(MainService.this).getSendLastTagOnly()) {
                tagEvent.sendLastTagOnly();
            } else {
                tagEvent.send();
            }
        }
    }

    @Override
    public void onWifiEnabled() {
        // An empty MSG_ERROR text tells clients to clear the Wi-Fi error shown by onWifiDisabled.
        sendMessage2Clients(Constant.MSG_ERROR, 0, 0, "");
    }

    @Override
    public void onWifiDisabled() {
        Toast.makeText(App.getContext(), getResources().getString(R.string.wifi_not_enabled), Toast.LENGTH_LONG).show();
        sendMessage2Clients(Constant.MSG_ERROR, 0, 0, getResources().getString(R.string.wifi_not_enabled));
    }

    @Override
    public void onDataConnected() {
        Log.i(TAG, "Data connected");

        // On each reconnection the service asks for the count of stored events, delivered to
        // ComProtocolManager's event handler receiver.
        getEventsCount();

        // Spoken and vibrating feedback is given only while a PTI controller exists and monitoring
        // is enabled. The event count above runs in all cases.
        if((ptiController != null) && LoneWorkerParameters.getInstance().getDataNetworkMonitoringEnable()) {
            if(speaker != null) {
                speaker.speak(LoneWorkerParameters.getInstance().getDataNetworkMonitoringConnectText());
            }
            if(LoneWorkerParameters.getInstance().getDataNetworkMonitoringVibrator()) {
                vibrate(1500);
            }
        }
    }

    @Override
    public void onDataDisconnected() {
        Log.i(TAG, "Data disconnected");

        if((ptiController != null) && LoneWorkerParameters.getInstance().getDataNetworkMonitoringEnable()) {
            if(speaker != null) {
                speaker.speak(LoneWorkerParameters.getInstance().getDataNetworkMonitoringLostText());
            }
            if(LoneWorkerParameters.getInstance().getDataNetworkMonitoringVibrator()) {
                vibrate(1500);
            }
        }
    }

    @Override
    public void onPushAlarmsLoaded(ArrayList<PushAlarm> pushAlarms) {

    }

    @Override
    public void onPushAlarmLoaded(PushAlarm pushAlarm) {
        if(pushAlarm != null) {
            Log.i(TAG, "push alarm loaded from database push alarms table");
            Bundle args = new Bundle();
            args.putString("title_text", pushAlarm.getTitleText());
            args.putInt("title_color", pushAlarm.getTitleColor());
            args.putInt("title_background", pushAlarm.getTitleBackground());
            args.putFloat("title_size", pushAlarm.getTitleSize());
            args.putInt("title_style", pushAlarm.getTitleStyle());
            args.putString("message_text", pushAlarm.getMessageText());
            args.putInt("message_color", pushAlarm.getMessageColor());
            args.putInt("message_background", pushAlarm.getMessageBackground());
            args.putFloat("message_size", pushAlarm.getMessageSize());
            args.putInt("message_style", pushAlarm.getMessageStyle());
            args.putString("slider1_text", pushAlarm.getButtonAckText());
            args.putInt("slider1_color", pushAlarm.getButtonAckColor());
            args.putInt("slider1_background", pushAlarm.getButtonAckBackground());
            args.putString("slider2_text", pushAlarm.getButtonNackText());
            args.putInt("slider2_color", pushAlarm.getButtonNackColor());
            args.putInt("slider2_background", pushAlarm.getButtonNackBackground());
            args.putInt("timeout", pushAlarm.getDuration());
            args.putInt("volume", pushAlarm.getVolume());
            args.putInt("sound", pushAlarm.getSound());
            args.putBoolean("vibrator", pushAlarm.isVibrator());
            args.putBoolean("flash_camera", pushAlarm.isFlashCamera());
            args.putBoolean("flash_screen", pushAlarm.isFlashScreen());
            args.putBoolean("button_mute", pushAlarm.isButtonMute());
            args.putInt("button_mute_background", pushAlarm.getButtonMuteBackground());
            args.putInt("button_mute_icon_color", pushAlarm.getButtonMuteIconColor());
            args.putInt("button_map_background", pushAlarm.getButtonMapBackground());
            args.putInt("button_map_icon_color", pushAlarm.getButtonMapIconColor());
            args.putBoolean("show_circle_progress", false);
            args.putInt("msg_slide_complete", Constant.MSG_PUSH_ACK);
            // Both the second slider and the timeout answer with MSG_PUSH_NACK. The first slider
            // answers MSG_PUSH_ACK.
            args.putInt("msg_slide_complete2", Constant.MSG_PUSH_NACK);
            args.putInt("msg_timeout", Constant.MSG_PUSH_NACK);
            args.putString("metadata", pushAlarm.getMetadata());
            args.putBoolean("indoor", pushAlarm.isIndoor());
            // The database id travels with the screen and comes back in the ack/nack Bundle, so
            // the right row is marked handled.
            args.putInt("id", pushAlarm.getId());

            Intent intent = new Intent("com.miverel.esafemepro.START_PREALARM");
            intent.putExtras(args);
            sendBroadcast(intent);
        }
        else {
            Log.i(TAG, "No push alarm loaded");
            if(alarmCheckPushAlarms != null) {
                alarmCheckPushAlarms.cancel(MainService.this);
                alarmCheckPushAlarms = null;
            }
        }
    }

    @Override
    public void onPushAlarmsDeleted() {

    }

    @Override
    public void onPushAlarmSaved() {
        Log.i(TAG, "push alarm saved in database");
        // Each save loads the oldest pending alarm right away, rather than waiting for the
        // 5-second poll.
        PushAlarmHandler.loadPushAlarm(MainService.this, pushAlarmHandlerReceiver);
    }

    @Override
    public void onPushAlarmAck() {
        Log.i(TAG, "push alarm ack in database");
        // After an acknowledgement the next pending alarm is loaded, so queued alarms are shown
        // one after another.
        PushAlarmHandler.loadPushAlarm(MainService.this, pushAlarmHandlerReceiver);
    }

    @Override
    public void onPushAlarmError() {
        Log.i(TAG, "push alarm database error");
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        Log.i(TAG, "MQTT server connected");
        if(mqttHelper != null) {
            mqttHelper.subscribe("S2D/" + ProParameters.getInstance().getMqttUser() + "/" + Preferences.getLicence() + "/#");
        }
        // Sends a ping to the MQTT server every 30s
        if(timerPingMqtt != null) {
            timerPingMqtt.cancel();
        }
        // Long.MAX_VALUE with a 30000 ms interval sends an empty message to the ACK topic every 30
        // s until connectionLost or settings cancel it.
        timerPingMqtt = new CountDownTimer(Long.MAX_VALUE, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if(mqttHelper != null) {
                    mqttHelper.sendMsg("", "D2S/" + ProParameters.getInstance().getMqttUser() + "/" + Preferences.getLicence() + "/ESAFEMEPRO/ACK");
                }
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Ping timer started in connectComplete. It is cancelled on connection loss, when MQTT
     * settings are cleared, and in onDestroy.
     */
    private CountDownTimer timerPingMqtt;
    @Override
    public void connectionLost(Throwable throwable) {
        Log.i(TAG, "MQTT server connection lost");

        if(timerPingMqtt != null) {
            timerPingMqtt.cancel();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String msg = new String(message.getPayload());
        Log.i(TAG, "message received from MQTT server: " + msg);

        try {
            JSONObject json = new JSONObject(msg);
            String pushId = json.optString("PushId");
            if(!pushId.isEmpty()) {
                RemoteMessageParser remoteMessageParser = new RemoteMessageParser();
                remoteMessageParser.parse(MainService.this, json);

                if(mqttHelper != null) {
                    mqttHelper.sendMsg(pushId, "D2S/" + ProParameters.getInstance().getMqttUser() + "/" + Preferences.getLicence() + "/ESAFEMEPRO/ACK");
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        Log.i(TAG, "MQTT delivery message completed");
    }

    /**
     * Last BSSID seen by the Wi-Fi detector, or "" before any.
     */
    private String wifiBssid = ""; // sent to the clients on request

    private ShutdownReceiver shutdownReceiver;
    private PluginReceiver pluginReceiver;
    private PushReceiver pushReceiver;
    private ScreenOnReceiver screenOnReceiver;
    private PackageReceiver packageReceiver;
    private PushAlarmHandlerReceiver pushAlarmHandlerReceiver;
    private NotificationsMonitor notifsMonitor;
    private SMSManager smsManager;
    private BatteryMonitor batteryMonitor;
    /**
     * Null while PTI is off. Most alarm, timer and status paths check it before use.
     */
    private PtiController ptiController;
    private TagDetector tagDetector;
    private LocationManager locationManager;
    private BeaconLocationManager beaconLocationManager;
    private WarningSound warningSound;
    private WifiDetector wifiDetector;
    private DataConnectionListener dataConnectionListener;
    private Notification notifUnlock;
    private CountDownTimer timerScanApplication;
    private Speaker speaker;
    private CountDownTimer timerIndoorOutdoor;
    /**
     * Values of indoorOutdoorStatus: 1 indoor, 0 outdoor, -1 unknown.
     */
    public static final int STATUS_INDOOR = 1;
    public static final int STATUS_OUTDOOR = 0;
    public static final int STATUS_UNKNOWN = -1;
    private AccessibilityServiceStatusListener accessibilityServiceStatusListener;
    private PowerSaveListener powerSaveListener;
    private MqttHelper mqttHelper;

    /**
     * Starts unknown. It is changed by the BP1/BP3 buttons, remote push commands and mode-3 beacon
     * sightings, and reset to unknown when detection mode 0 is loaded.
     */
    private int indoorOutdoorStatus = STATUS_UNKNOWN;
    /**
     * Alarm and timer fields are null when not scheduled. cancelAlarms stops each one on destroy.
     */
    private Alarm alarmManageEvent = null;
    private Alarm alarmTest = null;
    private Alarm alarmCheckPushAlarms = null;

    private Tracker tracker;
    private Accelerometer accelerometer;
    private FileLogger accLogger;

    /**
     * True from onBatteryLow until onPowerConnected.
     */
    private boolean lowBat = false;

    /**
     * Returns the key used for the FCM request. It is implemented in the native library loaded by
     * the static block.
     */
    private native String getApiKey();

    /**
     * Registers each receiver only if its field is null, so repeated calls do not register twice.
     * It then loads any pending push alarm through the handler receiver.
     */
    private void registerReceivers() {
        if (packageReceiver == null) {
            packageReceiver = new PackageReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            intentFilter.addDataScheme("package");
            registerReceiver(packageReceiver, intentFilter);
        }
        if (shutdownReceiver == null) {
            shutdownReceiver = new ShutdownReceiver();
            registerReceiver(shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        }
        if (pluginReceiver == null) {
            pluginReceiver = new PluginReceiver();
            IntentFilter intentFilter = new IntentFilter(ACTION_PICTURE);
            intentFilter.addAction(ACTION_TEXT);
            intentFilter.addAction(ACTION_ADDRESS);
            intentFilter.addAction(ACTION_GUARD);
            intentFilter.addAction(ACTION_FORMS);
            intentFilter.addAction(ACTION_MENU_TEST);
            intentFilter.addAction(ACTION_MENU_BP1);
            intentFilter.addAction(ACTION_MENU_BP2);
            intentFilter.addAction(ACTION_MENU_BP3);
            intentFilter.addAction(ACTION_MENU_BP4);
            intentFilter.addAction(ACTION_MENU_BP5);
            intentFilter.addAction(ACTION_MESSENGER_CANCEL_NOTIFS);
            registerReceiver(pluginReceiver, intentFilter);
        }
        if (pushReceiver == null) {
            pushReceiver = new PushReceiver();
            IntentFilter intentFilter = new IntentFilter(ACTION_PUSH_TOKEN);
            intentFilter.addAction(ACTION_PUSH_SYNCHRO);
            intentFilter.addAction(ACTION_PUSH_ALARM);
            intentFilter.addAction(ACTION_PUSH_INDOOR);
            intentFilter.addAction(ACTION_PUSH_OUTDOOR);
            intentFilter.addAction(ACTION_PUSH_STOP_MODE_ALARM_REMOTE);
            // Sent by this app only (Firebase and MQTT messages, admin screen)
            ContextCompat.registerReceiver(this, pushReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (screenOnReceiver == null) {
            screenOnReceiver = new ScreenOnReceiver();
            registerReceiver(screenOnReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
        }
        if (pushAlarmHandlerReceiver == null) {
            // The handler receiver delivers database results on the thread that created it, here
            // the main thread through new Handler().
            pushAlarmHandlerReceiver = new PushAlarmHandlerReceiver(new Handler());
            pushAlarmHandlerReceiver.setListener(this);
        }
        PushAlarmHandler.loadPushAlarm(MainService.this, pushAlarmHandlerReceiver);
    }

    private void unregisterReceivers() {
        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }
        if (pluginReceiver != null) {
            unregisterReceiver(pluginReceiver);
            pluginReceiver = null;
        }
        if (pushReceiver != null) {
            unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }
        if (screenOnReceiver != null) {
            unregisterReceiver(screenOnReceiver);
            screenOnReceiver = null;
        }
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        // The handler receiver is not registered with the system, so only its reference is
        // dropped.
        if (pushAlarmHandlerReceiver != null) {
            pushAlarmHandlerReceiver = null;
        }
    }

    /**
     * Stops every timer and alarm this class can schedule. CountDownTimers are only cancelled, not
     * nulled.
     */
    private void cancelAlarms() {
        if(timerScanApplication != null) {
            timerScanApplication.cancel();
        }

        if (alarmTest != null) {
            alarmTest.cancel(MainService.this);
            alarmTest = null;
        }

        if (alarmManageEvent != null) {
            alarmManageEvent.cancel(MainService.this);
            alarmManageEvent = null;
        }

        if (alarmCheckPushAlarms != null) {
            alarmCheckPushAlarms.cancel(MainService.this);
            alarmCheckPushAlarms = null;
        }

        if (timerPingMqtt != null) {
            timerPingMqtt.cancel();
        }

        if (timerIndoorOutdoor != null) {
            timerIndoorOutdoor.cancel();
        }
    }

    private void startPti() {
        // PTI starts only once LoneWorker settings exist. Otherwise the call does nothing and PTI
        // stays off.
        if(!LoneWorkerParameters.getInstance().exists()) {
            return;
        }

        if(ptiController == null) {
            // The controller is created once, with the locationManager in place at that time, and
            // restarted on later calls.
            ptiController = new PtiController(MainService.this, locationManager);
            ptiController.addListener(MainService.this);
        }
        ptiController.start();
    }

    private void stopPti() {
        if(ptiController != null) {
            ptiController.stop();
            // The controller is released only when it reports itself off after stop, so a
            // controller still on is kept for the next start.
            if(!ptiController.getOn()) {
                ptiController = null;
            }
        }
    }

    private String getIp(String optValue) {
        if (optValue.contains(".") && optValue.contains(":")) {
            return optValue.substring(0, optValue.indexOf(':'));
        } else {
            return "";
        }
    }

    private int getPort(String optValue) {
        if (optValue.contains(":")) {
            optValue = optValue.replace(optValue.substring(0, optValue.indexOf(':')) + ":", "");
            if (optValue.length() > 0) {
                try {
                    return Integer.parseInt(optValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    private void vibrate(long durationInMs) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v != null) {
            // API 26 and later require a VibrationEffect. Older versions use the duration-only
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(durationInMs, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(durationInMs);
            }
        }
    }

    private void getEventsCount()
    {
        // Triggers the event count, with ComProtocolManager's receiver getting the result. It is
        // called periodically by alarmManageEvent and on data reconnection.
        EventHandler.getEventsCount(MainService.this, ComProtocolManager.getInstance().getEventHandlerReceiver());
    }

    private void startWarningSound() {
        // A warning sound index of 0 disables the sound. Each call stores its player in
        // warningSound, which stopWarningSound stops.
        if(ProParameters.getInstance().getWarningSound() > 0) {
            warningSound = new WarningSound();
            warningSound.play(MainService.this, RawSoundFiles.get(ProParameters.getInstance().getWarningSound()));
        }
    }

    /**
     * Stops the shared warning sound only when every active warning condition has cleared:
     * accessibility available and enabled, no power save, whitelisted on the checked manufacturer,
     * location on (or its warning off), and smartband and medallion connected. A check is skipped
     * when its monitor is null.
     */
    private void stopWarningSound() {
        if(accessibilityServiceStatusListener != null) {
            if (!accessibilityServiceStatusListener.isAccessibilityServiceAvailable() || !accessibilityServiceStatusListener.isAccessibilityServiceEnabled()) {
                return;
            }
        }

        if(powerSaveListener != null) {
            if(powerSaveListener.isPowerSaveMode(MainService.this)) {
                return;
            }
        }

        if(powerSaveListener != null) {
            if(!powerSaveListener.isIgnoringBatteryOptimizations(MainService.this)) {
                 // Check its presence in "List of applications that are not optimized" on Xiaomi
                if (Build.MANUFACTURER.equals("Xiaomi")) {
                    return;
                }
            }
        }

        if(locationManager != null) {
            if (!locationManager.isLocationEnabled() && ProParameters.getInstance().getGpsWarningGpsOff()) {
                return;
            }
        }

        if(ptiController != null) {
            if(!ptiController.isSmartbandConnected()) {
                return;
            }
        }

        if(ptiController != null) {
            if(!ptiController.isMedallionConnected()) {
                return;
            }
        }

        if(warningSound != null) {
            warningSound.stop();
        }
    }

    static {
        // Loads the native library behind getApiKey when the class is first loaded, before any
        // instance calls it.
        System.loadLibrary("keys");
    }
}
