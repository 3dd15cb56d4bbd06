package com.bravolor.mainmodel.tts;

/**
 * Progress of the speech engine. onStart comes when speak is called, onSpeakingStart when the
 * engine starts the utterance; onInit reports the init or language result for a language code,
 * onAvailable(false) a language that is not available.
 */
public interface SpeechProcessListener {
    void onError(String utteranceId);

    void onError(String utteranceId, int errorCode);

    void onCompleted(String utteranceId);

    void onStart(String utteranceId);

    void onSpeakingStart(String utteranceId);

    void onInit(int status, String lang);

    void onAvailable(boolean available, String lang);
}
