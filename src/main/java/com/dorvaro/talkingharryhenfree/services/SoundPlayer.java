/*
 * Plays one of thirteen bundled raw sounds at a time through MediaPlayer, chosen by a 1-based id
 * into soundMap. play stops every tracked player, builds a new one pointed at an android.resource
 * URI, and hands it to prepareAndPlay, which prepares, registers and starts it. The static mpSet
 * holds the started players and is shared by all instances, so stop and release also end sounds
 * started by another SoundPlayer. isPlaying is cleared when a sound completes, fails to load, or
 * is released.
 */
package com.dorvaro.talkingharryhenfree.services;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.dorvaro.talkingharryhenfree.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class SoundPlayer {
    /**
     * Raw resource ids in a fixed order, so index id - 1 gives the sound for a play id. For
     * example, id 1 is dance and id 13 is happy.
     */
    private ArrayList<Integer> soundMap;
    public boolean isPlaying;
    private MediaPlayer mp;
    private Context mContext;


    private void loadSoundMap() {

        soundMap = new ArrayList<Integer>();
        soundMap.add(R.raw.dance);
        soundMap.add(R.raw.eating);
        soundMap.add(R.raw.handtouch);
        soundMap.add(R.raw.headtouch);
        soundMap.add(R.raw.helloimharryhen);
        soundMap.add(R.raw.imhappy);
        soundMap.add(R.raw.imhungry);
        soundMap.add(R.raw.imsad);
        soundMap.add(R.raw.legtouch);
        soundMap.add(R.raw.nosetouch);
        soundMap.add(R.raw.shaking);
        soundMap.add(R.raw.smiling);
        soundMap.add(R.raw.happy);

    }

    public SoundPlayer(Context context) {
        mContext = context;
        loadSoundMap();

    }

    private static HashSet<MediaPlayer> mpSet = new HashSet<MediaPlayer>();

    /**
     * Each player is stopped, reset and released before the set is cleared. Because the set is
     * static, this also affects players created by other instances.
     */
    static void stop() {

        for (MediaPlayer mp : mpSet) {
            if (mp != null) {
                mp.stop();
                mp.reset();
                mp.release();
            }
        }

        mpSet.clear();
    }

    /**
     * A player joins mpSet only if prepare returns. An IOException from prepare propagates to
     * play, which catches it.
     */
    private void prepareAndPlay() throws IOException {
        try {
            mp.prepare();
            mpSet.add(mp);
            mp.start();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    // Removing the player first keeps stop from releasing it a second time.
                    mpSet.remove(mp);
                    isPlaying = false;
                    mp.stop();
                    mp.reset();
                    mp.release();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void play(int id) {

        // Only a player this instance created triggers the stop. The field is dropped because stop
        // has released that player or it was already released on completion.
        if (mp != null) {
            try {
                stop();
                mp = null;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        isPlaying = true;
        mp = new MediaPlayer();
        try {

            // sound ids are 1-based
            mp.setDataSource(
                    mContext,
                    Uri.parse("android.resource://" + mContext.getPackageName()
                            + "/" + soundMap.get(id - 1)));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            prepareAndPlay();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

        }

        // A player that could not load or prepare its sound is not in mpSet and never completes,
        // so it is released here and nothing counts as playing.
        if (!mpSet.contains(mp)) {
            mp.release();
            isPlaying = false;
        }
    }

    /**
     * Releases all players in mpSet, like play does before starting a new sound. Nothing plays
     * after it.
     */
    public void release() {
        if (mp != null) {
            try {
                stop();
                mp = null;
                isPlaying = false;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }
}
