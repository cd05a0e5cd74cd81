/*
 * Stand-in for the AppBrain AdService (see AppBrain): a click on the given view shows a Toast
 * that the offer wall is a stand-in, where the real one opens the offer wall.
 */
package com.appbrain;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class AdService {
	public void setOfferWallClickListener(final Context context, View view) {
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(context, "The offer wall is a stand-in here.", Toast.LENGTH_LONG).show();
			}
		});
	}
}
