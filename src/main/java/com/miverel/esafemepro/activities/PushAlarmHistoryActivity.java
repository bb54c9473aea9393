/*
 * Shows the stored push alarms as a list and lets the user reload or erase them. A reload can
 * start from onResume, the swipe gesture or the refresh menu item, and calls PushAlarmHandler with
 * a receiver whose listener is this activity. The loaded list returns in onPushAlarmsLoaded. An
 * erase ends in onPushAlarmsDeleted, which starts a fresh reload.
 */
package com.miverel.esafemepro.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.database.PushAlarmHandler;
import com.miverel.esafemepro.database.PushAlarmHandlerReceiver;
import com.miverel.esafemepro.models.PushAlarm;
import com.miverel.esafemepro.utils.PushAlarmHistoryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushAlarmHistoryActivity extends AppCompatActivity implements
        PushAlarmHandlerReceiver.Receiver,
        SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list handed to the adapter in onCreate; it is only refilled in place, never
     * reassigned, so the adapter and this field keep referring to the same instance.
     */
    private List<PushAlarm> pushAlarms;
    private PushAlarmHistoryAdapter adapter;
    private PushAlarmHandlerReceiver pushAlarmHandlerReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_alarm_history);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pushAlarms = new ArrayList<>();
        adapter = new PushAlarmHistoryAdapter(pushAlarms);

        RecyclerView recyclerView = findViewById(R.id.rv_push_alarm);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A no-argument Handler binds to the looper of the creating thread, which is the main
        // thread here.
        pushAlarmHandlerReceiver = new PushAlarmHandlerReceiver(new Handler());
        // Registered in onCreate, before onResume starts the first load.
        pushAlarmHandlerReceiver.setListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_push_alarms);
        // The same colour is given three times, so the spinner does not cycle through colours.
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted so the load starts once the view is attached; unlike the other triggers, this
        // path does not switch the spinner on first.
        swipeRefreshLayout.post(this::updatePushAlarmHistory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_push_alarm_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            swipeRefreshLayout.setRefreshing(true);
            updatePushAlarmHistory();
            return true;
        } else if (item.getItemId() == R.id.menu_erase) {
            // Only starts the erase; the list is refreshed later from onPushAlarmsDeleted.
            PushAlarmHandler.deletePushAlarms(this, pushAlarmHandlerReceiver);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void updatePushAlarmHistory() {
        // The receiver is built in onCreate; if it is still null, no load is started.
        if (pushAlarmHandlerReceiver != null) {
            PushAlarmHandler.loadPushAlarms(this, pushAlarmHandlerReceiver);
        }
    }

    /**
     * Single-alarm, save, ack and error events are not used by this screen, so these callbacks are
     * left empty.
     */
    @Override
    public void onPushAlarmLoaded(PushAlarm pushAlarm) {
        // do nothing
    }

    @Override
    public void onPushAlarmSaved() {
        // do nothing
    }

    @Override
    public void onPushAlarmAck() {
        // do nothing
    }

    @Override
    public void onPushAlarmError() {
        // do nothing
    }

    @Override
    public void onPushAlarmsLoaded(ArrayList<PushAlarm> pushAlarms) {
        // The spinner is stopped before the null check, so a null result still ends the refresh.
        swipeRefreshLayout.setRefreshing(false);
        if (pushAlarms != null && adapter != null) {
            this.pushAlarms.clear();
            this.pushAlarms.addAll(pushAlarms);
            // Sorts in descending natural order of PushAlarm, which requires it to be Comparable;
            // elements ordered A < B < C are shown as C, B, A.
            Collections.sort(this.pushAlarms, Collections.reverseOrder());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPushAlarmsDeleted() {
        // Reloads right after erasing, so the emptied history replaces the old rows.
        swipeRefreshLayout.setRefreshing(true);
        updatePushAlarmHistory();
    }

    /**
     * Called when a swipe gesture triggers a refresh
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        updatePushAlarmHistory();
    }
}
