package com.miverel.esafemepro.database;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.models.PushAlarm;

import java.util.ArrayList;

public class PushAlarmHandler extends IntentService {

    /**
     * Results from handled actions
     */
    public static final int RESULT_LOAD_PUSH_ALARM = 1;
    public static final int RESULT_SAVE_PUSH_ALARM = 2;
    public static final int RESULT_ACK_PUSH_ALARM = 3;
    public static final int RESULT_LOAD_PUSH_ALARMS = 4;
    public static final int RESULT_DELETE_PUSH_ALARMS = 5;

    /**
     * Supported actions
     */
    public static final String ACTION_LOAD_PUSH_ALARM = "com.miverel.esafemepro.database.action.LOAD_PUSH_ALARM";
    public static final String ACTION_SAVE_PUSH_ALARM = "com.miverel.esafemepro.database.action.SAVE_PUSH_ALARM";
    public static final String ACTION_ACK_PUSH_ALARM = "com.miverel.esafemepro.database.action.ACK_PUSH_ALARM";
    public static final String ACTION_LOAD_PUSH_ALARMS = "com.miverel.esafemepro.database.action.LOAD_PUSH_ALARMS";
    public static final String ACTION_DELETE_PUSH_ALARMS = "com.miverel.esafemepro.database.action.DELETE_PUSH_ALARMS";

    /**
     * Load push alarm
     */
    public static void loadPushAlarm(Context context, PushAlarmHandlerReceiver receiver) {
        Intent intent = new Intent(context, PushAlarmHandler.class);
        intent.setAction(ACTION_LOAD_PUSH_ALARM);
        intent.putExtra("listener", receiver);
        context.startService(intent);
    }

    /**
     * Save push alarm
     */
    public static void savePushAlarm(Context context, PushAlarm pushAlarm, PushAlarmHandlerReceiver receiver) {
        Intent intent = new Intent(context, PushAlarmHandler.class);
        intent.setAction(ACTION_SAVE_PUSH_ALARM);
        intent.putExtra("push_alarm", pushAlarm);
        intent.putExtra("listener", receiver);
        context.startService(intent);
    }

    /**
     * Acknowledge push alarm
     */
    public static void ackPushAlarm(Context context, int id, PushAlarmHandlerReceiver receiver) {
        Intent intent = new Intent(context, PushAlarmHandler.class);
        intent.setAction(ACTION_ACK_PUSH_ALARM);
        intent.putExtra("id", id);
        intent.putExtra("listener", receiver);
        context.startService(intent);
    }

    /**
     * Load all push alarms
     */
    public static void loadPushAlarms(Context context, PushAlarmHandlerReceiver receiver) {
        Intent intent = new Intent(context, PushAlarmHandler.class);
        intent.setAction(ACTION_LOAD_PUSH_ALARMS);
        intent.putExtra("listener", receiver);
        context.startService(intent);
    }

    /**
     * Delete all push alarms
     */
    public static void deletePushAlarms(Context context, PushAlarmHandlerReceiver receiver) {
        Intent intent = new Intent(context, PushAlarmHandler.class);
        intent.setAction(ACTION_DELETE_PUSH_ALARMS);
        intent.putExtra("listener", receiver);
        context.startService(intent);
    }

    public PushAlarmHandler() {
        super("PushAlarmHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            ResultReceiver receiver = intent.getParcelableExtra("listener");
            final String action = intent.getAction();
            if (ACTION_LOAD_PUSH_ALARM.equals(action)) {
                if (receiver != null) {
                    handleActionLoadPushAlarm(receiver);
                }
            } else if (ACTION_SAVE_PUSH_ALARM.equals(action)) {
                PushAlarm pushAlarm = intent.getParcelableExtra("push_alarm");
                if (receiver != null && pushAlarm != null) {
                    handleActionSavePushAlarm(receiver, pushAlarm);
                }
            } else if (ACTION_ACK_PUSH_ALARM.equals(action)) {
                int id = intent.getIntExtra("id", -1);
                if (receiver != null && id != -1) {
                    handleActionAckPushAlarm(receiver, id);
                }
            } else if (ACTION_LOAD_PUSH_ALARMS.equals(action)) {
                if (receiver != null) {
                    handleActionLoadPushAlarms(receiver);
                }
            } else if (ACTION_DELETE_PUSH_ALARMS.equals(action)) {
                if (receiver != null) {
                    handleActionDeletePushAlarms(receiver);
                }
            }
        }
    }

    /**
     * Handle load push alarm action
     */
    private void handleActionLoadPushAlarm(ResultReceiver receiver) {
        DatabaseHandler databaseHandler = new DatabaseHandler(App.getContext());
        PushAlarm pushAlarm = databaseHandler.readPushAlarm();
        Bundle data = new Bundle();
        data.putParcelable("push_alarm", pushAlarm);
        receiver.send(RESULT_LOAD_PUSH_ALARM, data);
    }

    /**
     * Handle save push alarm action
     */
    private void handleActionSavePushAlarm(ResultReceiver receiver, PushAlarm pushAlarm) {
        DatabaseHandler databaseHandler = new DatabaseHandler(App.getContext());
        boolean result = databaseHandler.createPushAlarm(pushAlarm);
        Bundle data = new Bundle();
        data.putBoolean("result", result);
        receiver.send(RESULT_SAVE_PUSH_ALARM, data);
    }

    /**
     * Handle Ack push alarm action
     */
    private void handleActionAckPushAlarm(ResultReceiver receiver, int id) {
        DatabaseHandler databaseHandler = new DatabaseHandler(App.getContext());
        boolean result = databaseHandler.ackPushAlarm(id);
        Bundle data = new Bundle();
        data.putBoolean("result", result);
        receiver.send(RESULT_ACK_PUSH_ALARM, data);
    }

    /**
     * Handle load push alarms action
     */
    private void handleActionLoadPushAlarms(ResultReceiver receiver) {
        DatabaseHandler databaseHandler = new DatabaseHandler(App.getContext());
        ArrayList<PushAlarm> pushAlarms = databaseHandler.readPushAlarms();
        Bundle data = new Bundle();
        data.putParcelableArrayList("push_alarms", pushAlarms);
        receiver.send(RESULT_LOAD_PUSH_ALARMS, data);
    }

    /**
     * Handle delete push alarms action
     */
    private void handleActionDeletePushAlarms(ResultReceiver receiver) {
        DatabaseHandler databaseHandler = new DatabaseHandler(App.getContext());
        boolean result = databaseHandler.deletePushAlarms();
        Bundle data = new Bundle();
        data.putBoolean("result", result);
        receiver.send(RESULT_DELETE_PUSH_ALARMS, data);
    }
}
