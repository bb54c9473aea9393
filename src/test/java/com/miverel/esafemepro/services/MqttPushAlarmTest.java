package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.database.DatabaseHandler;

import org.junit.Test;

/** A push alarm by MQTT: acknowledged to the broker, stored, shown as the push pre-alarm, then acknowledged by sliding. */
public class MqttPushAlarmTest extends PushAlarmFlow {
    @Test
    public void mqttAlarmIsShownAckedBackAndAcknowledgedBySliding() throws Exception {
        startApp(PRO, 0, true);
        publish("{\"PushId\":\"P1\"," + alarm("Gas leak", "Leave building B") + "}");
        assertTrue(host.until(() -> acks.contains("P1"), 20000));
        View prealarm = prealarm("Gas leak");
        assertTrue(((TextView) prealarm.findViewById(R.id.tv_message)).getText().toString().contains("Leave building B"));
        assertEquals("Gas leak", new DatabaseHandler(host.app).readPushAlarm().getTitleText());

        host.slide(prealarm.findViewById(R.id.slide_to_act));
        assertTrue(host.until(() -> frame("EVENT=36,") && frame("PUSHMESSAGE={\"PushId\":\"P1\"") && new DatabaseHandler(host.app).readPushAlarm() == null, 60000));
        assertFalse(prealarm.isAttachedToWindow());
        assertEquals(1, new DatabaseHandler(host.app).readPushAlarms().size());

        // a sound that is not a number: the alarm still comes, without its sound
        publish("{\"PushId\":\"P2\"," + alarm("Power cut", "Use the stairs") + ",\"sound\":\"siren\"}");
        assertTrue(host.until(() -> acks.contains("P2"), 20000));
        prealarm("Power cut");
    }
}
