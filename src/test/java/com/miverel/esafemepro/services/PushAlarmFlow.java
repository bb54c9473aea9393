package com.miverel.esafemepro.services;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import host.Host;
import server.MonitoringServer;

/**
 * What the push-alarm tests (J5) share: the app behind sign-in with the monitoring-server stand-in, the mosquitto broker
 * and a client of it, Firebase data messages handed to the app's messaging service, the push pre-alarm and its sliders.
 * The app keeps singletons in static fields, so each test class holds one test and runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushAlarmFlow {
    protected static final String PRO = "stubs/server/settings/pro.xml";
    // a licence of its own (its MQTT client id and topics): runs of other projects' tests may share the broker
    protected final String licence = "MA5000005";
    protected MonitoringServer server;

    protected Process broker;
    protected MqttClient client;
    protected Host host;
    protected final List<String> acks = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        if (client != null && client.isConnected()) client.disconnect();
        if (server != null) server.close();
        if (broker != null) {
            broker.destroy();
            broker.waitFor();
        }
    }

    // --- helpers ---

    protected void startApp(String pro, int plugged, boolean mqtt) throws Exception {
        if (mqtt) startBroker();
        server = new MonitoringServer(0, "--pro", pro);
        host = new Host();
        host.battery(80, plugged);
        Host.signedIn(server.getPort());
        Host.prefs("Licence=" + licence);
        host.grantAll();
        host.launch(new Intent(host.app, MainActivity.class));
        // the server has given the time; with the broker: connected and subscribed, its ping reaches the ACK topic
        assertTrue(host.until(() -> (!mqtt || acks.contains("")) && MainService.getStartingDate() > 0, 30000));
    }

    protected void startBroker() throws Exception {
        broker = new ProcessBuilder("mosquitto", "-c", "stubs/mosquitto/mosquitto.conf").redirectErrorStream(true)
                .redirectOutput(new File("target/mosquitto-test.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", 8883)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
        client = new MqttClient("ssl://127.0.0.1:8883", "test-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("tester");
        options.setPassword("tester-pass".toCharArray());
        options.setSocketFactory(trustingTestCa());
        client.connect(options);
        client.subscribe("D2S/tester/" + licence + "/ESAFEMEPRO/ACK", 1, (topic, message) -> acks.add(new String(message.getPayload())));
    }

    protected void publish(String json) throws Exception {
        client.publish("S2D/tester/" + licence + "/ALARM", json.getBytes(), 1, false);
    }

    protected static String alarm(String title, String message) {
        return "\"alarm\":\"1\",\"identification\":\"" + now() + "\",\"title\":\"" + title + "\",\"message\":\"" + message
                + "\",\"button_ack\":\"I am safe\",\"button_nack\":\"I need help\"";
    }

    protected static Map<String, String> alarmData(String title, String message) throws Exception {
        JSONObject json = new JSONObject("{" + alarm(title, message) + "}");
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, json.getString(key));
        }
        return data;
    }

    /** A data message as the Firebase SDK hands it to the app's messaging service. */
    protected void firebase(Map<String, String> data) {
        RemoteMessage message = new RemoteMessage.Builder("1234567890@fcm.googleapis.com").setMessageId("m" + System.nanoTime()).setData(data).build();
        ((FirebaseService) host.service(FirebaseService.class, new Intent("com.google.firebase.MESSAGING_EVENT"))).onMessageReceived(message);
    }

    private static javax.net.ssl.SSLSocketFactory trustingTestCa() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        try (FileInputStream in = new FileInputStream("stubs/certs/ca.crt")) {
            ks.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    private static String now() {
        long now = System.currentTimeMillis() + 1000;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(now)) + String.format("%02d", now % 1000 / 10);
    }

    protected boolean frame(String part) {
        return server.frames.stream().anyMatch(f -> f.contains(part));
    }

    /** The push pre-alarm over the screen, once it shows this title. */
    protected View prealarm(String title) {
        assertTrue(host.until(() -> findPrealarm(title) != null, 30000));
        host.run(300);
        return findPrealarm(title);
    }

    private View findPrealarm(String title) {
        for (View v : host.overlays()) {
            TextView t = v.findViewById(R.id.tv_title);
            if (t != null && v.findViewById(R.id.slide_to_act) != null && t.getText().toString().equals(title)) return v;
        }
        return null;
    }
}
