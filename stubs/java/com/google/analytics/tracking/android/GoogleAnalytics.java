// Plain stand-in for the Google Analytics v3 SDK's GoogleAnalytics (the analytics service is
// not rebuilt): it only keeps the app's opt-out choice, which EasyTracker honours.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Context appContext;
	private boolean appOptOut = false;

	private GoogleAnalytics(Context appContext) {
		this.appContext = appContext;
	}

	// one instance per application
	public static synchronized GoogleAnalytics getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app)
			instance = new GoogleAnalytics(app);
		return instance;
	}

	public synchronized void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	public synchronized boolean getAppOptOut() {
		return appOptOut;
	}
}
