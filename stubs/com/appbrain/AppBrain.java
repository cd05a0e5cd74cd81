/*
 * Stand-in for the AppBrain SDK, an ad and offer-wall service that can't be had here; nothing
 * goes to a network. getAds gives the stand-in AdService.
 */
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AppBrain {
	private static final AdService ads = new AdService();

	public static void init(Context context) {
		Log.i("AppBrain", "init " + context.getPackageName());
	}

	public static AdService getAds() {
		return ads;
	}
}
