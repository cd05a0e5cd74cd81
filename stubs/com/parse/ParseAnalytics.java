/*
 * Stand-in for Parse's analytics, a service that can't be had here; nothing goes to a network.
 * The app-open goes to the log.
 */
package com.parse;

import android.content.Intent;
import android.util.Log;

public class ParseAnalytics {
	public static void trackAppOpened(Intent intent) {
		Log.i("ParseAnalytics", "app opened: " + intent);
	}
}
