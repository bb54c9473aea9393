package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;

import com.miverel.esafemepro.database.DatabaseHandler;

import org.junit.Test;

import java.util.Arrays;
import java.util.stream.Collectors;

/** An MQTT message without PushId is ignored; the next one, with its PushId, is taken. */
public class MqttPushIdTest extends PushAlarmFlow {
    @Test
    public void mqttMessageWithoutPushIdIsIgnored() throws Exception {
        startApp(PRO, 0, true);
        publish("{" + alarm("Without id", "Ignored") + "}");
        publish("{\"PushId\":\"P2\"," + alarm("With id", "Shown") + "}");
        prealarm("With id");
        assertEquals(Arrays.asList("P2"), acks.stream().filter(a -> !a.isEmpty()).collect(Collectors.toList()));
        assertEquals(1, new DatabaseHandler(host.app).readPushAlarms().size());
    }
}
