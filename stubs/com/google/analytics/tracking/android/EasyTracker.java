/*
 * Stand-in for com.google.analytics.tracking.android.EasyTracker (Google Analytics v3 for
 * Android), which is not served. Only what the app calls (OrdersActivity, OrdersTerminal);
 * nothing is sent anywhere, a screen start or stop is only logged.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Only logs activity starts and stops; the Analytics library's tracker sends screen hits to Google
 * Analytics.
 */
public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker sInstance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		Log.v(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.v(TAG, "activityStop " + activity.getClass().getSimpleName());
	}
}
