/*
 * Tests the talk-back loop. The microphone records while Host.speaking is set, then the activity
 * writes the samples to recordingFile and replays them through audioTrack, seeking the video as it
 * goes. Because no view shows the audio state, the tests read private fields through Host.field.
 * SeekingVideoView records each seek. DeniedAudioRecord, used by one test only, makes recorders
 * report uninitialized. The timings rest on Host.run, which idles the main looper in step with
 * real time while the recording thread sleeps for each buffer.
 */
package com.dorvaro.talkingharryhenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 2 and 11: talk back, and pause and resume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkTest.SeekingVideoView.class)
public class TalkTest {
	/** Robolectric's video view, keeping each position that the app seeks to. */
	@Implements(VideoView.class)
	public static class SeekingVideoView extends ShadowVideoView {
		/**
		 * Static, so setUp clears it; a CopyOnWriteArrayList, so the test can read it while the
		 * app adds.
		 */
		static final List<Integer> seeks = new CopyOnWriteArrayList<Integer>();

		@Implementation
		@Override
		protected void seekTo(int msec) {
			seeks.add(msec);
			// Calling super keeps Robolectric's own tracking of the position.
			super.seekTo(msec);
		}
	}

	/** A microphone that opens at no rate, as when access is denied. */
	@Implements(AudioRecord.class)
	public static class DeniedAudioRecord {
		@Implementation
		protected int getState() {
			// Only getState is replaced; everything else keeps Robolectric's behaviour.
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}

	@Before
	public void setUp() {
		Host.install();
		SeekingVideoView.seeks.clear();
	}

	/** Speaks for 1.5 s, then waits up to 8 s for the replay; gives the largest replayed sample, or 0. */
	private int speakAndReplay(MainActivity activity) throws IOException {
		// The first second lets recording start before the tone begins.
		Host.run(1000);
		Host.speaking = true;
		Host.run(1500);
		Host.speaking = false;
		// Polls every 20 ms for up to 8000 ms, that is 400 checks, until the track starts playing.
		for (int t = 0; t < 8000; t += 20) {
			AudioTrack track = Host.field(activity, "audioTrack");
			if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				// The file is read while the track plays, so it holds the samples being replayed.
				int loudest = loudest(Host.<File>field(activity, "recordingFile"));
				assertEquals(19845, track.getSampleRate());
				Host.run(1000);
				// The replay must have ended within one more second.
				assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
				return loudest;
			}
			Host.run(20);
		}
		return 0;
	}

	private static int loudest(File file) throws IOException {
		int loudest = 0;
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// readShort takes two bytes, so the loop stops before a single byte left at the end.
			while (in.available() > 1) {
				// Host's tone peaks near 10000: for i = 26, 10000 × sin(7.8) ≈ 9986, so a replayed
				// tone passes the > 9000 check, while silence gives 0.
				loudest = Math.max(loudest, Math.abs(in.readShort()));
			}
		}
		return loudest;
	}

	@Test
	public void speechIsReplayedHigherWithTheTalkingClip() throws IOException {
		ActivityController<MainActivity> controller = Host.start();
		assertTrue(speakAndReplay(controller.get()) > 9000);
		int listening = SeekingVideoView.seeks.indexOf(66000);
		// The test expects a seek to 9000 after the first seek to 66000, in that order.
		assertTrue(listening >= 0 && SeekingVideoView.seeks.lastIndexOf(9000) > listening);
		controller.pause().stop().destroy();
	}

	@Test
	public void silenceOrTalkingOffReplaysNothing() throws IOException {
		ActivityController<MainActivity> controller = Host.start();
		// Four seconds of silence: nothing is replayed and the file holds only zeros.
		Host.run(4000);
		AudioTrack track = Host.field(controller.get(), "audioTrack");
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		assertEquals(0, loudest(Host.<File>field(controller.get(), "recordingFile")));
		controller.pause().stop().destroy();

		// A later start, with talking off in the settings.
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("talking", false).commit();
		controller = Host.start();
		// With talking off, speech gives no replay, so speakAndReplay returns 0 after its 8 s
		// wait.
		assertEquals(0, speakAndReplay(controller.get()));
		AudioRecord record = Host.field(controller.get(), "audioRecord");
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
		controller.pause().stop().destroy();
	}

	@Test
	@Config(shadows = DeniedAudioRecord.class)
	public void noMicrophoneDoesNotCrashTheApp() {
		// Earlier tests' recording threads end first: their recorders have another shadow.
		Host.run(1000);
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on app threads are collected here instead of passing unseen; the
		// finally block puts the old handler back for later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ActivityController<MainActivity> controller = Host.start();
			Host.run(1500);
			// When recorders report uninitialized, the activity is expected to leave its recorder
			// null.
			assertNull(Host.field(controller.get(), "audioRecord"));
			assertEquals(Collections.emptyList(), crashes);
			controller.pause().stop().destroy();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void pauseReleasesAudioAndResumeTalksAgain() throws IOException {
		ActivityController<MainActivity> controller = Host.start();
		MainActivity activity = controller.get();
		AudioTrack track = Host.field(activity, "audioTrack");
		AudioRecord record = Host.field(activity, "audioRecord");
		// Pause and stop release both audio objects, leaving them uninitialized, and set the stop
		// flag.
		controller.pause().stop();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		assertTrue(Host.<Boolean>field(activity, "stop"));

		// Resumed at once, while the old loops still sleep: only the new ones go on.
		controller.start().resume();
		// The video needs its prepared signal again after resume.
		Host.prepared(activity);
		// Built again once, with the old recording file gone.
		assertEquals(1, activity.getCacheDir().listFiles().length);
		int hungry = Host.field(activity, "hungryMeter");
		// Worked number: 6500 ms holds two 3 s ticks, plus the old loop's point, so the drop is at
		// most 3.
		Host.run(6500);
		// One point each 3 s, and the old loop's last point as it wakes.
		assertTrue(hungry - Host.<Integer>field(activity, "hungryMeter") <= 3);
		assertTrue(speakAndReplay(activity) > 9000);
		controller.pause().stop().destroy();
	}
}
