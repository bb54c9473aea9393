package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.services.MainAccessService;
import com.miverel.esafemepro.services.MainService;
import com.miverel.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import server.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MonitoringServer server;
    private final Host host = new Host();

    @After
    public void close() throws Exception {
        if (server != null) server.close();
        host.stop();
    }

    @Test
    public void launcherWithoutRegistrationGoesOnToSignIn() {
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.texts().contains("9.8.4"));
        host.run(2500);
        assertEquals(LoginActivity.class, host.screen().getClass());
    }

    @Test
    public void signedInAndGrantedStartsTheServiceAndTheMenu() throws Exception {
        server = new MonitoringServer(0, "--menu", "stubs/server/settings/menu.xml");
        Host.signedIn(server.getPort());
        host.grantAll();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> host.screen() instanceof MenuActivity, 10000));
        assertTrue(host.services.containsKey(MainService.class));
        assertTrue(host.until(() -> host.texts().contains("Call for help"), 20000));
    }

    @Test
    public void wizardAsksForEachMissingPermissionInTurn() throws Exception {
        server = new MonitoringServer(0);
        Host.signedIn(server.getPort());
        // a phone without Play services (the code lets "FX" models pass), location off, usage access not given
        ShadowBuild.setModel("FX-ROBOLECTRIC");
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> host.screen() instanceof ConfigActivity, 10000));
        assertTrue(host.texts().contains(host.app.getString(R.string.configuration_message)));

        // runtime permissions, then background location: the system's permission dialogs
        host.screen().findViewById(R.id.btn_start).performClick();
        host.answerPermissions(true);
        assertTrue(host.texts().contains(host.app.getString(R.string.using_your_location)));
        host.screen().findViewById(R.id.btn_start).performClick();
        host.answerPermissions(true);

        // location, usage access, accessibility: each a dialog opening the settings screen where the user allows it
        settingsStep(R.string.enable_location, () -> shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true));
        settingsStep(R.string.allow_usage_stats, () -> shadowOf(appOps)
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED));
        assertFalse(host.services.containsKey(MainService.class));
        settingsStep(R.string.enable_accessibility_service, () -> Settings.Secure.putString(host.app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, new ComponentName(host.app, MainAccessService.class).flattenToString()));

        assertTrue(host.until(() -> host.screen() instanceof MenuActivity, 10000));
        assertTrue(host.services.containsKey(MainService.class));
    }

    /** The wizard's dialog with this title: "open settings", the user allows it there and comes back. */
    private void settingsStep(int title, Runnable allow) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(host.texts().contains(host.app.getString(title)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        allow.run();
        host.back();
        host.run(300);
    }
}
