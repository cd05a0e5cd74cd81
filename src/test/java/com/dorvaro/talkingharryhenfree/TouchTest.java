/*
 * Touches the hen and clicks the action buttons, then checks the last sound set in Host.sounds,
 * the meters read from private fields, the achievements in stored prefs and the meter images.
 * Touches are given in a 360 by 576 grid and scaled to the display, so the same coordinates hit
 * the same part of the hen on any display size. Each test closes the welcome dialog first.
 * tearDown ends the activity that start() left in the field; a test that starts again calls
 * tearDown itself in between.
 */
package com.dorvaro.talkingharryhenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 3, 4 and 5: touch the hen, the action buttons and the meters. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
	/**
	 * Set by start(); tearDown uses it, so every test must call start() first.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		Host.install();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/** Starts the app and closes the welcome ad dialog, as a user does before touching. */
	private void start() {
		controller = Host.start();
		activity = controller.get();
		Host.closeWelcome();
	}

	/** Sends a touch through the window at a point of the 360 x 576 design grid. */
	private void touch(int action, float x, float y) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Worked number: on a 480 x 800 display, grid point (140, 140) becomes (186.7, 194.4).
		MotionEvent event = MotionEvent.obtain(0, 0, action, display.getWidth() * x / 360f, display.getHeight() * y / 576f, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		// Each event gets 100 ms so the sound it starts and the meter changes land before the
		// checks.
		Host.run(100);
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.run(100);
	}

	private int meter(String name) {
		return Host.<Integer>field(activity, name);
	}

	private void assertSound(int rawId) {
		assertEquals(Host.sound(activity, rawId), Host.lastSound());
	}

	private boolean stored(String achievement) {
		return Host.stored(activity, activity.getPackageName() + achievement);
	}

	private int image(int id) {
		ImageView view = activity.findViewById(id);
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void headTapHurtsAndBellySwipeTickles() {
		start();
		tap(140, 140);
		assertSound(R.raw.headtouch);
		// From 50, a head tap takes love to 43 and hunger to 46.
		assertEquals(43, meter("loveMeter"));
		assertEquals(46, meter("hungryMeter"));

		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(MotionEvent.ACTION_MOVE, 150, 350);
		touch(MotionEvent.ACTION_UP, 150, 350);
		assertSound(R.raw.smiling);
		// The swipe from (100, 300) to (150, 350) adds 15 love: 43 to 58.
		assertEquals(58, meter("loveMeter"));
		assertTrue(stored("_ACHIEVEMENT_06"));
	}

	@Test
	public void movedTapDoesNothingAndViolenceOffTickles() {
		start();
		touch(MotionEvent.ACTION_DOWN, 140, 140);
		// Lifting 100 grid units below the press makes this a move, not a tap: no sound, and love
		// stays at 50.
		touch(MotionEvent.ACTION_UP, 140, 240);
		assertTrue(Host.sounds.isEmpty());
		assertEquals(50, meter("loveMeter"));
		tearDown();

		// A later start, with violence off in the settings.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("violence", false).commit();
		start();
		tap(140, 140);
		assertSound(R.raw.smiling);
		// With violence off, the head tap tickles: 50 + 15 = 65; the belly tap then adds 15 more,
		// giving 80.
		assertEquals(65, meter("loveMeter"));
		tap(160, 470);
		assertSound(R.raw.smiling);
		assertEquals(80, meter("loveMeter"));
	}

	@Test
	public void actionButtonsPlayTheirSoundsAndTheEleventhFeedIsAnAchievement() {
		start();
		click(R.id.button01Button);
		assertSound(R.raw.nosetouch);
		click(R.id.button03Button);
		assertSound(R.raw.dance);
		click(R.id.button04Button);
		assertSound(R.raw.shaking);
		// The three buttons together raise love by 3, from 50 to 53.
		assertEquals(53, meter("loveMeter"));
		// Ten feeds leave the achievement unset; the eleventh sets it.
		for (int feed = 1; feed <= 10; feed++) {
			click(R.id.button02Button);
			assertSound(R.raw.eating);
		}
		assertFalse(stored("_ACHIEVEMENT_05"));
		click(R.id.button02Button);
		assertTrue(stored("_ACHIEVEMENT_05"));
	}

	@Test
	public void metersFallAndTheirImagesFollowTheMarks() {
		start();
		assertEquals(R.drawable.heartmedium, image(R.id.lovemeter));
		assertEquals(R.drawable.meter2, image(R.id.hungrymeter));
		// 3200 ms covers one 3 s tick, so both meters fall from 50 to 49; at 49 the images switch
		// to the lower ones.
		Host.run(3200);
		assertEquals(49, meter("loveMeter"));
		assertEquals(49, meter("hungryMeter"));
		assertEquals(R.drawable.heartangry, image(R.id.lovemeter));
		assertEquals(R.drawable.meter1, image(R.id.hungrymeter));

		// Each feed: love +1, hunger +15, dropped where it would leave 0..100.
		click(R.id.button02Button);
		assertEquals(R.drawable.heartmedium, image(R.id.lovemeter));
		assertEquals(R.drawable.meter2, image(R.id.hungrymeter));
		click(R.id.button02Button);
		click(R.id.button02Button);
		// Hunger goes 49 → 64 → 79 over the first three feeds, and 79 shows meter3.
		assertEquals(R.drawable.meter3, image(R.id.hungrymeter));
		click(R.id.button02Button);
		// The fourth feed gives 94. A fifth would give 109, over 100, so the later feeds leave
		// hunger at 94.
		assertEquals(94, meter("hungryMeter"));
		// 20 ms between clicks keeps the run short: about 3.2 + 0.4 + 0.64 s in all, which the
		// test expects to stay before the next 3 s tick.
		for (int i = 0; i < 27; i++) {
			activity.findViewById(R.id.button02Button).performClick();
			Host.run(20);
		}
		Host.run(100);
		// Love takes one point for each of the 31 feeds, none of them dropped: 49 + 31 = 80.
		assertEquals(80, meter("loveMeter"));
		assertEquals(R.drawable.hearthappy, image(R.id.lovemeter));
	}
}
