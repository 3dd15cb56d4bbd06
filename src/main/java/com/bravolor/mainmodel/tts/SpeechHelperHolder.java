/*
 * Mutable per-language record filled and read by SpeechEngine, holding the code, a display name,
 * the last status, availability and a lazily created helper.
 */
package com.bravolor.mainmodel.tts;

public class SpeechHelperHolder {

    public static boolean isSameLanguage;

    public String lang;
    public String name;
    public int langStatus;
    public boolean isAvailable = false;
    public SpeechHelper speechHelper;


    public SpeechHelperHolder(String lang, String name) {
        this.lang = lang;
        this.name = name;
        // Stays -1 until an init or language callback stores a real status.
        this.langStatus = -1;
    }

    @Override
    public String toString() {
        return name;
    }

    public void shutdown() {
        if (speechHelper != null) {
            speechHelper.shutdown();
            // Dropping the helper makes the engine's next speak create and initialize a new one.
            speechHelper = null;
        }
    }

    public void stop() {
        if (speechHelper != null)
            speechHelper.stop();
    }

    public boolean isSpeaking() {
        return speechHelper == null ? false : speechHelper.isSeaking();
    }
}
