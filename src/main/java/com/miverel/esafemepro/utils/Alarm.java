/*
 * Schedules a one-shot or repeating broadcast through AlarmManager and receives it itself as a
 * receiver registered for the alarm's action string. start and startRepeating store the mode and
 * timing, and restart schedules again with the stored delay. When the alarm fires, onReceive sets
 * the next alarm after intervalMillis or cancels, then calls the callback.
 */
package com.miverel.esafemepro.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class Alarm extends BroadcastReceiver {

	private static final String TAG = Alarm.class.getSimpleName();
	
	public interface AlarmReceiverCallback {
		void onAlarmReceived(Context context, Intent intent);
	}

	/**
	 * This stays in step with registerReceiver and unregisterReceiver, so the object is never
	 * registered twice, and it also serves as the in-progress flag.
	 */
	private boolean isRegistered = false;

	private AlarmReceiverCallback callback = null;
	private String action = "";
	private boolean repeating = false;
	private long intervalMillis;
	private long delayMillis;

	public Alarm (AlarmReceiverCallback callback) {
		this.callback = callback;
	}

	public void start (Context context, long milliSeconds, String action) {

		if (context == null) { return; }
		// A call with an empty action is ignored; a null action would throw here.
		if (action.equals("")) { return; }

		android.util.Log.i(TAG, "Alarm with action=" + action + " is started");
		this.repeating = false;
		this.action = action;
		this.delayMillis = milliSeconds;

		setNextAlarm(context, milliSeconds, action);
	}

	public void startRepeating (Context context, long delayMillis, long intervalMillis, String action) {
		if (context == null) { return; }
		if (action.equals("")) { return; }

		android.util.Log.i(TAG, "Repeating alarm with action=" + action + " is started");
		this.repeating = true;
		this.action = action;
		this.intervalMillis	= intervalMillis;
		this.delayMillis = delayMillis;

		setNextAlarm(context, delayMillis, action);
	}

	/**
	 * Reuses the last action and delayMillis; for a repeating alarm the first firing again comes
	 * after the delay, not the interval.
	 */
	public void restart(Context context) {
		if (context == null) { return; }
		if (action.equals("")) { return; }

        if (!repeating)
            android.util.Log.i(TAG, "Alarm with action=" + action + " is restarted");
        else
            android.util.Log.i(TAG, "Repeating alarm with action=" + action + " is restarted");

		setNextAlarm(context, delayMillis, action);
	}

	private void setNextAlarm(Context context, long milliSeconds, String action) {
		// Request code 0 and the action alone identify the PendingIntent, so the cancel just below
		// drops any alarm already pending for the same action before the new one is set.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(action), 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		if (!isRegistered) {
			context.registerReceiver(this, new IntentFilter(action));
			isRegistered = true;
		}

		// The trigger time is wall-clock: a 5000 ms delay fires five seconds after now, waking the
		// device. setExactAndAllowWhileIdle fires even in Doze.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliSeconds, pendingIntent);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliSeconds, pendingIntent);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliSeconds, pendingIntent);
	}

	public void cancel(Context context) {
        android.util.Log.i(TAG, "Alarm with action=" + action + " is canceled");

		if (context == null) { return; }

		if (isRegistered) {
			context.unregisterReceiver(this);
			isRegistered = false;
		}

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(action), 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		repeating = false;
	}

	public boolean isInProgress() {
		return isRegistered;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

        android.util.Log.i(TAG, "Alarm with action=" + action + " is triggered");

		// A repeating alarm with an interval of zero or less stops after its first firing, like a
		// one-shot.
		if (repeating && (intervalMillis > 0)) {
			setNextAlarm(context, intervalMillis, action);
		}
		else {
			cancel(context);
		}

		// The callback runs after the alarm has been rescheduled or cancelled, so a callback that
		// starts a new alarm is not undone.
		if (callback != null) { callback.onAlarmReceived(context, intent); }
	}
}
