/*
 * Keeps one process-wide engine that speaks text in two languages, each through its own
 * SpeechHelperHolder. getInstance builds the engine once, and every call replaces the shared
 * static listener that SpeechHelper also reads. The first speak on a holder creates its
 * SpeechHelper and chains three steps: engine init, then language selection, then speaking that
 * first text. Later calls speak directly until a shutdown drops the helper. Availability flags
 * gate every stop, shutdown and speaking check.
 */
package com.bravolor.mainmodel.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.bravolor.mainmodel.helper.Configuration;

public class SpeechEngine {

    /**
     * Static so SpeechHelper can report progress without holding a reference to the engine. The
     * last listener passed to getInstance or setProcessListener wins.
     */
    public static SpeechProcessListener processListener;

    private static SpeechEngine instance;

    public interface SpeakListener {
        void onFinish(int width);
    }

    public enum Lang {
        FIRST_LANG, SECOND_LANG
    }

    private SpeechHelperHolder firstLangHolder;
    private SpeechHelperHolder secondLangHolder;

    public static SpeechEngine getInstance(String firstLang, String secondLang, SpeechProcessListener listener) {
        // Languages given after the first call are ignored. The existing engine keeps its original
        // holders, even after shutdownService.
        if (instance == null)
            instance = new SpeechEngine(firstLang, secondLang);
        instance.setProcessListener(listener);
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void stopService() {
        if (instance != null) {
            if (instance.firstLangHolder.isAvailable)
                instance.firstLangHolder.stop();

            if (instance.secondLangHolder.isAvailable)
                instance.secondLangHolder.stop();
        }
    }

    public static void shutdownService() {
        if (instance != null) {
            if (instance.firstLangHolder.isAvailable)
                instance.firstLangHolder.shutdown();

            if (instance.secondLangHolder.isAvailable)
                instance.secondLangHolder.shutdown();
        }
    }

    public SpeechEngine(String firstLang, String secondLang) {
        // Only the part before the first dash is kept, so "en-US" becomes "en" and "fr" stays
        // "fr".
        int inRegionLocWhereTheDashIs = firstLang.indexOf("-");
        if (inRegionLocWhereTheDashIs > -1)
            firstLang = firstLang.substring(0, inRegionLocWhereTheDashIs);

        inRegionLocWhereTheDashIs = secondLang.indexOf("-");
        if (inRegionLocWhereTheDashIs > -1)
            secondLang = secondLang.substring(0, inRegionLocWhereTheDashIs);

        this.firstLangHolder = new SpeechHelperHolder(firstLang, "First language");
        this.secondLangHolder = new SpeechHelperHolder(secondLang, "Second language");
        // An empty code marks that holder unavailable from the start, so speak only reports
        // onAvailable(false) for it.
        this.firstLangHolder.isAvailable = !firstLang.isEmpty();
        this.secondLangHolder.isAvailable = !secondLang.isEmpty();
        // True only when both codes are non-empty and equal after trimming; for example, "en-GB"
        // and "en-US" both give "en".
        SpeechHelperHolder.isSameLanguage = firstLangHolder.isAvailable && secondLangHolder.isAvailable && firstLang.equals(secondLang);
    }

    public void setProcessListener(SpeechProcessListener processListener) {
        Log.v("tts", "setProcessListener");
        SpeechEngine.processListener = processListener;
    }

    public boolean isFirstLangAvailable(Context context) {
        int state = Configuration.getLanguageState(firstLangHolder.lang, context);
        // Once either state clears the flag, this class never sets it back to true.
        if (state == -1 || state == -2) {
            firstLangHolder.isAvailable = false;
        }
        return firstLangHolder.isAvailable;
    }

    public boolean isSecondLangAvailable(Context context) {
        int state = Configuration.getLanguageState(secondLangHolder.lang, context);
        if (state == -1 || state == -2) {
            secondLangHolder.isAvailable = false;
        }
        return secondLangHolder.isAvailable;
    }

    public void speak(Lang lang, String text, Context context) {
        if (lang == Lang.FIRST_LANG)
            speakSpeechHolder(firstLangHolder, text, context);
        else
            speakSpeechHolder(secondLangHolder, text, context);
    }

    public boolean isSpeaking() {
        // A holder that has been marked unavailable counts as silent even if its helper is still
        // speaking.
        return (firstLangHolder.isAvailable && firstLangHolder.isSpeaking())
                || (secondLangHolder.isAvailable && secondLangHolder.isSpeaking());
    }

    public void shutdown() {
        if (firstLangHolder.isAvailable)
            firstLangHolder.shutdown();

        if (secondLangHolder.isAvailable)
            secondLangHolder.shutdown();
    }

    public void stop() {
        if (firstLangHolder.isAvailable)
            firstLangHolder.stop();

        if (secondLangHolder.isAvailable)
            secondLangHolder.stop();
    }

    public void speakSpeechHolder(final SpeechHelperHolder holder, final String text, final Context context) {
        // Nothing is spoken in this case; the listener only learns which language is unavailable.
        if (!holder.isAvailable) {
            if (processListener != null)
                processListener.onAvailable(false, holder.lang);
        } else if (holder.speechHelper == null) {
            // The helper is assigned before its init completes. Its callbacks arrive later, so the
            // closure captures this first text and speaks it only after language setup.
            holder.speechHelper = new SpeechHelper(context, new SpeechHelper.InitListener() {

                @Override
                public void onInitResult(int state) {
                    // On success the listener is not told anything yet; onSetLanguage reports the
                    // final result.
                    if (state == TextToSpeech.SUCCESS) {
                        holder.speechHelper.setLanguage(holder.lang);
                    } else {
                        holder.isAvailable = false;
                        if (processListener != null)
                            processListener.onInit(state, holder.lang);
                    }
                    holder.langStatus = state;
                }

                @Override
                public void onSetLanguage(int state) {
                    holder.langStatus = state;
                    // LANG_MISSING_DATA leaves the holder available without speaking, while any
                    // other failure disables it; the listener hears the state in every case.
                    if (state == TextToSpeech.SUCCESS) {
                        holder.speechHelper.speak(text);
                    } else if (state != TextToSpeech.LANG_MISSING_DATA) {
                        holder.isAvailable = false;
                    }
                    if (processListener != null)
                        processListener.onInit(state, holder.lang);
                }

            }, processListener);
        } else {
            // The helper already exists, so language setup has been started earlier and the text
            // is spoken at once.
            holder.speechHelper.speak(text);
        }
    }

}
