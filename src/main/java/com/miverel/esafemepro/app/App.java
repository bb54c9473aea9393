/*
 * Application subclass that keeps a static reference to itself for app-wide Context access. It
 * turns on HyperLog at start-up when the preference allows it, and picks the runtime permission
 * list to request for the running Android version.
 */
package com.miverel.esafemepro.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.hypertrack.hyperlog.HyperLog;
import com.miverel.esafemepro.utils.Log;

public class App extends Application {
	/**
	 * Set only in onCreate; before that, getApplication returns null and getContext throws
	 * NullPointerException.
	 */
	private static Application app;

	private static final String[] PERMISSIONS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION};


	private static final String[] PERMISSIONS_O = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ANSWER_PHONE_CALLS};

	private static final String[] PERMISSIONS_Q = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_BACKGROUND_LOCATION,
			Manifest.permission.ANSWER_PHONE_CALLS};

	/**
	 * Unlike PERMISSIONS_Q, this list has no ACCESS_BACKGROUND_LOCATION.
	 */
	private static final String[] PERMISSIONS_R = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ANSWER_PHONE_CALLS};

	public static Application getApplication() {
		return app;
	}

	public static Context getContext() {
		return App.getApplication().getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Stored first so the static accessors already work during the rest of start-up.
		app = this;

		if (Preferences.isHyperLog()) {
			// Initialize HyperLog
			HyperLog.initialize(this);

			// Set log level (verbose)
			HyperLog.setLogLevel(Log.VERBOSE);

			// HyperLog is initialized before this first log line.
			Log.i("App", "HyperLog is enabled");
		}
	}

	public static String[] getPermissions() {
		// Checks run from newest to oldest, so each device gets exactly one list: API 30 and up
		// gets PERMISSIONS_R, 29 gets PERMISSIONS_Q, 26 to 28 gets PERMISSIONS_O, and anything
		// older gets PERMISSIONS.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return PERMISSIONS_R;}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			return PERMISSIONS_Q;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			return PERMISSIONS_O;
		} else {
			return PERMISSIONS;
		}
	}
}
