package com.bravolor.mainmodel.pages;

import android.app.Dialog;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.TestApp;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player that reads a list of words aloud, driven through its own buttons. Robolectric's
 * speech engine reports ready only when told to, and reports each utterance done on the main
 * looper; Russian words go to one engine and English words to another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DialogTextToSpeechTest {

    private Dialog dialog;

    private void press(int id) {
        dialog.findViewById(id).performClick();
    }

    /** The word shown and the progress, e.g. "cat 2/3". */
    private String shown() {
        return ((TextView) dialog.findViewById(R.id.item_title)).getText() + " " + ((TextView) dialog.findViewById(R.id.loading_bar_text)).getText();
    }

    /** Tells the newest engine it is ready and lets it set its language and speak. */
    private ShadowTextToSpeech ready() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestApp.idle();
        return tts;
    }

    @Test
    public void playsTheWordsWithPauseResumeStopPreviousNextAndSpeed() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        MainActivity main = TestApp.start();
        DialogTextToSpeech.newInstance(new int[]{5, 22, 29}).show(main.getSupportFragmentManager(), "tts_dialog");
        TestApp.idle();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(" 0/3", shown());

        press(R.id.speed_button);
        assertEquals("2x", ((TextView) dialog.findViewById(R.id.speed_button_text)).getText().toString());
        assertEquals(DialogTextToSpeech.Speed.HIGH, Configuration.getTtsSpeed(main));

        press(R.id.next_button);
        press(R.id.next_button);
        assertEquals("cat 2/3", shown());
        press(R.id.previous_button);
        assertEquals("кот 1/3", shown());
        press(R.id.stop_button);
        assertEquals(" 0/3", shown());

        // Stop while "cat" waits for the English engine: nothing follows it.
        press(R.id.play_button);
        ShadowTextToSpeech russian = ready();
        assertEquals(Arrays.asList("кот"), russian.getSpokenTextList());
        assertEquals("cat 2/3", shown());
        press(R.id.stop_button);
        assertEquals(" 0/3", shown());
        ShadowTextToSpeech english = ready();
        assertEquals(Arrays.asList("cat"), english.getSpokenTextList());
        assertEquals(" 0/3", shown());

        // Pause while "кот" is spoken, then resume with the next word to the end.
        press(R.id.play_button);
        press(R.id.play_button);
        TestApp.idle();
        assertEquals("кот 1/3", shown());
        assertEquals(1, english.getSpokenTextList().size());
        press(R.id.play_button);
        TestApp.idle();
        assertEquals(Arrays.asList("кот", "кот"), russian.getSpokenTextList());
        assertEquals(Arrays.asList("cat", "cat", "house"), english.getSpokenTextList());
        assertEquals(main.getString(R.string.messages_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(" 0/3", shown());

        press(R.id.close_btn);
        TestApp.idle();
        assertFalse(dialog.isShowing());
        assertEquals(true, english.isShutdown());

        // Opened again: play and next before the words are loaded do nothing, then it speaks.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        DialogTextToSpeech.newInstance(new int[]{5}).show(main.getSupportFragmentManager(), "tts_dialog");
        TestApp.idle();
        dialog = ShadowDialog.getLatestDialog();
        press(R.id.play_button);
        press(R.id.next_button);
        ShadowPausedAsyncTask.overrideExecutor(null);
        loads.forEach(Runnable::run);
        TestApp.idle();
        assertEquals(" 0/1", shown());
        press(R.id.play_button);
        ShadowTextToSpeech again = ready();
        assertFalse(again.isShutdown());
        assertEquals(Arrays.asList("кот"), again.getSpokenTextList());
    }
}
