package com.miverel.esafemepro.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.MainActivity;
import com.miverel.esafemepro.activities.MenuActivity;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.database.DatabaseHandler;
import com.miverel.esafemepro.services.MainService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;
import server.MonitoringServer;

/** J3: the monitoring-server link through the app's own flow, behind sign-in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    private static final String S = "stubs/server/settings/";
    private MonitoringServer server, server2;
    private Host host;


    @After
    public void close() throws Exception {
        if (server != null) server.close();
        if (server2 != null) server2.close();
        if (host != null) host.stop();
    }

    private boolean got(MonitoringServer s, String part) {
        return s.frames.stream().anyMatch(f -> f.contains(part));
    }

    private long queued() {
        return new DatabaseHandler(host.app).getCount();
    }

    @Test
    public void startUpFramesAcknowledgedAndPushedSettingsLoaded() throws Exception {
        server = new MonitoringServer(0, "--pro", S + "pro.xml", "--loneworker", S + "loneworker.xml", "--menu", S + "menu.xml",
                "--mdm", S + "mdm.xml", "--scales", S + "scales.xml");
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        host.accessibility();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> got(server, "OKCONFIGMDM") && got(server, "GETUTCTIME") && queued() == 0, 90000));
        assertTrue(got(server, "MODEL=") && got(server, "EVENT=19,") && got(server, "APPLIALL="));
        assertTrue("UTCTIME taken", MainService.getStartingDate() > 0);
        assertTrue(got(server, "OKCONFIGPRO") && got(server, "OKCONFIGLONEWORKER") && got(server, "OKCONFIGMENU"));
        for (String f : new String[]{"pro.xml", "loneworker.xml", "menu.xml", "mdm.xml", "scales.xml"}) {
            assertTrue(f, new File(host.app.getFilesDir(), f).exists());
        }
        // pro.xml: GPS updates and battery monitoring
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(host.until(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 15000));
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)));
        // menu.xml: the home menu shows its items; loneworker.xml: PTI can be started from the menu
        assertTrue(host.until(() -> host.screen() instanceof MenuActivity, 30000));
        MenuActivity menu = (MenuActivity) host.screen();
        android.widget.ListView list = menu.findViewById(R.id.menu);
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 15000));
        host.until(() -> menu.findViewById(R.id.fab_pti).hasOnClickListeners(), 15000);
        menu.findViewById(R.id.fab_pti).performClick();
        assertTrue(host.until(() -> got(server, "EVENT=1,") && Preferences.getPtiStatus(), 45000));
    }

    /** Settings a server pushed earlier, already in the app's files (pro.xml with the given text replaced). */
    private void pushedEarlier(String proFrom, String proTo) throws Exception {
        String pro = Files.readString(Path.of(S + "pro.xml")).replace(proFrom, proTo);
        Files.writeString(new File(host.app.getFilesDir(), "pro.xml").toPath(), pro);
        Files.copy(Path.of(S + "loneworker.xml"), new File(host.app.getFilesDir(), "loneworker.xml").toPath());
    }

    private void start(int port) {
        Host.signedIn(port);
        host.grantAll();
        host.accessibility();
        host.launch(new Intent(host.app, MainActivity.class));
    }

    /** An event the app sends on a push (synchro request): the server's next answer carries what it has queued. */
    private void synchro() {
        host.app.sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_SYNCHRO"));
    }

    @Test
    public void serverCommandsApplied() throws Exception {
        server = new MonitoringServer(0, "--send", "MODEACC=?#LICENSE=MB7654321#TIMER=5");
        host = new Host();
        pushedEarlier("<server>127.0.0.1</server>", "<server></server>");
        start(server.getPort());
        // PTI on after boot (loneworker.xml present); the first answer's commands
        assertTrue(host.until(() -> got(server, "EVENT=1,") && got(server, "MODEACC=false,") && queued() == 0, 90000));
        assertEquals("MB7654321", Preferences.getLicence());
        android.app.NotificationManager nm = (android.app.NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("timer started", host.until(() -> shadowOf(nm).getNotification(5) != null, 45000));
        // IP= : the next connection goes to the new server
        server2 = new MonitoringServer(0);
        server.send("IP=127.0.0.1:" + server2.getPort());
        synchro();
        assertTrue(host.until(() -> got(server, "EVENT=11,") && Preferences.getServerPort() == server2.getPort() && queued() == 0, 45000));
        server2.send("TRACKING=1,1");
        synchro();
        assertTrue(host.until(() -> got(server2, "EVENT=11,"), 45000));
        assertTrue("tracking positions", host.until(() -> server2.frames.stream().filter(f -> f.contains("EVENT=6,")).count() >= 2, 60000));
        // FINISH: registration cleared, service stopped, the screen says a subscription is needed
        server2.send("FINISH");
        assertTrue(host.until(() -> !host.services.containsKey(MainService.class), 45000));
        assertEquals("", Preferences.getRegistrationId());
        assertEquals("primary.example", Preferences.getServerIp());
        assertTrue(host.texts(), host.texts().contains(host.app.getString(R.string.app_requires_subscription)));
        // what the service ran ends with it: its event alarm and the GPS updates
        assertTrue(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .noneMatch(a -> a.operation != null && "com.miverel.esafemepro.ALARM_MANAGE_EVENT".equals(shadowOf(a.operation).getSavedIntent().getAction())));
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private static byte[] readFrame(InputStream in) throws Exception {
        while (in.read() != 2) { }
        byte[] head = in.readNBytes(10);
        byte[] payload = in.readNBytes(Integer.parseInt(new String(head, 0, 9, StandardCharsets.US_ASCII)));
        in.read();
        return payload;
    }

    /** What a raw server says with the app's first connection; it then reads until the app closes it. */
    private interface Conversation {
        void with(InputStream in, OutputStream out) throws Exception;
    }

    /** A server of the test's own on this socket, for answers the stand-in does not give, in the background. */
    private static void serve(ServerSocket raw, Conversation conversation) {
        Thread t = new Thread(() -> {
            try (Socket s = raw.accept()) {
                conversation.with(s.getInputStream(), s.getOutputStream());
                while (s.getInputStream().read() != -1) { }
            } catch (Exception e) {
                System.out.println("raw server: " + e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void frameSplitAcrossReadsThenReplyWithoutOkKeepsEventQueued() throws Exception {
        List<String> frames = new CopyOnWriteArrayList<>();
        try (ServerSocket raw = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            serve(raw, (in, out) -> {
                frames.add(new String(readFrame(in), StandardCharsets.UTF_8));
                byte[] reply = MonitoringServer.frame("LICENSE=MB0000001#OK#");
                out.write(reply, 0, 12);
                out.flush();
                Thread.sleep(1500);
                out.write(reply, 12, reply.length - 12);
                out.flush();
                frames.add(new String(readFrame(in), StandardCharsets.UTF_8));
                out.write(MonitoringServer.frame("LICENSE=MB0000002#"));
                out.flush();
            });
            host = new Host();
            start(raw.getLocalPort());
            assertTrue(host.until(() -> frames.size() == 2 && "MB0000002".equals(Preferences.getLicence()), 90000));
            assertTrue(frames.get(0).contains("MODEL="));
            // the split answer was joined: its OK deleted MODEL= and the next event went out
            assertTrue(frames.get(1), frames.get(1).endsWith("GETUTCTIME"));
            host.run(3000);
            assertEquals(2, frames.size());
            assertEquals("GETUTCTIME", new String(new DatabaseHandler(host.app).read().getData()));
        }
    }

    @Test
    public void nextEventGoesOutWhileTheServerKeepsSending() throws Exception {
        List<String> frames = new CopyOnWriteArrayList<>();
        try (ServerSocket raw = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            serve(raw, (in, out) -> {
                frames.add(new String(readFrame(in), StandardCharsets.UTF_8));
                out.write(MonitoringServer.frame("OK#"));
                // then more data every 300 ms, while the app's next frame is awaited
                Thread talk = new Thread(() -> {
                    try {
                        while (true) {
                            Thread.sleep(300);
                            out.write(MonitoringServer.frame("NOP#"));
                        }
                    } catch (Exception e) {
                        System.out.println("raw server: " + e);
                    }
                });
                talk.setDaemon(true);
                talk.start();
                frames.add(new String(readFrame(in), StandardCharsets.UTF_8));
            });
            host = new Host();
            start(raw.getLocalPort());
            assertTrue(host.until(() -> frames.size() == 2, 60000));
            assertTrue(frames.get(1), frames.get(1).endsWith("GETUTCTIME"));
        }
    }

    @Test
    public void framesKeepLatinDigitsUnderAnArabicLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            server = new MonitoringServer(0);
            host = new Host();
            start(server.getPort());
            assertTrue(host.until(() -> got(server, "EVENT=19,") && queued() == 0, 60000));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void serverDownThenBack() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        host = new Host();
        pushedEarlier("<failTimeInterval>2</failTimeInterval>", "<failTimeInterval>5</failTimeInterval>");
        Files.writeString(new File(host.app.getFilesDir(), "pro.xml").toPath(),
                Files.readString(new File(host.app.getFilesDir(), "pro.xml").toPath()).replace("<server>127.0.0.1</server>", "<server></server>"));
        start(port);
        assertTrue(host.until(() -> queued() >= 3, 60000));
        host.run(8000);
        assertTrue(queued() >= 3);
        server = new MonitoringServer(port);
        assertTrue(host.until(() -> got(server, "MODEL=") && got(server, "EVENT=19,") && got(server, "EVENT=1,") && queued() == 0, 180000));
    }
}
