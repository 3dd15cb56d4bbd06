/*
 * Registers a completion listener on the TextToSpeech engine that passes the id of each finished
 * utterance to onCompleted of the given listener.
 */
package com.bravolor.mainmodel.tts;

import android.speech.tts.TextToSpeech;

/**
 * Below API 15 the engine only reports completed utterances.
 */
public class SpeechHelperListenerLevel10 {

    @SuppressWarnings("deprecation")
    public static void hook(TextToSpeech textToSpeech, final SpeechProcessListener listener) {
        textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                // The engine always gets a listener; with a null one passed, each callback does
                // nothing.
                if (listener != null)
                    listener.onCompleted(utteranceId);
            }
        });
    }
}
