/*
 * Wraps one TextToSpeech instance and forwards its asynchronous init through InitListener.
 * SpeechEngine calls setLanguage from onInitResult; after a short delay, setLanguage selects the
 * locale, installs the progress hook and reports the result through onSetLanguage. speak then
 * flushes any current utterance and starts the new text.
 */
package com.bravolor.mainmodel.tts;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class SpeechHelper implements TextToSpeech.OnInitListener {

    public interface InitListener {
        void onInitResult(int state);

        void onSetLanguage(int state);
    }

    public boolean isStopped = false;
    private SpeechProcessListener processListener;

    private TextToSpeech textToSpeech;
    private InitListener listener;

    public SpeechHelper(Context context, InitListener listener, SpeechProcessListener processListener) {
        this.listener = listener;
        this.processListener = processListener;
        // Passing this as the OnInitListener starts engine init, and onInit fires later with the
        // status.
        textToSpeech = new TextToSpeech(context, this);
    }

    public void speak(String text) {
        if (textToSpeech != null) {
            if (SpeechEngine.processListener != null)
                SpeechEngine.processListener.onStart("");

            // Below API 15 the level-15 hook is not used, so the start of speaking is reported
            // here at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && SpeechEngine.processListener != null)
                SpeechEngine.processListener.onSpeakingStart("");

            HashMap<String, String> hashMap = new HashMap<>();
            // Each call tags its utterance with a fresh random id.
            String utteranceId = UUID.randomUUID().toString();
            hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_FLUSH drops whatever is playing or queued, so only the newest text is
                // heard.
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else {
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, hashMap);
            }
        }
    }

    public boolean isSeaking() {
        return textToSpeech == null ? false : textToSpeech.isSpeaking();
    }

    public void setLanguage(final String language) {
        Log.v("tts", "tts : setLanguage : " + language);
        // The Handler binds to the calling thread's Looper, so the check runs on that thread 50 ms
        // later.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                int state = textToSpeech.isLanguageAvailable(new Locale(language));

                // The locale is applied only when the check returns SUCCESS, which is 0 and equal
                // to LANG_AVAILABLE. Any other result is passed on unchanged.
                if (state == TextToSpeech.SUCCESS)
                    state = textToSpeech.setLanguage(new Locale(language));

                //置入hook方法
                hook(textToSpeech);
                listener.onSetLanguage(state);
            }
        }, 50);
    }

    @Override
    public void onInit(int state) {
        listener.onInitResult(state);
    }

    public void shutdown() {
        if (textToSpeech != null)
            textToSpeech.shutdown();
    }

    public void stop() {
        if (textToSpeech != null)
            textToSpeech.stop();
    }


    public void hook(TextToSpeech textToSpeech) {
        // The hook is chosen by API level, 15 and up versus older, and both variants get the same
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            SpeechHelperListenerLevel15.hook(textToSpeech, processListener);
        } else {
            SpeechHelperListenerLevel10.hook(textToSpeech, processListener);
        }
    }
}
