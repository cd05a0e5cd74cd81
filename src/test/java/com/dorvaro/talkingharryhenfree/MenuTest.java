/*
 * Checks the options menu and the first-start shortcut. The settings test opens Preferences from
 * the menu, then clicks its checkbox rows and starts MainActivity again after each change, because
 * the activity reads both settings as it starts and reports them in a toast. The share test
 * unpacks the chooser intent, and the shortcut test compares the broadcasts of two starts in a
 * row.
 */
package com.dorvaro.talkingharryhenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7 and 12: settings and share from the menu, and the home-screen shortcut. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Before
	public void setUp() {
		Host.install();
	}

	/** Clicks a setting's row in the Preferences list, as a user does. */
	private static void untick(Preferences preferences, String key) {
		ListView list = preferences.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				// Clicking a CheckBoxPreference row toggles it and writes the value to the default
				// SharedPreferences. Both settings are on after the first start, so one click
				// turns a setting off.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
	}

	/** Starts MainActivity again and gives the text of its toast. */
	private static String toastOfNextStart() {
		// Each call builds a new activity, so the toast reflects the settings as saved at that
		// moment.
		ActivityController<MainActivity> controller = Host.start();
		controller.pause().stop().destroy();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void settingsUntickedAreToastedOnTheNextStart() {
		ActivityController<MainActivity> controller = Host.start();
		shadowOf(controller.get()).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		controller.pause().stop().destroy();

		Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		// Both settings are still on here: this second start toasts warning_message01, while the
		// first start showed no toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warning_message01), toastOfNextStart());
		untick(preferences, "talking");
		// Talking off alone gives warning_message03; violence off as well gives warning_message04.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warning_message03), toastOfNextStart());
		untick(preferences, "violence");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warning_message04), toastOfNextStart());
	}

	@Test
	public void shareOpensAChooserWithTheStoreLink() {
		ActivityController<MainActivity> controller = Host.start();
		shadowOf(controller.get()).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("https://play.google.com/store/apps/details?id=com.dorvaro.talkingharryhenfree",
				send.getStringExtra(Intent.EXTRA_TEXT));
		controller.pause().stop().destroy();
	}

	@Test
	public void firstStartOnlyMakesTheHomeScreenShortcut() {
		Host.start().pause().stop().destroy();
		Intent shortcut = null;
		// Each broadcast is scanned for the launcher's install-shortcut action; the last match is
		// kept.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				shortcut = intent;
			}
		}
		assertEquals("Talking Harry Hen", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The default of true makes this check fail if the app sent no duplicate extra at all.
		assertFalse(shortcut.getBooleanExtra("duplicate", true));
		Intent main = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		Host.start().pause().stop().destroy();
		// After clearing, a second start must send no broadcast, so the shortcut is made only on
		// the first start.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}
}
