/*
 * Shows a dialog that reads a list of dictionary items aloud one after another through a
 * text-to-speech engine, with play/pause, stop, previous, next and speed controls and a progress
 * bar. onCreate loads the items in the background from the ids given to newInstance, then
 * registers the dialog as listener on a static SpeechEngine, and onCreateDialog binds the views.
 * Playback runs as a loop: onPlayButtonPressed calls startProcess, playNext speaks the item after
 * currentIndex, and the engine's onCompleted calls playNext again after a speed-dependent pause
 * until the list runs out and onProcessFinished resets everything. The isPlaying and isPaused
 * flags gate each step of that loop, and the buttons and the loop share currentIndex. Items whose
 * language can't be spoken are skipped, with a warning toast at most once per language per run.
 */
package com.bravolor.mainmodel.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.mainmodel.tts.SpeechProcessListener;
import com.bravolor.model.R;

import java.util.List;

/**
 * Handles clicks on all six buttons, and as the engine's SpeechProcessListener it is driven by
 * speech callbacks.
 */
public class DialogTextToSpeech extends DialogFragment implements View.OnClickListener, SpeechProcessListener {
    /**
     * Argument key under which newInstance stores the id array that onCreate reads back.
     */
    public static String KEY_ID = "item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";
    static String logTag = "ttsdialog";
    public String text = "";
    ImageView closeButton;
    View playButton;
    ImageView playButtonImage;
    View stopButton;
    View nextButton;
    View previousButton;
    View speedButton;
    TextView speedButtonText;
    TextView itemTitle;
    LinearLayout loadingBar;
    TextView loadingBarText;
    View loadingBarPlayIcon;
    Speed speed;
    DatabaseHelper databaseHelper;
    /**
     * Ids taken from the arguments and used only to load items.
     */
    int[] itemIds;
    /**
     * Null until the background load finishes, and the play and next handlers return early while
     * it is null.
     */
    List<DictItem> items;
    /**
     * Set on the background thread together with items, and used for the "n/N" progress text.
     */
    int itemCount;
    /**
     * Index of the item last spoken or selected, where -1 means before the first item. playNext
     * increments it before speaking, so the next item spoken is currentIndex + 1.
     */
    int currentIndex;
    /**
     * True from startProcess until stop, the end of the list or onDestroy. isPaused only matters
     * while this is true.
     */
    private boolean isPlaying;
    private boolean isPaused;
    /**
     * Each of these flags makes the "language not supported" toast appear at most once per run.
     * Stop and finish clear them.
     */
    private boolean isShowedErrorMessageFirstLang;
    private boolean isShowedErrorMessageSecondLang;
    private boolean isTwoLangSupport;
    private String firstLang;
    private String secondLang;
    /**
     * Static, so it is shared by every dialog instance. It is created only on the first onCreate,
     * with the languages configured at that moment, and later instances reuse it and only swap the
     * listener.
     */
    private static SpeechEngine speechEngine;
    private Listener listener;
    private ValueAnimator loadingBarPlayIconAnimator;

    /**
     * The ids go into the fragment arguments, which Android keeps when it recreates the fragment.
     */
    public static DialogTextToSpeech newInstance(int[] ids) {
        DialogTextToSpeech dialog = new DialogTextToSpeech();
        Bundle bundle = new Bundle();
        bundle.putIntArray(KEY_ID, ids);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Starts with no item selected and playback stopped.
        currentIndex = -1;
        isPlaying = false;
        isPaused = false;
        isShowedErrorMessageFirstLang = false;
        isShowedErrorMessageSecondLang = false;

        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        isTwoLangSupport = Configuration.isTwoLanguageSupport(getContext());
        firstLang = Configuration.getTtsFirstLang(getActivity());
        secondLang = Configuration.getTtsSecondLang(getActivity());


        Log.v(logTag, "firstLang: " + firstLang);
        Log.v(logTag, "secondLang: " + secondLang);

        // The engine is built only once, so a language change in Configuration reaches the engine
        // only if it is still null here.
        if (speechEngine == null) {
            // Prepare TTS
            speechEngine = new SpeechEngine(firstLang, secondLang);
        }
        // Routes the shared engine's callbacks to this instance and replaces any earlier dialog.
        speechEngine.setProcessListener(this);

        if (getArguments() != null) {
            itemIds = getArguments().getIntArray(KEY_ID);
        }


        // Loads the items off the UI thread. If the dialog views already exist, onPostExecute
        // shows "0/N". Otherwise onCreateDialog shows it when it finds items already set.
        new GetItemsAsysn() {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadItems((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showItemCount((String) result);
            }

            protected String loadItems(String... params) {
                items = databaseHelper.getItems(itemIds, false, false);
                itemCount = items.size();
                return null;
            }

            protected void showItemCount(String result) {
                if (loadingBarText != null)
                    loadingBarText.setText("0/" + items.size());
            }

        }.execute(new String[]{""});


        // The host activity must implement ComponentBox, or this cast fails.
        if (getActivity() != null) {
            ((ComponentBox) getActivity()).hideDescriptionView(null);
        }

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_texttospeech, null);

        playButton = view.findViewById(R.id.play_button);
        playButtonImage = (ImageView) view.findViewById(R.id.play_button_image);
        stopButton = view.findViewById(R.id.stop_button);
        nextButton = view.findViewById(R.id.next_button);
        previousButton = view.findViewById(R.id.previous_button);
        speedButton = view.findViewById(R.id.speed_button);
        speedButtonText = (TextView) view.findViewById(R.id.speed_button_text);
        itemTitle = (TextView) view.findViewById(R.id.item_title);
        loadingBar = (LinearLayout) view.findViewById(R.id.loading_bar);
        loadingBarText = (TextView) view.findViewById(R.id.loading_bar_text);
        loadingBarPlayIcon = view.findViewById(R.id.loading_bar_play_icon);
        closeButton = (ImageView) view.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        speedButton.setOnClickListener(this);
        speed = Configuration.getTtsSpeed(getContext());

        // Covers the case where loading finished before the views were built, since showItemCount
        // then found loadingBarText null.
        if (items != null)
            loadingBarText.setText("0/" + items.size());
        updateSpeed();

        // Pulses the progress icon's alpha 0.4→0.8→0.4 once per second and repeats until end() is
        // called. The end listener restores full opacity.
        loadingBarPlayIconAnimator = ValueAnimator.ofFloat(0.4f, 0.8f, 0.4f);
        loadingBarPlayIconAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingBarPlayIconAnimator.setDuration(1000);
        loadingBarPlayIconAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (loadingBarPlayIcon != null) {
                    float alpha = (float) valueAnimator.getAnimatedValue();
                    loadingBarPlayIcon.setAlpha(alpha);
                }
            }
        });
        loadingBarPlayIconAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (loadingBarPlayIcon != null)
                    loadingBarPlayIcon.setAlpha(1f);
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // A touch outside the dialog doesn't dismiss it, so the close button is the way out that
        // this code sets up.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // The dispatch compares view ids, so each button needs a distinct id in the layout.
        if (v.getId() == closeButton.getId()) {
            onCloseButtonPressed();
        } else if (v.getId() == playButton.getId()) {
            onPlayButtonPressed();
        } else if (v.getId() == speedButton.getId()) {
            onChangeSpeedButtonPressed();
        } else if (v.getId() == stopButton.getId()) {
            onStopButtonPressed();
        } else if (v.getId() == previousButton.getId()) {
            onPreviousButtonPressed();
        } else if (v.getId() == nextButton.getId()) {
            onNextButtonPressed();
        }
    }

    /**
     * Cycles LOW→NORMAL→HIGH→LOW and saves the choice so the next dialog starts with it. In this
     * class speed only sets the label and the pause between items from getSleepTime.
     */
    private void onChangeSpeedButtonPressed() {
        ((ComponentBox) getActivity()).hideDescriptionView(null);

        if (speed == Speed.LOW) {
            speed = Speed.NORMAL;
        } else if (speed == Speed.NORMAL) {
            speed = Speed.HIGH;
        } else {
            speed = Speed.LOW;
        }
        Configuration.saveTtsSpeed(getActivity(), speed);

        updateSpeed();
        Helper.trackEvent("TTS Player", "Speed", "" + speed);
    }

    private void updateSpeed() {

        if (speed == Speed.LOW) {
            speedButtonText.setText("0.5x");
        } else if (speed == Speed.HIGH) {
            speedButtonText.setText("2x");
        } else {
            speedButtonText.setText("1x");
        }
    }

    /**
     * Shows progress as the fraction done: with currentIndex 2 of 8 items the text is "3/8" and
     * the bar weight animates over 300 ms to 3/8 = 0.375. When animate is true, frames are applied
     * only while isPlaying, so a bar animation that is still running after a stop doesn't fight
     * resetLoadingBar.
     */
    private void updateLoadingBar(final boolean animate) {
        loadingBarText.setText((currentIndex + 1) + "/" + itemCount);
        float weight = ((LinearLayout.LayoutParams) loadingBar.getLayoutParams()).weight;
        float newWeight = (float) (currentIndex + 1) / itemCount;
        if (weight != newWeight) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(weight, newWeight);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (!animate || isPlaying) {
                        ((LinearLayout.LayoutParams) loadingBar.getLayoutParams()).weight = (float) valueAnimator.getAnimatedValue();
                        loadingBar.requestLayout();
                    }
                }
            });
            valueAnimator.start();
        }

    }

    /**
     * Sets the title only for a valid index. At -1 it leaves the shown title as it is.
     */
    private void updateLoadingBarTitle() {
        if (itemTitle == null || items == null || currentIndex <= -1 || currentIndex >= items.size()) return;
        DictItem item = items.get(currentIndex);
        itemTitle.setText(item.title);
    }

    /**
     * Puts the bar back at "0/N", clears the title and animates the weight to 0.
     */
    private void resetLoadingBar() {
        loadingBarText.setText("0/" + itemCount);
        itemTitle.setText("");
        float weight = ((LinearLayout.LayoutParams) loadingBar.getLayoutParams()).weight;
        if (weight != 0f) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(weight, 0f);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    ((LinearLayout.LayoutParams) loadingBar.getLayoutParams()).weight = (float) valueAnimator.getAnimatedValue();
                    loadingBar.getParent().requestLayout();
                }
            });
            valueAnimator.start();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Three cases: when not playing it starts from the current position, when paused it resumes,
     * and otherwise it pauses.
     */
    private void onPlayButtonPressed() {
        // Nothing to play until the words are loaded.
        if (items == null) return;
        if (!isPlaying) {
            startLoadingBarPlayIconAnimation();
            playButtonImage.setImageResource(R.drawable.play_to_pause_animation);
            ((Animatable) playButtonImage.getDrawable()).start();
            startProcess();
            Helper.trackEvent("TTS Player", "Play", "" + items.size());
        } else if (isPaused) {
            startLoadingBarPlayIconAnimation();
            playButtonImage.setImageResource(R.drawable.play_to_pause_animation);
            ((Animatable) playButtonImage.getDrawable()).start();
            isPaused = false;
            // A word still being spoken advances in onCompleted when it ends.
            if (speechEngine == null || !speechEngine.isSpeaking())
                playNext(false, getSleepTime());
            Helper.trackEvent("TTS Player", "Resume", "");
        } else {
            stopLoadingBarPlayIconAnimation();
            playButtonImage.setImageResource(R.drawable.pause_to_play_animation);
            ((Animatable) playButtonImage.getDrawable()).start();
            // Pausing only sets the flag. The item being spoken finishes, and onCompleted then
            // stops advancing, so resuming speaks the item after currentIndex, or, while that
            // item is still spoken, leaves the advance to its onCompleted.
            isPaused = true;
            Helper.trackEvent("TTS Player", "Pause", "");
        }
    }

    /**
     * Clamps currentIndex so that playNext's pre-increment lands on a real item. With 5 items and
     * index 4, the index becomes 3 and playNext speaks index 4 again. Any value below -1 becomes
     * -1, which starts at the first item.
     */
    private void startProcess() {
        isPlaying = true;
        if (currentIndex >= items.size() - 1) {
            currentIndex = items.size() - 2;
        } else if (currentIndex < -1) {
            currentIndex = -1;
        }
        playNext(false, getSleepTime());
    }

    /**
     * Posts to the UI thread because playNext can reach this from a speech callback or a
     * background task. The index and bar are reset only if playback was still on, and then all
     * flags are cleared and the "finished" toast is shown.
     */
    private void onProcessFinished() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopLoadingBarPlayIconAnimation();
                    if (isPlaying && !isPaused && playButtonImage != null) {
                        playButtonImage.setImageResource(R.drawable.pause_to_play_animation);
                        ((Animatable) playButtonImage.getDrawable()).start();
                    }
                    if (isPlaying) {
                        currentIndex = -1;
                        resetLoadingBar();
                    }
                    isPaused = false;
                    isPlaying = false;
                    isShowedErrorMessageFirstLang = false;
                    isShowedErrorMessageSecondLang = false;

                    if (getContext() != null)
                        Toast.makeText(getContext(), R.string.messages_finished, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Moves the selection back one, but not below -1. During active playback the item being spoken
     * keeps going, and because playNext speaks currentIndex + 1, pressing this while index 3 is
     * spoken makes index 3 play again next. When paused or stopped the title is updated as well.
     */
    private void onPreviousButtonPressed() {
        if (currentIndex > -1) {
            currentIndex--;
        }
        if (isPlaying && !isPaused) {
            updateLoadingBar(true);
        } else {
            updateLoadingBar(false);
            updateLoadingBarTitle();
        }
        Helper.trackEvent("TTS Player", "Previous", "");
    }

    /**
     * Moves the selection forward, up to the last index. While index 3 of 10 is spoken, pressing
     * this sets 4, so onCompleted then speaks index 5.
     */
    private void onNextButtonPressed() {
        if (items == null) return;
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        }
        if (isPlaying && !isPaused) {
            updateLoadingBar(true);
        } else {
            updateLoadingBar(false);
            updateLoadingBarTitle();
        }
    }

    /**
     * Clears the flags first so that a playNext waiting in its sleep returns, then stops any
     * speech and goes back to index -1.
     */
    private void onStopButtonPressed() {
        stopLoadingBarPlayIconAnimation();
        if (isPlaying && !isPaused && playButtonImage != null) {
            playButtonImage.setImageResource(R.drawable.pause_to_play_animation);
            ((Animatable) playButtonImage.getDrawable()).start();
        }
        isPaused = false;
        isPlaying = false;
        isShowedErrorMessageFirstLang = false;
        isShowedErrorMessageSecondLang = false;
        if (speechEngine != null && speechEngine.isSpeaking())
            speechEngine.stop();
        currentIndex = -1;
        resetLoadingBar();
        Helper.trackEvent("TTS Player", "Stop", "");
    }

    /**
     * Restarts the pulse from its first value.
     */
    private void startLoadingBarPlayIconAnimation() {
        if (loadingBarPlayIconAnimator != null) {
            loadingBarPlayIconAnimator.start();
        }
    }

    /**
     * end() fires the end listener, which sets the icon back to full opacity.
     */
    private void stopLoadingBarPlayIconAnimation() {
        if (loadingBarPlayIconAnimator != null) {
            loadingBarPlayIconAnimator.end();
        }
    }

    /**
     * Pause between items in milliseconds: 1200 for LOW, 600 for NORMAL and 50 for HIGH.
     */
    private long getSleepTime() {
        return speed == Speed.LOW ? 1200 : ((speed == Speed.HIGH) ? 50 : 600);
    }

    /**
     * Checks the flags again after sleeping, because a pause, stop or destroy can happen during
     * the sleep. The sleep blocks the calling thread, and only onCompleted passes true, so
     * startProcess on the UI thread never sleeps here.
     */
    private void playNext(boolean needToSleep, long sleepTime) {
        if (isPaused || !isPlaying) return;

        if (needToSleep) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isPaused || !isPlaying) return;
        }

        // Once the increment goes past the last item, the run is over.
        currentIndex++;
        if (currentIndex >= items.size()) {
            onProcessFinished();
        } else {
            final DictItem item = items.get(currentIndex);
            SpeechEngine.Lang lang = getLang(item.lang);
            final String title = item.title;


            // Posted because this method can run off the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    itemTitle.setText(title);
                    updateLoadingBar(true);
                }
            });
            // Each item with an unspeakable language is skipped by a background task that calls
            // playNext again with no sleep, so a run of such items is passed over without
            // speaking.
            if (!checkLanguageAvailable(lang)) {
                // Skip an item whose language can't be spoken
                new GetItemsAsysn() {
                    @Override protected Object doInBackground(Object[] params) {
                        return skipToNext((String[]) params);
                    }
                    protected String skipToNext(String... params) {
                        playNext(false, 100);
                        return null;
                    }
                }.execute(new String[]{""});
            } else {
                if (speechEngine != null) {
                    // Completion comes back through onCompleted, which carries the loop on.
                    speechEngine.speak(lang, title, getContext());
                }
            }
        }
    }

    /**
     * Returns true only when the engine reports the language available and Configuration allows it
     * for that language. When speechEngine is null it returns false and shows no toast. Otherwise
     * the first failure per language shows a toast and sets that language's flag.
     */
    private boolean checkLanguageAvailable(SpeechEngine.Lang lang) {
        String message = getString(R.string.tts_language_is_not_supported);
        boolean hasError = false;
        if (lang == SpeechEngine.Lang.FIRST_LANG && speechEngine != null) {
            if (!speechEngine.isFirstLangAvailable(getContext()) || !Configuration.isTtsSupportFirstLang(getActivity())) {
                message = getString(R.string.activity_tts_not_supported_for_language, getString(R.string.first_lang_desc));
                hasError = !isShowedErrorMessageFirstLang;
                isShowedErrorMessageFirstLang = true;
            } else return true;
        } else if (lang == SpeechEngine.Lang.SECOND_LANG && speechEngine != null) {
            if (!speechEngine.isSecondLangAvailable(getContext()) || !Configuration.isTtsSupportSecondLang(getActivity())) {
                message = getString(R.string.activity_tts_not_supported_for_language, getString(R.string.second_lang_desc));
                hasError = !isShowedErrorMessageSecondLang;
                isShowedErrorMessageSecondLang = true;
            } else return true;
        }

        if (hasError) {
            final String toastMessage = message;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), toastMessage,  Toast.LENGTH_SHORT).show();
                }
            });
        }

        return false;
    }


    /**
     * Maps 0 to the first language and any other value to the second.
     */
    private SpeechEngine.Lang getLang(int lang){
        return lang == 0 ? SpeechEngine.Lang.FIRST_LANG : SpeechEngine.Lang.SECOND_LANG;
    }

    /**
     * Nothing here reacts to errors, so the loop moves forward only through onCompleted, onInit
     * and the skip path.
     */
    @Override
    public void onError(String utteranceId) {

    }

    @Override
    public void onError(String utteranceId, int errorCode) {

    }

    /**
     * Carries playback on unless it is paused or stopped. The pause between items runs on the
     * thread that delivers this callback.
     */
    @Override
    public void onCompleted(String utteranceId) {
        Log.v(logTag, "onCompleted");
        if (isPlaying && !isPaused) {
            playNext(true, getSleepTime());
        }
    }

    @Override
    public void onSpeakingStart(String utteranceId) {
        Log.v(logTag, "onSpeakingStart");

    }

    @Override
    public void onStart(String utteranceId) {
        Log.v(logTag, "OnStart");
    }

    /**
     * When the engine reports a language as unsupported, the code compares languageCode with the
     * part of secondLang before "-" ("en-US" gives "en") to pick which language failed, and any
     * other code counts as the first. If that language fails the check, playback moves to the next
     * item.
     */
    @Override
    public void onInit(int status, String languageCode) {
        if (status == TextToSpeech.LANG_NOT_SUPPORTED) {
            SpeechEngine.Lang lang = (languageCode.equals(secondLang.split("-")[0])) ? SpeechEngine.Lang.SECOND_LANG : SpeechEngine.Lang.FIRST_LANG;
            if (!checkLanguageAvailable(lang)) {
                playNext(false, 100);
            }
        }

    }

    @Override
    public void onAvailable(boolean available, String lang) {

    }

    interface Listener {
        void onAcceptedEvent();
    }


    private void onCloseButtonPressed() {
        getDialog().dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The close button pops in, scaling from 0 to 1 around its centre over 200 ms after a 400
        // ms delay, with an overshoot.
        Animation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setStartOffset(400);
        animation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
        if (closeButton != null) {
            closeButton.startAnimation(animation);
        }
    }

    @Override
    public void onDestroy() {
        // A playNext sleeping between items stops when it wakes.
        isPlaying = false;
        // Ends the pulse so that its end listener resets the icon's alpha.
        stopLoadingBarPlayIconAnimation();
        if (speechEngine != null){
            speechEngine.shutdown();
            speechEngine.stop();
            // The shared engine lets go of this dialog.
            speechEngine.setProcessListener(null);
        }
        super.onDestroy();
    }

    /**
     * Saved through Configuration and stepped through by the speed button.
     */
    public enum Speed {
        LOW, NORMAL, HIGH
    }
}
