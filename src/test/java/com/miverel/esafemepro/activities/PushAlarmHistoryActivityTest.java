package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.database.DatabaseHandler;
import com.miverel.esafemepro.models.PushAlarm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import host.Host;

/** The push-alarm history: the stored alarms newest first with date, title, message and styling; refresh; erase. */
@RunWith(RobolectricTestRunner.class)
public class PushAlarmHistoryActivityTest {

    @Test
    public void listsNewestFirstRefreshesAndErases() throws Exception {
        Host host = new Host();
        long date = new Date().getTime();
        store(host, "Gas leak", "Leave building B", "1", date);
        store(host, "Fire drill", "Go to the assembly point", "2", date);
        PushAlarmHistoryActivity activity = (PushAlarmHistoryActivity) host.launch(new Intent(host.app, PushAlarmHistoryActivity.class));
        RecyclerView list = activity.findViewById(R.id.rv_push_alarm);
        assertTrue(host.until(() -> list.getChildCount() == 2, 10000));

        TextView title = list.getChildAt(0).findViewById(R.id.tv_title);
        assertEquals("Fire drill", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals("Go to the assembly point\n", ((TextView) list.getChildAt(0).findViewById(R.id.tv_message)).getText().toString());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy à HH:mm", Locale.getDefault()).format(new Date(date)),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_date)).getText().toString());
        assertEquals("Gas leak", ((TextView) list.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());

        store(host, "Storm warning", "Stay inside", "3", date);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertTrue(host.until(() -> list.getChildCount() == 3, 10000));
        assertEquals("Storm warning", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_erase);
        assertTrue(host.until(() -> list.getChildCount() == 0, 10000));
        assertTrue(new DatabaseHandler(host.app).readPushAlarms().isEmpty());
    }

    /** An alarm as the app stores it from a push message, then acknowledged (the history erases the acknowledged ones). */
    private static void store(Host host, String title, String message, String id, long date) throws Exception {
        PushAlarm alarm = new PushAlarm(new JSONObject().put("alarm", "1").put("sound", "0").put("identification", "2026010100000" + id)
                .put("title", title).put("title_color", "FF0000").put("message", message));
        alarm.setDate(date);
        alarm.setMetadata("{}");
        DatabaseHandler db = new DatabaseHandler(host.app);
        db.createPushAlarm(alarm);
        db.ackPushAlarm(db.readPushAlarm().getId());
    }
}
