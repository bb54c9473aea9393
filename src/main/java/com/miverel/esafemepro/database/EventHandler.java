package com.miverel.esafemepro.database;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.models.Event;

public class EventHandler extends IntentService {

    private static final String TAG = "EventHandler";

    /**
     * Results from handled actions
     */
    public static final int RESULT_GET_EVENTS_COUNT = 1;
    public static final int RESULT_GET_HIGH_PRIORITY_EVENTS_COUNT = 2;
    public static final int RESULT_LOAD_EVENT = 3;
    public static final int RESULT_SAVE_EVENT = 4;
    public static final int RESULT_DELETE_EVENT = 5;
    public static final int RESULT_DELETE_TAG_EVENTS = 6;

    /**
     * Supported actions
     */
    public static final String ACTION_GET_EVENTS_COUNT = "com.miverel.esafemepro.database.action.GET_EVENTS_COUNT";
    public static final String ACTION_GET_HIGH_PRIORITY_EVENTS_COUNT = "com.miverel.esafemepro.database.action.GET_HIGH_PRIORITY_EVENTS_COUNT";
    public static final String ACTION_LOAD_EVENT = "com.miverel.esafemepro.database.action.LOAD_EVENT";
    public static final String ACTION_SAVE_EVENT = "com.miverel.esafemepro.database.action.SAVE_EVENT";
    public static final String ACTION_DELETE_EVENT = "com.miverel.esafemepro.database.action.DELETE_EVENT";
    public static final String ACTION_DELETE_TAG_EVENTS = "com.miverel.esafemepro.database.action.DELETE_TAG_EVENTS";

    /**
     * Get events count
     */
    public static void getEventsCount(Context context, EventHandlerReceiver receiver) {
        Intent intent = new Intent(context, EventHandler.class);
        intent.setAction(ACTION_GET_EVENTS_COUNT);
        intent.putExtra("listener", receiver);
        context.startService(intent);
    }

    /**
     * Get high priority events count
     */
    public static void getHighPriorityEventsCount(Context context, EventHandlerReceiver receiver) {
        Intent intent = new Intent(context, EventHandler.class);
        intent.setAction(ACTION_GET_HIGH_PRIORITY_EVENTS_COUNT);
        intent.putExtra("listener", receiver);
        context.startService(intent);
    }

    /**
     * Load event
     */
    public static void loadEvent(Context context, EventHandlerReceiver receiver) {
        Intent intent = new Intent(context, EventHandler.class);
        intent.setAction(ACTION_LOAD_EVENT);
        intent.putExtra("listener", receiver);
        context.startService(intent);
    }

    /**
     * Save event
     */
    public static void saveEvent(Context context, Event event, EventHandlerReceiver receiver) {
        Intent intent = new Intent(context, EventHandler.class);
        intent.setAction(ACTION_SAVE_EVENT);
        intent.putExtra("event", event);
        intent.putExtra("listener", receiver);
        context.startService(intent);
    }

    /**
     * Delete event
     */
    public static void deleteEvent(Context context, int id, EventHandlerReceiver receiver) {
        Intent intent = new Intent(context, EventHandler.class);
        intent.setAction(ACTION_DELETE_EVENT);
        intent.putExtra("listener", receiver);
        intent.putExtra("id", id);
        context.startService(intent);
    }

    /**
     * Delete all tag events
     */
    public static void deleteTagEvents(Context context, EventHandlerReceiver receiver) {
        Intent intent = new Intent(context, EventHandler.class);
        intent.setAction(ACTION_DELETE_TAG_EVENTS);
        intent.putExtra("listener", receiver);
        context.startService(intent);
    }

    public EventHandler() {
        super("EventHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            ResultReceiver receiver = intent.getParcelableExtra("listener");
            final String action = intent.getAction();
            if (ACTION_GET_EVENTS_COUNT.equals(action)) {
                handleActionGetEventsCount(receiver);
            } else if (ACTION_GET_HIGH_PRIORITY_EVENTS_COUNT.equals(action)) {
                handleActionGetHighPriorityEventsCount(receiver);
            } else if (ACTION_LOAD_EVENT.equals(action)) {
                handleActionLoadEvent(receiver);
            } else if (ACTION_SAVE_EVENT.equals(action)) {
                Event event = intent.getParcelableExtra("event");
                if (event != null) {
                    handleActionSaveEvent(receiver, event);
                }
            } else if (ACTION_DELETE_EVENT.equals(action)) {
                int id = intent.getIntExtra("id", -1);
                handleActionDeleteEvent(receiver, id);
            } else if (ACTION_DELETE_TAG_EVENTS.equals(action)) {
                handleActionDeleteTagEvents(receiver);
            }
        }
    }

    /**
     * Handle get events count action
     */
    private void handleActionGetEventsCount(ResultReceiver receiver) {
        DatabaseHandler databaseHandler = new DatabaseHandler(App.getContext());
        long count = databaseHandler.getCount();
        Bundle data = new Bundle();
        data.putLong("count", count);
        receiver.send(RESULT_GET_EVENTS_COUNT, data);
    }

    /**
     * Handle get high priority events count action
     */
    private void handleActionGetHighPriorityEventsCount(ResultReceiver receiver) {
        DatabaseHandler databaseHandler = new DatabaseHandler(App.getContext());
        // priority 1 is the high priority level
        long count = databaseHandler.getCount(1);
        Bundle data = new Bundle();
        data.putLong("count", count);
        receiver.send(RESULT_GET_HIGH_PRIORITY_EVENTS_COUNT, data);
    }

    /**
     * Handle load event action
     */
    private void handleActionLoadEvent(ResultReceiver receiver) {
        DatabaseHandler databaseHandler = new DatabaseHandler(App.getContext());
        Event event = databaseHandler.read();
        Bundle data = new Bundle();
        data.putParcelable("event", event);
        receiver.send(RESULT_LOAD_EVENT, data);
    }

    /**
     * Handle save event action
     */
    private void handleActionSaveEvent(ResultReceiver receiver, Event event) {
        DatabaseHandler databaseHandler = new DatabaseHandler(App.getContext());
        boolean result = databaseHandler.create(event);
        Bundle data = new Bundle();
        data.putBoolean("result", result);
        receiver.send(RESULT_SAVE_EVENT, data);
    }

    /**
     * Handle delete event action
     */
    private void handleActionDeleteEvent(ResultReceiver receiver, int id) {
        DatabaseHandler databaseHandler = new DatabaseHandler(App.getContext());
        boolean result = databaseHandler.delete(id);
        Bundle data = new Bundle();
        data.putBoolean("result", result);
        receiver.send(RESULT_DELETE_EVENT, data);
    }

    /**
     * Handle delete tag events action
     */
    private void handleActionDeleteTagEvents(ResultReceiver receiver) {
        DatabaseHandler databaseHandler = new DatabaseHandler(App.getContext());
        // event type 10 is the tag event type
        boolean result = databaseHandler.deleteType(Event.TAG);
        Bundle data = new Bundle();
        data.putBoolean("result", result);
        receiver.send(RESULT_DELETE_TAG_EVENTS, data);
    }
}
