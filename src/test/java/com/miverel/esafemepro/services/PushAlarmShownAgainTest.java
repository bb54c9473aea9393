package com.miverel.esafemepro.services;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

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
