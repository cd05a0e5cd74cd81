/*
 * Stand-in for Google Analytics' EasyTracker, an analytics service that can't be had here;
 * nothing goes to a network. Each hit goes to the log with the fields set before it.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;
	private final Map<String, String> fields = new TreeMap<String, String>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	/** Sets a field for the hits that follow; null clears it. */
	public synchronized void set(String key, String value) {
		if (value == null) {
			fields.remove(key);
		} else {
			fields.put(key, value);
		}
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> sent = new TreeMap<String, String>(fields);
		sent.putAll(hit);
		Log.i(TAG, "hit " + sent);
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "activityStart " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "activityStop " + activity.getClass().getName());
	}
}
