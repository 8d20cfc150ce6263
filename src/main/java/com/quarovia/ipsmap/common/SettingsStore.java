package com.quarovia.ipsmap.common;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Spoken guidance through Android's TextToSpeech, one engine for the app.
 */
public class SettingsStore {
    private static SettingsStore instance;
    private TextToSpeech tts;
    private boolean ready;

    private SettingsStore(Context context) {
        tts = new TextToSpeech(context.getApplicationContext(), status -> {
            ready = status == TextToSpeech.SUCCESS;
            if (ready) {
                tts.setLanguage(Locale.getDefault());
            }
        });
    }

    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    /**
     * Speaks text, cutting off what is being said when force is set; without force nothing is
     * said while speech is under way. Returns whether the text was spoken.
     */
    public boolean speak(String text, boolean force) {
        if (!ready || text == null || (!force && tts.isSpeaking())) {
            return false;
        }
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text) == TextToSpeech.SUCCESS;
    }

    public void speakInstruction(String text, boolean force) {
        speak(text, force);
    }

    public void release() {
        tts.shutdown();
        synchronized (SettingsStore.class) {
            instance = null;
        }
    }
}
