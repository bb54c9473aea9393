/*
 * Runs the lone-worker protection through a hierarchical state machine with off, on, detection,
 * timer, suspend and alarm states, and each state's entry and exit hooks start or stop matching
 * resources in this controller. While on, it runs the wearable links, an optional screen receiver
 * and a battery monitor. While in detection, it runs the sensor, broadcast, fall, tilt, immobility
 * and geofence detectors that the current settings enable. Every detector callback fans out to the
 * registered IPtiListener objects, and SOS, fall and immobility events are dropped while the
 * suspend flag is set. A settings reload sends an Update event, which rebuilds the detectors only
 * while a detection state is active.
 */
package com.miverel.esafemepro.pti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.AlertDialogActivity;
import com.miverel.esafemepro.activities.FinishedAlarmActivity;
import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.managers.ForegroundNotificationManager;
import com.miverel.esafemepro.managers.IncomingCallAutoPickUp;
import com.miverel.esafemepro.managers.location.LocationManager;
import com.miverel.esafemepro.models.Area;
import com.miverel.esafemepro.models.Item;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.ScalesParameters;
import com.miverel.esafemepro.utils.Alarm;
import com.miverel.esafemepro.utils.FileLogger;
import com.miverel.esafemepro.utils.Notification;
import com.miverel.esafemepro.utils.SettingsManageable;
import com.miverel.esafemepro.utils.Speaker;
import com.miverel.esafemepro.utils.StringParser;
import com.miverel.esafemepro.utils.Wakelock;
import com.miverel.pti.algofall.AlgoFallDetector;
import com.miverel.pti.algofall.AlgoFallListener;
import com.miverel.pti.algofall.AlgoFallSettings;
import com.miverel.pti.algofall2018.AlgoFall2018Detector;
import com.miverel.pti.algofall2018.AlgoFall2018Listener;
import com.miverel.pti.algofall2018.AlgoFall2018Settings;
import com.miverel.pti.algofall2020.AlgoFall2020Detector;
import com.miverel.pti.algofall2020.AlgoFall2020Listener;
import com.miverel.pti.algofall2020.AlgoFall2020Settings;
import com.miverel.pti.algofall2021.AlgoFall2021Detector;
import com.miverel.pti.algofall2021.AlgoFall2021Listener;
import com.miverel.pti.algofall2021.AlgoFall2021Settings;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.battery.BatteryMonitor;
import com.miverel.pti.immobility.ImmobilityDetector;
import com.miverel.pti.immobility.ImmobilityListener;
import com.miverel.pti.polaroh1.PolarOH1Listener;
import com.miverel.pti.polaroh1.PolarOH1Monitor;
import com.miverel.pti.screensos.ScreenSosDetector;
import com.miverel.pti.shakesos.ShakeSosDetector;
import com.miverel.pti.shakesos.ShakeSosListener;
import com.miverel.pti.shakesos.ShakeSosSettings;
import com.miverel.pti.tiltfall.TiltFallDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the settings, battery and immobility callbacks itself, so it registers as a listener
 * on the parameter singletons, the battery monitor and the immobility detector. Each public
 * control method only stores the value its event needs (alarm kind, exit cause or timer minutes)
 * and then forwards an event. The state machine decides whether anything happens.
 */
public class PtiController implements SettingsManageable.ISettingsListener, BatteryListener, ImmobilityListener {

    private static final String TAG = "PtiController";

    /**
     * Actions handled by FlashScreenReceiver while an alarm flashes the screen; the receiver
     * relays them as stop and start flash broadcasts.
     */
    private static final String ACTION_PAUSE_FLASH_SCREEN = "com.miverel.esafemepro.PAUSE_FLASH_SCREEN";
    private static final String ACTION_RESUME_FLASH_SCREEN = "com.miverel.esafemepro.RESUME_FLASH_SCREEN";

    /**
     * Set by whichever alarm start method was called, and read in entryAlarm to decide whether
     * auto-answered calls use the loudspeaker.
     */
    private boolean alarmSos = false;
    /**
     * Timer length in minutes, stored by startTimer just before the StartTimer event; 0 means no
     * countdown is created.
     */
    private int valueTimer;
    /**
     * Cause handed to listeners in onModeAlarmStopped; null when the alarm was stopped through the
     * overload without a cause.
     */
    private String exitModeAlarm;
    /**
     * Both flags start true and are set back to true whenever a link is started, connected or
     * stopped, so only an actual disconnect makes the is...Connected methods report false.
     */
    private boolean medallionConnected = true;
    private boolean smartbandConnected = true;

    private final Context context;
    private Speaker speaker;
    private LocationManager locationManager;

    private Wakelock wakelock;
    /**
     * Countdown of the current timer state; stays null for an unlimited timer and is cleared in
     * exitTimer.
     */
    private CountDownTimer timer;

    private Alarm alarmModeAlarm;
    private IncomingCallAutoPickUp incomingCallAutoPickUp;
    private FlashScreenReceiver flashScreenReceiver;

    /**
     * The medallion and smartband notifications are rebuilt on each connect and cancelled on
     * disconnect and in stopPti; the timer one lives for one timer state.
     */
    private Notification notifTimer;
    private Notification notifMedallion;
    private Notification notifSmartband;

    private MedallionSosDetector medallionSosDetector;
    private SmartbandSosDetector smartbandSosDetector;
    private PolarOH1Monitor polarOH1Monitor;
    private ShakeSosDetector shakeSosDetector;
    private ScreenSosDetector screenSosDetector;
    private BroadcastSos broadcastSos;
    private ESafeMeTimerSos eSafeMeTimerSos;
    private AlgoFallDetector algoFallDetector;
    private AlgoFall2018Detector algoFall2018Detector;
    private AlgoFall2020Detector algoFall2020Detector;
    private AlgoFall2021Detector algoFall2021Detector;
    private TiltFallDetector tiltFallDetector;
    private ImmobilityDetector immobilityDetector;
    private BatteryMonitor batteryMonitor;
    private ScreenOnOffReceiver screenOnOffReceiver;
    private ButtonSosRG310 buttonSosRg310;
    private GeofenceDetector geofenceDetector;

    /**
     * Holds the current state; every public start, stop and update method acts only through it.
     */
    private final StateMachine sm;

    /**
     * Locked for add, remove and every dispatch loop, so a dispatch never iterates the list while
     * another thread changes it.
     */
    private final List<IPtiListener> listeners = new ArrayList<>();

    /**
     * Set on entering suspend and cleared on leaving it or on entering detection; the detector
     * callbacks return early while it is true.
     */
    private boolean suspend;

    /**
     * Shared by the 2018, 2020 and 2021 fall listeners. It is created lazily by the first log line
     * while fall logging is on, so its file name follows the version that logged first, and it is
     * dropped when fall detection is disabled.
     */
    private FileLogger algoFallLogger;

    /**
     * The machine starts in Off and the speaker is created here, but nothing runs until start()
     * sends the Start event.
     */
    public PtiController(Context context, LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
        sm = new StateMachine(this);
        this.speaker = new Speaker(context);
    }

    /**
     * Listeners are called in registration order; adding the same listener twice makes it receive
     * each event twice.
     */
    public final void addListener(IPtiListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes one occurrence only, as ArrayList.remove does.
     */
    public final void removeListener(IPtiListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * True in every state except Off, which includes timer, suspend and alarm.
     */
    public boolean getOn() {
        return sm.getState() != StateMachine.State.Off;
    }

    /**
     * Only the Off state handles Start, so calling this while already on changes nothing.
     */
    public void start() {
        sm.start();
    }

    /**
     * While a timer runs, the Timer state shows a toast instead of stopping. From any other on
     * state, every active state is exited up to On before Off is entered.
     */
    public void stop() {
        sm.stop();
    }

    /**
     * Rebuilds the detectors only in detection, timer or suspend; in Off and Alarm the event is
     * ignored.
     */
    public void update() {
        sm.update();
    }

    /**
     * The flag is set before the event because entryAlarm reads it. If an alarm is already
     * running, it is exited and entered again, which restarts its timeout and call handling; in
     * Off nothing happens.
     */
    public void startModeAlarm() {
        alarmSos = false;
        sm.startAlarm();
    }

    /**
     * Same as startModeAlarm, but it marks the alarm as SOS-triggered, which lets the
     * no-loudspeaker setting apply.
     */
    public void startModeAlarmSos() {
        alarmSos = true;
        sm.startAlarm();
    }

    /**
     * Clears any earlier cause so listeners receive null. Only the Alarm state handles StopAlarm,
     * and it returns to Detection, which starts the detectors again.
     */
    public void stopModeAlarm() {
        exitModeAlarm = null;
        sm.stopAlarm();
    }

    /**
     * The internal callers pass "timeout" from the alarm timer and "incoming call" from the auto
     * pick-up listener.
     */
    public void stopModeAlarm(String exitCause) {
        exitModeAlarm = exitCause;
        sm.stopAlarm();
    }

    /**
     * The minutes are stored before the event because entryTimer reads them. From detection or
     * suspend this enters the timer state. Inside a timer it restarts the countdown with the new
     * value. In Alarm and Off it is ignored.
     */
    public void startTimer(int min) {
        valueTimer = min;
        sm.startTimer();
    }

    /**
     * Only the Timer state handles StopTimer; it returns to Detection without restarting the
     * detectors.
     */
    public void stopTimer() {
        sm.stopTimer();
    }

    /**
     * From detection this enters Suspend, and from Suspend it runs the suspend entry again. A
     * running timer swallows it, and Alarm and Off ignore it.
     */
    public void startSuspend() {
        sm.startSuspend();
    }

    /**
     * Only the Suspend state handles StopSuspend, going back to Detection.
     */
    public void stopSuspend() {
        sm.stopSuspend();
    }

    /**
     * Timer and suspend count as not in alarm, because they are separate states under Detection.
     */
    public boolean isModeAlarm() {
        return sm.getState() == StateMachine.State.Alarm;
    }

    /**
     * Reports true when the medallion feature is off or no medallion value is saved, so callers
     * only see false for a configured medallion whose link was lost.
     */
    public boolean isMedallionConnected() {
        return !LoneWorkerParameters.getInstance().getMedallionSosEnable() || Preferences.getMedallionSos().isEmpty() || medallionConnected;
    }

    /**
     * Follows the same rule as isMedallionConnected, using the smartband setting, its saved value
     * and its flag.
     */
    public boolean isSmartbandConnected() {
        return !LoneWorkerParameters.getInstance().getSmartbandSosEnable() || Preferences.getSmartbandSos().isEmpty() || smartbandConnected;
    }

    /**
     * Runs as the On state's entry, before the Detection entry, so the battery monitor started at
     * the end already exists when startDetectors asks whether the phone is plugged in.
     */
    private void startPti() {
        synchronized (listeners) {
            for (IPtiListener l : listeners) {
                l.onPtiStarted();
            }
        }

        // Registering here lets a settings reload reach onSettingsLoaded and trigger an Update for
        // as long as protection is on; stopPti removes both registrations.
        LoneWorkerParameters.getInstance().addListener(this);
        ScalesParameters.getInstance().addListener(this);

        // The speaker from the constructor is kept, so this only creates a new one if the field
        // was cleared.
        if (speaker == null) {
            speaker = new Speaker(context);
        }
        speaker.allow(true);
        // A separate thread polls every 250 ms until the speaker reports ready and then speaks the
        // enable text, so the caller is not blocked. An interrupt is only printed and polling goes
        // on.
        Thread t = new Thread() {
            @Override
            public void run() {
                while (!speaker.isReady()) {
                    try {
                        sleep(250);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                speaker.speak(LoneWorkerParameters.getInstance(context).getEnableText());
            }
        };
        t.start();

        // The medallion link starts only when it is enabled and a value is saved. The connected
        // flag is reset so the link counts as up until the detector reports otherwise.
        if (LoneWorkerParameters.getInstance(context).getMedallionSosEnable() && !Preferences.getMedallionSos().isEmpty()) {
            medallionConnected = true;
            medallionSosDetector = new MedallionSosDetector.Builder(context, medallionSosListener, Preferences.getMedallionSos()).build();
            medallionSosDetector.start();
        }

        if (LoneWorkerParameters.getInstance(context).getSmartbandSosEnable() && !Preferences.getSmartbandSos().isEmpty()) {
            // A saved smartband name starting with either listed prefix uses polarOH1Monitor; any
            // other saved smartband uses the plain SOS detector.
            if (Preferences.getNameSmartbandSos().startsWith("Polar OH1") || Preferences.getNameSmartbandSos().startsWith("Polar Sense")) {
                smartbandConnected = true;
                // The monitor is created once and gets the listener only on creation, so later
                // starts do not add the listener again.
                if (polarOH1Monitor == null) {
                    polarOH1Monitor = new PolarOH1Monitor(context);
                    polarOH1Monitor.addListener(polarOH1Listener);
                }
                // The attempts setting is multiplied by 10000 before being passed, so 3 attempts
                // give 30000; the last argument is a fixed 10000.
                polarOH1Monitor.start(Preferences.getSmartbandSos(),
                        LoneWorkerParameters.getInstance(context).getSmartbandSosThreshold(),
                        LoneWorkerParameters.getInstance(context).getSmartbandCardiacArrestThreshold(),
                        LoneWorkerParameters.getInstance(context).getSmartbandSosAttemptsConnectionBeforeSos() * 10000,
                        10000);
            } else {
                smartbandConnected = true;
                smartbandSosDetector = new SmartbandSosDetector.Builder(context, smartbandSosListener,
                        Preferences.getSmartbandSos(),
                        LoneWorkerParameters.getInstance(context).getSmartbandSosThreshold()).build();
                smartbandSosDetector.start();
            }
        } else {
            // With the smartband feature off or nothing saved, any link left from an earlier start
            // is stopped and dropped.
            if (smartbandSosDetector != null) {
                smartbandSosDetector.stop();
                smartbandSosDetector = null;
            }
            if (polarOH1Monitor != null) {
                polarOH1Monitor.stop();
                polarOH1Monitor = null;
            }
        }

        // Opens a warning dialog when screen extinction is not allowed. FLAG_ACTIVITY_NEW_TASK is
        // the flag Android requires when an activity is started from outside an activity.
        if (!Preferences.getScreenOff()) {
            Intent intent = new Intent(context, AlertDialogActivity.class);
            Bundle b = new Bundle();
            b.putString("title", context.getResources().getString(R.string.warning));
            b.putString("message", context.getResources().getString(R.string.screen_phone_extinction_disable));
            b.putString("button_positive", "OK");
            intent.putExtras(b);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        // The receiver is registered at most once per on period, and only when one of the four
        // screen-related preferences needs it; stopPti unregisters it.
        if ((Preferences.getPowerOn() || !Preferences.getScreenOff() || Preferences.getRegister() || Preferences.getPeriodicRegister() > 0) && screenOnOffReceiver == null) {
            screenOnOffReceiver = new ScreenOnOffReceiver();
            IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(screenOnOffReceiver, screenStateFilter);
        }

        // The monitor lives until stopPti. This controller listens to it for plug and unplug
        // events, which start or stop the detectors that depend on charging.
        if (batteryMonitor == null) {
            batteryMonitor = new BatteryMonitor(context);
            batteryMonitor.addListener(this);
        }
        batteryMonitor.start(20);
    }

    /**
     * Runs as the On state's exit. By the time it runs, exitAll has already left every child
     * state, so the detectors, the timer and the alarm are already stopped here.
     */
    private void stopPti() {
        synchronized (listeners) {
            for (IPtiListener l : listeners) {
                l.onPtiStopped();
            }
        }

        LoneWorkerParameters.getInstance().removeListener(this);
        ScalesParameters.getInstance().removeListener(this);

        // The disable text is requested before allow(false), while speech is still permitted.
        if (speaker != null) {
            speaker.speak(LoneWorkerParameters.getInstance(context).getDisableText());
            speaker.allow(false);
        }

        if (medallionSosDetector != null) {
            medallionSosDetector.stop();
            medallionSosDetector = null;
        }

        if (smartbandSosDetector != null) {
            smartbandSosDetector.stop();
            smartbandSosDetector = null;
        }

        if (polarOH1Monitor != null) {
            polarOH1Monitor.stop();
            polarOH1Monitor = null;
        }

        // The notifications are cancelled but the references are kept; the next connect replaces
        // them.
        if (notifMedallion != null) {
            notifMedallion.cancel();
        }

        if (notifSmartband != null) {
            notifSmartband.cancel();
        }

        if (screenOnOffReceiver != null) {
            context.unregisterReceiver(screenOnOffReceiver);
            screenOnOffReceiver = null;
        }

        // Stop sound beacon
        context.sendBroadcast(new Intent("com.miverel.esafemepro.STOP_SOUND_BEACON"));

        // The monitor is dropped, not just stopped, so the next startPti builds a new one and
        // registers this controller again.
        if (batteryMonitor != null) {
            batteryMonitor.stop();
            batteryMonitor = null;
        }
    }

    /**
     * Called on entering detection and after stopDetectors on each Update. Each feature is started
     * from the current settings or stopped when disabled, and each detector gets its listener only
     * when it is created here.
     */
    private void startDetectors() {
        String version;

        // The medallion link is started in startPti, not here; entering detection only calls
        // acknowledgeSos on it.
        if (medallionSosDetector != null) {
            medallionSosDetector.acknowledgeSos();
        }

        if (LoneWorkerParameters.getInstance(context).getShakeSosEnable()) {
            if (shakeSosDetector == null) {
                shakeSosDetector = new ShakeSosDetector(context);
                shakeSosDetector.addListener(new ShakeSosListener() {
                    @Override
                    public void onShakeSosDetected() {
                        Log.i(TAG, "Shake SOS is detected");
                        if (suspend) {
                            return;
                        }
                        synchronized (listeners) {
                            for (IPtiListener l : listeners) {
                                l.onSosDetected(Sos.SHAKE);
                            }
                        }
                    }

                    @Override
                    public void onShakeSosLog(String data) {
                    }
                });
            }
            // The peak level comes from the scales table at the shake threshold minus 10, so a
            // threshold of 12 reads entry 2. The peak count comes from the settings, and the peak
            // distance range is fixed at 100 to 300.
            ShakeSosSettings shakeSosSettings = new ShakeSosSettings();
            shakeSosSettings.setNbPeaks(LoneWorkerParameters.getInstance().getShakeSosCounter());
            shakeSosSettings.setHighLevel((float) ScalesParameters.getInstance(context).getEnergyShakeSosThreshold(LoneWorkerParameters.getInstance(context).getShakeSosThreshold() - 10));
            shakeSosSettings.setMinPeakDistance(100);
            shakeSosSettings.setMaxPeakDistance(300);
            shakeSosDetector.start(shakeSosSettings);
        } else {
            if (shakeSosDetector != null) {
                shakeSosDetector.stop();
                shakeSosDetector = null;
            }
        }

        if (LoneWorkerParameters.getInstance(context).getScreenSosEnable()) {
            if (screenSosDetector == null) {
                screenSosDetector = new ScreenSosDetector(context);
                screenSosDetector.addListener(() -> {
                    Log.i(TAG, "Screen SOS is detected");
                    if (suspend) {
                        return;
                    }
                    synchronized (listeners) {
                        for (IPtiListener l : listeners) {
                            l.onSosDetected(Sos.SCREEN);
                        }
                    }
                });
            }
            // The counter and timeout are read from the settings on every start, so an Update
            // applies new values.
            screenSosDetector.start(LoneWorkerParameters.getInstance().getScreenSosCounter(),
                    LoneWorkerParameters.getInstance().getScreenSosTimeout());
        } else {
            if (screenSosDetector != null) {
                screenSosDetector.stop();
                screenSosDetector = null;
            }
        }

        // The badge is shown only when a menu badge item is titled exactly SOS; this is checked
        // again on every detection start.
        if (!isBadgeSosEnabled()) {
            context.sendBroadcast(new Intent("com.miverel.esafemepro.REMOVE_BADGE_SOS"));
        } else {
            context.sendBroadcast(new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS"));
        }

        // The broadcast receiver has no enable setting, so it runs whenever detection runs, and it
        // passes on whatever Sos value it reports.
        if (broadcastSos == null) {
            broadcastSos = new BroadcastSos(context);
            broadcastSos.addListener(sos -> {
                Log.i(TAG, "Broadcast SOS is detected");
                if (suspend) {
                    return;
                }
                synchronized (listeners) {
                    for (IPtiListener l : listeners) {
                        l.onSosDetected(sos);
                    }
                }
            });
        }
        if (!broadcastSos.isRunning()) {
            broadcastSos.start();
        }

        // getPackageInfo throws NameNotFoundException when the named package is absent, which
        // skips the whole block, so the timer listener exists only when that package is installed.
        try {
            context.getPackageManager().getPackageInfo("com.miverel.esafeme.timer", 0);

            if (eSafeMeTimerSos == null) {
                eSafeMeTimerSos = new ESafeMeTimerSos(context);
                eSafeMeTimerSos.addListener(eSafeMeTimerSosListener);
            }
            if (!eSafeMeTimerSos.isRunning()) {
                eSafeMeTimerSos.start();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // Package eSafeMe Timer is not installed.
        }

        // One fall algorithm is started per call. The order of choice is the 2021 flag, then an
        // explicit "2016", "2018" or "2020" name, then 2018 if a samples buffer exists, else 2016.
        // For example, a name of "2019" with a buffer present selects 2018.
        if (LoneWorkerParameters.getInstance(context).getAlgoFallEnable()) {

            if (ScalesParameters.getInstance().isAlgoFall2021()) {
                version = "2021";
            } else if (ScalesParameters.getInstance(context).getAlgoFall().equals("2016")) {
                version = "2016";
            } else if (ScalesParameters.getInstance(context).getAlgoFall().equals("2018")) {
                version = "2018";
            } else if (ScalesParameters.getInstance(context).getAlgoFall().equals("2020")) {
                version = "2020";
            } else if (ScalesParameters.getInstance(context).isSamplesBufferExist()) {
                version = "2018";
            } else {
                version = "2016";
            }

            switch (version) {
                case "2016":
                    if (algoFallDetector == null) {
                        algoFallDetector = new AlgoFallDetector(context);
                        algoFallDetector.addListener(new AlgoFallListener() {
                            @Override
                            public void onAlgoFallDetected() {
                                Log.i(TAG, "Fall is detected");
                                if (suspend) {
                                    return;
                                }
                                synchronized (listeners) {
                                    for (IPtiListener l : listeners) {
                                        l.onFallDetected();
                                    }
                                }
                            }

                            @Override
                            public void onAlgoFallLog(String data) {
                            }
                        });
                    }
                    // The fall scale setting is shifted down by one before use, so a setting of 1
                    // reads scale 0; the same shift is repeated in each version branch.
                    int scale = LoneWorkerParameters.getInstance().getAlgoFallScale() - 1;
                    AlgoFallSettings algoFallSettings = new AlgoFallSettings();
                    algoFallSettings.setSampling(LoneWorkerParameters.getInstance().getAcceleroSampling());
                    algoFallSettings.setScale(scale);
                    algoFallDetector.start(algoFallSettings);
                    break;
                // Every 2018 value is read from the scales table at the same shifted index, except
                // the sampling period, which does not depend on the scale.
                case "2018":
                    if (algoFall2018Detector == null) {
                        algoFall2018Detector = new AlgoFall2018Detector(context);
                        algoFall2018Detector.addListener(new AlgoFall2018Listener() {
                            @Override
                            public void onAlgoFall2018Detected() {
                                Log.i(TAG, "Fall is detected");
                                if (suspend) {
                                    return;
                                }
                                synchronized (listeners) {
                                    for (IPtiListener l : listeners) {
                                        l.onFallDetected();
                                    }
                                }
                                // After a reported fall, logged samples are flushed with
                                // writeOnceAt(500) when logging is on. A fall dropped by suspend
                                // returns before this point, so nothing is written for it.
                                if (Preferences.isAlgoFallLog()) {
                                    if (algoFallLogger != null) {
                                        algoFallLogger.writeOnceAt(500);
                                    }
                                }
                            }

                            @Override
                            public void onAlgoFall2018Log(String data) {
                                // Each log line goes to the shared logger, which is created on
                                // first use with 1000 and a csv extension; nothing is collected
                                // while logging is off.
                                if (Preferences.isAlgoFallLog()) {
                                    if (algoFallLogger == null) {
                                        algoFallLogger = new FileLogger(context, 1000, "algofall2018", "csv");
                                    }
                                    algoFallLogger.add(data);
                                }
                            }
                        });
                    }
                    scale = LoneWorkerParameters.getInstance().getAlgoFallScale() - 1;
                    AlgoFall2018Settings algoFall2018Settings = new AlgoFall2018Settings();
                    algoFall2018Settings.setSamplesBuffer(ScalesParameters.getInstance(context).getSamplesBuffer(scale));
                    algoFall2018Settings.setEnergyThreshold(ScalesParameters.getInstance(context).getEnergyThreshold(scale));
                    algoFall2018Settings.setPscalarInterval(ScalesParameters.getInstance(context).getPscalarInterval(scale));
                    algoFall2018Settings.setPscalarThreshold(ScalesParameters.getInstance(context).getPscalarThreshold(scale));
                    algoFall2018Settings.setPscalarTimeout(ScalesParameters.getInstance(context).getPscalarTimeout(scale));
                    algoFall2018Settings.setFreeFallThreshold(ScalesParameters.getInstance(context).getFreeFallThreshold(scale));
                    algoFall2018Settings.setFreeFallTimeout(ScalesParameters.getInstance(context).getFreeFallTimeout(scale));
                    algoFall2018Settings.setFreeFallMinDuration(ScalesParameters.getInstance(context).getFreeFallMinDuration(scale));
                    algoFall2018Settings.setMinDelayBeforeCheckRotation(ScalesParameters.getInstance(context).getMinDelayBeforeCheckRotation(scale));
                    algoFall2018Settings.setFallDetectionTimeout(ScalesParameters.getInstance(context).getFallDetectionTimeout(scale));
                    algoFall2018Settings.setImmobilityThreshold(ScalesParameters.getInstance(context).getImmobilityThreshold(scale));
                    algoFall2018Settings.setImmobilityMinDuration(ScalesParameters.getInstance(context).getImmobilityMinDuration(scale));
                    algoFall2018Settings.setSamplingPeriodUs(ScalesParameters.getInstance(context).getSamplingPeriodUs());
                    algoFall2018Detector.start(algoFall2018Settings);
                    break;
                // Same flow as 2018, with the 2020 getters, which read the scales singleton
                // without passing the context.
                case "2020":
                    if (algoFall2020Detector == null) {
                        algoFall2020Detector = new AlgoFall2020Detector(context);
                        algoFall2020Detector.addListener(new AlgoFall2020Listener() {
                            @Override
                            public void onAlgoFall2020Detected() {
                                Log.i(TAG, "Fall is detected");
                                if (suspend) {
                                    return;
                                }
                                synchronized (listeners) {
                                    for (IPtiListener l : listeners) {
                                        l.onFallDetected();
                                    }
                                }
                                if (Preferences.isAlgoFallLog()) {
                                    if (algoFallLogger != null) {
                                        algoFallLogger.writeOnceAt(500);
                                    }
                                }
                            }

                            @Override
                            public void onAlgoFall2020Log(String data) {
                                if (Preferences.isAlgoFallLog()) {
                                    if (algoFallLogger == null) {
                                        algoFallLogger = new FileLogger(context, 1000, "algofall2020", "csv");
                                    }
                                    algoFallLogger.add(data);
                                }
                            }
                        });
                    }
                    scale = LoneWorkerParameters.getInstance().getAlgoFallScale() - 1;
                    AlgoFall2020Settings algoFall2020Settings = new AlgoFall2020Settings();
                    algoFall2020Settings.setSamplesBuffer(ScalesParameters.getInstance().getAlgoFall2020SamplesBuffer(scale));
                    algoFall2020Settings.setFallDetectionTimeout(ScalesParameters.getInstance().getAlgoFall2020FallDetectionTimeout(scale));
                    algoFall2020Settings.setFreeFallThreshold(ScalesParameters.getInstance().getAlgoFall2020FreeFallThreshold(scale));
                    algoFall2020Settings.setFreeFallMaxDuration(ScalesParameters.getInstance().getAlgoFall2020FreeFallMaxDuration(scale));
                    algoFall2020Settings.setFreeFallMinDuration(ScalesParameters.getInstance().getAlgoFall2020FreeFallMinDuration(scale));
                    algoFall2020Settings.setMinDelayBeforeCheckRotation(ScalesParameters.getInstance().getAlgoFall2020MinDelayBeforeCheckRotation(scale));
                    algoFall2020Settings.setPscalarThreshold(ScalesParameters.getInstance().getAlgoFall2020PscalarThreshold(scale));
                    algoFall2020Settings.setPscalarTimeout(ScalesParameters.getInstance().getAlgoFall2020PscalarTimeout(scale));
                    algoFall2020Settings.setPscalarInterval(ScalesParameters.getInstance().getAlgoFall2020PscalarInterval(scale));
                    algoFall2020Settings.setMaxDelayForCheckLevel(ScalesParameters.getInstance().getAlgoFall2020MaxDelayForCheckLevel(scale));
                    algoFall2020Settings.setMaxDiffThreshold(ScalesParameters.getInstance().getAlgoFall2020MaxDiffThreshold(scale));
                    algoFall2020Settings.setMaxDynDiffThreshold(ScalesParameters.getInstance().getAlgoFall2020MaxDynDiffThreshold(scale));
                    algoFall2020Settings.setSumThreshold(ScalesParameters.getInstance().getAlgoFall2020SumThreshold(scale));
                    algoFall2020Settings.setImmobilityThreshold(ScalesParameters.getInstance().getAlgoFall2020ImmobilityThreshold(scale));
                    algoFall2020Settings.setImmobilityMinDuration(ScalesParameters.getInstance().getAlgoFall2020ImmobilityMinDuration(scale));
                    algoFall2020Detector.start(algoFall2020Settings);
                    break;
                // Mirrors the 2020 branch with the 2021 getters and its own logger name.
                case "2021":
                    if (algoFall2021Detector == null) {
                        algoFall2021Detector = new AlgoFall2021Detector(context);
                        algoFall2021Detector.addListener(new AlgoFall2021Listener() {
                            @Override
                            public void onAlgoFall2021Detected() {
                                Log.i(TAG, "Fall is detected");
                                if (suspend) {
                                    return;
                                }
                                synchronized (listeners) {
                                    for (IPtiListener l : listeners) {
                                        l.onFallDetected();
                                    }
                                }
                                if (Preferences.isAlgoFallLog()) {
                                    if (algoFallLogger != null) {
                                        algoFallLogger.writeOnceAt(500);
                                    }
                                }
                            }

                            @Override
                            public void onAlgoFall2021Log(String data) {
                                if (Preferences.isAlgoFallLog()) {
                                    if (algoFallLogger == null) {
                                        algoFallLogger = new FileLogger(context, 1000, "algofall2021", "csv");
                                    }
                                    algoFallLogger.add(data);
                                }
                            }
                        });
                    }
                    scale = LoneWorkerParameters.getInstance().getAlgoFallScale() - 1;
                    AlgoFall2021Settings algoFall2021Settings = new AlgoFall2021Settings();
                    algoFall2021Settings.setSamplesBuffer(ScalesParameters.getInstance().getAlgoFall2021SamplesBuffer(scale));
                    algoFall2021Settings.setFallDetectionTimeout(ScalesParameters.getInstance().getAlgoFall2021FallDetectionTimeout(scale));
                    algoFall2021Settings.setFreeFallThreshold(ScalesParameters.getInstance().getAlgoFall2021FreeFallThreshold(scale));
                    algoFall2021Settings.setFreeFallMaxDuration(ScalesParameters.getInstance().getAlgoFall2021FreeFallMaxDuration(scale));
                    algoFall2021Settings.setFreeFallMinDuration(ScalesParameters.getInstance().getAlgoFall2021FreeFallMinDuration(scale));
                    algoFall2021Settings.setMinDelayBeforeCheckRotation(ScalesParameters.getInstance().getAlgoFall2021MinDelayBeforeCheckRotation(scale));
                    algoFall2021Settings.setPscalarThreshold(ScalesParameters.getInstance().getAlgoFall2021PscalarThreshold(scale));
                    algoFall2021Settings.setPscalarTimeout(ScalesParameters.getInstance().getAlgoFall2021PscalarTimeout(scale));
                    algoFall2021Settings.setPscalarInterval(ScalesParameters.getInstance().getAlgoFall2021PscalarInterval(scale));
                    algoFall2021Settings.setMaxDelayForCheckLevel(ScalesParameters.getInstance().getAlgoFall2021MaxDelayForCheckLevel(scale));
                    algoFall2021Settings.setMaxDiffThreshold(ScalesParameters.getInstance().getAlgoFall2021MaxDiffThreshold(scale));
                    algoFall2021Settings.setMaxDynDiffThreshold(ScalesParameters.getInstance().getAlgoFall2021MaxDynDiffThreshold(scale));
                    algoFall2021Settings.setSumThreshold(ScalesParameters.getInstance().getAlgoFall2021SumThreshold(scale));
                    algoFall2021Settings.setImmobilityThreshold(ScalesParameters.getInstance().getAlgoFall2021ImmobilityThreshold(scale));
                    algoFall2021Settings.setImmobilityMinDuration(ScalesParameters.getInstance().getAlgoFall2021ImmobilityMinDuration(scale));
                    algoFall2021Detector.start(algoFall2021Settings);
                    break;
            }

        } else {
            // With fall detection off, every version is stopped and the logger is released, so
            // turning it back on starts a new log.
            if (algoFallDetector != null) {
                algoFallDetector.stop();
                algoFallDetector = null;
            }
            if (algoFall2018Detector != null) {
                algoFall2018Detector.stop();
                algoFall2018Detector = null;
            }
            if (algoFall2020Detector != null) {
                algoFall2020Detector.stop();
                algoFall2020Detector = null;
            }
            if (algoFall2021Detector != null) {
                algoFall2021Detector.stop();
                algoFall2021Detector = null;
            }
            algoFallLogger = null;
        }

        // Tilt fall runs only when it is allowed while charging, or when the battery monitor
        // exists and reports unplugged. Without a monitor it runs only if allowed while charging.
        if (LoneWorkerParameters.getInstance(context).getTiltFallEnable()) {
            if ((LoneWorkerParameters.getInstance().getTiltFallEnableWhenCharging()) ||
                    (batteryMonitor != null && !batteryMonitor.isPlugged())) {
                if (tiltFallDetector == null) {
                    tiltFallDetector = new TiltFallDetector(context);
                    tiltFallDetector.addListener(() -> {
                        Log.i(TAG, "Tilt fall is detected");
                        if (suspend) {
                            return;
                        }
                        synchronized (listeners) {
                            for (IPtiListener l : listeners) {
                                l.onFallDetected();
                            }
                        }
                    });
                }
                tiltFallDetector.start(LoneWorkerParameters.getInstance().getTiltFallThreshold(),
                        LoneWorkerParameters.getInstance().getTiltFallDuration());
            } else {
                if (tiltFallDetector != null) {
                    tiltFallDetector.stop();
                    tiltFallDetector = null;
                }
            }
        } else {
            if (tiltFallDetector != null) {
                tiltFallDetector.stop();
                tiltFallDetector = null;
            }
        }

        // Immobility follows the same charging rule as tilt fall. This controller is its listener,
        // so its events pass through onImmobilityDetected and the suspend check there.
        if (LoneWorkerParameters.getInstance().getImmobilityEnable()) {
            if ((LoneWorkerParameters.getInstance().getImmobilityEnableWhenCharging()) ||
                    (batteryMonitor != null && !batteryMonitor.isPlugged())) {
                if (immobilityDetector == null) {
                    immobilityDetector = new ImmobilityDetector(context);
                    immobilityDetector.addListener(this);
                }
                immobilityDetector.start(LoneWorkerParameters.getInstance().getImmobilityTimeout(), LoneWorkerParameters.getInstance().getImmobilityScale());
            } else {
                if (immobilityDetector != null) {
                    immobilityDetector.stop();
                    immobilityDetector = null;
                }
            }
        } else {
            if (immobilityDetector != null) {
                immobilityDetector.stop();
                immobilityDetector = null;
            }
        }

        // The dedicated button is handled only when Build.MODEL equals the tested string; on other
        // devices it is never created.
        if (Build.MODEL.equals("RG310")) {
            if (LoneWorkerParameters.getInstance(context).getButtonSosEnable()) {
                if (buttonSosRg310 == null) {
                    buttonSosRg310 = new ButtonSosRG310(context);
                    buttonSosRg310.addListener(() -> {
                        Log.i(TAG, "Dedicated button SOS is detected");
                        if (suspend) {
                            return;
                        }
                        synchronized (listeners) {
                            for (IPtiListener l : listeners) {
                                l.onSosDetected(Sos.BUTTON);
                            }
                        }
                    });
                }
                if (!buttonSosRg310.isRunning()) {
                    buttonSosRg310.start();
                }
            }
        }

        // Geofence events reach listeners even while suspended, unlike SOS and fall events.
        if (LoneWorkerParameters.getInstance(context).getGeofenceEnable()) {
            if (geofenceDetector == null) {
                geofenceDetector = new GeofenceDetector(locationManager);
                geofenceDetector.addListener(new GeofenceDetector.IGeofenceListener() {
                    @Override
                    public void onGeofenceOutDetected() {
                        Log.i(TAG, "Geofence OUT is detected");
                        synchronized (listeners) {
                            for (IPtiListener l : listeners) {
                                l.onGeofenceOutDetected();
                            }
                        }
                    }

                    @Override
                    public void onGeofenceInDetected() {
                        Log.i(TAG, "Geofence IN is detected");
                        synchronized (listeners) {
                            for (IPtiListener l : listeners) {
                                l.onGeofenceInDetected();
                            }
                        }
                    }
                });
            }

            // The undefined-area value and all five areas are set on the detector's parameters
            // before start, from the current settings.
            geofenceDetector.getParameters().setUndefArea(LoneWorkerParameters.getInstance(context).getGeofenceUndefArea());

            // Each area string must match one digit, two signed decimals and an integer, comma
            // separated. For example, 1,45.5,-3.2,200 yields 1, 45.5, -3.2 and 200, which become
            // the Area arguments in that order.
            String[] area1Parts = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea1());
            geofenceDetector.getParameters().setArea1(new Area(Integer.parseInt(area1Parts[0]), Double.parseDouble(area1Parts[1]), Double.parseDouble(area1Parts[2]), Integer.parseInt(area1Parts[3])));
            String[] area2Parts = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea2());
            geofenceDetector.getParameters().setArea2(new Area(Integer.parseInt(area2Parts[0]), Double.parseDouble(area2Parts[1]), Double.parseDouble(area2Parts[2]), Integer.parseInt(area2Parts[3])));
            String[] area3Parts = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea3());
            geofenceDetector.getParameters().setArea3(new Area(Integer.parseInt(area3Parts[0]), Double.parseDouble(area3Parts[1]), Double.parseDouble(area3Parts[2]), Integer.parseInt(area3Parts[3])));
            String[] area4Parts = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea4());
            geofenceDetector.getParameters().setArea4(new Area(Integer.parseInt(area4Parts[0]), Double.parseDouble(area4Parts[1]), Double.parseDouble(area4Parts[2]), Integer.parseInt(area4Parts[3])));
            String[] area5Parts = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea5());
            geofenceDetector.getParameters().setArea5(new Area(Integer.parseInt(area5Parts[0]), Double.parseDouble(area5Parts[1]), Double.parseDouble(area5Parts[2]), Integer.parseInt(area5Parts[3])));

            geofenceDetector.start();
        }
    }

    /**
     * Stops and drops each detector that startDetectors manages and always removes the SOS badge.
     * The wearable links and the battery monitor belong to the On state and keep running.
     */
    private void stopDetectors() {
        if (shakeSosDetector != null) {
            shakeSosDetector.stop();
            shakeSosDetector = null;
        }
        if (screenSosDetector != null) {
            screenSosDetector.stop();
            screenSosDetector = null;
        }
        context.sendBroadcast(new Intent("com.miverel.esafemepro.REMOVE_BADGE_SOS"));
        if (broadcastSos != null) {
            broadcastSos.stop();
            broadcastSos = null;
        }
        if (eSafeMeTimerSos != null) {
            eSafeMeTimerSos.stop();
            eSafeMeTimerSos = null;
        }
        if (algoFallDetector != null) {
            algoFallDetector.stop();
            algoFallDetector = null;
        }
        if (algoFall2018Detector != null) {
            algoFall2018Detector.stop();
            algoFall2018Detector = null;
        }
        if (algoFall2020Detector != null) {
            algoFall2020Detector.stop();
            algoFall2020Detector = null;
        }
        if (algoFall2021Detector != null) {
            algoFall2021Detector.stop();
            algoFall2021Detector = null;
        }
        if (tiltFallDetector != null) {
            tiltFallDetector.stop();
            tiltFallDetector = null;
        }
        if (immobilityDetector != null) {
            immobilityDetector.stop();
            immobilityDetector = null;
        }
        if (buttonSosRg310 != null) {
            buttonSosRg310.stop();
            buttonSosRg310 = null;
        }
        if (geofenceDetector != null) {
            geofenceDetector.stop();
            geofenceDetector = null;
        }
    }

    /**
     * The partial wake lock is held for the whole detection subtree, including timer and suspend,
     * because exitDetection runs only when Detection itself is left. The suspend flag is cleared
     * because leaving Alarm re-enters Detection directly.
     */
    private void entryDetection() {
        if (wakelock == null) {
            wakelock = new Wakelock(context);
        }
        wakelock.acquire(PowerManager.PARTIAL_WAKE_LOCK);
        suspend = false;
        startDetectors();
    }

    /**
     * Detectors are stopped first, while the wake lock is still held.
     */
    private void exitDetection() {
        stopDetectors();
        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
    }

    /**
     * Listeners, the notification and the spoken message are handled for every timer, including an
     * unlimited one of 0 minutes, which is spoken as 0 minute.
     */
    private void entryTimer() {
        synchronized (listeners) {
            for (IPtiListener l : listeners) {
                l.onTimerStarted(valueTimer);
            }
        }

        notifTimer = new Notification(context, Constant.NOTIFY_TIMER_ID);
        notifTimer.setContentTitle(context.getResources().getString(R.string.safety_positive_enabled));
        notifTimer.setSmallIcon(R.drawable.ic_timer);
        notifTimer.start();
        if (speaker != null) {
            // Minutes are split for speech: 90 gives 1 heure 30 minute, and 45 gives 45 minute
            // with no hours part.
            int hours = valueTimer / 60;
            int minutes = valueTimer % 60;
            if (hours > 0) {
                speaker.speak(context.getResources().getString(R.string.safety_positive_enabled_for) + " " + hours + " heure " + minutes + " minute");
            } else {
                speaker.speak(context.getResources().getString(R.string.safety_positive_enabled_for) + " " + minutes + " minute");
            }
        }

        if (valueTimer > 0) { // value equal to 0 is for unlimited duration
            Log.i(TAG, "Start Timer protection for " + valueTimer + " minutes");
            // The duration is minutes times 60000 ms, so 90 minutes gives 5400000 ms, with a tick
            // every 1000 ms. Finishing only notifies listeners; the state stays Timer until
            // stopTimer or another event leaves it.
            timer = new CountDownTimer(valueTimer * 60 * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Remaining milliseconds are truncated to whole seconds, so 59999 ms reports
                    // 59.
                    int sec = (int) (millisUntilFinished / 1000);
                    Log.i(TAG, "Timer remaining time = " + sec + "s");
                    synchronized (listeners) {
                        for (IPtiListener l : listeners) {
                            l.onTimerUpdated(sec);
                        }
                    }
                }

                public void onFinish() {
                    Log.i(TAG, "Timer is elapsed");
                    synchronized (listeners) {
                        for (IPtiListener l : listeners) {
                            l.onTimerElapsed();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Runs on stopTimer, on a timer restart and when an alarm leaves the timer state through
     * exitAll. Cancelling the countdown keeps onFinish from firing after the state is left.
     */
    private void exitTimer() {
        if (notifTimer != null) {
            notifTimer.cancel();
        }
        if (speaker != null) {
            speaker.speak(context.getResources().getString(R.string.safety_positive_disabled));
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        synchronized (listeners) {
            for (IPtiListener l : listeners) {
                l.onTimerStopped();
            }
        }
    }

    /**
     * Suspension only sets the flag. Detectors keep running, and their callbacks discard SOS, fall
     * and immobility events.
     */
    private void entrySuspend() {
        suspend = true;
    }

    private void exitSuspend() {
        suspend = false;
    }

    /**
     * Alarm is entered only after exitAll has left Detection, so no detectors run while it lasts.
     */
    private void entryAlarm() {
        if (LoneWorkerParameters.getInstance().getAlarmFlash()) {
            context.sendBroadcast(new Intent("com.miverel.esafemepro.START_FLASH_SCREEN"));

            // The receiver is registered only when flashing is enabled, and exitAlarm unregisters
            // it only if it was created.
            flashScreenReceiver = new FlashScreenReceiver();
            IntentFilter flashScreenFilter = new IntentFilter(ACTION_PAUSE_FLASH_SCREEN);
            flashScreenFilter.addAction(ACTION_RESUME_FLASH_SCREEN);
            context.registerReceiver(flashScreenReceiver, flashScreenFilter);
        }
        ForegroundNotificationManager.getInstance().alarmOn();

        // A positive timeout in minutes arms an Alarm that ends the alarm mode with the cause
        // "timeout"; for example, 5 minutes gives 300000 ms. With 0, the mode lasts until it is
        // stopped.
        if (LoneWorkerParameters.getInstance(context).getAlarmTimeout() > 0) {
            alarmModeAlarm = new Alarm((context, intent) -> {
                Log.i(TAG, "Alarm for mode alarm is triggered");
                stopModeAlarm("timeout");
            });
            alarmModeAlarm.start(context, LoneWorkerParameters.getInstance(context).getAlarmTimeout() * 60 * 1000, "com.miverel.esafemepro.ALARM_MODE_ALARM");
        }

        incomingCallAutoPickUp = new IncomingCallAutoPickUp(context);

        // The number list is split on commas as is, so "a,b" gives two entries, and any spaces
        // around commas stay part of the entries.
        if (!LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().isEmpty()) {
            String[] phoneNumbers = LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().split(",");
            incomingCallAutoPickUp.setIncomingPhoneNumbersAutoPickUp(Arrays.asList(phoneNumbers));
        }
        // The loudspeaker is off only for SOS alarms with the no-loudspeaker setting; every other
        // alarm uses it.
        if (alarmSos && LoneWorkerParameters.getInstance(context).getAlarmSosWithoutLoudspeaker())
            incomingCallAutoPickUp.setSpeaker(false);
        else
            incomingCallAutoPickUp.setSpeaker(true);
        // A picked-up call ends the alarm mode only when there is neither a timeout nor a
        // finished-alarm screen.
        incomingCallAutoPickUp.addListener(() -> {
            if (LoneWorkerParameters.getInstance(context).getAlarmTimeout() == 0 &&
                    !LoneWorkerParameters.getInstance().getAlarmFinishedAlarmScreen()) {
                stopModeAlarm("incoming call");
            }
        });
        incomingCallAutoPickUp.start();

        if (LoneWorkerParameters.getInstance().getAlarmFinishedAlarmScreen()) {
            Intent intent = new Intent(context, FinishedAlarmActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The stop-flash broadcast is sent even when flashing never started. Listeners receive
     * whatever cause the last stopModeAlarm call stored.
     */
    private void exitAlarm() {
        context.sendBroadcast(new Intent("com.miverel.esafemepro.STOP_FLASH_SCREEN"));
        if (flashScreenReceiver != null) {
            context.unregisterReceiver(flashScreenReceiver);
            flashScreenReceiver = null;
        }
        ForegroundNotificationManager.getInstance().alarmOff();
        if (alarmModeAlarm != null) {
            alarmModeAlarm.cancel(context);
            alarmModeAlarm = null;
        }
        if (incomingCallAutoPickUp != null) {
            incomingCallAutoPickUp.stop();
            incomingCallAutoPickUp = null;
        }
        synchronized (listeners) {
            for (IPtiListener l : listeners) {
                l.onModeAlarmStopped(exitModeAlarm);
            }
        }
    }

    /**
     * Called by the immobility detector, which has this controller as its listener; the event is
     * dropped while suspended.
     */
    @Override
    public void onImmobilityDetected() {
        Log.i(TAG, "Immobility is detected");
        if (suspend) {
            return;
        }
        synchronized (listeners) {
            for (IPtiListener l : listeners) {
                l.onImmobilityDetected();
            }
        }
    }

    /**
     * On plug-in, immobility and tilt fall are each stopped when enabled but not allowed while
     * charging. They are recreated in onPowerDisconnected or at the next detection start.
     */
    @Override
    public void onPowerConnected() {
        Log.i(TAG, "Power is connected");
        if ((LoneWorkerParameters.getInstance().getImmobilityEnable()) &&
                (!LoneWorkerParameters.getInstance().getImmobilityEnableWhenCharging())) {
            if (immobilityDetector != null) {
                immobilityDetector.stop();
                immobilityDetector = null;
            }
        }
        if ((LoneWorkerParameters.getInstance(context).getTiltFallEnable()) &&
                (!LoneWorkerParameters.getInstance().getTiltFallEnableWhenCharging())) {
            if (tiltFallDetector != null) {
                tiltFallDetector.stop();
                tiltFallDetector = null;
            }
        }
    }

    @Override
    public void onPowerDisconnected() {
        Log.i(TAG, "Power is disconnected");
        // Detectors run in detection only: leaving the alarm mode starts them again
        if (isModeAlarm()) {
            return;
        }
        // Both detectors are restarted whenever enabled, and a running one gets start called
        // again. The charging settings are not rechecked because the phone is now unplugged.
        if (LoneWorkerParameters.getInstance().getImmobilityEnable()) {
            if (immobilityDetector == null) {
                immobilityDetector = new ImmobilityDetector(context);
                immobilityDetector.addListener(this);
            }
            immobilityDetector.start(LoneWorkerParameters.getInstance().getImmobilityTimeout(), LoneWorkerParameters.getInstance().getImmobilityScale());
        }
        if (LoneWorkerParameters.getInstance(context).getTiltFallEnable()) {
            if (tiltFallDetector == null) {
                tiltFallDetector = new TiltFallDetector(context);
                tiltFallDetector.addListener(() -> {
                    Log.i(TAG, "Tilt fall is detected");
                    if (suspend) {
                        return;
                    }
                    synchronized (listeners) {
                        for (IPtiListener l : listeners) {
                            l.onFallDetected();
                        }
                    }
                });
            }
            tiltFallDetector.start(LoneWorkerParameters.getInstance().getTiltFallThreshold(),
                    LoneWorkerParameters.getInstance().getTiltFallDuration());
        }
    }

    @Override
    public void onBatteryChanged(int batteryPercentage) {
        // Nothing to do.
    }

    @Override
    public void onBatteryFull() {
        // Nothing to do.
    }

    @Override
    public void onBatteryLow() {
        // Nothing to do.
    }

    /**
     * Shown when Stop arrives during a timer, because the Timer state refuses to end protection.
     */
    private void toastStopIsForbidden() {
        Toast.makeText(context, context.getResources().getString(R.string.stop_disable_timer_in_progress), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false for a null or empty badge list; the title must equal SOS exactly, including
     * case.
     */
    private boolean isBadgeSosEnabled() {
        List<Item> itemsBadge = MenuParameters.getInstance(context).getItemsBadge(context);

        if (itemsBadge != null) {
            for (int i = 0; i < itemsBadge.size(); ++i) {
                if (itemsBadge.get(i).getTitle().getText().equals("SOS")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Every callback is made while the listener list is locked, so a callback must not add or
     * remove listeners, since the list is being iterated.
     */
    public interface IPtiListener {

        void onSosDetected(Sos sos);

        void onFallDetected();

        void onImmobilityDetected();

        /**
         * The value is the timer length in minutes, where 0 means unlimited.
         */
        void onTimerStarted(int minutes);

        void onTimerStopped();

        void onTimerElapsed();

        /**
         * Sent once per countdown tick with the whole seconds left.
         */
        void onTimerUpdated(int secondsUntilFinished);

        /**
         * The cause is null, "timeout" or "incoming call" from this class's own calls, or any
         * value a caller passed to stopModeAlarm.
         */
        void onModeAlarmStopped(String exitCause);

        void onGeofenceOutDetected();

        void onGeofenceInDetected();

        /**
         * Sent for low battery of the smartband detector and of polarOH1Monitor.
         */
        void onMedallionLowBat();

        void onPtiStarted();

        void onPtiStopped();

        void onMedallionConnected();

        void onMedallionDisconnected();

        void onSmartbandConnected();

        /**
         * Sent only on the change from connected to lost, so repeated failures report it once.
         */
        void onSmartbandLost();

        void onESafeMeTimerStarted();
    }

    /**
     * Stops the medallion link and sets the flag to true, so isMedallionConnected reports true
     * until a later start.
     */
    public void stopMedallionSos() {
        if (medallionSosDetector != null) {
            medallionSosDetector.stop();
            medallionSosDetector = null;
        }
        medallionConnected = true;
    }

    /**
     * Stops whichever smartband path is running and sets the flag to true for the same reason as
     * stopMedallionSos.
     */
    public void stopSmartband() {
        if (smartbandSosDetector != null) {
            smartbandSosDetector.stop();
            smartbandSosDetector = null;
        }
        if (polarOH1Monitor != null) {
            polarOH1Monitor.stop();
            polarOH1Monitor = null;
        }

        smartbandConnected = true;
    }

    /**
     * Attached only when the checked package was found in startDetectors; both events are dropped
     * while suspended.
     */
    private final ESafeMeTimerSos.IESafeMeTimerSosListener eSafeMeTimerSosListener = new ESafeMeTimerSos.IESafeMeTimerSosListener() {
        @Override
        public void onStartDetected(Context context) {
            Log.i(TAG, "eSafeMe TIMER is started");
            if (suspend) {
                return;
            }
            synchronized (listeners) {
                for (IPtiListener l : listeners) {
                    l.onESafeMeTimerStarted();
                }
            }
        }

        @Override
        public void onSosDetected(Context context) {
            Log.i(TAG, "SOS by eSafeMe TIMER is detected");
            if (suspend) {
                return;
            }
            synchronized (listeners) {
                for (IPtiListener l : listeners) {
                    l.onSosDetected(Sos.TIMER);
                }
            }
        }
    };

    /**
     * Keeps the medallion flag and notification up to date and turns medallion events into SOS
     * events.
     */
    private final MedallionSosDetector.IMedallionSosListener medallionSosListener = new MedallionSosDetector.IMedallionSosListener() {
        @Override
        public void onMedallionSosDetected() {
            Log.i(TAG, "SOS by medallion is detected");
            if (suspend) {
                return;
            }
            synchronized (listeners) {
                for (IPtiListener l : listeners) {
                    l.onSosDetected(Sos.MEDALLION);
                }
            }
        }

        @Override
        public void onMedallionSosConnected() {
            Log.i(TAG, "Medallion is connected");
            medallionConnected = true;
            Toast.makeText(context, context.getResources().getString(R.string.medallion_connected), Toast.LENGTH_LONG).show();
            // A new notification is built on each connect and replaces the stored reference.
            notifMedallion = new Notification(context, Constant.NOTIFY_MEDALLION_ID);
            notifMedallion.setContentTitle(context.getResources().getString(R.string.medallion_connected));
            notifMedallion.setSmallIcon(R.drawable.ic_medallion);
            notifMedallion.start();

            synchronized (listeners) {
                for (IPtiListener l : listeners) {
                    l.onMedallionConnected();
                }
            }
        }

        @Override
        public void onMedallionSosDisconnected(int nbAttempts) {
            Log.i(TAG, "Medallion is disconnected");
            if (notifMedallion != null) {
                notifMedallion.cancel();
            }
            // Listeners hear of the loss only on the change from connected, so repeated failed
            // attempts report it once.
            if (medallionConnected) {
                synchronized (listeners) {
                    for (IPtiListener l : listeners) {
                        l.onMedallionDisconnected();
                    }
                }
            }
            // The flag is cleared before the suspend check, so it stays correct even when the SOS
            // is dropped.
            medallionConnected = false;
            // SOS fires only when the attempt count equals the setting exactly. With 3, attempts 1
            // and 2 stay silent, attempt 3 raises LOST_MEDALLION and attempt 4 or more does not
            // raise it again.
            if (LoneWorkerParameters.getInstance().getMedallionSosConnectionLossSos()
                    && (nbAttempts == LoneWorkerParameters.getInstance().getMedallionSosAttemptsConnectionBeforeSos())) {
                if (suspend) {
                    return;
                }
                synchronized (listeners) {
                    for (IPtiListener l : listeners) {
                        l.onSosDetected(Sos.LOST_MEDALLION);
                    }
                }
            }
        }
    };

    /**
     * Mirrors the medallion listener for the plain smartband detector, using its own flag,
     * notification and loss settings.
     */
    private final SmartbandSosDetector.ISmartbandSosListener smartbandSosListener = new SmartbandSosDetector.ISmartbandSosListener() {

        @Override
        public void onSmartbandSosDetected() {
            Log.i(TAG, "SOS by smartband is detected");
            if (suspend) {
                return;
            }
            synchronized (listeners) {
                for (IPtiListener l : listeners) {
                    l.onSosDetected(Sos.SMARTBAND);
                }
            }
        }

        @Override
        public void onSmartbandSosLowBatteryDetected() {
            Log.i(TAG, "Low battery of smartband is detected");
            synchronized (listeners) {
                for (IPtiListener l : listeners) {
                    l.onMedallionLowBat();
                }
            }
        }

        @Override
        public void onSmartbandSosConnected() {
            Log.i(TAG, "Smartband is connected");
            smartbandConnected = true;
            Toast.makeText(context, context.getResources().getString(R.string.smartband_connected), Toast.LENGTH_LONG).show();
            notifSmartband = new Notification(context, Constant.NOTIFY_SMARTBAND_ID);
            notifSmartband.setContentTitle(context.getResources().getString(R.string.smartband_connected));
            notifSmartband.setSmallIcon(R.drawable.ic_smartband);
            notifSmartband.start();

            synchronized (listeners) {
                for (IPtiListener l : listeners) {
                    l.onSmartbandConnected();
                }
            }
        }

        @Override
        public void onSmartbandSosDisconnected(int nbAttempts) {
            Log.i(TAG, "Smartband is disconnected");
            if (notifSmartband != null) {
                notifSmartband.cancel();
            }
            // Loss is reported once, only on the change from connected.
            if (smartbandConnected) {
                synchronized (listeners) {
                    for (IPtiListener l : listeners) {
                        l.onSmartbandLost();
                    }
                }
            }
            smartbandConnected = false;
            // As with the medallion, SOS fires only on the exact configured attempt count.
            if (LoneWorkerParameters.getInstance(context).getSmartbandSosConnectionLoss()
                    && (nbAttempts == LoneWorkerParameters.getInstance(context).getSmartbandSosAttemptsConnectionBeforeSos())) {
                if (suspend) {
                    return;
                }
                synchronized (listeners) {
                    for (IPtiListener l : listeners) {
                        l.onSosDetected(Sos.LOST_SMARTBAND);
                    }
                }
            }
        }
    };

    /**
     * Used only for saved smartbands whose name has one of the prefixes checked in startPti; both
     * cardiac and stress events are raised as SOS.
     */
    private final PolarOH1Listener polarOH1Listener = new PolarOH1Listener() {

        @Override
        public void onCardiacArrestDetected() {
            Log.i(TAG, "cardiac arrest is detected");
            if (suspend) {
                return;
            }
            synchronized (listeners) {
                for (IPtiListener l : listeners) {
                    l.onSosDetected(Sos.CARDIAC);
                }
            }
        }

        // Stress is raised with the same SMARTBAND kind that onSmartbandSosDetected uses.
        @Override
        public void onStressDetected() {
            Log.i(TAG, "stress is detected");
            if (suspend) {
                return;
            }
            synchronized (listeners) {
                for (IPtiListener l : listeners) {
                    l.onSosDetected(Sos.SMARTBAND);
                }
            }
        }

        @Override
        public void onPolarOH1Connected() {
            Log.i(TAG, "Polar OH1 is connected");
            smartbandConnected = true;
            Toast.makeText(context, context.getResources().getString(R.string.smartband_connected), Toast.LENGTH_LONG).show();
            notifSmartband = new Notification(context, Constant.NOTIFY_SMARTBAND_ID);
            notifSmartband.setContentTitle(context.getResources().getString(R.string.smartband_connected));
            notifSmartband.setSmallIcon(R.drawable.ic_smartband);
            notifSmartband.start();

            synchronized (listeners) {
                for (IPtiListener l : listeners) {
                    l.onSmartbandConnected();
                }
            }
        }

        // No attempt count is checked here; the loss SOS depends only on the connection-loss
        // setting and on suspend.
        @Override
        public void onPolarOH1ConnectionLostTimeout() {
            if (LoneWorkerParameters.getInstance(context).getSmartbandSosConnectionLoss()) {
                if (suspend) {
                    return;
                }
                synchronized (listeners) {
                    for (IPtiListener l : listeners) {
                        l.onSosDetected(Sos.LOST_SMARTBAND);
                    }
                }
            }
        }

        // Only clears the flag and the notification, so a later onPolarOH1Lost finds the flag
        // false and does not call onSmartbandLost.
        @Override
        public void onPolarOH1Disconnected() {
            Log.i(TAG, "Polar OH1 is disconnected");
            smartbandConnected = false;
            if (notifSmartband != null) {
                notifSmartband.cancel();
            }
        }

        @Override
        public void onPolarOH1BatteryLow() {
            Log.i(TAG, "Polar OH1 low battery is detected");
            synchronized (listeners) {
                for (IPtiListener l : listeners) {
                    l.onMedallionLowBat();
                }
            }
        }

        @Override
        public void onPolarOH1Lost() {
            Log.i(TAG, "Polar OH1 is lost");
            if (notifSmartband != null) {
                notifSmartband.cancel();
            }
            if (smartbandConnected) {
                synchronized (listeners) {
                    for (IPtiListener l : listeners) {
                        l.onSmartbandLost();
                    }
                }
            }
            smartbandConnected = false;
        }
    };

    /**
     * A load of either parameter class sends Update, which rebuilds the detectors only inside
     * detection; loads of other classes are ignored.
     */
    public void onSettingsLoaded(Class<?> clazz) {
        if (clazz == LoneWorkerParameters.class) {
            update();
        } else if (clazz == ScalesParameters.class) {
            update();
        }
    }

    /**
     * Registered in startPti only when one of the screen-related preferences needs it, and
     * unregistered in stopPti.
     */
    private class ScreenOnOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i(TAG, "Screen OFF is detected");
                if (Preferences.getPowerOn()) {
                    Runnable runnable = () -> {
                    };
                    Handler handler = new Handler();
                    handler.postDelayed(runnable, 20);
                }
                if (!Preferences.getScreenOff()) {
                    // Wake the screen up again when screen extinction is not allowed.
                    Wakelock wakelock = new Wakelock(context);
                    wakelock.acquire(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i(TAG, "Screen ON is detected");
            }
        }
    }

    /**
     * Static, so it holds no reference to the controller. It turns pause and resume requests into
     * stop and start flash broadcasts and ignores intents that have no action.
     */
    private static class FlashScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(ACTION_PAUSE_FLASH_SCREEN)) {
                    context.sendBroadcast(new Intent("com.miverel.esafemepro.STOP_FLASH_SCREEN"));
                } else if (intent.getAction().equals(ACTION_RESUME_FLASH_SCREEN)) {
                    context.sendBroadcast(new Intent("com.miverel.esafemepro.START_FLASH_SCREEN"));
                }
            }
        }
    }

    /**
     * Off and On are the top states, Detection and Alarm sit inside On, and Timer and Suspend sit
     * inside Detection. The current state is the deepest active one. Events go to it first, and
     * the child states' default branches pass anything else to the parent.
     */
    private static class StateMachine {

        /**
         * One event for each public control method of the controller.
         */
        enum Event {
            Start,
            Stop,
            Update,
            StartAlarm,
            StopAlarm,
            StartTimer,
            StopTimer,
            StartSuspend,
            StopSuspend
        }

        /**
         * process returns whether the state handled the event, but the trigger methods ignore that
         * result, so an unhandled event does nothing.
         */
        enum State {
            /**
             * Off handles only Start, which enters On and then Detection, so both entry hooks run
             * in that order.
             */
            Off(null) {
                @Override
                boolean process(StateMachine sm, Event e) {
                    switch (e) {
                        case Start:
                            sm.exit(this);
                            sm.enterState(On, Detection);
                            return true;
                    }
                    return false;
                }

                @Override
                void entry(StateMachine sm) {
                }

                @Override
                void exit(StateMachine sm) {
                }
            },
            /**
             * On handles only Stop. It exits every active state from the current one up to On,
             * then moves to Off, whose entry does nothing.
             */
            On(null) {
                @Override
                void entry(StateMachine sm) {
                    sm.context.startPti();
                }

                @Override
                void exit(StateMachine sm) {
                    sm.context.stopPti();
                }

                @Override
                boolean process(StateMachine sm, Event e) {
                    switch (e) {
                        case Stop:
                            sm.exitAll(sm.state, this);
                            sm.enterState(Off);
                            return true;
                    }
                    return false;
                }
            },
            /**
             * Timer and Suspend are entered on top of Detection without exiting it, so detectors
             * and the wake lock stay active; Alarm first exits Detection. Update restarts the
             * detectors without leaving the state.
             */
            Detection(On) {
                @Override
                void entry(StateMachine sm) {
                    sm.context.entryDetection();
                }

                @Override
                void exit(StateMachine sm) {
                    sm.context.exitDetection();
                }

                @Override
                boolean process(StateMachine sm, Event e) {
                    switch (e) {
                        case Update:
                            sm.context.stopDetectors();
                            sm.context.startDetectors();
                            return true;
                        case StartTimer:
                            sm.enterState(Timer);
                            return true;
                        case StartAlarm:
                            // exitAll starts from the current state, which may be a child: from
                            // Timer it exits Timer and then Detection before Alarm is entered.
                            sm.exitAll(sm.state, this);
                            sm.enterState(Alarm);
                            return true;
                        case StartSuspend:
                            sm.enterState(Suspend);
                            return true;
                        // Unhandled events go to On, which knows only Stop; true is returned
                        // either way.
                        default:
                            parent.process(sm, e);
                            return true;
                    }
                }
            },
            /**
             * A new StartTimer exits and re-enters Timer, so the countdown restarts with the new
             * minutes. StopTimer sets Detection directly, without running Detection's entry again.
             */
            Timer(Detection) {
                @Override
                void entry(StateMachine sm) {
                    sm.context.entryTimer();
                }

                @Override
                void exit(StateMachine sm) {
                    sm.context.exitTimer();
                }

                @Override
                boolean process(StateMachine sm, Event e) {
                    switch (e) {
                        case StartTimer:
                            sm.exitAll(sm.state, this);
                            sm.enterState(Timer);
                            return true;
                        case StopTimer:
                            sm.exit(this);
                            sm.state = Detection;
                            return true;
                        // Protection cannot be stopped while a timer runs; the user only sees a
                        // toast.
                        case Stop:
                            sm.context.toastStopIsForbidden();
                            return true;
                        // Suspension requests are swallowed while a timer runs.
                        case StartSuspend:
                            return true;
                        default:
                            parent.process(sm, e);
                            return true;
                    }
                }
            },
            /**
             * StopSuspend returns to Detection without re-entering it. A second StartSuspend falls
             * through to Detection, which runs Suspend's entry again.
             */
            Suspend(Detection) {
                @Override
                void entry(StateMachine sm) {
                    sm.context.entrySuspend();
                }

                @Override
                void exit(StateMachine sm) {
                    sm.context.exitSuspend();
                }

                @Override
                boolean process(StateMachine sm, Event e) {
                    switch (e) {
                        case StopSuspend:
                            sm.exit(this);
                            sm.state = Detection;
                            return true;
                        case StartTimer:
                            // A timer ends the suspension: its end goes back to detection
                            sm.exit(this);
                            sm.state = Detection;
                            sm.enterState(Timer);
                            return true;
                        default:
                            parent.process(sm, e);
                            return true;
                    }
                }
            },
            /**
             * Alarm sits directly under On, so no detection runs during it. StartAlarm restarts
             * it. StopAlarm exits it and enters Detection, which takes the wake lock and starts
             * the detectors again. Stop is passed to On.
             */
            Alarm(On) {
                @Override
                void entry(StateMachine sm) {
                    sm.context.entryAlarm();
                }

                @Override
                void exit(StateMachine sm) {
                    sm.context.exitAlarm();
                }

                @Override
                boolean process(StateMachine sm, Event e) {
                    switch (e) {
                        case StartAlarm:
                            sm.exitAll(sm.state, this);
                            sm.enterState(Alarm);
                            return true;
                        case StopAlarm:
                            sm.exitAll(sm.state, this);
                            sm.enterState(Detection);
                            return true;
                        default:
                            parent.process(sm, e);
                            return true;
                    }
                }
            };

            private State(State parent) {
                this.parent = parent;
            }

            /**
             * Each state must handle its own events; entry and exit do nothing unless a state
             * overrides them.
             */
            abstract boolean process(StateMachine sm, Event e);

            void entry(StateMachine sm) {
            }

            void exit(StateMachine sm) {
            }

            /**
             * Null for Off and On. The default branches use it to forward events, and exitAll uses
             * it to walk upward.
             */
            State parent;
        }

        /**
         * Despite its name, this holds the controller whose hooks the states call.
         */
        private PtiController context;
        private State state;

        StateMachine(PtiController context) {
            this.context = context;
            this.state = State.Off;
        }

        /**
         * Each trigger hands the event only to the current state; forwarding to parents happens
         * inside process.
         */
        private void start() {
            state.process(this, Event.Start);
        }

        private void stop() {
            state.process(this, Event.Stop);
        }

        private void update() {
            state.process(this, Event.Update);
        }

        private void startAlarm() {
            state.process(this, Event.StartAlarm);
        }

        private void stopAlarm() {
            state.process(this, Event.StopAlarm);
        }

        private void startTimer() {
            state.process(this, Event.StartTimer);
        }

        private void stopTimer() {
            state.process(this, Event.StopTimer);
        }

        private void startSuspend() {
            state.process(this, Event.StartSuspend);
        }

        private void stopSuspend() {
            state.process(this, Event.StopSuspend);
        }

        State getState() {
            return state;
        }

        /**
         * Runs the entry hooks in the given order, outermost first, and makes the last one
         * current. For example, Off's Start passes On and then Detection.
         */
        private void enterState(State... states) {
            for (State s : states) {
                Log.i(TAG, "entry state " + s);
                s.entry(this);
            }
            state = states[states.length - 1];
        }

        /**
         * Runs one state's exit hook without changing the current state; callers set the state
         * themselves.
         */
        private void exit(State s) {
            Log.i(TAG, "exit state " + s);
            s.exit(this);
        }

        // Exits states from s up through its ancestors, last one included.
        private void exitAll(State s, State last) {
            // For example, exitAll(Timer, On) exits Timer, Detection and On in that order. last
            // must be s or one of its ancestors, otherwise the walk reaches a null parent.
            while (true) {
                exit(s);
                if (s == last) {
                    return;
                }
                s = s.parent;
            }
        }
    }
}
