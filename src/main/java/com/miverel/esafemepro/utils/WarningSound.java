/*
 * Repeats one sound resource every three seconds until stop is called, driven by a CountDownTimer
 * whose Long.MAX_VALUE length does not run out in practice. The timer and player are static, so a
 * play while a sound is already repeating is ignored, even from another WarningSound instance.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

public class WarningSound {

    private static CountDownTimer timerSoundPlaying;
    private static MediaPlayer mediaPlayer;

    public void play(Context context, int resid) {
        // Does nothing unless context is non-null, resid is positive and no timer is running.
        if (context != null && resid > 0 && timerSoundPlaying == null) {
            mediaPlayer = MediaPlayer.create(context, resid);
            mediaPlayer.setLooping(false);
            timerSoundPlaying = new CountDownTimer(Long.MAX_VALUE, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The first tick fires right after start, so the sound begins at once; start
                    // on a player that has finished replays it from the beginning.
                    mediaPlayer.start();
                }
                @Override
                public void onFinish() { }
            };
            timerSoundPlaying.start();
        }
    }

    /**
     * Clears both fields even when they are already null, so stop with nothing playing does
     * nothing further and play can start again afterwards.
     */
    public void stop() {
        if (timerSoundPlaying != null)
            timerSoundPlaying.cancel();
        timerSoundPlaying = null;
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
    }
}
