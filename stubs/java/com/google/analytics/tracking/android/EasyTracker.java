// Plain stand-in for the Google Analytics v3 SDK's EasyTracker (the analytics service is not
// rebuilt): hits are written to the log, nothing leaves the device, and nothing is written
// once the app has opted out.
package com.google.analytics.tracking.android;

import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;

	private final Context appContext;

	private EasyTracker(Context appContext) {
		this.appContext = appContext;
	}

	// one tracker per application
	public static synchronized EasyTracker getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app)
			instance = new EasyTracker(app);
		return instance;
	}

	public void activityStart(Activity activity) {
		if (!optedOut())
			Log.i(TAG, "activity start: " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		if (!optedOut())
			Log.i(TAG, "activity stop: " + activity.getClass().getName());
	}

	public void send(Map<String, String> hit) {
		if (!optedOut())
			Log.i(TAG, "hit: " + hit);
	}

	private boolean optedOut() {
		return GoogleAnalytics.getInstance(appContext).getAppOptOut();
	}
}
