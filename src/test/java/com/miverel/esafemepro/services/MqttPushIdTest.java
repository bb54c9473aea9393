package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.database.DatabaseHandler;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
