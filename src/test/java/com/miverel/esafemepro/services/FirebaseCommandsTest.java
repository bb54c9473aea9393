package com.miverel.esafemepro.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The other Firebase commands become the broadcasts the parser names; SYNCHRO then sends event 11. */
public class FirebaseCommandsTest extends PushAlarmFlow {
    @Test
    public void firebaseCommandsDoWhatTheParserSays() throws Exception {
        startApp(PRO, 0, false);
        for (String command : new String[]{"SYNCHRO", "Indoor", "Outdoor", "STOP_MODE_ALARM", "BROWSER_URL"}) {
            Map<String, String> data = new HashMap<>();
            data.put("command", command);
            firebase(data);
        }
        host.run(500);
        List<String> actions = shadowOf(host.app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
        for (String action : new String[]{"PUSH_SYNCHRO", "PUSH_INDOOR", "PUSH_OUTDOOR", "PUSH_STOP_MODE_ALARM_REMOTE", "BROWSER_PARAMETERS_UPDATED"})
            assertTrue(action, actions.contains("com.miverel.esafemepro." + action));
        assertTrue(host.until(() -> frame("EVENT=11,"), 30000));
    }
}
