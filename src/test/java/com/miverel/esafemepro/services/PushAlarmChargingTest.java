package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.database.DatabaseHandler;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** With pushAlarmEnableWhenCharging off, an alarm while charging is dropped; on battery it is taken. */
public class PushAlarmChargingTest extends PushAlarmFlow {
    @Test
    public void alarmWhileChargingIsDroppedWhenNotEnabledWhenCharging() throws Exception {
        Path pro = Files.createTempFile("pro", ".xml");
        Files.writeString(pro, Files.readString(Paths.get(PRO)).replace("<pushAlarmEnableWhenCharging>1<", "<pushAlarmEnableWhenCharging>0<"));
        startApp(pro.toString(), BatteryManager.BATTERY_PLUGGED_AC, false);
        firebase(alarmData("While charging", "Dropped"));
        host.run(1000);
        host.battery(80, 0);
        firebase(alarmData("On battery", "Shown"));
        host.slide(prealarm("On battery").findViewById(R.id.slide_to_act));
        assertTrue(host.until(() -> new DatabaseHandler(host.app).readPushAlarm() == null, 30000));
        assertEquals(1, new DatabaseHandler(host.app).readPushAlarms().size());
    }
}
