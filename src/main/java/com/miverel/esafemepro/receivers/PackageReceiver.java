/*
 * Turns package install, removal and update broadcasts into two events sent with Event.send: one
 * describing the change and one carrying the labels of all installed applications. onReceive
 * builds a text payload of the form "<package> <code> [versionCode]", where code 1 means added, 0
 * removed and 2 replaced. A payload left empty means nothing is sent. Both events are stamped with
 * the current time and the latest fix held by the CurrentLocation singleton.
 */
package com.miverel.esafemepro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miverel.esafemepro.models.CurrentLocation;
import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.utils.PackageUtil;

import java.util.Date;

/**
 * {@code BroadcastReceiver} to handle notifications when a package
 * (application) is installed, updated, or removed.
 */
public class PackageReceiver extends BroadcastReceiver {
    private static final String TAG = "PackageReceiver";

    /**
     * The system calls this method when it receives a package installed,
     * uninstalled or replaced notification.
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The empty string marks "nothing to report"; an unknown action, a null action or missing
        // data leaves it empty, so no event is sent.
        String eventContent = "";
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_ADDED:
                    // An update (replacing) is told once, by ACTION_PACKAGE_REPLACED
                    if (intent.getData() != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        Log.i(TAG, "Package added : " + intent.getData().toString());
                        // Removing the scheme and colon from the data URI leaves the bare package
                        // name, e.g. "package:com.example.app" becomes "com.example.app".
                        String packageName = intent.getData().toString().replace(intent.getData().getScheme() + ":", "");
                        // Gives e.g. "com.example.app 1 42", with the version code obtained from
                        // PackageUtil.
                        eventContent = packageName + " 1 " + PackageUtil.getVersionCode(context, packageName);
                    }
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    // A removal with EXTRA_REPLACING set is part of an update, so it is skipped
                    // here and reported by the replaced case; a true removal carries no version
                    // code.
                    if (intent.getData() != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        Log.i(TAG, "Package removed : " + intent.getData().toString());
                        String packageName = intent.getData().toString().replace(intent.getData().getScheme() + ":", "");
                        eventContent = packageName + " 0";
                    }
                    break;
                case Intent.ACTION_PACKAGE_REPLACED:
                    // No EXTRA_REPLACING check is needed here, and the version code is read when
                    // the broadcast arrives, after the update.
                    if (intent.getData() != null) {
                        Log.i(TAG, "Package replaced : " + intent.getData().toString());
                        String packageName = intent.getData().toString().replace(intent.getData().getScheme() + ":", "");
                        eventContent = packageName + " 2 " + PackageUtil.getVersionCode(context, packageName);
                    }
                    break;
            }
        }
        if (!eventContent.isEmpty()) {
            // The payload is encoded with the platform default charset; the fixed 0 and ""
            // arguments are passed unchanged for every package event.
            Event packageEvent = new Event(Event.UPDATE_APP, eventContent.getBytes(), new Date().getTime(), 0,
                    CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                    (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                    CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            // Sent with every reported change, so the receiving side gets the full "APPLIALL="
            // label list along with each change.
            Event packageAllEvent = new Event(Event.DATA, ("APPLIALL=" + PackageUtil.getInstalledApplicationLabel(context)).getBytes(), new Date().getTime(), 0,
                    CurrentLocation.getInstance().getTime(), (float) CurrentLocation.getInstance().getLatitude(),
                    (float) CurrentLocation.getInstance().getLongitude(), CurrentLocation.getInstance().getAltitude(),
                    CurrentLocation.getInstance().getSpeed(), CurrentLocation.getInstance().getBearing(), "");
            // The change event is sent before the full list.
            packageEvent.send();
            packageAllEvent.send();
        }
    }
}
