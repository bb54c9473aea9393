package com.miverel.esafemepro.managers.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.miverel.esafemepro.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import server.MonitoringServer;

/** J13 location: framework GPS positions in events, the tracker, TRACKING= from the server, providers off and on. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private MonitoringServer server;
    private Host host;


    @After
    public void close() throws Exception {
        if (server != null) server.close();
        if (host != null) host.stop();
    }

    /** Signs in against a monitoring server that pushes pro.xml and loneworker.xml with the given extra elements. */
    private void start(String loneworkerExtra, String... send) throws Exception {
        String xml = Files.readString(Path.of("stubs/server/settings/loneworker.xml"))
                .replace("</loneworker>", loneworkerExtra + "</loneworker>");
        File file = File.createTempFile("loneworker", ".xml");
        file.deleteOnExit();
        Files.writeString(file.toPath(), xml);
        server = new MonitoringServer(0, "--pro", "stubs/server/settings/pro.xml", "--loneworker", file.getPath());
        for (String command : send) server.send(command);
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> count("OKCONFIGLONEWORKER") > 0, 60000));
    }

    /** Frames the server received holding this command (after the ID#VERSION#TYPE# head). */
    private long count(String prefix) {
        return server.frames.stream().filter(f -> f.contains("#" + prefix)).count();
    }

    private LocationManager lm() {
        return (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void gpsPositionGoesIntoTheTrackerEventsEveryInterval() throws Exception {
        start("<location><enable>1</enable><timeInterval>20</timeInterval></location>");
        assertTrue(host.until(() -> count("EVENT=6,") > 0, 60000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(4.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm()).simulateLocation(fix);
        assertTrue(host.until(() -> server.frames.stream().anyMatch(f -> f.contains("#EVENT=6,") && f.contains(",45.50000,4.25000,")), 60000));
        assertTrue(count("EVENT=6,") >= 2);
    }

    @Test
    public void trackingFromTheServerSendsPositionsForItsDuration() throws Exception {
        start("", "TRACKING=10,1");
        assertTrue(host.until(() -> count("EVENT=6,") >= 5, 60000));
        host.run(20000);
        long ended = count("EVENT=6,");
        host.run(10000);
        assertTrue("positions for one minute every 10 s: " + ended, ended <= 8 && count("EVENT=6,") == ended);
    }

    @Test
    public void locationProvidersOffAndOnSendEvents18And17() throws Exception {
        start("");
        assertTrue(host.until(() -> count("EVENT=17,") == 1, 60000));
        assertTrue(host.until(() -> !shadowOf(lm()).getLocationUpdateListeners().isEmpty(), 60000));
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(host.until(() -> count("EVENT=18,") == 1, 60000));
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(host.until(() -> count("EVENT=17,") == 2, 60000));
    }
}
