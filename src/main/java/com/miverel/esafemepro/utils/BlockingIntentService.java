/*
 * A base IntentService that skips any start intent equal, by filterEquals, to one still queued,
 * and passes the rest one at a time to onHandleBlockingIntent on the worker thread. onStartCommand
 * tags each intent before queueing it, and onHandleIntent reads that tag.
 */
package com.miverel.esafemepro.utils;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import java.util.concurrent.ConcurrentLinkedDeque;

public abstract class BlockingIntentService extends IntentService {

    protected static String ACTION = "ACTION";
    protected static String NO_ACTION = "NO_ACTION";
	
    @SuppressWarnings("serial")
    public class DuplicateIntentException extends Exception { }
	
	private ConcurrentLinkedDeque<Intent> queue;
	
	public BlockingIntentService(String name) {
		super(name);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		queue = new ConcurrentLinkedDeque<Intent>();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// A sticky restart hands no intent: nothing to queue
		if (intent == null) {
			super.onStartCommand(intent, flags, startId);
			return Service.START_STICKY;
		}
		// This overwrites the caller's action on every intent, so the duplicate check below
		// compares only the other fields, such as data, type and component.
		intent.setAction(ACTION);
		
		// An intent equal to one already queued is marked so it is skipped
		for(Intent queuedIntent: queue) {
			if (intent.filterEquals(queuedIntent)) {
				intent.setAction(NO_ACTION);
				break;
			}
		}
		
		queue.add(intent);
		super.onStartCommand(intent, flags, startId);
		return Service.START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent!=null){
			try {
				if (intent.getAction().equals(NO_ACTION))
					throw new DuplicateIntentException();
				
				if (intent.getAction().equals(ACTION))
					onHandleBlockingIntent(intent);
				
			} catch (DuplicateIntentException e) {
				e.printStackTrace();
			} finally {
				// This runs in finally, so every intent handled, whether skipped or not, takes one
				// entry off the queue.
				queue.removeFirst();
			}
		}
	}

	protected abstract void onHandleBlockingIntent(Intent intent);

}
