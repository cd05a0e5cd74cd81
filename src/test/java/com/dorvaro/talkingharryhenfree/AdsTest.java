/*
 * Drives MainActivity through the paid side of the app: the button that offers the promoted app,
 * the ad dialog that Back shows, and the review prompt. Each test starts the activity with
 * Host.start after Host.install has reset the recorded sounds and the microphone. It then clicks
 * views or dialog buttons and lets Host.run advance the main looper, so posted work lands before
 * the checks. Installing the promoted package is what the activity counts as a purchase: on the
 * next resume it stores the flag, drops the banner and swaps the buy button's image.
 */
package com.dorvaro.talkingharryhenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9 and 10: the upgrade offer, ads and Back, and the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Before
	public void setUp() {
		// Runs before each test, so sounds from an earlier test can't match lastSound and the
		// microphone starts silent.
		Host.install();
	}

	/** The test's own install of the promoted app; nothing else installs it. */
	private static void installPromotedApp() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.dorvaro.talkingdroidfree";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The link that a dialog's button started; its listener runs on the main looper. */
	private static Uri nextStarted(MainActivity activity) {
		// Twenty milliseconds of looper time let the button's posted handler start the intent;
		// without it no intent is recorded yet and getData is called on null.
		Host.run(20);
		return shadowOf(activity).getNextStartedActivity().getData();
	}

	@Test
	public void upgradeOfferThenInstalledAppUnlocksTheBonus() {
		ActivityController<MainActivity> controller = Host.start();
		MainActivity activity = controller.get();
		// The welcome dialog is closed first, so the upgrade offer clicked next becomes the latest
		// alert dialog.
		Host.closeWelcome();
		ViewGroup banner = activity.findViewById(R.id.mainLayout);
		assertTrue(banner.getChildAt(0) instanceof AdView);

		activity.findViewById(R.id.buyAppButton).performClick();
		// The negative button opens the store; the expected link names the promoted package and
		// carries a URL-encoded referrer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("market://details?id=com.dorvaro.talkingdroidfree&referrer=utm_source%3DSampleMaker%26utm_medium%3Dincentivized-crosspromotion",
				nextStarted(activity).toString());

		installPromotedApp();
		// Pause and resume make the activity look at the installed packages again, and after
		// resume the video needs its prepared signal again.
		controller.pause().resume();
		Host.prepared(activity);
		assertTrue(Host.stored(activity, "purchased"));
		// Buying removes the AdView from the banner layout, so its child count drops from 1 to 0.
		assertEquals(0, banner.getChildCount());
		assertEquals(R.drawable.buyapp_ic_purchased_script,
				shadowOf(activity.findViewById(R.id.buyAppButton).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, activity.findViewById(R.id.freeAppsButton).getVisibility());

		activity.findViewById(R.id.buyAppButton).performClick();
		// 100 ms lets the click's sound be prepared, so its data source reaches Host.sounds before
		// lastSound reads it.
		Host.run(100);
		assertEquals(Host.sound(activity, R.raw.happy), Host.lastSound());
		controller.pause().stop().destroy();
	}

	@Test
	public void backShowsTheExitAdUnpaidAndFinishesAtOncePurchased() {
		ActivityController<MainActivity> controller = Host.start();
		MainActivity activity = controller.get();
		// Kept so the exit dialog can be told apart from it later.
		Dialog welcome = ShadowDialog.getLatestDialog();
		welcome.findViewById(R.id.closeXButton).performClick();
		activity.findViewById(R.id.freeAppsButton).performClick();
		// The free apps button's listener comes from AppBrain's AdService, which shows this toast.
		assertEquals("The offer wall is a stand-in here.", ShadowToast.getTextOfLatestToast());

		activity.onBackPressed();
		Host.run(100);
		Dialog exit = ShadowDialog.getLatestDialog();
		// Unpaid, Back does not finish the activity: it shows a second dialog holding an AdView,
		// and only that dialog's close X finishes.
		assertTrue(exit != welcome && exit.isShowing() && !activity.isFinishing());
		assertTrue(((ViewGroup) exit.findViewById(R.id.mainLayoutInterstitial)).getChildAt(0) instanceof AdView);
		exit.findViewById(R.id.closeXButton).performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();

		// With the promoted app installed before the new start, Back finishes at once and shows no
		// exit dialog.
		installPromotedApp();
		controller = Host.start();
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void reviewPromptOpensTheStorePage() {
		AlertDialog review = null;
		ActivityController<MainActivity> controller = null;
		// One create in five asks; 60 starts all miss once in about 650,000 runs.
		for (int i = 0; i < 60 && review == null; i++) {
			// The loop stops at the first start whose create showed the prompt, so controller
			// holds the activity that owns it.
			controller = Host.start().pause().stop();
			review = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertEquals("HELP ME!", shadowOf(review).getTitle().toString());
		// The negative button opens this app's own store page; the positive one only dismisses.
		review.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("market://details?id=com.dorvaro.talkingharryhenfree", nextStarted(controller.get()).toString());
		review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(review.isShowing());
		controller.destroy();
	}
}
