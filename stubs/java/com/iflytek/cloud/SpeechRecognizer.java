// Stand-in for iFlytek's cloud dictation (com.iflytek.cloud.SpeechRecognizer, vendor MSC jar,
// served by no registry). It records no audio and recognises nothing by itself: a listening
// session delivers the results a test queued with queueResult, in the service's JSON form, the
// last one flagged as last; with none queued it reports error 10118 (no speech), as the service
// does when the start-of-speech timeout (vad_bos) passes in silence.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SpeechRecognizer {
    private static final List<String> queued = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecognizerListener session;

    /**
     * Queues one dictation result (JSON such as {"sn":1,"ls":true,"ws":[{"cw":[{"w":"..."}]}]})
     * for the next listening session. Tests only.
     */
    public static synchronized void queueResult(String json) {
        queued.add(json);
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.handler.post(() -> listener.onInit(0));
        }
        return recognizer;
    }

    /** The stand-in takes every parameter and heeds none. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startListening(RecognizerListener listener) {
        final List<String> results;
        synchronized (SpeechRecognizer.class) {
            results = new ArrayList<>(queued);
            queued.clear();
        }
        session = listener;
        handler.post(() -> {
            if (session != listener) {
                return;
            }
            listener.onBeginOfSpeech();
            if (results.isEmpty()) {
                session = null;
                listener.onError(new SpeechError(10118, "no speech detected"));
                return;
            }
            listener.onEndOfSpeech();
            for (int i = 0; i < results.size(); i++) {
                listener.onResult(new RecognizerResult(results.get(i)), i == results.size() - 1);
            }
            session = null;
        });
        return 0;
    }

    /** Ends recording; results of the session still arrive. */
    public void stopListening() {
    }

    /** Ends the session without results. */
    public void cancel() {
        session = null;
    }

    public boolean destroy() {
        cancel();
        return true;
    }
}
