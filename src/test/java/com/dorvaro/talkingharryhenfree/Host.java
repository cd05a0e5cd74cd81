package com.dorvaro.talkingharryhenfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part for MainActivity under Robolectric, which decodes no media and has no
 * microphone: durations for the sounds, a microphone that takes real time for each buffer, the
 * video's prepared signal, and a main looper that runs while the app's threads work.
 */
class Host {
	/** Each sound's data source, in the order that SoundPlayer sets them. */
	static final List<DataSource> sounds = new CopyOnWriteArrayList<DataSource>();
	/** While set, the microphone hears a loud tone; else silence. */
	static volatile boolean speaking;

	static void install() {
		// These are static and outlive a test, so every test starts from no sounds and silence.
		sounds.clear();
		speaking = false;
		// Every MediaPlayer source is recorded here, which is how tests see what played. Each
		// sound lasts 300 ms with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			sounds.add(dataSource);
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				try {
					// Takes the real time that the buffer would take to record, so 4410 samples at
					// 44100 Hz is 100 ms. An interrupt returns ERROR.
					Thread.sleep(size * 1000L / record.getSampleRate());
				} catch (InterruptedException e) {
					return AudioRecord.ERROR;
				}
				for (int i = 0; i < size; i++) {
					// A tone peaking near 10000, which TalkTest's "> 9000" checks depend on.
					audioData[offset + i] = speaking ? (short) (10000 * Math.sin(i * 0.3)) : 0;
				}
				return size;
			}
		});
	}

	/** Starts MainActivity as Android does, and tells its video view once that it is ready. */
	static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		prepared(controller.get());
		return controller;
	}

	/** As the framework does once the video loads; Robolectric's view plays from start(). */
	static void prepared(MainActivity activity) {
		VideoView videoView = activity.findViewById(R.id.videoview);
		videoView.pause();
		// Passes null for the MediaPlayer, so this works only while the app's listener ignores its
		// argument.
		shadowOf(videoView).getOnPreparedListener().onPrepared(null);
	}

	/** Closes the welcome ad dialog with its close X, as a user does first. */
	static void closeWelcome() {
		run(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.closeXButton).performClick();
		run(100);
	}

	/** The data source that SoundPlayer sets for a sound of R.raw. */
	static DataSource sound(Context context, int rawId) {
		// This must build the URI the way SoundPlayer does, by resource id, or comparing it with a
		// recorded source fails.
		return DataSource.toDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId));
	}

	static DataSource lastSound() {
		// Throws when no sound has played yet.
		return sounds.get(sounds.size() - 1);
	}

	/** A flag that the app stored through DatabaseManager, in the prefs named after its package. */
	static boolean stored(Context context, String key) {
		// An unset flag reads as false.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(key, false);
	}

	/** Reads a private field of the app, to observe what no view shows. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) {
		try {
			java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(object);
		} catch (ReflectiveOperationException e) {
			// A missing or renamed field fails the test instead of erroring.
			throw new AssertionError(e);
		}
	}

	/** Lets the app's threads work for ms while the main looper's clock keeps up with real time. */
	static void run(long ms) {
		long last = System.currentTimeMillis();
		// Advances the looper by the real time that passed, in steps of about 10 ms. This keeps
		// posted delays in step with the app's threads, which run on real time.
		for (long end = last + ms; last < end; ) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}
}
