package com.miverel.esafemepro.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.miverel.esafemepro.activities.MainActivity;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.AESCrypt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;
import server.MonitoringServer;

/** J4: commands by SMS, fed as the phone delivers them (ordered SMS_RECEIVED broadcast with PDUs). */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandsTest {
    private MonitoringServer server;
    private Host host;


    @After
    public void close() throws Exception {
        if (server != null) server.close();
        if (host != null) host.stop();
    }

    /** A GSM SMS-DELIVER PDU from the given number, its text in UCS-2 (up to 70 characters). */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00);                                   // no service centre address
        o.write(0x04);                                   // SMS-DELIVER, no more messages
        o.write(from.length());
        o.write(0x91);                                   // international number
        for (int i = 0; i < from.length(); i += 2) {
            int lo = from.charAt(i) - '0', hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            o.write(hi << 4 | lo);
        }
        o.write(0x00);                                   // protocol identifier
        o.write(0x08);                                   // UCS-2
        o.writeBytes(new byte[]{0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x00, 0x00});
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        o.write(ud.length);
        o.writeBytes(ud);
        return o.toByteArray();
    }

    /** An SMS in one or more parts (a long SMS comes as several PDUs in one broadcast). */
    private void sms(String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu("33600000002", parts[i]);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", "3gpp");
        host.app.sendOrderedBroadcast(intent, Manifest.permission.BROADCAST_SMS);
    }

    /** The code's key scheme: MD5 of the registration id and the time (GMT hour, local ten minutes). */
    private static String key() {
        Date now = new Date();
        String mam = String.format("%02d", Integer.parseInt(new SimpleDateFormat("m").format(now)) / 10 * 10);
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH", Locale.getDefault());
        hour.setTimeZone(TimeZone.getTimeZone("GMT"));
        return "KEY_PREFIX" + Preferences.getRegistrationId() + "KEY_SUFFIX" + hour.format(now) + mam;
    }

    @Test
    public void alertShownEncryptedObeyedUndecryptableIgnored() throws Exception {
        server = new MonitoringServer(0);
        Host.signedIn(server.getPort());
        host = new Host();
        host.grantAll();
        host.accessibility();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> host.services.containsKey(MainService.class) && !server.frames.isEmpty(), 60000));
        // a screen joins the service as the app's screens do (message 1 with its Messenger)
        List<String> alerts = new CopyOnWriteArrayList<>();
        Messenger screen = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            if (m.what == 14) alerts.add(((Bundle) m.obj).getString("data"));
            return true;
        }));
        Message join = Message.obtain(null, 1);
        join.replyTo = screen;
        new Messenger(host.services.get(MainService.class).onBind(new Intent())).send(join);

        sms("ESAFEME#ALERT=Evacuate now");
        assertTrue(host.until(() -> alerts.contains("Evacuate now"), 30000));
        sms("ESAFEME#ALERT=Gas leak in hall 4, ", "leave by the north exit");
        assertTrue(alerts.toString(), host.until(() -> alerts.contains("Gas leak in hall 4, leave by the north exit"), 30000));

        // not encrypted: only ALERT is obeyed
        sms("ESAFEME#MODEACC=1,1,1,5,1#ALERT=Hello");
        assertTrue(host.until(() -> alerts.contains("Hello"), 30000));
        assertFalse(Preferences.getPowerOn());

        // encrypted with the code's key scheme: obeyed
        sms("ESAFEME#" + new AESCrypt(key()).encrypt("IP=127.0.0.1:4321"));
        assertTrue(host.until(() -> Preferences.getServerPort() == 4321, 30000));
        assertEquals("127.0.0.1", Preferences.getServerIp());
    }
}
