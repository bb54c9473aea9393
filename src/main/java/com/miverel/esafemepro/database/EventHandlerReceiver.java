package com.miverel.esafemepro.database;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.miverel.esafemepro.models.Event;

public class EventHandlerReceiver extends ResultReceiver {

    private Receiver receiver;

    public interface Receiver {
        void onGetEventsCount(long count);
        void onGetHighPriorityEventsCount(long count);
        void onEventLoaded(Event event);
        void onEventSaved();
        void onEventDeleted();
        void onTagEventsDeleted();
        void onEventError();
    }

    public EventHandlerReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        if (receiver != null) {
            if (resultCode == EventHandler.RESULT_GET_EVENTS_COUNT) {
                long count = data.getLong("count");
                receiver.onGetEventsCount(count);
            } else if (resultCode == EventHandler.RESULT_GET_HIGH_PRIORITY_EVENTS_COUNT) {
                long count = data.getLong("count");
                receiver.onGetHighPriorityEventsCount(count);
            } else if (resultCode == EventHandler.RESULT_LOAD_EVENT) {
                Event event = data.getParcelable("event");
                receiver.onEventLoaded(event);
            } else if (resultCode == EventHandler.RESULT_SAVE_EVENT) {
                boolean result = data.getBoolean("result");
                if (result) {
                    receiver.onEventSaved();
                } else {
                    receiver.onEventError();
                }
            } else if (resultCode == EventHandler.RESULT_DELETE_EVENT) {
                boolean result = data.getBoolean("result");
                if (result) {
                    receiver.onEventDeleted();
                } else {
                    receiver.onEventError();
                }
            } else if (resultCode == EventHandler.RESULT_DELETE_TAG_EVENTS) {
                boolean result = data.getBoolean("result");
                if (result) {
                    receiver.onTagEventsDeleted();
                } else {
                    receiver.onEventError();
                }
            }
        }
    }
}
