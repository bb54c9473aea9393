/*
 * Plays a looping alarm sound at maximum media volume and shows a floating button in the middle of
 * the screen; a long press on it calls stop. start saves the current media volume and stop
 * restores it. A phone-state listener registered in start pauses the sound while a call is
 * off-hook and resumes it when the call ends; stop unregisters it.
 */
package com.miverel.esafemepro.pti;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.utils.FloatingBadge;
import com.miverel.esafemepro.utils.Log;

public class SoundBeacon {
    private static final String TAG = SoundBeacon.class.getSimpleName();

    private final Context context;
    private MediaPlayer mp;
    private FloatingBadge buttonStop;
    /**
     * Media volume saved before start raises it, written back by stop.
     */
    private int currentStreamVolume;

    public SoundBeacon(Context context) {
        this.context = context;
    }

    /**
     * rawSound is a raw resource id; a negative id ends the call before any button, volume or
     * sound change.
     */
    public void start(int rawSound) {
        Log.i(TAG, "Start sound beacon");

        if (rawSound < 0) {
            Log.i(TAG, "id of sound is invalid !");
            return;
        }

        Drawable image = ContextCompat.getDrawable(context, R.drawable.sound_off);
        if (image != null) {
            // Alpha 200 out of 255 leaves the stop icon slightly see-through.
            image.setAlpha(200);
        }

        // Falls back to 100 pixels; otherwise three times the launcher icon size, so a 96-pixel
        // icon gives a 288-pixel button.
        int size = 100;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            size = activityManager.getLauncherLargeIconSize() * 3;
        }
        buttonStop = new FloatingBadge(context, image, size, size);
        // Only a long press stops the beacon, so a plain tap does not silence it.
        buttonStop.setOnLongClickListener(view -> {
            stop();
            return true;
        });

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);

            int width = displaySize.x;
            int height = displaySize.y;
            // Centres the button: on a 1080-pixel-wide display with size 288, x is (1080 - 288) /
            // 2 = 396.
            buttonStop.show((width-size)/2, (height-size)/2);

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Read before the volume is raised so stop can restore it.
            currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            try{
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
            }catch (SecurityException se) {
                // impossible de changer le mode "vibreur" du téléphone dans cet état
            }

            // Sound and volume change only happen when a WindowManager was obtained.
            mp = MediaPlayer.create(context, rawSound);
            // Loops until stop releases the player.
            mp.setLooping(true);
            mp.start();
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Call-state events drive pause and resume through phoneListener.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void stop() {
        Log.i(TAG, "Stop sound beacon");

        if (buttonStop != null) {
            buttonStop.remove();
        }

        if (mp != null) {
            mp.stop();
            mp.release();
            // Clearing the player makes pause and resume ignore calls after stop.
            mp = null;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        try{
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentStreamVolume, AudioManager.FLAG_PLAY_SOUND);
        }catch (SecurityException se) {
            // impossible de changer le mode "vibreur" du téléphone dans cet état
        }

        if (phoneListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // LISTEN_NONE removes the listener registered in start.
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    private void pause() {
        Log.i(TAG, "Pause sound beacon");
        // Pauses only if the player is actually playing.
        if (mp != null && mp.isPlaying()){
            mp.pause();
        }
    }

    private void resume() {
        Log.i(TAG, "Resume sound beacon");
        // Restarts only a player that exists and is not already playing.
        if (mp != null && !mp.isPlaying()){
            mp.start();
        }
    }

    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        // Remembers the previous call state so resume runs only when a call goes from off-hook to
        // idle; for example ringing, off-hook, then idle pauses at off-hook and resumes at idle,
        // while ringing then idle changes nothing.
        private int callState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "Call state idle is detected");
                    if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Log.i(TAG, "Call end is detected");
                        resume();
                    }
                    callState = TelephonyManager.CALL_STATE_IDLE;
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i(TAG, "Call state offhook is detected");
                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                    pause();
                    break;
            }
        }
    };
}
