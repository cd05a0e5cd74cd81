/*
 * Runs a talking-pet screen: a looping video, touch zones and buttons that jump the video to
 * clips, and a microphone loop that records speech and plays it back faster. initApp starts the
 * worker threads, which all share the stop flag and the generation counter. One thread keeps the
 * idle clip playing, one polls for a free recorder and calls startRecording, and two decay and
 * draw the love and hunger meters. startRecording gates the mic by loudness through calcamplitude,
 * writes PCM to a cache file, then hands it to playAudio. stopWorking tears this down on pause or
 * stop, and the next onStart or onResume calls initApp again.
 */
package com.dorvaro.talkingharryhenfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.appbrain.AdService;
import com.appbrain.AppBrain;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.parse.ParseAnalytics;
import com.dorvaro.talkingharryhenfree.services.DatabaseManager;
import com.dorvaro.talkingharryhenfree.services.SoundPlayer;
import com.dorvaro.util.Config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Returns the loudness that db must exceed for a mic read to count as speech. Two device
	 * models, matched by substring of Build.MODEL, get a higher bar than the default.
	 */
	private int deviceDbMark() {
		int devicedbMark = 95;
		if (android.os.Build.MODEL.indexOf("GT-P1000") != -1) {
			devicedbMark = 115;
		} else if (android.os.Build.MODEL.indexOf("GT-I9000") != -1) {
			devicedbMark = 110;
		}
		return devicedbMark;
	}
	
	/**
	 * Screen size in pixels, refreshed on every touch so that returnX and returnY can scale design
	 * coordinates.
	 */
	private  int lcd_width;
	private  int lcd_height;
	
	private InterstitialAd interstitial;

	private VideoView videoView;
	private ImageView loveMeterTxt; 
	private ImageView hungryMeterTxt;
	private boolean preferencesViolence;
	private boolean preferencesTalking;
	
	/**
	 * Set while a stroke reaction plays, so one drag does not start it again. The delayed runnable
	 * in actAndSeekTo clears it.
	 */
	private boolean isSmiling;
	
	/**
	 * Becomes true once a read in the current capture is loud enough. Audio is written to file
	 * only after that, and quiet reads are counted only after that. The delayed thread in
	 * stopAudio clears it.
	 */
	private boolean firstTimeTalking;
	
	/**
	 * Position of the last touch-down, used to tell taps and strokes apart. It is zeroed after a
	 * zone fires.
	 */
	private int xClickOffset;
	private int yClickOffset;
	
	/**
	 * Output stream for the capture file. startRecording opens it, and startRecording or
	 * stopRecording closes it and sets it to null.
	 */
	private DataOutputStream dos;
	private DataInputStream dis;
	private File recordingFile;

	private boolean isRecording;
	private AudioRecord audioRecord;

	private AudioTrack audioTrack;

	private int xTouch;
	private int yTouch;
	
	private Context context;
	
	private final String ACHIEVEMENT_01 = "RQV";
	private final String ACHIEVEMENT_02 = "RQm";
	private final String ACHIEVEMENT_03 = "RQo";
	private final String ACHIEVEMENT_04 = "RQk";
	private final String ACHIEVEMENT_05 = "RQe";
	private final String ACHIEVEMENT_06 = "RQC";
	private final String ACHIEVEMENT_07 = "RQD";
	
	/**
	 * Root mean square of the last mic buffer and the level derived from it. Both are rewritten by
	 * calcamplitude.
	 */
	private Double rmsValue = 0.0;
	private Double splValue = 0.0;
	/**
	 * Set false at each capture start so that the first buffer of a capture yields db 0 and cannot
	 * trigger speech.
	 */
	private boolean firstDb = false;
	
	/**
	 * Replaced by the rate openAudio actually opened. initializeAudio derives the playback rate
	 * from it.
	 */
	private int audioRecordSampleRate = 11025;
	private int audioTrackSampleRate = 0;
	
	/**
	 * Playbacks counted for the talking achievements. It is pinned at -1 once the last one is
	 * granted, which stops counting.
	 */
	private int talkingCount = 0;
	
	/**
	 * Meters run on a 0 to 100 scale. actAndSeekTo adjusts them, valuesThread decays them, and
	 * metersThread maps them to images.
	 */
	private int loveMeter = 50;
	private int hungryMeter = 50;
	
	/**
	 * Created on the main thread with the activity, so runnables posted from worker threads run on
	 * the UI thread and may touch views.
	 */
	private Handler metersHandler = new Handler();
	/**
	 * Shared exit flag for every worker loop. stopWorking sets it and initApp clears it.
	 */
	private boolean stop = false;
	// Counts the runs of initApp. A worker loop also ends once a later run began, so a pause and
	// resume quicker than its sleep cannot leave it running beside the new one.
	private volatile int generation;
	
	private Thread t;
	private Thread valuesThread;
	private Thread metersThread;
	private Handler standingHandler = new Handler();
	
	private boolean backPressed = false;
	
	private Random random = new Random();
	
	private int foodCount = 0;
	
	private SoundPlayer soundPlayer;
	
	private Handler handler = new Handler();
	/**
	 * Pending pause for the current clip. It is kept so the next actAndSeekTo can cancel it before
	 * scheduling its own.
	 */
	private Runnable r;
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.settings:    
            	Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
            	startActivity(settingsActivity);
                return true;
            case R.id.share:    
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this awesome app!");
                startActivity(Intent.createChooser(intent, "Share"));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Converts a buffer of 16-bit samples to a level in db. For example, an RMS of 1 gives
	 * 20*log10(1/0.000002) ≈ 114, so db ≈ 34. An all-zero buffer gives log10(0), which is negative
	 * infinity and so never crosses the speech mark.
	 */
	void calcamplitude(short[] buffer) {
		int len = buffer.length;
		rmsValue = 0.0;
		for (int i = 0; i < len; i++) {
			rmsValue = rmsValue + buffer[i] * buffer[i];
	    }
		rmsValue = rmsValue / len;
		rmsValue = Math.sqrt(rmsValue);
		splValue = 20 * Math.log10(rmsValue / 0.000002);
		
		// A sound effect playing through the speaker would reach the mic, so its level is forced
		// to zero. The first read of each capture is zeroed too.
		if (soundPlayer.isPlaying) {
			db = 0.0;
		} else if (!firstDb) {
			db = 0.0;
			firstDb = true;
		} else {
			db = splValue - 80;
		}
	}

	/**
	 * Scales an x in a 360-wide design space to screen pixels. For example, on a 720-pixel-wide
	 * screen, returnX(58) = 720*58/360 = 116.
	 */
	private float returnX(float x) {
		return (lcd_width * (x/360f));
	}
	
	/**
	 * Same as returnX for y, with a 576-tall design space. For example, at 1152 pixels high,
	 * returnY(250) = 500.
	 */
	private float returnY(float y) {
		return (lcd_height * (y/576f));
	}
	
	/**
	 * Level of the last mic buffer after the 80 offset, compared against deviceDbMark in
	 * startRecording.
	 */
	private Double db;
	
	private int bufferReadResult;
	private short[] buffer;
	private short[] bufferAudioTrack;
	/**
	 * Samples per mic read, at least 4096, set by openAudio. bufferTimeMark is how many quiet
	 * reads after speech end a capture, and bufferTimeCount counts them.
	 */
	private int tmpBufferSize;
	private int bufferTimeCount;
	private int bufferTimeMark;
	
	/**
	 * Tries each sample rate in turn and keeps the first recorder that initializes. As side
	 * effects it records the rate and read size in fields. It returns null when none works, and
	 * the recording poller then never starts.
	 */
	private AudioRecord openAudio() {
		int[] frequencies = { 11025, 16000, 22050, 44100 };
		for (int freq : frequencies) {
			try {
				tmpBufferSize = AudioRecord.getMinBufferSize(freq,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				// Floors the read size at 4096 samples, so each read, and so each quiet-read
				// count, spans a minimum length.
				if (tmpBufferSize < 4096) {
					tmpBufferSize = 4096;
				}

				AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, freq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, tmpBufferSize);
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
					// Larger reads last longer, so fewer quiet reads are needed before a capture
					// ends. For example, 4096 gives 5 reads, 8192 gives 4, and 16384 gives 2.
					// Sizes of exactly 6000 or 10000, or of 18000 and above, fall to the last
					// branch and give 5.
					if (tmpBufferSize > 3000 && tmpBufferSize < 6000) {
						bufferTimeMark = 5;
					} else if (tmpBufferSize > 6000 && tmpBufferSize < 10000) {
						bufferTimeMark = 4;
					} else if (tmpBufferSize > 10000 && tmpBufferSize < 18000) {
						bufferTimeMark = 2;
					} else if (tmpBufferSize < 3000) {
						bufferTimeMark = 15;
					} else {
						bufferTimeMark = 5;
					}
					audioRecordSampleRate = freq;
					return recorder;
				} else {
					// Releases a recorder that failed to initialize before the next rate is tried.
					recorder.release();
				}
			} catch (IllegalArgumentException e) {
				
			}
		}
		return null;
	}
	
	private LinearLayout layout;
	private LinearLayout layoutInterstitial;
	private AdView adView;
	private AdView interstitialView;
	
	/**
	 * Runs on each resume. If the promoted package is installed and the purchased flag is still
	 * false, it logs the event, sets the flag, clears the banner container and re-skins the two
	 * promo buttons. Once the flag is set, later calls do nothing.
	 */
	private void incentivizedUpgrade() {
		if (isPackageInstalled("com.dorvaro.talkingdroidfree", this)) {
			if (!(boolean)DatabaseManager.getData("purchased", false)) {
				EasyTracker.getInstance(this).set("&cd", null);
				EasyTracker.getInstance(this).send(
					MapBuilder.createEvent(
						"Incentivized Freemium",				// category
						"com.dorvaro.talkingdroidfree",	// action
						"DOWNLOAD",				// label
						null							// value
					).build()	
				);
				// App has been installed, thanks!	
				DatabaseManager.setData("purchased", true);
				
				if (layout != null)
					layout.removeAllViews();
				
				if (buyAppButton != null) {
					// These checks re-read the flag just written above.
					if (!(boolean)DatabaseManager.getData("purchased", false)) {
						buyAppButton.setBackgroundResource(R.drawable.cp_ic_script);
					} else {
						buyAppButton.setBackgroundResource(R.drawable.buyapp_ic_purchased_script);
					}
				}

				if (freeAppsButton != null) {
					if (!(boolean)DatabaseManager.getData("purchased", false)) {
						freeAppsButton.setBackgroundResource(R.drawable.freeapps_ic_script);
						AppBrain.init(this);
				        AdService ads = AppBrain.getAds();
				        ads.setOfferWallClickListener(this, freeAppsButton);
					} else {
						freeAppsButton.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Looks the package up in the package manager and reports false only when the lookup throws
	 * NameNotFoundException.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		boolean installed = true;
		PackageManager pm = context.getPackageManager();
		try {
		   pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		   installed = false;
		}
		return installed;
	}
	
	/**
	 * Shows the rating prompt on about one launch in five, when nextInt(5) returns 1.
	 */
	private void showReviewAlert() {
		Random rand = new Random();
		int n = rand.nextInt(5);
		if (n == 1) {
			EasyTracker.getInstance(this).set("&cd", null);
			EasyTracker.getInstance(this).send(
				MapBuilder.createEvent(
					"Review",				// category
					"AlertDialog",	// action
					"IMPRESSIONS",				// label
					null							// value
				).build()	
			);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you LOVE this game? Rate this app and help us add new features!")
			.setTitle("HELP ME!")
			.setCancelable(false)
			.setNegativeButton("Yes, i LOVE this game!!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EasyTracker.getInstance(MainActivity.this).set("&cd", null);
					EasyTracker.getInstance(MainActivity.this).send(
						MapBuilder.createEvent(
							"Review",				// category
							"AlertDialog",	// action
							"CLICKED",					// label
							null							// value
						).build()	
					);
					// Tries the market scheme first and falls back to the web listing when no
					// activity handles it.
					try {
				        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				    } catch (android.content.ActivityNotFoundException anfe) {
				        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
				    }
				}
			})
			.setPositiveButton("Maybe later.", null).show();
		}
	}
	
	/**
	 * Logs the click and offers a store link to the promoted package. Installing it is what
	 * incentivizedUpgrade later detects.
	 */
	private void showIncentivizedAlert() {
		EasyTracker.getInstance(this).set("&cd", null);
		EasyTracker.getInstance(this).send(
			MapBuilder.createEvent(
				"Incentivized Freemium",				// category
				"com.dorvaro.talkingdroidfree",	// action
				"CLICK",					// label
				null							// value
			).build()	
		);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you want to get no ads and additional animations for FREE? Just hit YES, download and open this amazing new app!")
		.setCancelable(false)
		.setNegativeButton("YES!!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorvaro.talkingdroidfree&referrer=utm_source%3DSampleMaker%26utm_medium%3Dincentivized-crosspromotion")));
			    } catch (android.content.ActivityNotFoundException anfe) {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dorvaro.talkingdroidfree&referrer=utm_source%3DSampleMaker%26utm_medium%3Dincentivized-crosspromotion")));
			    }
			}
		})
		.setPositiveButton("No", null).show();
	}
	
	/**
	 * Runs on the UI thread from initApp. It makes a fresh temp file in the cache dir, opens the
	 * mic, and builds a streaming AudioTrack that plays 1.8 times faster than the record rate,
	 * capped at 44100. For example, 11025 gives 19845 and 44100 gives 44100, so replayed speech
	 * sounds faster and higher.
	 */
	private void initializeAudio() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		try {
			File outputDir = getCacheDir();
			recordingFile = File.createTempFile("recording", ".pcm", outputDir);
		} catch (IOException e) {
			// Without a capture file nothing else in the audio path can work, so the failure is
			// turned into an unchecked exception.
			throw new RuntimeException("Couldn't create file on SD card", e);
		}

		audioRecord = openAudio();

		if (audioRecordSampleRate * 1.8 < 44100) {
			audioTrackSampleRate = (int) (audioRecordSampleRate * 1.8);
		} else {
			audioTrackSampleRate = 44100;
		}

		bufferSizeAT = AudioTrack.getMinBufferSize(audioTrackSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		audioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC,
				audioTrackSampleRate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSizeAT,
				AudioTrack.MODE_STREAM);

		// A track that is already playing is stopped, so playAudio's not-playing check lets it
		// start cleanly.
		if (audioTrack != null && (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) && (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {			
			try {
				audioTrack.stop(); 
			} catch (IllegalStateException e){
				
			}
		}
	}
	
	/**
	 * Minimum AudioTrack buffer size for the playback rate. playAudio also uses it as the chunk
	 * length in samples.
	 */
	private int bufferSizeAT;
	
	/**
	 * Called from startRecording on the recording worker after speech was captured. It starts the
	 * track, updates the talking achievements, streams the file to the track in chunks, then
	 * schedules the track stop and pauses the video.
	 */
	private void playAudio() {
		
		// Start AudioTrack
		if (audioTrack != null && (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) && (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)) {	
			try {
				audioTrack.play();
				
				// For example, playbacks 6 through 20 find talkingCount between 5 and 19 and set
				// achievement 04. The 21st playback finds 20, sets 07 and pins the count at -1.
				if (talkingCount >= 5 && talkingCount < 20) {
					if (!DatabaseManager.getData(getPackageName() + "_ACHIEVEMENT_04", false)) {
						DatabaseManager.setData(getPackageName() + "_ACHIEVEMENT_04", true);
					} 
				} 
				
				if (talkingCount >= 20) {
					if (!DatabaseManager.getData(getPackageName() + "_ACHIEVEMENT_07", false)) {
						DatabaseManager.setData(getPackageName() + "_ACHIEVEMENT_07", true);
					}
					talkingCount = -1;
				}
				
				if (talkingCount != (-1)) {
					talkingCount++;
				}
					
			} catch (IllegalStateException e){
				
			}
		}
		
		if (dis != null) {
			try {
				dis.close();
				dis = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// A fresh chunk array for each playback. Reads stop at either the chunk length or the end
		// of file, and only the i filled samples are written.
		bufferAudioTrack = new short[bufferSizeAT];
		
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(recordingFile)));	
			// Jumps the video to the talking clip for 20 seconds with no effect sound. The earlier
			// pending pause is cancelled inside actAndSeekTo.
			actAndSeekTo(9000, 9000, 0, 0, 20000, -1);
			while (dis.available() > 0) {
				int i = 0;
				while (dis.available() > 0 && i < bufferAudioTrack.length) {
					bufferAudioTrack[i] = dis.readShort();				
					i++;
				}
				// Chunks that arrive while an effect plays are read but dropped, so the two sounds
				// do not overlap.
				if (!soundPlayer.isPlaying) {
					try {
						audioTrack.write(bufferAudioTrack, 0, i);
					} catch (IllegalStateException e){
						
					}
				}
			}
			if (dis != null) {
				dis.close();
				dis = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			
		}
		// The stop is delayed in a separate thread, so buffered samples still drain before the
		// track halts.
		stopAudio();
		if (videoView != null && !soundPlayer.isPlaying) { 
			try {
				videoView.pause(); 
			} catch (IllegalStateException e){
				
			}
		}
	}
	
	/**
	 * Stops the track 500 ms later on its own thread and clears firstTimeTalking, so the next
	 * capture again waits for loud input before writing.
	 */
	private void stopAudio() {
		// Stop AudioTrack
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {	
			Thread t = new Thread() {
				public void run() {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) 
							audioTrack.stop();
						firstTimeTalking = false;	
					} catch (IllegalStateException e) {
						
					}
				}
			};
			t.start();
		}
	}
	
	private ImageButton buyAppButton;
	private ImageButton freeAppsButton;
	private ImageButton heyzapButton;
	
	/**
	 * Package names filled in onCreate and read by getRandomCrossPromotionPackageName.
	 */
	private ArrayList<String> crossPromotionPackageNames;
	
	/**
	 * Finds the meter views and starts the meter threads. Both threads capture the current
	 * generation, so a later initApp ends them. It then skins and wires the buttons from the
	 * purchased flag.
	 */
	private void loadButtonsAndMeters() {
		loveMeterTxt = (ImageView) findViewById(R.id.lovemeter);
		hungryMeterTxt = (ImageView) findViewById(R.id.hungrymeter);
		final int thisGeneration = generation;
		
		// Decays the meters by one point every 3 seconds until stop is set or initApp runs again.
		valuesThread = new Thread() {
			public void run() {
				while (!stop && thisGeneration == generation) {
					try {
						sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The love meter can decrease from 0 to -1, where metersThread leaves its
					// image unchanged. Hunger stops at 0.
					if (loveMeter >= 0) {
						loveMeter--;
					}
					if (hungryMeter > 0) {
						hungryMeter--;
					}
				}
			}
		};
		valuesThread.start();
		
		// Every 100 ms it posts an image refresh to the UI thread. Images are chosen by band: 80
		// and up, 50 to 79, and 0 to 49.
		metersThread = new Thread() {
			public void run() {
				while (!stop && thisGeneration == generation) {
					try {
						sleep(100);
						metersHandler.post(new Runnable() {
							public void run() {
								if (hungryMeter >= 80) {
									hungryMeterTxt.setImageResource(R.drawable.meter3);
								} else if (hungryMeter >= 50 && hungryMeter < 80) {
									hungryMeterTxt.setImageResource(R.drawable.meter2);
								} else if (hungryMeter >= 0 && hungryMeter < 50) {
									hungryMeterTxt.setImageResource(R.drawable.meter1);
								}
								if (loveMeter >= 80) {
									loveMeterTxt.setImageResource(R.drawable.hearthappy);	
								} else if (loveMeter >= 50 && loveMeter < 80) {
									loveMeterTxt.setImageResource(R.drawable.heartmedium);
								} else if (loveMeter >= 0 && loveMeter < 50) {
									loveMeterTxt.setImageResource(R.drawable.heartangry);
								}
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		metersThread.start();
		
		buyAppButton = (ImageButton) findViewById(R.id.buyAppButton);
		
		// A purchased user gets the purchased look, and the same button then plays a clip in
		// onClick instead of the offer.
		if (!(boolean)DatabaseManager.getData("purchased", false)) {
			buyAppButton.setBackgroundResource(R.drawable.cp_ic_script);
		} else {
			buyAppButton.setBackgroundResource(R.drawable.buyapp_ic_purchased_script);
		}
		buyAppButton.setOnClickListener(this);
		
		freeAppsButton = (ImageButton) findViewById(R.id.freeAppsButton);
		
		// The free-apps button is optional in the layout, so it is null-checked. Buyers do not see
		// it.
		if (freeAppsButton != null) {
			if (!(boolean)DatabaseManager.getData("purchased", false)) {
				freeAppsButton.setBackgroundResource(R.drawable.freeapps_ic_script);
				AppBrain.init(this);
		        AdService ads = AppBrain.getAds();
		        ads.setOfferWallClickListener(this, freeAppsButton);
			} else {
				freeAppsButton.setVisibility(View.GONE);
			}
		}
		
		ImageButton button04Button = (ImageButton) findViewById(R.id.button04Button);
		button04Button.setOnClickListener(this);  
		
		ImageButton button03Button = (ImageButton) findViewById(R.id.button03Button);
		button03Button.setOnClickListener(this);
		
		ImageButton button02Button = (ImageButton) findViewById(R.id.button02Button);
		button02Button.setOnClickListener(this);
		
		ImageButton button01Button = (ImageButton) findViewById(R.id.button01Button);
		button01Button.setOnClickListener(this);
	}
	
	/**
	 * Runs on a worker thread. It records into buffer until speech has been followed by
	 * bufferTimeMark quiet reads, or until a sound effect starts, stop is set or initApp runs again.
	 * If speech was heard, it replays the clip. Each call overwrites recordingFile.
	 */
	private void startRecording() {
			final int thisGeneration = generation;
		
			// Closes any stream left from an earlier capture before the file is reopened for
			// writing, which truncates it.
			if (dos != null) {
				try {
					dos.flush();
					dos.close();
					dos = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (audioRecord != null && (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) && (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)) {			
				try {
					audioRecord.startRecording();
				} catch (IllegalStateException e){
					
				}
			}

			// Create a buffer  		
			buffer = new short[tmpBufferSize];

			firstDb = false;
			
			try {
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordingFile)));

				db = 0.0;
				
				isRecording = true;
				
				// Besides the loop test, a capture also ends when the quiet-read count reaches the
				// mark or an effect starts. Setting isRecording false from actAndSeekTo ends it
				// too.
				while (isRecording && !soundPlayer.isPlaying && !stop && thisGeneration == generation) {

					bufferReadResult = audioRecord.read(buffer, 0, tmpBufferSize);
					calcamplitude(buffer);

					// A loud read resets the quiet count. Only the first loud read of a capture
					// starts the listening clip, because firstTimeTalking then stays true.
					if (db > deviceDbMark()) {					
						bufferTimeCount = 0;		
						if (!firstTimeTalking) {		
							actAndSeekTo(66000, 66000, -1, -1, 12000, -2);
						} 
						firstTimeTalking = true;					
					} else {
						// Quiet reads before any speech are not counted, so the loop can wait
						// indefinitely for someone to talk.
						if (firstTimeTalking) 
							bufferTimeCount++;
					}
					
					// Write buffer to file
					if (firstTimeTalking) {
						// Writes only the samples this read returned. If the read fails with a
						// negative result, nothing is written.
						for (int i = 0; i < bufferReadResult; i++) {			
							try {
								dos.writeShort(buffer[i]);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (NullPointerException e) {
								
							}
						}				
					}
					
					if (bufferTimeCount >= bufferTimeMark || soundPlayer.isPlaying) {
						bufferTimeCount = 0;
						break;
					}
				}
				
				try {
					if (dos != null) {
						if (firstTimeTalking) {
							dos.flush();
							dos.close();
							dos = null;
						}
					}
					// stopRecording stops the mic and clears isRecording, which lets the poller
					// start the next capture after the playback below returns.
					stopRecording();
					// Silence or an interruption by an effect skips playback.
					if (firstTimeTalking) {
						if (!soundPlayer.isPlaying) {
							playAudio();
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
	}   
	
	/**
	 * Maps gestures to clips by position in the 360 by 576 design space. A drag of more than 30 px
	 * on both axes over the middle band plays the stroke clip. A tap that moved less than 60 px on
	 * both axes triggers a clip chosen by one of three zones.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		lcd_height = getWindowManager().getDefaultDisplay().getHeight();
		lcd_width = getWindowManager().getDefaultDisplay().getWidth();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			xTouch = (int)event.getX();
			yTouch = (int)event.getY();
			yClickOffset = yTouch;
			xClickOffset = xTouch;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			xTouch = (int)event.getX();
			yTouch = (int)event.getY();
			
			// For example, on a 720 by 1152 screen the stroke zone is x 116 to 574 and y 500 to
			// 960. The movement must pass 30 px from the touch-down on both axes.
			if (!isSmiling && Math.abs(event.getY() - yClickOffset) > 30 && Math.abs(event.getX() - xClickOffset) > 30 && 
				event.getY() > returnY(250) && event.getY() < returnY(480) &&
				event.getX() > returnX(58) && event.getX() < returnX(287)) {
				actAndSeekTo(26400, 26400, 15, -4, 2300, 12);
				if (!DatabaseManager.getData(getPackageName() + "_ACHIEVEMENT_06", false)) {
					DatabaseManager.setData(getPackageName() + "_ACHIEVEMENT_06", true);
				}
				yClickOffset = 0;
				xClickOffset = 0;
				isSmiling = true;
			} 
		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			// The top zone plays the hit clip only when the violence setting is on, and otherwise
			// plays the stroke clip.
			if (Math.abs(event.getY() - yClickOffset) < 60 && Math.abs(event.getX() - xClickOffset) < 60 && 
				event.getY() > returnY(19) && event.getY() < returnY(258) &&
				event.getX() > returnX(44) && event.getX() < returnX(239)) {
				if (preferencesViolence) {
					actAndSeekTo(39100, 39100, -7, -4, 1800, 4);
				} else {
					actAndSeekTo(26400, 26400, 15, -4, 2300, 12);
				}
				yClickOffset = 0;
				xClickOffset = 0;
			}

			// The middle zone has one reaction, whatever the settings.
			if (Math.abs(event.getY() - yClickOffset) < 60 && Math.abs(event.getX() - xClickOffset) < 60 && 
				event.getY() > returnY(314) && event.getY() < returnY(416) &&
				event.getX() > returnX(32) && event.getX() < returnX(321)) {
				actAndSeekTo(41820, 41820, -7, -4, 1800, 3);
				yClickOffset = 0;
				xClickOffset = 0;
			}
			
			// The bottom zone follows the same violence setting as the top zone.
			if (Math.abs(event.getY() - yClickOffset) < 60 && Math.abs(event.getX() - xClickOffset) < 60 && 
				event.getY() > returnY(422) && event.getY() < returnY(527) &&
				event.getX() > returnX(18) && event.getX() < returnX(317)) {
				if (preferencesViolence) {
					actAndSeekTo(35800, 35800, -7, -4, 2200, 9);
				} else {
					actAndSeekTo(26400, 26400, 15, -4, 2300, 12);
				}
				yClickOffset = 0;
				xClickOffset = 0;
			}
			
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Stops the mic if it is running, flushes and closes any open stream, and resets the capture
	 * state. That reset is what lets the poller start again.
	 */
	private void stopRecording() {
		try {
			if (audioRecord != null && (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) && (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)) {			
				try {
					audioRecord.stop();
				} catch (IllegalStateException e){
					
				}
			}
			if (dos != null) {
				dos.flush();
				dos.close();
				dos = null;
			}	
			isRecording = false;
			bufferTimeCount = 0;
		} catch (IllegalStateException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters here. The content view must exist before findViewById, and
		// DatabaseManager must be initialized before the first getData.
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.main);
		
		ParseAnalytics.trackAppOpened(getIntent());
		
		crossPromotionPackageNames = new ArrayList<String>();
		
		// The same name appears twice in this list, so that entry has a double share of picks.
		String[] crossPromotionPackageNames_db = {
				"com.dorvaro.talkingallanalligatorfree",
				"com.dorvaro.talkingaryannaskunkfree",
				"com.dorvaro.talkingbabyboyfree",
				"com.dorvaro.talkingbabydinosaurfree",
				"com.dorvaro.talkingbabydragonfree",
				"com.dorvaro.talkingbabyeaglefree",
				"com.dorvaro.talkingbarneypumafree",
				"com.dorvaro.talkingbarrybandagefree",
				"com.dorvaro.talkingbethbutterflyfree",
				"com.dorvaro.talkingbonniebananafree",
				"com.dorvaro.talkingbrianbreadfree",
				"com.dorvaro.talkingcassiecowfishfree",
				"com.dorvaro.talkingchadchameleonfree",
				"com.dorvaro.talkingcharliekoalafree",
				"com.dorvaro.talkingchelseychickenfree",
				"com.dorvaro.talkingchristophercatfree",
				"com.dorvaro.talkingcrazyfrogfree",
				"com.dorvaro.talkingdansnakefree",
				"com.dorvaro.talkingdancingdariofree",
				"com.dorvaro.talkingdannydragonfree",
				"com.dorvaro.talkingdiddydogfree",
				"com.dorvaro.talkingdondonkeyfree",
				"com.dorvaro.talkingdracothebatfree",
				"com.dorvaro.talkingdroidfree",
				"com.dorvaro.talkingeddieeaglefree",
				"com.dorvaro.talkingedwardeggfree",
				"com.dorvaro.talkingemilyunicornfree",
				"com.dorvaro.talkingfernandofarmerfree",
				"com.dorvaro.talkingfireflyfree",
				"com.dorvaro.talkingflyingpigfree",
				"com.dorvaro.talkingfranniefairyfree",
				"com.dorvaro.talkinggaryflamingofree",
				"com.dorvaro.talkinggarygorillafree",
				"com.dorvaro.talkinggigigiraffefree",
				"com.dorvaro.talkinggreenapplefree",
				"com.dorvaro.talkingharryhenfree",
				"com.dorvaro.talkingjohnnycornfree",
				"com.dorvaro.talkingjunepencilfree",
				"com.dorvaro.talkingkatycowfree",
				"com.dorvaro.talkingkenkangaroofree",
				"com.dorvaro.talkinglarrylightbulbfree",
				"com.dorvaro.talkinglennyleaffree",
				"com.dorvaro.talkingleonardtigerfree",
				"com.dorvaro.talkinglisaladybugfree",
				"com.dorvaro.talkingloloelephantfree",
				"com.dorvaro.talkingmaddymoonfree",
				"com.dorvaro.talkingmannymonkeyfree",
				"com.dorvaro.talkingmarkhorsefree",
				"com.dorvaro.talkingmarybirdfree",
				"com.dorvaro.talkingmattmushroomfree",
				"com.dorvaro.talkingmichaelfishfree",
				"com.dorvaro.talkingmomsboyfree",
				"com.dorvaro.talkingnikitoninjafree",
				"com.dorvaro.talkingoceanaoctopusfree",
				"com.dorvaro.talkingollieowlfree",
				"com.dorvaro.talkingomarostrichfree",
				"com.dorvaro.talkingorangefruitfree",
				"com.dorvaro.talkingpaulpandafree",
				"com.dorvaro.talkingpaulopotatofree",
				"com.dorvaro.talkingpaulypelicanfree",
				"com.dorvaro.talkingpepepenguinfree",
				"com.dorvaro.talkingplanetearthfree",
				"com.dorvaro.talkingpongpigfree",
				"com.dorvaro.talkingpopoparrotfree",
				"com.dorvaro.talkingprancerreindeerfree",
				"com.dorvaro.talkingredridinghoodfree",
				"com.dorvaro.talkingrickrabbitfree",
				"com.dorvaro.talkingrobbyrulerfree",
				"com.dorvaro.talkingrobertratfree",
				"com.dorvaro.talkingrockyrocketfree",
				"com.dorvaro.talkingronaldhippofree",
				"com.dorvaro.talkingrumbarobotfree",
				"com.dorvaro.talkingsamsheepfree",
				"com.dorvaro.talkingsammystingrayfree",
				"com.dorvaro.talkingdroidfree",
				"com.dorvaro.talkingsantafriendsfree",
				"com.dorvaro.talkingsarasnailfree",
				"com.dorvaro.talkingsheilaseahorsefree",
				"com.dorvaro.talkingshellyshellfree",
				"com.dorvaro.talkingsimonsquirrelfree",
				"com.dorvaro.talkingsoccerballfree",
				"com.dorvaro.talkingsolarsunfree",
				"com.dorvaro.talkingsonnysunflowerfree",
				"com.dorvaro.talkingstarfishfree",
				"com.dorvaro.talkingtaylorturkeyfree",
				"com.dorvaro.talkingtinatoothfree",
				"com.dorvaro.talkingtitoturtlefree",
				"com.dorvaro.talkingtobbytomatofree",
				"com.dorvaro.talkingtommythermometerfree",
				"com.dorvaro.talkingwallywoodpeckerfree",
				"com.dorvaro.talkingwendywormfree"
		};
		
		for (String item : crossPromotionPackageNames_db) {
			crossPromotionPackageNames.add(item);
		}
		
		// The activity keeps a reference to itself as its stored Context.
		context = this;
		
		EasyTracker.getInstance(this).set("&cd", "MainActivity");
		EasyTracker.getInstance(this).send(MapBuilder.createAppView().build());
		
		// Initialize DatabaseManager
		DatabaseManager.initialize(this);

		showReviewAlert();
		
		if (!DatabaseManager.getData(getPackageName() + "_ACHIEVEMENT_01", false)) {
			DatabaseManager.setData(getPackageName() + "_ACHIEVEMENT_01", true);
		}
		
		// Non-buyers get the promo dialog at once, then a banner that is added to the layout only
		// when it loads.
		if (!(boolean)DatabaseManager.getData("purchased", false)) {
			try {
				
				layout = (LinearLayout) findViewById(R.id.mainLayout);
				openCrossPromotionAd(false);
				
				adView = new AdView(this);
				adView.setAdSize(AdSize.SMART_BANNER);
			    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			             
			    AdRequest adRequest = new AdRequest.Builder().build();
			    adView.loadAd(adRequest);
			    
				adView.setAdListener(new AdListener() {
				    @Override
				    public void onAdLoaded() {
				    	// The banner container is hidden while the cross-promotion dialog is open:
				    	// openCrossPromotionAd hides it and onDismiss shows it again.
				    	layout = (LinearLayout) findViewById(R.id.mainLayout);
				    	try {
					  	  	layout.addView(adView); 
					    } catch (IllegalStateException e) {
					    	
						}
				    }

				    @Override
				    public void onAdFailedToLoad(int errorCode) {
				    	
				    }
				    
				    @Override
				    public void onAdOpened() {
				    
				    }

				    @Override
				    public void onAdClosed() {
				    	
				    }
				    
				    @Override
				    public void onAdLeftApplication() {
				    
				    }
				});	
			} catch (IllegalStateException e) {
				
			}
		}	
	}
	
	/**
	 * Shows a full-screen, cancellable dialog holding a medium-rectangle ad, with the banner
	 * container hidden meanwhile. When isExitAd is true, closing, dismissing or a failed load
	 * finishes the activity. When it is false, they restore the banner instead.
	 */
	private void openCrossPromotionAd(final boolean isExitAd) {
		
		if (layout != null)
			layout.setVisibility(View.GONE);
		
  		final Dialog dialog = new Dialog(this);
  		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  		dialog.setContentView(R.layout.dorvaro_ads);
  		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  		dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
  		dialog.setCancelable(true);
  		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  		
  		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
	    		if (isExitAd) {
	    			finish();
	    		} else {
	    			if (layout != null)
	    				layout.setVisibility(View.VISIBLE);
	    		}
			}
  			
  		});
  		
  		try {
			interstitialView = new AdView(this);
			interstitialView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		    interstitialView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
		    AdRequest adRequest2 = new AdRequest.Builder().build();
		    interstitialView.loadAd(adRequest2);
		    
			interstitialView.setAdListener(new AdListener() {
			    @Override
			    public void onAdLoaded() {
			    	try {
				  	  	// The dialog content view was set above, so the container is looked up
				  	  	// inside the dialog and not in the activity layout.
				  	  	layoutInterstitial = (LinearLayout) dialog.findViewById(R.id.mainLayoutInterstitial); 
				  	  	layoutInterstitial.addView(interstitialView); 
			    	} catch (IllegalStateException e) {
			    		
			    	}
			    }

			    @Override
			    public void onAdFailedToLoad(int errorCode) {
			    	// When the ad fails, the banner is shown again at once, even though the dialog
			    	// stays open until closed.
			    	if (layout != null)
	    				layout.setVisibility(View.VISIBLE);
		    		if (isExitAd) {
		    			finish();
		    		}
			    }
			    
			    @Override
			    public void onAdOpened() {
			    
			    }

			    @Override
			    public void onAdClosed() {
			    	if (isExitAd) {
		    			finish();
		    		}
			    }
			    
			    @Override
			    public void onAdLeftApplication() {
			    
			    }
			});		
  		} catch (IllegalStateException e) {
			
		}
		
	  	// The close button dismisses the dialog, which also runs the dismiss listener above.
	  	ImageButton close_btn = (ImageButton) dialog.findViewById(R.id.closeXButton);
  
	  	close_btn.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
			   dialog.dismiss();
			   if (isExitAd) {
				   finish();
			   }
		   }
	  	});  
	  	
	  	dialog.show();
	  	
	  	EasyTracker.getInstance(this).set("&cd", null);
		EasyTracker.getInstance(this).send(
			MapBuilder.createEvent(
				"Interstitial",				// category
				"IMPRESSIONS",	// action
				"InterstitialAdImpression",					// label
				null							// value
			).build()	
		);
	}
	
	/**
	 * Broadcasts the launcher's install-shortcut action with a relaunch intent, the app name and
	 * the icon. It is called only on the first opening.
	 */
	private void createHomeScreenShortcut() {
		Intent shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
		
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon));
		
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		addIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
		getApplicationContext().sendBroadcast(addIntent);
	}
	
	@Override
	public void onBackPressed() {
		// interstitialView is non-null only after openCrossPromotionAd ran in onCreate, so
		// non-buyers get the exit dialog. Buyers and the case with no ad leave normally.
		if (!(boolean)DatabaseManager.getData("purchased", false)) {
			if (interstitialView == null) {
				super.onBackPressed();
			} else {
				openCrossPromotionAd(true);
			}	
		} else {
			super.onBackPressed();
		}	
	}
	
	@Override
	protected void onDestroy() {
		// Both ad views are created only on the non-purchased path, and adView is the one checked
		// here.
		if (adView != null) {
			adView.destroy();
			interstitialView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Falls back to a fixed name when the list has not been built yet.
	 */
	private String getRandomCrossPromotionPackageName() {
		return crossPromotionPackageNames != null ? crossPromotionPackageNames.get(new Random().nextInt(crossPromotionPackageNames.size() - 1)) : "com.dorvaro.talkingdiddydogfree";	}
	
	/**
	 * Each button plays a clip with its meter changes and effect sound. The buy button opens the
	 * upgrade offer for non-buyers and plays a clip for buyers.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buyAppButton: 
			if (!(boolean)DatabaseManager.getData("purchased", false)) {
				showIncentivizedAlert();
			} else {
				actAndSeekTo(89500, 89500, 6, 15, 3000, 13);
			}
			break;
		case R.id.button01Button:
			actAndSeekTo(31100, 31100, 1, -4, 2800, 10);
			break;
		case R.id.button02Button:
			actAndSeekTo(44100, 44100, 1, 15, 3500, 2);
			// For example, the first ten presses raise foodCount from 0 to 10, and the eleventh
			// press finds 10, sets achievement 05 and pins the count at -1.
			if (foodCount >= 10) {
				if (!DatabaseManager.getData(getPackageName() + "_ACHIEVEMENT_05", false)) {
					DatabaseManager.setData(getPackageName() + "_ACHIEVEMENT_05", true);
				} 
				foodCount = -1;
			}
			if (foodCount != (-1)) {
				foodCount++;
			}
			break;
		case R.id.button03Button:
			actAndSeekTo(48100, 48100, 1, -4, 2800, 1);
			break;
		case R.id.button04Button:
			actAndSeekTo(28800, 28800, 1, -4, 1800, 11);
			break;
		}
	}
	
	/**
	 * Applies meter deltas, then on a new thread starts the video, seeks to the clip (ms) and
	 * schedules a pause after delay ms. A positive sound plays that effect. Zero or a negative
	 * sound plays none, and -5 also clears isRecording.
	 */
	private void actAndSeekTo(final int msec_froyo, final int msec_default, int love, int hungry, int delay, final int sound) {
		System.out.println("sound = " + sound);
		
		// A change is applied only if the result stays strictly between 0 and 100. For example,
		// love 95 plus 15 gives 110 and is ignored, while 50 plus -7 gives 43.
		if (loveMeter + love < 100 && loveMeter + love > 0) loveMeter = loveMeter + love;
		if (loveMeter > 100) loveMeter = 100;
		if (hungryMeter + hungry < 100 && hungryMeter + hungry > 0) hungryMeter = hungryMeter + hungry;
		if (hungryMeter > 100) hungryMeter = 100;		
		
		// Cancels the previous clip's pending pause so that it cannot cut the new clip short.
		if (r != null) 	
			handler.removeCallbacks(r); 	

		int msec_final;
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.FROYO) {
			msec_final = msec_froyo;
		} else {
			msec_final = msec_default;
		}
		
		// Ends the clip. It runs on the main-thread handler after delay ms, pausing the video and
		// re-enabling the stroke reaction.
		r = new Runnable() {
			public void run() {
				isSmiling = false;
				try {
					videoView.pause();
				} catch (IllegalStateException e) {
					
				}
			}
		};
		
		t = new Thread() {
			public void run() {
				try { 
					if (videoView != null && !videoView.isPlaying()) {
						videoView.start(); 	
					}	
				} catch (IllegalStateException e) {
				
				}
				// Clearing isRecording ends a running capture at its next loop check and lets the
				// poller start a fresh one.
				if (sound == -5) {
					isRecording = false;
				}
				try {
					videoView.seekTo(msec_final);
				} catch (IllegalStateException e){
					
				}
				handler.postDelayed(r, delay);
				if (sound > 0) {
					// The spoken playback is stopped so that it does not play over the effect.
					stopAudio();
					soundPlayer.play(sound);
				}
			}
		};
		t.start();
	}
	
	/**
	 * Tells onResume whether onStart already ran initApp. stopWorking clears it on every pause.
	 */
	private boolean loaded;
	
	@Override
	protected void onResume() {
		super.onResume();
		// After onStart, initApp has already run, so it is skipped. After a pause without a stop,
		// onPause's stopWorking cleared the flag and everything is rebuilt here.
		if (!loaded) {
			initApp();
			loaded = true;
			if (adView != null) {
				adView.resume();
				interstitialView.resume();
			}
		}
		incentivizedUpgrade();
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		EasyTracker.getInstance(this).activityStart(this);
		
		// On the first launch, both settings default to on and the home-screen shortcut is
		// created. Later launches read the settings and show a toast for one of the four on/off
		// combinations.
		if (DatabaseManager.getData("firstTimeOpening", true)) {
			preferencesTalking = true;
			preferencesViolence = true;
			DatabaseManager.setData("firstTimeOpening", false);
			createHomeScreenShortcut();
		} else {
			preferencesTalking = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("talking", true);
			preferencesViolence = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("violence", true);
			
			String toastText = "";
			if (preferencesTalking && preferencesViolence) {
				toastText = getString(R.string.warning_message01);
			} else if (preferencesTalking && !preferencesViolence) {
				toastText = getString(R.string.warning_message02);
			} else if (!preferencesTalking && preferencesViolence) {
				toastText = getString(R.string.warning_message03);
			} else if (!preferencesTalking && !preferencesViolence) {
				toastText = getString(R.string.warning_message04);
			}
			
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
		
		initApp();
		loaded = true;
		if (!(boolean)DatabaseManager.getData("purchased", false)) {
		}	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		// Teardown runs on both pause and stop. Releasing twice is guarded by the state checks
		// inside stopWorking.
		stopWorking();
	}
	
	/**
	 * Pauses video, releases the recorder, track and sound player, and deletes the recording file.
	 * Setting stop ends the worker loops, and initApp rebuilds everything on the next start.
	 */
	private void stopWorking() {
		// Clearing loaded makes the next onResume rebuild the audio, threads and sound player.
		loaded = false;
		if (videoView != null) {
			try {
				videoView.pause();
			} catch (IllegalStateException e) {
				
			}
		}
		if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			stopRecording();
			audioRecord.release();
		}
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			stopAudio();
			audioTrack.release();
		}
		if (soundPlayer != null) {
			soundPlayer.release();
		}
		recordingFile.delete();
		stop = true;
	}
	
	/**
	 * Rebuilds everything stopWorking released: video source, audio objects, the idle, recording
	 * and meter threads, button wiring and the sound player. Bumping generation ends loops from an
	 * earlier run, even if stop was already cleared again.
	 */
	private void initApp() {
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		stop = false;
		final int thisGeneration = ++generation;

		videoView = (VideoView) findViewById(R.id.videoview);

		try {
			videoView.setVideoURI(Uri.parse("android.resource://" + this.getPackageName() + "/raw/" + Config.VIDEO_NAME));
		} catch (IllegalStateException e) {
			
		}
		// Once the video is prepared, it starts and seeks to the idle clip. The -5 also clears
		// isRecording.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    public void onPrepared(MediaPlayer mediaPlayer) {	    	
		    	try {
		    		if (videoView != null && !videoView.isPlaying()) {
		    			videoView.start();	
		    			actAndSeekTo(100, 100, 0, 0, 4000, -5);
		    		}
		    	} catch (IllegalStateException e) {
		    		
		    	}
		    }
	    });
		
		initializeAudio();

		isSmiling = false;

		if (videoView != null) {
			try {
				videoView.pause();
			} catch (IllegalStateException e) {
				
			}
		}

		stopAudio();
		// Marks a capture as running, so the poller waits until the idle clip's -5 or a stop
		// clears it.
		isRecording = true;
		
		Thread t = new Thread() {
			int secondsCounter = 0;

			public void run() {
				// Ticks about every 30 ms. Achievement 02 is set after about 3960 ticks (at least
				// 118.8 s), and 03 at 9900 ticks, when the counter is pinned at -1. Each tick asks
				// the UI thread to restart the idle clip if nothing is playing.
				while (!stop && thisGeneration == generation) {
					try {
						sleep(30);

						if (secondsCounter >= 3960 && secondsCounter <= 4000) {
							if (!DatabaseManager.getData(getPackageName() + "_ACHIEVEMENT_02", false)) {
								DatabaseManager.setData(getPackageName() + "_ACHIEVEMENT_02", true);
							}
						} else if (secondsCounter >= 9900) {
							if (!DatabaseManager.getData(getPackageName() + "_ACHIEVEMENT_03", false)) {
								DatabaseManager.setData(getPackageName() + "_ACHIEVEMENT_03", true);
							}
							secondsCounter = -1;
						}

						if (secondsCounter != (-1)) {
							secondsCounter++;
						}
						standingHandler.post(new Runnable() {
							public void run() {
								try {
									if (!videoView.isPlaying() && !soundPlayer.isPlaying && !isSmiling) {
										actAndSeekTo(100, 100, 0, 0, 4000, -5);
									}
								} catch (IllegalStateException e) {
									
								}
							}	
						}); 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.start();

		// Polls every 100 ms and starts a new recording when a recorder opened, none is running
		// and no effect is playing. The extra 300 ms lets the last playback settle first.
		t = new Thread() {
			public void run() {
				try {
					while (!stop && thisGeneration == generation) {
						sleep(100);

						// The soundPlayer field is only assigned further down this method, after
						// this thread starts. audioRecord is null when openAudio found no rate.
						if (preferencesTalking && audioRecord != null) {
							if (!isRecording && !soundPlayer.isPlaying) {
								sleep(300);
								startRecording();
							}
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();

		loadButtonsAndMeters();

		soundPlayer = new SoundPlayer(this);

		// Retries starting the video and seeking to the idle clip for six ticks of about 100 ms,
		// then ends. It does not check stop or generation.
		t = new Thread() {
			public void run() {
				int count = 0;
				while (true) {
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						if (videoView != null && !videoView.isPlaying()) {
							videoView.start();
							videoView.seekTo(100);
						}
					} catch (IllegalStateException e) {
						
					}
					if (count >= 5) {
						break;
					}
					count++;
				}
			}
		};
		t.start();
	}
	
	@Override
	protected void onPause() {
		// Both ad views exist only on the non-purchased path. Ads are paused before the audio
		// teardown.
		if (adView != null) {
			adView.pause();
			interstitialView.pause();
		}
		stopWorking();
		super.onPause();
	}
}
