package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;

import host.Host;
import server.MonitoringServer;

/** J10: an NFC tag read (4- and 7-byte ids) reaches the server as a tag event (pro.xml reporting/gprs). */
@RunWith(RobolectricTestRunner.class)
public class NfcActivityTest {
    private static final String S = "stubs/server/settings/";
    private MonitoringServer server;
    private Host host;

    @After
    public void close() throws IOException {
        server.close();
        if (host != null) host.stop();
    }

    /** What Android hands the app for a tag held to the phone. */
    private static Intent tagIntent(Host host, byte... id) {
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id), ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setClass(host.app, NfcActivity.class).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void tagsOfFourAndSevenBytesReachTheServer() throws IOException {
        server = new MonitoringServer(0, "--pro", S + "pro.xml", "--loneworker", S + "loneworker.xml", "--menu", S + "menu.xml");
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> server.frames.stream().anyMatch(f -> f.contains("OKCONFIGPRO")), 60000));
        host.run(1000);

        host.launch(tagIntent(host, (byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef));
        host.launch(tagIntent(host, (byte) 0x04, (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x55, (byte) 0x66));
        assertTrue(host.until(() -> server.frames.stream().anyMatch(f -> f.contains("#EVENT=10,deadbeef,"))
                && server.frames.stream().anyMatch(f -> f.contains("#EVENT=10,11223344,")), 60000));
    }
}
