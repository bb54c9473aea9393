package com.miverel.esafemepro.database;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.miverel.esafemepro.models.PushAlarm;

import java.util.ArrayList;

public class PushAlarmHandlerReceiver extends ResultReceiver {

    private Receiver receiver;

    public interface Receiver {
        void onPushAlarmLoaded(PushAlarm pushAlarm);
        void onPushAlarmSaved();
        void onPushAlarmAck();
        void onPushAlarmsLoaded(ArrayList<PushAlarm> pushAlarms);
        void onPushAlarmsDeleted();
        void onPushAlarmError();
    }

    public PushAlarmHandlerReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        if (receiver != null) {
            if (resultCode == PushAlarmHandler.RESULT_LOAD_PUSH_ALARM) {
                PushAlarm pushAlarm = data.getParcelable("push_alarm");
                receiver.onPushAlarmLoaded(pushAlarm);
            } else if (resultCode == PushAlarmHandler.RESULT_SAVE_PUSH_ALARM) {
                boolean result = data.getBoolean("result");
                if (result) {
                    receiver.onPushAlarmSaved();
                } else {
                    receiver.onPushAlarmError();
                }
            } else if (resultCode == PushAlarmHandler.RESULT_ACK_PUSH_ALARM) {
                receiver.onPushAlarmAck();
            } else if (resultCode == PushAlarmHandler.RESULT_LOAD_PUSH_ALARMS) {
                ArrayList<PushAlarm> pushAlarms = data.getParcelableArrayList("push_alarms");
                receiver.onPushAlarmsLoaded(pushAlarms);
            } else if (resultCode == PushAlarmHandler.RESULT_DELETE_PUSH_ALARMS) {
                boolean result = data.getBoolean("result");
                if (result) {
                    receiver.onPushAlarmsDeleted();
                }
            }
        }
    }
}
