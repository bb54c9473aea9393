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

/** A push pre-alarm closed without an answer is shown again (the 5 s check of unacknowledged alarms). */
public class PushAlarmShownAgainTest extends PushAlarmFlow {
    @Test
    public void unacknowledgedAlarmIsShownAgain() throws Exception {
        startApp(PRO, 0, false);
        firebase(alarmData("Storm warning", "Stay inside"));
        View first = prealarm("Storm warning");
        host.app.sendBroadcast(new Intent(MainAccessService.ACTION_STOP_PREALARM)); // closed without an answer
        assertTrue(host.until(() -> !first.isAttachedToWindow(), 5000));
        View again = prealarm("Storm warning");
        assertNotSame(first, again);
    }
}
