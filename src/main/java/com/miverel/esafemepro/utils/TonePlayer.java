/*
 * Plays a tone on the alarm stream through one static ToneGenerator, created on demand and
 * released one second after the latest play call. Every caller shares the generator and the
 * release timer. Any exception from creating or starting the generator is only logged.
 */
package com.miverel.esafemepro.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public class TonePlayer {

    private static final String TAG = TonePlayer.class.getSimpleName();
    private static ToneGenerator toneGenerator;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void play(int tone) {
        android.util.Log.d(TAG, "playTone");
        // A generator is built only when none exists, at volume 100, the top of ToneGenerator's
        // 0–100 range.
        try {
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);

            toneGenerator.startTone(tone);

            // Only the release of the latest tone is kept, so an earlier one does not cut it short
            handler.removeCallbacksAndMessages(null);
            // Runs on the main looper and nulls the field, so the next play builds a fresh
            // generator.
            handler.postDelayed(() -> {
                if (toneGenerator != null) {
                    android.util.Log.d(TAG, "ToneGenerator released");
                    toneGenerator.release();
                    toneGenerator = null;
                }
            }, 1000);
        }
        catch (Exception e) {
            android.util.Log.d(TAG, "Exception while playing sound:" + e);
        }
    }
}
