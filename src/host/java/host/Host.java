package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.services.MainAccessService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's part as the phone's host: launches activities and services the app starts, hands bound services
 * their binders, delivers activity results, and shows what the screen holds. Used by the start and by the tests.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    public final List<Activity> activities = new ArrayList<>();
    public final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Intent, Object[]> forResult = new HashMap<>();
    /** Screens outside the app it opened (settings, store...), last one last. */
    public final List<Intent> outside = new ArrayList<>();
    private int startId;
    /** The phone's accelerometer, SensorManager's default one. */
    public final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private int plugged = -1;

    static {
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }

    public Host() {
        freshProcess();
        // the phone's sounds (app resources, ringtones): each plays for a second
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        battery(80, 0);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // services the app only binds: Android creates them on the bind
        service(org.eclipse.paho.android.service.MqttService.class, new Intent());
        service(com.miverel.esafemepro.ble.BluetoothLEService.class, new Intent());
    }

    /** App classes holding process-wide state in static fields (singletons, the server's time, a tone generator...). */
    private static final String[] PROCESS_STATE = {"managers.ComProtocolManager", "managers.ForegroundNotificationManager",
            "models.LoneWorkerParameters", "models.ModeAlarmInfo", "models.MamParameters", "models.Licenses", "models.CurrentLocation",
            "models.MdmParameters", "models.ScalesParameters", "models.MenuParameters", "models.ProParameters", "services.MainService",
            "managers.indoor.BeaconReceiver", "utils.WarningSound", "utils.TonePlayer"};

    /**
     * Android runs each start of the app in a new process; Robolectric keeps the app's classes loaded from one test to
     * the next, so what an earlier run left in static fields (a socket to a closed server, settings of another run) is
     * let go here, as a new process would start without it.
     */
    public static void freshProcess() {
        for (String name : PROCESS_STATE) {
            try {
                Class<?> c = Class.forName("com.miverel.esafemepro." + name);
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m)) continue;
                    f.setAccessible(true);
                    if (!f.getType().isPrimitive()) f.set(null, null);
                    else if (f.getType() == long.class) f.setLong(null, 0);
                    else if (f.getType() == int.class) f.setInt(null, 0);
                    else if (f.getType() == boolean.class) f.setBoolean(null, false);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The phone's sticky battery broadcast: level in percent, plugged as BatteryManager gives it (0 = on battery). */
    public void battery(int level, int plugged) {
        if (this.plugged != -1 && (this.plugged == 0) != (plugged == 0))
            app.sendBroadcast(new Intent(plugged == 0 ? Intent.ACTION_POWER_DISCONNECTED : Intent.ACTION_POWER_CONNECTED));
        this.plugged = plugged;
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING));
    }

    /**
     * The phone's Bluetooth radio hearing these advertisements: each running BLE scan gets the ones its filters match,
     * by its callback or, for a scan started with a PendingIntent, by that intent filled with the results (Robolectric
     * only records such scans).
     */
    public void advertise(android.bluetooth.le.ScanResult... results) {
        android.bluetooth.le.BluetoothLeScanner scanner = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            ArrayList<android.bluetooth.le.ScanResult> matched = new ArrayList<>();
            for (android.bluetooth.le.ScanResult r : results) {
                if (scan.scanFilters() == null || scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(r))) matched.add(r);
            }
            if (matched.isEmpty()) continue;
            if (scan.pendingIntent() != null) {
                try {
                    scan.pendingIntent().send(app, 0, new Intent()
                            .putExtra(android.bluetooth.le.BluetoothLeScanner.EXTRA_CALLBACK_TYPE, android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .putParcelableArrayListExtra(android.bluetooth.le.BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, matched));
                } catch (android.app.PendingIntent.CanceledException e) {
                    System.out.println("host: scan intent cancelled " + e);
                }
            } else if (scan.scanCallback() != null) {
                for (android.bluetooth.le.ScanResult r : matched) scan.scanCallback().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }
    }

    /** One accelerometer sample (m/s² on x, y, z; time in ms) to the listeners registered on the accelerometer. */
    public void accelerate(float x, float y, float z, long millis) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(millis * 1_000_000L).build(), accelerometer);
    }

    /** Writes the app's preferences (file "DataFile"): numbers as int, true/false as boolean, else text. */
    public static void prefs(String... keyValues) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
        for (String kv : keyValues) {
            String key = kv.substring(0, kv.indexOf('=')), value = kv.substring(kv.indexOf('=') + 1);
            if (value.matches("-?\\d{1,9}")) editor.putInt(key, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(value));
            else editor.putString(key, value);
        }
        editor.commit();
    }

    /** The state a sign-in leaves (MainActivity.onActivityResult), for the monitoring server at 127.0.0.1:port. */
    public static void signedIn(int port) {
        prefs("RegistrationId=0033600000001", "ServerIp=127.0.0.1", "ServerPort=" + port, "Licence=MA1234567");
    }

    /** What the user grants in the wizard: permissions, location, usage access, the accessibility service; a model without Play services. */
    public void grantAll() {
        shadowApp.grantPermissions(App.getPermissions());
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MainAccessService.class).flattenToString());
        ShadowBuild.setModel("FX-ROBOLECTRIC");
        accessibility();
    }

    /** The windows over the apps (accessibility overlays, such as the pre-alarm). */
    public List<View> overlays() {
        List<View> views = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) views.add(v);
        }
        return views;
    }

    /** Launches an activity as Android would for this intent. */
    public Activity launch(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(c, intent).setup().get();
            activities.add(a);
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates a service (once) and registers its binder, so that binds reach it. */
    public Service service(Class<? extends Service> c, Intent intent) {
        Service s = services.get(c);
        if (s == null) {
            List<ShadowApplication.Wrapper> before = shadowApp.getRegisteredReceivers();
            s = Robolectric.buildService(c, intent).create().get();
            // Android hands a receiver the context it was registered on; Robolectric the shared ContextImpl
            for (ShadowApplication.Wrapper w : shadowApp.getRegisteredReceivers()) if (!before.contains(w)) w.context = s;
            services.put(c, s);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c), new ComponentName(app, c), s.onBind(intent));
        }
        return s;
    }

    /** Android connects the accessibility service the user enabled: creates it (once) and calls its onServiceConnected. */
    public MainAccessService accessibility() {
        boolean fresh = !services.containsKey(MainAccessService.class);
        MainAccessService s = (MainAccessService) service(MainAccessService.class, new Intent());
        if (fresh) {
            try {
                java.lang.reflect.Method connected = android.accessibilityservice.AccessibilityService.class.getDeclaredMethod("onServiceConnected");
                connected.setAccessible(true);
                connected.invoke(s);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return s;
    }


    /** The user's finger drags a slider's cursor from its left end to its right end; then the app runs a second. */
    public void slide(View slider) {
        float w = slider.getWidth(), y = slider.getHeight() / 2f;
        if (w <= 0) throw new IllegalStateException("slider not laid out");
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, y, y, 0));
        for (int i = 1; i <= 10; i++) {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, y + (w - y) * i / 10, y, 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, w, y, 0));
        run(1000);
    }

    /** Types a code on the pre-alarm's PIN pad. */
    public void typePin(View prealarm, String code) {
        ViewGroup pad = prealarm.findViewById(R.id.blur_lock_view);
        for (char figure : code.toCharArray()) {
            for (View key : pad.getTouchables()) {
                if (key instanceof Button && ((Button) key).getText().toString().equals(String.valueOf(figure))) key.performClick();
            }
        }
        run(300);
    }

    /** Runs the app for the given real time, in steps, doing the host's part after each step. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            step();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds or the time is out. */
    public boolean until(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(100);
        }
        return true;
    }

    private void step() {
        // Robolectric keeps one list of starts for result: the screen in front started them
        ShadowActivity.IntentForResult r;
        while (screen() != null && (r = shadowOf(screen()).getNextStartedActivityForResult()) != null) {
            if (r.requestCode >= 0) forResult.put(r.intent, new Object[]{screen(), r.requestCode});
        }
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(c, intent).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException | RuntimeException e) {
                System.out.println("host: service not started: " + intent + " " + e);
            }
        }
        // a service that stopped itself (IntentServices stop per job and are left to run out)
        for (Service s : new ArrayList<>(services.values())) {
            if (!(s instanceof android.app.IntentService) && shadowOf(s).isStoppedBySelf() && services.values().remove(s)) s.onDestroy();
        }
        // alarms go off once their time is reached, as on a phone (RTC ones by the wall clock the app set them with)
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
            if (a.getTriggerAtMs() > (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) continue;
            try {
                alarms.fireAlarm(a);
            } catch (IllegalArgumentException e) {
                // cancelled meanwhile by an alarm fired before it
            }
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            Service s = intent.getComponent() == null ? null : services.remove(classOf(intent));
            if (s != null) s.onDestroy();
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("host: outside the app: " + intent);
                if (!android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) outside.add(intent);
                continue;
            }
            Object[] parent = forResult.get(intent);
            Activity child = launch(intent);
            if (parent != null) forResult.put(intent, new Object[]{parent[0], parent[1], child});
        }
        for (Activity a : new ArrayList<>(activities)) {
            if (!a.isFinishing() && !a.isDestroyed()) continue;
            activities.remove(a);
            for (Map.Entry<Intent, Object[]> e : new ArrayList<>(forResult.entrySet())) {
                if (e.getValue().length == 3 && e.getValue()[2] == a) {
                    forResult.remove(e.getKey());
                    shadowOf((Activity) e.getValue()[0]).receiveResult(e.getKey(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
            }
        }
    }

    /**
     * The phone stops the app at the end of a run: its services are destroyed and the work they close is let end, so that
     * the app's singletons (the TCP link...) do not hold a closed run's state into the next test of the same JVM.
     * Close the stand-in servers first, so that a link still open ends at once.
     */
    public void stop() {
        for (Service s : services.values()) {
            try {
                s.onDestroy();
            } catch (RuntimeException e) {
                System.out.println("host: " + s.getClass().getSimpleName() + ".onDestroy: " + e);
            }
        }
        services.clear();
        // the accessibility service's screen flash runs on its own thread: it goes with the process
        app.sendBroadcast(new Intent(MainAccessService.ACTION_STOP_FLASH_SCREEN));
        // what runs on AsyncTask's serial executor (the TCP link) ends, and its end is delivered on the main looper
        java.util.concurrent.atomic.AtomicBoolean drained = new java.util.concurrent.atomic.AtomicBoolean();
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        until(drained::get, 40000);
        for (int i = 0; i < 3; i++) idle(1100);
    }

    private static void idle(long sleep) {
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            System.out.println("host: at the end: " + e);
        }
        sleep(sleep);
    }

    /** The user comes back from the last screen outside the app: the screen that opened it for a result gets RESULT_CANCELED. */
    public void back() {
        Intent intent = outside.remove(outside.size() - 1);
        Object[] parent = forResult.remove(intent);
        if (parent != null) shadowOf((Activity) parent[0]).receiveResult(intent, Activity.RESULT_CANCELED, null);
    }

    /** The user answers the system's permission dialog the screen in front asked for: allows or denies all it asks. */
    public void answerPermissions(boolean allow) {
        Activity a = screen();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (allow) shadowApp.grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The screen in front: the last activity still open. */
    public Activity screen() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The texts the screen shows (its title, its visible text views, a dialog over it). */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        Activity a = screen();
        if (a != null) {
            sb.append("[").append(a.getClass().getSimpleName()).append("] ").append(a.getTitle()).append('\n');
            texts(a.getWindow().getDecorView(), sb);
        }
        for (View v : overlays()) texts(v, sb.append("[overlay]\n"));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), sb.append("[dialog]\n"));
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Saves a PNG of the screen in front. */
    public void png(String file) throws IOException {
        View v = screen().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
