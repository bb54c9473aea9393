/*
 * Turns raw beacon detections into a single elected location. BeaconDetector callbacks
 * (onIBeaconPacketReceived, onAdvertisingPacketReceived) add or refresh entries in the beacons
 * list under lock. A background thread started by start() ticks every 500 ms: it ages and drops
 * entries, sorts the survivors and elects the top one, notifying listeners when the winner changes
 * or the list empties. A 10 s CountDownTimer covers the case where nothing is ever seen. start()
 * must run before any callback, because the callbacks read the settings and beacons that it sets,
 * and stop() ends the thread, the timer and the detector.
 */
package com.miverel.esafemepro.managers.indoor;

import android.content.Context;
import android.os.CountDownTimer;

import com.miverel.esafemepro.models.Beacon;
import com.miverel.esafemepro.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * BeaconLocationManager regroups detected beacons, sorts them and elects a beacon.
 * It uses BeaconDetector in charge to detect for beacons.
 */
public class BeaconLocationManager implements BeaconDetector.IBeaconListener
{
    private final static String TAG = BeaconLocationManager.class.getSimpleName();

    public interface IBeaconLocationListener
    {
        void onLocationUpdated(String uuid);
        void onNoBeaconDetected();
        void onBatteryLevelUpdated(String uuid, int batteryLevel);
    }

    /**
     * Tick length of the monitoring thread, and also the unit in which each beacon's timeout is
     * counted down.
     */
    private final static int PERIOD_UPDATE_BEACONS_THREAD_MS = 500;
    
    private final Context context;
    private BeaconSettings settings;

    private boolean isRunning = false;
    private CountDownTimer initTimer; // Init timing for no beacon detected
    private Thread monitoringThread;
    /**
     * Guards the beacons list and the Beacon objects in it, which both the detector callbacks and
     * the monitoring thread touch.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private BeaconDetector beaconDetector;
    /**
     * Guarded by synchronizing on the list itself. Duplicates are allowed, so a listener added
     * twice is called twice.
     */
    private final List<IBeaconLocationListener> listeners = new ArrayList<>();
    /**
     * Replaced by a new empty list on every start(), so a restart forgets every beacon seen
     * before.
     */
    private List<Beacon> beacons;

    public BeaconLocationManager(Context context)
    {
        this.context = context;
    }

    /**
     * Get the coefficient to calculate the beacon timeout
     */
    private int getBeaconTimeout()
    {
        // Converts the timeout into a number of monitoring ticks by integer division: a timeout of
        // 3000 gives 6 ticks, and anything under 500 gives 0, so the beacon is dropped on the very
        // next tick.
        return settings.getTimeout() / PERIOD_UPDATE_BEACONS_THREAD_MS;
    }

    /**
     * Add a listener of BeaconLocationManager
     * @param listener Listener to add
     */
    public final void addListener(IBeaconLocationListener listener)
    {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener of BeaconLocationManager
     * @param listener Listener to remove
     */
    public final void removeListener(IBeaconLocationListener listener)
    {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }


    /**
     * Start the beacons location.
     * @return true if started with success
     */
    public boolean start(int scanPeriod, int rssiThreshold, int rssiAverage, int timeout)
    {
        BeaconSettings settings = new BeaconSettings(scanPeriod, rssiThreshold, rssiAverage, timeout);
        if (!settings.areValid()) {
            return false;
        }

        if (isRunning) {
            // Equal settings keep the running thread, detector and timer as they are.
            if (settings.equals(this.settings)) {
                // settings unchanged : do not restart
                return true;
            } else {
                // settings have changed : then stop BL before starting it
                stop();
            }
        }

        this.settings = settings;

        beacons = new ArrayList<>();

        // Must be set before the thread starts, or its while loop would exit at once.
        isRunning = true;

        monitoringThread = new Thread(runnableMonitoring);
        monitoringThread.start();

        // The detector is built with the scanPeriod in force when it is created. stop() clears it,
        // so the next start builds a new one.
        if (beaconDetector == null) {
            beaconDetector = BeaconDetector.create(context, this, scanPeriod);
        }

        beaconDetector.start();

        // Set timer for no beacon detection
        initTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                Log.i(TAG, "Init timer before detection of no beacon has expired");
                synchronized (listeners) {
                    for (IBeaconLocationListener listener : listeners) {
                        listener.onNoBeaconDetected();
                    }
                }
            }
        }.start();

        Log.i(TAG, "Start location by beacons");
        return true;
    }

    /**
     * Stop the beacons location
     * @return true if stopped with success
     */
    public boolean stop()
    {
        Log.i(TAG, "Stop location by beacons");

        // Clearing the flag ends the monitoring loop, and the interrupt below wakes the thread
        // from its sleep so it exits without waiting out the tick.
        isRunning = false;

        // The monitoring thread clears the timer under the lock
        lock.lock();
        if (initTimer != null) {
            initTimer.cancel();
            initTimer = null;
        }
        lock.unlock();

        if (monitoringThread != null) {
            monitoringThread.interrupt();
        }

        if (beaconDetector != null) {
            beaconDetector.stop();
            beaconDetector = null;
        }

        return true;
    }

    private final Runnable runnableMonitoring = new Runnable()
    {
        @Override
        public void run()
        {
            // Each pass sleeps one tick, then under the lock ages the beacons and either reports
            // an emptied list or sorts them and elects a winner.
            while (isRunning) {
                Log.i(TAG, "Update list of beacons views");
                try {
                    Thread.sleep(PERIOD_UPDATE_BEACONS_THREAD_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Log.i(TAG, "Monitoring thread was interrupted");
                    break;
                }

                lock.lock();

                // Remembered so that onNoBeaconDetected is sent only when the list goes from some
                // beacons to none, not on every empty tick.
                boolean wasEmpty = beacons.isEmpty();

                // Update all beacons and delete expired beacons
                Iterator<Beacon> iterator = beacons.iterator();
                while (iterator.hasNext()) {
                    Beacon beacon = iterator.next();
                    // A count of 0 means the beacon received no packet for a whole timeout, and
                    // positive counts drop by one per tick. A count of 6 therefore leads to
                    // removal on the seventh tick, about 3.5 s after the last packet. A negative
                    // count is never changed, so that entry stays.
                    if (beacon.getTimeout() == 0) {
                        iterator.remove();
                    } else if (beacon.getTimeout() > 0) {
                        beacon.setTimeout(beacon.getTimeout() - 1);
                    }
                }

                if (beacons.isEmpty() && !wasEmpty) {
                    // After a previous detection and applying timeout on each beacon, there is no
                    // beacons anymore.
                    synchronized (listeners) {
                        for (IBeaconLocationListener listener : listeners) {
                            listener.onNoBeaconDetected();
                        }
                    }
                } else {
                    // The init timer is not useful anymore if there are beacons
                    if (!beacons.isEmpty() && initTimer != null) {
                        initTimer.cancel();
                        initTimer = null;
                    }

                    // Sort beacons in descending order
                    Collections.sort(beacons);
                    // The order comes from Beacon's compareTo, and reversing it puts the
                    // highest-ranked beacon at index 0.
                    Collections.reverse(beacons);

                    // Check if a beacon has been elected:
                    String uuidDetected = "";
                    try {
                        Beacon firstbeacon = beacons.get(0);
                        // If the top beacon is already elected, the winner has not changed:
                        // uuidDetected stays empty and listeners are not called again.
                        if (!firstbeacon.isElected()) {
                            uuidDetected = firstbeacon.getUuid();
                            // Select winning beacon as top score.
                            for (Beacon beacon : beacons) {
                                beacon.setElected(false);
                            }
                            beacons.get(0).setElected(true);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    // Listeners are called here while the beacon lock is still held.
                    if (!uuidDetected.isEmpty()) {
                        synchronized (listeners) {
                            for (IBeaconLocationListener listener : listeners) {
                                listener.onLocationUpdated(uuidDetected);
                            }
                        }
                    }
                }

                lock.unlock();
            }
        }
    };

    /**
     * Callback of beacon detection.
     * Called at each detection of a valid beacon.
     * @param deviceAddress Address of Bluetooth device (MAC) : this is the key to identify a new beacon.
     * @param uuid UUID (including also Major and Minor)
     * @param major Major
     * @param minor Minor
     * @param power RSSI @ 1m (in dbm)
     * @param rssi RSSI (in dbm)
     */
    @Override
    public void onIBeaconPacketReceived(String deviceAddress, String uuid, int major, int minor, int power, int rssi) {
        Log.i(TAG, "iBeacon frame detected : mac=" + deviceAddress + " uuid=" + uuid + " major=" +
                major + " minor=" + minor + " power=" + power + " rssi=" + rssi);

        // A threshold of 0 turns filtering off. Otherwise weaker packets are dropped: with -80, a
        // reading of -75 passes and -85 is ignored.
        if (settings.getRssiThreshold() == 0 || rssi >= settings.getRssiThreshold()) {
            lock.lock();

            // Create new Beacon object with detected data
            if (uuid.equals("MIVEREL-02017160") && (major != 0 || minor != 0)) {
                // Beacon exposing Major and Minor: generate UUID from those parameters.
                uuid = "MIVEREL-0" + String.format(Locale.US,"%03d%04d", major, minor);
            }

            // For that one UUID with a non-zero major or minor, the uuid has just been rebuilt
            // from those values: major 12 and minor 345 append 0120345 to the fixed prefix.
            Beacon beacon = new Beacon(deviceAddress, uuid, major, minor, settings.getRssiAverage());

            // Add the beacon to the list of beacons in radio view.
            int beaconIndex = beacons.indexOf(beacon);
            // indexOf relies on Beacon.equals to find an existing entry. A new entry gets its
            // RSSI, calibration and a full tick count. A match only has those three refreshed and
            // keeps its elected flag.
            if (beaconIndex == -1) {
                // Beacon does not exist in the list of detected beacons.
                beacon.setRssi(rssi);
                beacon.setRssiCalibratedAt1m(power);
                beacon.setTimeout(getBeaconTimeout());
                beacons.add(beacon);
            } else {
                // Beacon already exists in the list of detected beacons:
                // Update Rssi of existing beacon instead of adding a new one.
                beacons.get(beaconIndex).setRssi(rssi);
                beacons.get(beaconIndex).setRssiCalibratedAt1m(power);
                beacons.get(beaconIndex).setTimeout(getBeaconTimeout());
            }

            // Called under the lock because it iterates over beacons.
            logBeacons();

            lock.unlock();
        }
    }

    @Override
    public void onAdvertisingPacketReceived(String deviceAddress, int deviceModel, int deviceSerial, int batteryLevel) {
        Log.i(TAG, "Advertising frame detected : mac=" + deviceAddress + " model=" + deviceModel +
                        " serial=" + deviceSerial + " battery=" + batteryLevel);
        String uuid = "";

        lock.lock();

        // A Beacon built from the address alone serves only as a search key.
        Beacon beacon = new Beacon(deviceAddress);
        int beaconIndex = beacons.indexOf(beacon);

        // Battery frames from devices that are not in the current list are ignored.
        if (beaconIndex != -1) {
            // Only for beacon in current location view
            if(beacons.get(beaconIndex).getBatteryLevel() != batteryLevel) {
                // Update battery level only if it has changed
                beacons.get(beaconIndex).setBatteryLevel(batteryLevel);
                uuid = beacons.get(beaconIndex).getUuid();
            }
        }

        // Released before notifying, so listener code here runs outside the beacon lock.
        lock.unlock();

        // uuid stays empty when the device is unknown or its level is unchanged, so only real
        // changes reach listeners.
        if (!uuid.isEmpty()) {
            synchronized (listeners) {
                for (IBeaconLocationListener listener : listeners) {
                    listener.onBatteryLevelUpdated(uuid, batteryLevel);
                }
            }
        }
    }

    /**
     * Print in logcat detail for each beacon
     */
    private void logBeacons() {
        Log.i(TAG, "List of beacons in view :" + beacons.size() + "\r\n");
        for (Beacon beacon : beacons) {
            Log.i(TAG, "UUID:" + beacon.getUuid() + " rssi=" + beacon.getRssi() + " elected:"+ beacon.isElected() + "\r\n");
        }
    }

}
