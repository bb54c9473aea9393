/*
 * Wraps a TextToSpeech engine that speaks French text on the notification stream. It speaks only
 * after the engine has reported a successful init and the caller has allowed speech. The engine
 * starts asynchronously in the constructor, so speak returns false until onInit has run with
 * SUCCESS.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class Speaker implements TextToSpeech.OnInitListener {

    private boolean ready = false;
    private boolean allowed = false;
    private TextToSpeech tts;

    public Speaker(Context context) {
        tts = new TextToSpeech(context, this);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void allow(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isReady() {
        return ready;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.FRANCE);
            ready = true;
        }
        else
            ready = false;
    }

    /**
     * Returns whether the text was queued; QUEUE_ADD appends it after anything already queued
     * instead of interrupting it.
     */
    public boolean speak(String text) {
        if (ready && allowed) {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
            tts.speak(text, TextToSpeech.QUEUE_ADD, params);
            return true;
        }
        return false;
    }

    /**
     * Queues duration milliseconds of silence; it ignores ready and allowed, so silence is queued
     * even when speak would refuse.
     */
    public void pause(int duration) {
        tts.playSilence(duration, TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * A shut-down engine cannot speak again, so a new Speaker is needed after this.
     */
    public void destroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }
}
