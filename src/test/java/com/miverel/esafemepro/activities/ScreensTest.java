package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.miverel.esafemepro.R;
import com.ncorti.slidetoact.SlideToActView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import server.MonitoringServer;

/** J9: the privacy page, a pop-up of the service, the end-of-alarm slider and the wake-up screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String S = "stubs/server/settings/";
    private MonitoringServer server;
    private Host host;

    @After
    public void close() throws IOException {
        if (server != null) server.close();
        if (host != null) host.stop();
    }

    private static Path variant(String file, String from, String to) throws IOException {
        Path path = Files.createTempFile("settings", ".xml");
        String text = Files.readString(Path.of(S + file));
        assertTrue(text.contains(from));
        Files.writeString(path, text.replace(from, to));
        return path;
    }

    private MenuActivity start(String pro, String loneworker) throws IOException {
        server = new MonitoringServer(0, "--pro", pro, "--loneworker", loneworker, "--menu", S + "menu.xml");
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> host.screen() instanceof MenuActivity, 60000));
        MenuActivity menu = (MenuActivity) host.screen();
        assertTrue(host.until(() -> "Lone worker".equals(menu.getTitle().toString()), 60000));
        assertTrue(host.until(() -> server.frames.stream().anyMatch(f -> f.contains("#OKCONFIGMENU")), 60000));
        return menu;
    }

    @Test
    public void privacyPageLoadsTheUrlOfProXml() throws IOException {
        Path pro = variant("pro.xml", "<en>https://privacy.example/en/</en>", "<en>https://privacy.example/pro-en/</en>");
        MenuActivity menu = start(pro.toString(), S + "loneworker.xml");
        org.robolectric.fakes.RoboMenu options = new org.robolectric.fakes.RoboMenu(menu);
        menu.onCreateOptionsMenu(options);
        menu.onOptionsItemSelected(options.findItem(R.id.action_confidentiality));
        assertTrue(host.until(() -> count(ConfidentialityActivity.class) == 1, 10000));
        WebView web = host.activities.stream().filter(a -> a instanceof ConfidentialityActivity).findFirst().get().findViewById(R.id.webView_confidentiality);
        assertEquals("https://privacy.example/pro-en/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "fr-rBE")
    public void privacyPageIsFrenchForAFrenchSpeakerOutsideFrance() {
        host = new Host();
        WebView web = host.launch(new Intent(host.app, ConfidentialityActivity.class)).findViewById(R.id.webView_confidentiality);
        assertEquals("https://privacy.example/fr/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void popUpShowsItsTextsAndItsButtonSendsItsMessage() throws IOException {
        start(S + "pro.xml", S + "loneworker.xml");
        // the pop-up MainService shows when the indoor/outdoor status is unknown: its button opens the menu (36)
        host.app.startActivity(new Intent(host.app, AlertDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title", "Location").putExtra("message", "Indoor or outdoor?")
                .putExtra("button_positive", "Menu").putExtra("msg_button_positive", 36)
                .putExtra("button_negative", "Close"));
        assertTrue(host.until(() -> host.activities.stream().anyMatch(a -> a instanceof AlertDialogActivity), 10000));
        AlertDialogActivity popUp = (AlertDialogActivity) host.activities.stream().filter(a -> a instanceof AlertDialogActivity).findFirst().get();
        host.run(500);
        String texts = host.texts();
        assertTrue(texts, texts.contains("Location") && texts.contains("Indoor or outdoor?") && texts.contains("Menu") && texts.contains("Close"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the button's message reaches MainService, which opens the menu on message 36
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popUp.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        boolean menuOpened = false;
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            menuOpened |= i.getComponent().getClassName().equals(MenuActivity.class.getName());
        }
        assertTrue(menuOpened);
    }

    private long count(Class<?> c) {
        return host.activities.stream().filter(c::isInstance).count();
    }

    private SlideToActView alarm() {
        host.app.sendBroadcast(new Intent("com.miverel.esafeme.menu.BP2").putExtra("alarm", true));
        assertTrue(host.until(() -> host.activities.stream().anyMatch(a -> a instanceof FinishedAlarmActivity && !a.isFinishing()), 60000));
        return host.activities.stream().filter(a -> a instanceof FinishedAlarmActivity && !a.isFinishing()).findFirst().get()
                .findViewById(R.id.slide_to_act_finish);
    }

    private boolean ended(String cause) {
        return server.frames.stream().anyMatch(f -> f.contains("#EVENTSRC=MA1234567,24,") && f.endsWith("," + cause));
    }

    @Test
    public void endOfAlarmSliderSendsFalseAlarmWithinTheTimeoutAndFinishAfter() throws IOException {
        Path loneworker = variant("loneworker.xml", "<finishedAlarmScreen>0</finishedAlarmScreen>", "<finishedAlarmScreen>1</finishedAlarmScreen>");
        MenuActivity menu = start(S + "pro.xml", loneworker.toString());
        android.view.View fab = menu.findViewById(R.id.fab_pti);
        assertTrue(host.until(() -> fab.getVisibility() == android.view.View.VISIBLE, 60000));
        fab.performClick();   // PTI on
        assertTrue(host.until(com.miverel.esafemepro.app.Preferences::getPtiStatus, 60000));

        SlideToActView slider = alarm();
        assertEquals("False alarm", slider.getText().toString());
        slider.completeSlider();
        assertTrue(host.until(() -> ended("slider,false_alarm"), 60000));

        SlideToActView later = alarm();
        assertTrue(host.until(() -> "End the alarm".contentEquals(later.getText()), 60000));
        later.completeSlider();
        assertTrue(host.until(() -> ended("slider"), 60000));
    }

    @Test
    public void wakeUpScreenTurnsTheScreenOn() {
        host = new Host();
        WakeUpActivity wakeUp = (WakeUpActivity) host.launch(new Intent(host.app, WakeUpActivity.class));
        assertTrue(shadowOf(wakeUp).getTurnScreenOn());
        assertTrue(shadowOf(wakeUp).getShowWhenLocked());
        assertTrue(wakeUp.isFinishing());
    }
}
