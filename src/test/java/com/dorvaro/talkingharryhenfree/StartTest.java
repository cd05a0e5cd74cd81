/*
 * Follows the first start: the video source, the views of the main screen, the stored first
 * achievement, and the welcome dialog that keeps the banner hidden until its close X is clicked.
 * Host.run lets the activity's posted work and the dialog's dismissal happen on the main looper
 * before each check.
 */
package com.dorvaro.talkingharryhenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the start, the welcome ad dialog and the banner. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Host.install();
	}

	@Test
	public void startShowsMainScreenUnderWelcomeAdThenBanner() {
		ActivityController<MainActivity> controller = Host.start();
		MainActivity activity = controller.get();
		// 200 ms lets the work posted during start run, so the welcome dialog is showing before
		// the checks.
		Host.run(200);

		VideoView videoView = activity.findViewById(R.id.videoview);
		assertEquals("android.resource://" + activity.getPackageName() + "/raw/talkingharryhen",
				shadowOf(videoView).getVideoURIString());
		for (int id : new int[] { R.id.lovemeter, R.id.hungrymeter, R.id.buyAppButton, R.id.freeAppsButton,
				R.id.button01Button, R.id.button02Button, R.id.button03Button, R.id.button04Button }) {
			assertNotNull(activity.findViewById(id));
		}
		// The first start forces both settings on, with no toast.
		assertNull(ShadowToast.getLatestToast());
		// Achievement keys are the package name plus a suffix, in the prefs file that Host.stored
		// reads.
		assertTrue(Host.stored(activity, activity.getPackageName() + "_ACHIEVEMENT_01"));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ViewGroup interstitial = dialog.findViewById(R.id.mainLayoutInterstitial);
		assertTrue(interstitial.getChildAt(0) instanceof AdView);
		ViewGroup banner = activity.findViewById(R.id.mainLayout);
		// While the welcome dialog shows, the banner layout stays GONE; closing the dialog makes
		// it VISIBLE with an AdView as its first child.
		assertEquals(View.GONE, banner.getVisibility());

		dialog.findViewById(R.id.closeXButton).performClick();
		Host.run(100);
		assertFalse(dialog.isShowing());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getChildAt(0) instanceof AdView);
		controller.pause().stop().destroy();
	}
}
