/*
 * Picks the strongest visible Wi-Fi access point, optionally limited to SSIDs that match a
 * comma-separated filter, and reports its BSSID whenever it changes. start() registers
 * WifiReceiver for Wi-Fi state and scan-result broadcasts, then either starts a scan or enables
 * Wi-Fi. Each batch of results is evaluated, and startTimer then schedules the next scan after the
 * interval, so scans repeat in a results, timer, scan cycle. Turning Wi-Fi off pauses the cycle
 * and turning it on resumes it. stop() unregisters the receiver and cancels the timer.
 */
package com.miverel.esafemepro.managers.indoor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Wifi detector
 */
public class WifiDetector {
    private static final String TAG = WifiDetector.class.getSimpleName();

    protected WifiSettings settings;

    public interface IWifiListener {
        void onWifiDetected(String bssid);
        void onWifiEnabled();
        void onWifiDisabled();
    }

    private WifiManager wm;
    private Context context;
    private WifiReceiver wifiReceiver;

    private boolean isRunning = false;
    private final List<IWifiListener> listeners = new ArrayList<>();
    /**
     * The last reported BSSID. Listeners are called only when a scan yields a different, non-empty
     * one.
     */
    private String bssid = "";
    private CountDownTimer timer;
    /**
     * Follows the Wi-Fi state seen at start and in later state broadcasts.
     */
    private boolean wifi = false; // WIFI Enable

    public WifiDetector(Context context) {
        this.context = context;
    }

    public final void addListener(IWifiListener listener)
    {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IWifiListener listener)
    {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Return if WIFI is enabled
     * @return true if WIFI enabled
     */
    public boolean isWifi() {
        return wifi;
    }

    /**
     * Start WIFI detection
     * @return true if started with success
     */
    public boolean start(int scanInterval, String filters) {
        WifiSettings settings = new WifiSettings(scanInterval, filters);
        if (!settings.areValid()) {
            return false;
        }

        if (isRunning) {
            // Equal settings leave the current receiver and timer running.
            if(settings.equals(this.settings)) {
                // settings unchanged : do not restart
                return true;
            } else {
                // settings have changed : then stop Wifi detector before starting it
                stop();
            }
        }

        Log.i(TAG, "Start location by WIFI (scan every " + scanInterval + "s)");

        this.settings = settings;

        // Clearing the cached BSSID makes the first detection after a start or restart always
        // reach listeners.
        bssid = "";
        wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiReceiver = new WifiReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before Wi-Fi is enabled or a scan is started, so the state change or scan
        // results that follow are received.
        context.registerReceiver(wifiReceiver, intentFilter);

        if (!wm.isWifiEnabled()) {
            // Automatically start the Wifi path
            wifi = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Once Wi-Fi comes up, the state broadcast triggers the first scan, which starts
                // the scan cycle.
                setWifiEnabled();
            } else {
                // For Android 10+, automatic Wifi state change is not allowed
                // Notify listeners that WIFI is disabled
                synchronized (listeners) {
                    for (IWifiListener listener : listeners) {
                        listener.onWifiDisabled();
                    }
                }
            }
        } else {
            // Start first scan at start. Intent will be called to listen to result.
            wifi = true;
            wm.startScan();
        }

        isRunning = true;

        return true;
    }

    /**
     * Stop Wifi detector
     * @return true if stopped with success
     */
    public boolean stop() {
        Log.i(TAG, "Stop location by WIFI");

        if(wifiReceiver != null) {
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }

        // Cancelling the pending timer stops any further scan from being scheduled by it.
        if(timer != null){
            timer.cancel();
        }

        isRunning = false;

        return true;
    }

    private void startTimer(int duration) {
        // Only one countdown is pending at a time, and each new batch of results replaces the
        // previous one.
        if(timer != null){
            timer.cancel();
        }

        timer = new CountDownTimer(duration, 1000)
        {
            public void onTick(long millisUntilFinished){}
            public void onFinish()
            {
                Log.i(TAG, "Timeout for WIFI is elapsed");
                wm.startScan();
            }
        }.start();
    }

    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null) {
                switch (action) {
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                        // Intermediate states, such as enabling or disabling, are ignored.
                        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                            wifi = true;
                            synchronized (listeners) {
                                for (IWifiListener listener : listeners) {
                                    listener.onWifiEnabled();
                                }
                            }
                            wm.startScan(); // Start first scan
                        } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                            wifi = false;
                            // Cancelling the timer pauses the scan cycle until Wi-Fi is enabled
                            // again.
                            if (timer != null) {
                                timer.cancel();
                            }
                            synchronized (listeners) {
                                for (IWifiListener listener : listeners) {
                                    listener.onWifiDisabled();
                                }
                            }
                        }
                        break;
                    case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                        List<ScanResult> wifiList = wm.getScanResults();
                        // Best candidate so far. level starts at -1000, so any real reading beats
                        // it.
                        String tempBSSID = ""; // Reset each time a scan is completed
                        int level = -1000;
                        Log.i(TAG, "Wifi scan results :");
                        for (ScanResult scanResult : wifiList) {
                            Log.i(TAG, scanResult.SSID + " " + scanResult.BSSID + " " + scanResult.level);
                            // All-zero BSSIDs and a level of exactly 0 are skipped, and a result
                            // is considered only if it is stronger than the best so far.
                            if(!scanResult.BSSID.equals("00:00:00:00:00:00")) {
                                if( (scanResult.level != 0) && (scanResult.level > level) ) {
                                    String filterList = settings.getFilters();
                                    // The filter string is read again for each result, and an
                                    // empty one accepts every access point.
                                    if (filterList.equals("")) {
                                        // No filters => set Wifi with highest level
                                        tempBSSID = scanResult.BSSID;
                                        level = scanResult.level;
                                    } else {
                                        // Filters established on SSID list
                                        // Check only if name is not empty
                                        if(!scanResult.SSID.equals("")) {
                                            // Consumes the list one entry at a time. For
                                            // "lab,office" and SSID "office-2", the filter "lab"
                                            // leaves "office" and does not match; then "office"
                                            // matches as a substring, the result is kept and the
                                            // loop ends. A result with an empty SSID never matches
                                            // a filter.
                                            String filter = "";
                                            while(!filterList.equals("")) {
                                                int cutLocation = filterList.indexOf(',');
                                                if(cutLocation != -1) {
                                                    filter = filterList.substring(0, cutLocation);
                                                    filterList = filterList.substring(cutLocation + 1);
                                                } else {
                                                    filter = filterList;
                                                    filterList = "";
                                                }

                                                if(scanResult.SSID.contains(filter)) {
                                                    // Set Wifi with SSID in filters list
                                                    tempBSSID = scanResult.BSSID;
                                                    level = scanResult.level;
                                                    filterList = "";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // An empty tempBSSID means no access point qualified, so the last reported
                        // BSSID is kept and nothing is sent.
                        if(!tempBSSID.equals(bssid) && !tempBSSID.equals("")) {
                            // Cache the result
                            bssid = tempBSSID;
                            synchronized (listeners) {
                                for (IWifiListener listener : listeners) {
                                    listener.onWifiDetected(bssid);
                                }
                            }
                        }

                        // Start timer
                        startTimer(settings.getScanInterval() * 1000);
                        // startTimer above runs after every results broadcast, even an empty one,
                        // and takes the interval in seconds: 30 gives a 30000 ms countdown before
                        // the next scan.
                        break;
                }
            }
        }
    }

    private void setWifiEnabled() {
        if(wm != null) {
            // Reached only below Android Q, because from Q on start() notifies listeners instead.
            wm.setWifiEnabled(true);
        }
    }
}
