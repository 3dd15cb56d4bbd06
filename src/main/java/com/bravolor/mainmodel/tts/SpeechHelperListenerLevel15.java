/*
 * Registers one UtteranceProgressListener on the engine that maps its start, done and both error
 * callbacks onto a SpeechProcessListener. Start goes to onSpeakingStart, the moment the engine
 * begins the utterance, rather than to onStart.
 */
package com.bravolor.mainmodel.tts;

import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * Passes the engine's utterance progress (API 15 and later) to a SpeechProcessListener.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class SpeechHelperListenerLevel15 {

    /**
     * The engine holds a single progress listener, so this replaces any set before; a null
     * listener is allowed.
     */
    public static void hook(TextToSpeech textToSpeech, final SpeechProcessListener listener) {
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                if (listener != null)
                    listener.onSpeakingStart(utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
                if (listener != null)
                    listener.onCompleted(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                if (listener != null)
                    listener.onError(utteranceId);
            }

            // The two-argument form carries the engine's error code, which is passed on with it
            // rather than folded into the one-argument onError.
            @Override
            public void onError(String utteranceId, int errorCode) {
                if (listener != null)
                    listener.onError(utteranceId, errorCode);
            }
        });
    }
}
