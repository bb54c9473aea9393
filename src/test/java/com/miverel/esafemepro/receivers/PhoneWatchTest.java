package com.miverel.esafemepro.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.services.FirebaseService;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.services.UnlockService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import server.MonitoringServer;

/** J15: the phone watch, from boot on, with settings a server pushed earlier (PTI on after boot, MDM rules, HyperLog). */
@RunWith(RobolectricTestRunner.class)
public class PhoneWatchTest {
    private static final String S = "stubs/server/settings/";
    private MonitoringServer server;
    private Host host;


    @After
    public void close() throws Exception {
        if (server != null) server.close();
        if (host != null) host.stop();
    }

    private boolean got(String part) {
        return server.frames.stream().anyMatch(f -> f.contains(part));
    }

    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    @Test
    public void bootPackagesNotificationsMdmLogAndShutdown() throws Exception {
        server = new MonitoringServer(0);
        Host.signedIn(server.getPort());
        // HyperLog on since an earlier pro.xml: the app's process starts with it
        Host.prefs("HyperLog=true");
        host = new Host();
        host.app.onCreate();
        host.grantAll();
        host.accessibility();
        File files = host.app.getFilesDir();
        Files.writeString(new File(files, "pro.xml").toPath(), Files.readString(Path.of(S + "pro.xml"))
                .replace("<server>127.0.0.1</server>", "<server></server>").replace("<hyperLog>0</hyperLog>", "<hyperLog>1</hyperLog>"));
        Files.copy(Path.of(S + "loneworker.xml"), new File(files, "loneworker.xml").toPath());
        Files.writeString(new File(files, "mdm.xml").toPath(),
                "<mdm><BlockedPackage>com.example.game</BlockedPackage><password>1234</password></mdm>");
        install("com.example.game", 3);

        // boot: the receiver starts the service, which sends 33 (and PTI starts, as pro.xml says after boot)
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.until(() -> host.services.containsKey(MainService.class) && got("EVENT=33,") && got("EVENT=1,"), 90000));

        // MDM unlock code set on load; screen on -> "slide to unlock", its dismissal runs the unlock service
        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertEquals("1234", shadowOf(dpm).getLastSetPassword());
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.until(() -> shadowOf(nm).getNotification(3) != null, 15000));
        PendingIntent dismissed = shadowOf(nm).getNotification(3).deleteIntent;
        assertNotNull(dismissed);
        dismissed.send();
        assertTrue(host.until(() -> host.services.containsKey(UnlockService.class), 15000));

        // MDM blocked package in front -> back home with a toast
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) host.app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.game")
                        .setFirstTimeStamp(now - 2000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        assertTrue(host.until(() -> ShadowToast.showedToast(host.app.getString(R.string.application_not_authorized)), 30000));

        // packages installed and removed
        install("com.example.tool", 7);
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tool")));
        assertTrue(host.until(() -> got("EVENT=25,com.example.tool 1 7,"), 45000));
        shadowOf(host.app.getPackageManager()).deletePackage("com.example.tool");
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.tool")));
        assertTrue(host.until(() -> got("EVENT=25,com.example.tool 0,"), 45000));

        // the app's notifications switched off
        shadowOf(nm).setNotificationsEnabled(false);
        assertTrue(host.until(() -> got("EVENT=46,"), 90000));

        // GET_LOG by a push: the HyperLog file is read and posted to the log host (a placeholder: the post fails)
        assertTrue(new File(files, "hyperlog.txt").length() > 0);
        FirebaseService push = (FirebaseService) host.service(FirebaseService.class, new Intent());
        push.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("command", "GET_LOG").build());
        assertTrue(host.until(() -> ShadowToast.showedToast("Error sending log file !"), 90000));

        // shutdown with PTI on: 2 then 34
        host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(host.until(() -> got("EVENT=2,") && got("EVENT=34,"), 45000));
    }
}
