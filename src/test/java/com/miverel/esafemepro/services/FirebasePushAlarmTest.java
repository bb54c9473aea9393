package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.database.DatabaseHandler;

import org.junit.Test;

/** A push alarm as a Firebase data message takes the MQTT alarm's path; refused by sliding. */
public class FirebasePushAlarmTest extends PushAlarmFlow {
    @Test
    public void firebaseAlarmTakesTheSamePathAndIsRefusedBySliding() throws Exception {
        startApp(PRO, 0, false);
        firebase(alarmData("Fire drill", "Go to the assembly point"));
        View prealarm = prealarm("Fire drill");
        assertTrue(((TextView) prealarm.findViewById(R.id.tv_message)).getText().toString().contains("Go to the assembly point"));

        host.slide(prealarm.findViewById(R.id.slide_to_act_2));
        assertTrue(host.until(() -> frame("EVENT=37,") && frame("PUSHMESSAGE={") && new DatabaseHandler(host.app).readPushAlarm() == null, 60000));
        assertEquals(1, new DatabaseHandler(host.app).readPushAlarms().size());
    }
}
