/*
 * Robolectric tests that drive MainActivity as a user would and check the word panel, the
 * PageDescription fragment in main_description_frame, through its views, dialogs, toasts,
 * clipboard and speech shadow, and through the rows it leaves in the SQLite database. Every helper
 * reads the main field, so each test calls start() first, or assigns main itself as the restart
 * test does. Actions go through open(), tap(), option() or select(). Each is followed by
 * TestApp.idle() so posted work and fragment transactions finish before the next step. page() is
 * looked up again on every call, so asserts see the fragment that is in the frame at that moment.
 */
package com.bravolor.mainmodel.pages;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.SplashScreenActivity;
import com.bravolor.mainmodel.TestApp;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarItem;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.model.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The word page as a user reaches it: the search box of the main screen, a tap on a word, then the
 * panel and its toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageDescriptionTest {

    /**
     * The activity under test, set by start() and read by every helper; the favourite test
     * replaces it after a restart so later helpers act on the new activity.
     */
    private MainActivity main;

    private MainActivity start() {
        main = TestApp.start();
        // The toolbar items are kept in a static list that outlives a test.
        DescriptionToolbarHelper.update(main);
        return main;
    }

    /** Types the word into the search box and taps the row with that title. */
    private PageDescription open(String title) {
        ((EditText) main.findViewById(R.id.main_search_text)).setText(title);
        // Idling lets the change in the search box reach the result list before its adapter is
        // scanned below.
        TestApp.idle();
        ListView list = (ListView) main.findViewById(R.id.main_search_list);
        // Only DictItem rows whose title equals the word exactly are clicked; the first match
        // wins, and when none matches the AssertionError names the word.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof DictItem && title.equals(((DictItem) row).title)) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                TestApp.idle();
                // The idle after the click lets the panel's fragment be attached, so page() finds
                // it.
                return page();
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Returns whatever fragment is in the description frame now, or null once the panel is closed,
     * which the back-press asserts rely on; tests call it again after actions instead of keeping
     * an old reference.
     */
    private PageDescription page() {
        return (PageDescription) main.getSupportFragmentManager().findFragmentById(R.id.main_description_frame);
    }

    private View toolbarButton(int id) {
        PageDescription page = page();
        // Precondition: the item is shown on the toolbar. For an item switched off, indexOf gives
        // -1 and no holder is found, so such items are reached through option() instead.
        int index = page.toolbarItems.indexOf(new DescriptionToolbarItem(id));
        page.toolbarRecyclerView.scrollToPosition(index);
        // Measuring and laying out after the scroll binds a holder at that position, so the lookup
        // below does not return null; 720 px is the 360dp width of the @Config qualifiers at xhdpi
        // (2 px per dp), and 112 px is 56dp.
        page.toolbarRecyclerView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(112, View.MeasureSpec.EXACTLY));
        page.toolbarRecyclerView.layout(0, 0, 720, 112);
        RecyclerView.ViewHolder holder = page.toolbarRecyclerView.findViewHolderForAdapterPosition(index);
        return holder.itemView.findViewById(R.id.image_view);
    }

    private void tap(int id) {
        toolbarButton(id).performClick();
        TestApp.idle();
    }

    /** Picks an item of the options popup, which holds the items that are off the toolbar. */
    private void option(int id) {
        // The click shows the options popup and windowOptionsMenu is read only after it, so the
        // order matters; an id that is not in that menu makes performIdentifierAction do nothing.
        page().optionsButton.performClick();
        TestApp.idle();
        page().windowOptionsMenu.getMenu().performIdentifierAction(id, 0);
        TestApp.idle();
    }

    private void wait(int millis) {
        // Moves the main looper's clock forward by millis so callbacks posted with a delay inside
        // that span run, then idles for anything they post in turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestApp.idle();
    }

    private String text() {
        // No-break spaces become plain spaces and the ends are trimmed, so asserts compare the
        // visible words; inner line breaks and indents stay.
        return page().descriptionView.getText().toString().replace('\u00a0', ' ').trim();
    }

    private Dialog dialog() {
        // The latest dialog shown by any component, so a call made right after an action gets the
        // dialog that action opened.
        return ShadowDialog.getLatestDialog();
    }

    private void confirm() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private void select(String word, int actionId) {
        // The first occurrence of the word is selected, so the word must appear in the description
        // text.
        int start = page().descriptionView.getText().toString().indexOf(word);
        Selection.setSelection((Spannable) page().descriptionView.getText(), start, start + word.length());
        // Calls the view's custom selection callback directly with the menu item id, as a tap in
        // the selection toolbar would, without a real floating menu.
        page().descriptionView.getCustomSelectionActionModeCallback().onActionItemClicked(new FakeActionMode(), new RoboMenuItem(actionId));
        TestApp.idle();
    }

    /** Adds the selected word of the description with this body, as the selection's Add does. */
    private void addFromSelection(String word, String body) {
        // The Add entry opens a dialog; its description field takes the body and button2 saves the
        // new word.
        select(word, R.id.textview_selection_add);
        ((EditText) dialog().findViewById(R.id.dialogs_edit_description)).setText(body);
        dialog().findViewById(R.id.button2).performClick();
        TestApp.idle();
    }

    private String query(String sql) {
        // Opens the app's database file read-only by its path, apart from the app's own helper, so
        // asserts read what the app stored.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("dictionary66").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Each column value is followed by '|' and each row by ';', so one row holding 5
                // gives "5|;" and callers strip ';' to compare "5|"; an empty result gives "".
                // Blob columns are turned into a String with the platform charset.
                rows.append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? new String(cursor.getBlob(i)) : cursor.getString(i)).append('|');
            }
            rows.append(';');
        }
        cursor.close();
        db.close();
        return rows.toString();
    }

    private String clip() {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Text of the first item of the primary clip; a copy step must have set a clip before this
        // is called.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Robolectric's speech engine reports ready only when told to. */
    private String spoken() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reporting SUCCESS to the page's init listener lets it speak; the 100 ms wait runs what
        // it posts before the last spoken text is read.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        wait(100);
        return tts.getLastSpokenText();
    }

    @Test
    public void showsTheWordWithLinksCategoryAndHistory() {
        start();
        // Recording is switched on before the word is opened, so the open adds one history row
        // with кот's id 5.
        Configuration.setHistoryStatus(main, true);
        PageDescription page = open("кот");

        assertEquals("кот", page.titleView.getText().toString());
        assertEquals(View.VISIBLE, page.titleView.getVisibility());
        // replaceAll drops the spaces that follow each line break, so indentation in the rendered
        // text does not affect the comparison.
        assertEquals("м. cat, tomcat (male)\nчёрный кот — a black cat\nср. кошка", text().replaceAll("\n +", "\n"));
        assertEquals("Animals", page.categoryTitleView.getText().toString());
        assertEquals(View.VISIBLE, page.langIconView.getVisibility());
        assertEquals("5|", query("SELECT hi_i_id FROM history").replace(";", ""));

        Spanned body = (Spanned) page.descriptionView.getText();
        ClickableSpan[] links = body.getSpans(0, body.length(), ClickableSpan.class);
        // The description holds exactly one link, the cross-reference to кошка, and clicking it
        // shows that word in the panel.
        assertEquals(1, links.length);
        links[0].onClick(page.descriptionView);
        TestApp.idle();
        assertEquals("кошка", page().titleView.getText().toString());

        // Tapping the category leaves the word: the activity title becomes the category and the
        // description frame is hidden.
        page().categoryLayout.performClick();
        TestApp.idle();
        assertEquals("Animals", main.getTitle().toString());
        assertEquals(View.GONE, main.findViewById(R.id.main_description_frame).getVisibility());

        open("кот");
        // Resize maximizes the text area; a single back press then removes the whole panel, so
        // page() is null.
        page().resizeButton.performClick();
        assertTrue(page().componentBox.isDescriptionViewMaximized());
        main.onBackPressed();
        TestApp.idle();
        assertNull(page());
    }

    @Test
    public void favouriteSurvivesRestartAndIsRemovedAfterConfirmation() {
        start();
        open("кот");
        tap(DescriptionToolbarHelper.ID_FAVORITE);
        // Tapping favourite stores кот's id 5 at once, with no dialog.
        assertEquals("5|", query("SELECT f_i_id FROM favorite").replace(";", ""));

        // Reset, splash and a new MainActivity started with the splash's intent act as an app
        // restart; main is reassigned so the helpers use the new activity.
        TestApp.reset();
        Intent next = TestApp.runSplash(Robolectric.buildActivity(SplashScreenActivity.class).setup());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestApp.idle();
        // After the restart the favourite flag loaded for кот is 1.
        assertEquals(1, open("кот").dictItem.favorite);

        // On a word already in favourites the tap only asks; the row stays until the dialog is
        // confirmed, and then the table is empty and the flag is 0.
        tap(DescriptionToolbarHelper.ID_FAVORITE);
        assertEquals("5|", query("SELECT f_i_id FROM favorite").replace(";", ""));
        confirm();
        assertEquals("", query("SELECT f_i_id FROM favorite"));
        assertEquals(0, page().dictItem.favorite);
    }

    @Test
    public void bookmarkNoteAndEditOfTwoWords() {
        start();
        // The same steps run for a Cyrillic and an English word; the first creates the bookmark
        // Pets, the second picks the row at adapter position 1 of the bookmark list.
        for (String word : new String[]{"кот", "house"}) {
            PageDescription page = open(word);
            tap(DescriptionToolbarHelper.ID_BOOKMARK);
            Dialog bookmarks = dialog();
            if (word.equals("кот")) {
                ((EditText) bookmarks.findViewById(R.id.dialogs_new_bookmark_title)).setText("Pets");
            } else {
                RecyclerView list = (RecyclerView) bookmarks.findViewById(R.id.recycler_view);
                // measure(0, 0) passes UNSPECIFIED specs of size 0; the layout that follows at 720
                // by 1000 px binds the rows so the holder at position 1 exists.
                list.measure(0, 0);
                list.layout(0, 0, 720, 1000);
                list.findViewHolderForAdapterPosition(1).itemView.performClick();
            }
            bookmarks.findViewById(R.id.button2).performClick();
            TestApp.idle();
            assertTrue(query("SELECT bi_i_id FROM bookmark_items").contains(page.dictItem.id + "|"));
            // The icon's colour filter must equal the stored bookmark colour; stripping "|;"
            // leaves a bare number only while the bookmarks table has one row.
            assertEquals(query("SELECT b_color FROM bookmarks").replace("|;", ""), "" + page.bookmarkToolbarItem.colorFilter);
            // Bookmark items cleared in the settings leave the icon without a bookmark.
            ((MainActivity) page.getActivity()).clearBookmarkItems(-1);
            assertEquals(-1, page.bookmarkToolbarItem.colorFilter);

            tap(DescriptionToolbarHelper.ID_NOTE);
            ((EditText) dialog().findViewById(R.id.dialogs_note_text)).setText("note of " + word);
            // Choosing below makes the bottom note layout show the note.
            dialog().findViewById(R.id.dialogs_note_position_below).performClick();
            dialog().findViewById(R.id.button2).performClick();
            TestApp.idle();
            assertEquals(View.VISIBLE, page.noteBottomLayout.getVisibility());
            assertEquals("note of " + word, page.noteBottomText.getText().toString());

            // A long click on the shown note reopens its dialog; switching to above moves it to
            // the top layout and stores n_position 0.
            page.noteBottomLayout.performLongClick();
            TestApp.idle();
            dialog().findViewById(R.id.dialogs_note_position_above).performClick();
            dialog().findViewById(R.id.button2).performClick();
            TestApp.idle();
            assertEquals(View.VISIBLE, page.noteTopLayout.getVisibility());
            assertEquals(View.GONE, page.noteBottomLayout.getVisibility());
            assertEquals("0|", query("SELECT n_position FROM note WHERE n_i_id = " + page.dictItem.id).replace(";", ""));

            tap(DescriptionToolbarHelper.ID_NOTE);
            // button3 of the note dialog deletes after a confirmation, after which the note table
            // is empty.
            dialog().findViewById(R.id.button3).performClick();
            TestApp.idle();
            confirm();
            assertEquals(View.GONE, page().noteTopLayout.getVisibility());
            assertEquals("", query("SELECT * FROM note"));

            // The rendered text before editing, compared again once the edit is reset.
            String original = text();
            option(DescriptionToolbarHelper.ID_EDIT);
            ((EditText) dialog().findViewById(R.id.dialogs_edit_description)).setText("[m1][b]edited[/b] " + word + "[/m1]");
            // The body uses the description markup and its tags are not shown, so the panel reads
            // "edited кот" for the first word.
            dialog().findViewById(R.id.button2).performClick();
            TestApp.idle();
            assertEquals("edited " + word, text().trim());
            option(DescriptionToolbarHelper.ID_EDIT);
            // button3 of the edit dialog, once confirmed, drops the edit: the original text
            // returns and the edit table is empty.
            dialog().findViewById(R.id.button3).performClick();
            TestApp.idle();
            confirm();
            assertEquals(original, text());
            assertEquals("", query("SELECT * FROM edit"));
        }
    }

    @Test
    public void shareListenCopyFontAndHistoryDialog() {
        // Both languages are registered with the speech shadow before start(), so they are there
        // when the page asks.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        start();
        Configuration.setHistoryStatus(main, true);
        open("кот");

        tap(DescriptionToolbarHelper.ID_SHARE);
        // Share starts a chooser; the wrapped send intent comes from its EXTRA_INTENT, and its
        // text begins with the title line.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("кот\n"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("cat, tomcat"));

        tap(DescriptionToolbarHelper.ID_TTS_TITLE);
        assertEquals("кот", spoken());

        tap(DescriptionToolbarHelper.ID_CLIPBOARD);
        tap(DescriptionToolbarHelper.ID_CLIPBOARD);
        // The copied text is the title, the category, a blank line, then the description.
        assertTrue(clip().startsWith("кот\nAnimals\n\n"));
        assertTrue(clip().contains("cat, tomcat"));
        // A long click on the copy button opens a list; choosing its first entry makes the next
        // copy hold only the title.
        toolbarButton(DescriptionToolbarHelper.ID_CLIPBOARD).performLongClick();
        TestApp.idle();
        shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(0);
        TestApp.idle();
        tap(DescriptionToolbarHelper.ID_CLIPBOARD);
        assertEquals("кот", clip());

        // getTextSize is in pixels; one increase adds 1 and two decreases then leave size - 1,
        // within a 0.01 tolerance for float rounding.
        float size = page().descriptionView.getTextSize();
        option(DescriptionToolbarHelper.ID_TEXT_SIZE_INCREASE);
        assertEquals(size + 1, page().descriptionView.getTextSize(), 0.01);
        option(DescriptionToolbarHelper.ID_TEXT_SIZE_DECREASE);
        option(DescriptionToolbarHelper.ID_TEXT_SIZE_DECREASE);
        assertEquals(size - 1, page().descriptionView.getTextSize(), 0.01);

        // The history dialog lists one row, the single recorded view of кот in this test.
        option(DescriptionToolbarHelper.ID_HISTORY);
        RecyclerView views = (RecyclerView) dialog().findViewById(R.id.recycler_view);
        assertEquals(1, views.getAdapter().getItemCount());

        // The engine's late word that a language is missing finds the page closed.
        PageDescription closed = page();
        dialog().dismiss();
        main.onBackPressed();
        TestApp.idle();
        // getActivity() is null once the back press has removed the fragment; the test then passes
        // only if the late onInit with LANG_NOT_SUPPORTED does not throw.
        assertNull(closed.getActivity());
        closed.onInit(TextToSpeech.LANG_NOT_SUPPORTED, "en");
    }

    @Test
    public void nextPreviousAndRandomWalkTheDictionary() {
        start();
        open("кот");
        // The first NEXT tap only shows its tooltip, as the tooltip test checks, so two taps move
        // one word, from кот to кошка.
        tap(DescriptionToolbarHelper.ID_NEXT);
        tap(DescriptionToolbarHelper.ID_NEXT);
        assertEquals("кошка", page().dictItem.title);
        tap(DescriptionToolbarHelper.ID_PREVIOUS);
        tap(DescriptionToolbarHelper.ID_PREVIOUS);
        assertEquals("кот", page().dictItem.title);
        // Random never lands on the word already shown.
        for (int i = 0; i < 60; i++) {
            int shown = page().dictItem.id;
            // 60 draws give a repeat of the shown word many chances to appear if random could pick
            // it.
            option(DescriptionToolbarHelper.ID_RANDOM);
            assertTrue(page().dictItem.id != shown);
        }

        // A long click on NEXT opens the dialog of word sources; every ticked box among the six is
        // unticked, and saving with none ticked is refused with a toast.
        toolbarButton(DescriptionToolbarHelper.ID_NEXT).performLongClick();
        TestApp.idle();
        Dialog sources = dialog();
        int[] boxes = {R.id.all_checkbox, R.id.favorite_checkbox, R.id.history_checkbox, R.id.bookmark_checkbox, R.id.note_checkbox, R.id.category_checkbox};
        for (int box : boxes) {
            android.widget.CheckBox check = (android.widget.CheckBox) sources.findViewById(box);
            if (check.isChecked()) {
                check.performClick();
            }
        }
        sources.findViewById(R.id.button2).performClick();
        TestApp.idle();
        assertEquals(main.getString(R.string.at_least_should_have_one_the_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousOfAWordOpenedFromACategoryStayInIt() {
        start();
        ((EditText) main.findViewById(R.id.main_search_text)).setText("food");
        TestApp.idle();
        ((ListView) main.findViewById(R.id.main_search_list)).performItemClick(null, 0, 0);
        TestApp.idle();
        assertEquals("Food", main.getTitle().toString());
        open("milk");
        // This first NEXT tap only shows the tooltip; the three taps in the loop each move, and
        // every word they reach is among the ten words listed for the category.
        tap(DescriptionToolbarHelper.ID_NEXT);
        java.util.List<String> food = java.util.Arrays.asList("молоко", "сыр", "хлеб", "яблоко", "apple", "bread", "cake", "carrot", "cheese", "milk");
        for (int i = 0; i < 3; i++) {
            tap(DescriptionToolbarHelper.ID_NEXT);
            assertTrue(page().dictItem.title, food.contains(page().dictItem.title));
        }
        tap(DescriptionToolbarHelper.ID_PREVIOUS);
        tap(DescriptionToolbarHelper.ID_PREVIOUS);
        assertTrue(page().dictItem.title, food.contains(page().dictItem.title));

        // Out of the category they walk all words again.
        main.onBackPressed();
        // After three back presses the search result list is hidden, and milk opened again steps
        // to read, a word outside Food.
        main.onBackPressed();
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.main_search_list).getVisibility());
        open("milk");
        tap(DescriptionToolbarHelper.ID_NEXT);
        assertEquals("read", page().dictItem.title);
    }

    @Test
    public void deletingAnAddedWordClosesItsPanelAndTheNextAddedWordWorks() {
        start();
        // The word building is selected in дом's text and added with a translation body; the panel
        // then shows the new word.
        open("дом");
        addFromSelection("building", "[m1][trn]здание[/trn][/m1]");
        // The edit dialog of an added word offers delete; confirming removes the word, closes the
        // panel and hides the frame, and a search for it finds nothing.
        option(DescriptionToolbarHelper.ID_EDIT);
        dialog().findViewById(R.id.dialogs_edit_delete).performClick();
        TestApp.idle();
        confirm();
        assertNull(page());
        assertEquals(View.GONE, main.findViewById(R.id.main_description_frame).getVisibility());
        ((EditText) main.findViewById(R.id.main_search_text)).setText("building");
        TestApp.idle();
        assertEquals(0, ((ListView) main.findViewById(R.id.main_search_list)).getAdapter().getCount());

        open("дом");
        // A second added word gets a fresh panel: its flag is 0, and favouriting stores its own
        // id.
        addFromSelection("lives", "[m1][trn]живёт[/trn][/m1]");
        assertEquals("lives", page().dictItem.title);
        assertEquals(0, page().dictItem.favorite);
        tap(DescriptionToolbarHelper.ID_FAVORITE);
        assertEquals(page().dictItem.id + "|", query("SELECT f_i_id FROM favorite").replace(";", ""));
        option(DescriptionToolbarHelper.ID_EDIT);
        // The delete button is shown in the edit dialog of this added word too.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.dialogs_edit_delete).getVisibility());
    }

    @Test
    public void toolbarSettingsSwitchItemsOffAndTheOptionsPopupRunsThem() {
        start();
        open("кот");
        tap(DescriptionToolbarHelper.ID_SETTING);
        Dialog settings = dialog();
        // The rows live in a DragListView; laying them out 3000 px tall binds them, so row 0 can
        // be clicked, which the assert below shows switches favourite off.
        RecyclerView rows = ((com.woxthebox.draglistview.DragListView) settings.findViewById(R.id.drag_list_view)).getRecyclerView();
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 3000);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        settings.findViewById(R.id.button2).performClick();
        TestApp.idle();
        assertEquals(-1, page().toolbarItems.indexOf(new DescriptionToolbarItem(DescriptionToolbarHelper.ID_FAVORITE)));

        // Off the toolbar, favourite still runs from the options popup and stores id 5.
        option(DescriptionToolbarHelper.ID_FAVORITE);
        assertEquals("5|", query("SELECT f_i_id FROM favorite").replace(";", ""));

        tap(DescriptionToolbarHelper.ID_SETTING);
        // button3 with a confirmation restores the default toolbar, with favourite first again.
        dialog().findViewById(R.id.button3).performClick();
        TestApp.idle();
        confirm();
        assertEquals(0, page().toolbarItems.indexOf(new DescriptionToolbarItem(DescriptionToolbarHelper.ID_FAVORITE)));
    }

    @Test
    public void selectionAddsSharesSearchesAndSpeaks() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        start();
        open("дом");
        // After adding, the panel shows building with the translation здание, and opening building
        // from the search shows the same.
        addFromSelection("building", "[m1][trn]здание[/trn][/m1]");
        assertEquals("building", page().dictItem.title);
        assertEquals("здание", text().trim());
        open("building");
        assertEquals("здание", text().trim());

        open("дом");
        // большой is already a word in the sample data, so adding it asks first; after confirming,
        // the add dialog is gone and an edit dialog is open.
        addFromSelection("большой", "x");
        confirm();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("edit_dialog"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("show_add_manager"));

        // Sharing a selection sends only the selected word.
        select("home", R.id.textview_selection_share);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("home", share.getStringExtra(Intent.EXTRA_TEXT));

        // where matches no title, so once the delayed work runs the search ends in the no-result
        // toast.
        select("where", R.id.textview_selection_search);
        wait(100);
        assertEquals(main.getString(R.string.no_result_for_search), ShadowToast.getTextOfLatestToast());

        // The first speech language speaks the selected Russian word.
        select("кухня", R.id.textview_selection_tts_lang_1);
        assertEquals("кухня", spoken());

        // A selected word that is a title opens that word in the panel.
        select("кухня", R.id.textview_selection_search);
        wait(100);
        assertEquals("кухня", page().dictItem.title);
    }

    @Test
    public void toolbarOrderAndStateAndWordGenerationBySource() {
        start();
        // Order id 100 puts favourite after every other item and a false state drops clipboard;
        // after update(), init() returns favourite last and no clipboard item.
        Configuration.setOrderId(main, DescriptionToolbarHelper.ID_FAVORITE, 100);
        Configuration.setToolbarItemState(main, DescriptionToolbarHelper.ID_CLIPBOARD, false);
        DescriptionToolbarHelper.update(main);
        java.util.List<DescriptionToolbarItem> items = DescriptionToolbarHelper.init(main);
        assertEquals(DescriptionToolbarHelper.ID_FAVORITE, items.get(items.size() - 1).id);
        assertEquals(-1, items.indexOf(new DescriptionToolbarItem(DescriptionToolbarHelper.ID_CLIPBOARD)));

        com.bravolor.mainmodel.helper.DatabaseHelper database = com.bravolor.mainmodel.helper.DatabaseHelper.newInstance(main, null);
        // With FAVORITE_PAGE_ID as the source and only 4 and 11 in favourites, next of 4 is 11,
        // previous of 11 is 4, and random from 4 can only be 11.
        database.updateFavorite(4, false);
        database.updateFavorite(11, false);
        Configuration.setLastDescriptionSource(main, Configuration.FAVORITE_PAGE_ID);
        assertEquals(11, com.bravolor.mainmodel.helper.WordGenerator.get(main, 4, com.bravolor.mainmodel.dialogs.WordGeneratorManager.ACTION_TYPE.TYPE_NEXT));
        assertEquals(4, com.bravolor.mainmodel.helper.WordGenerator.get(main, 11, com.bravolor.mainmodel.dialogs.WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS));
        int random = com.bravolor.mainmodel.helper.WordGenerator.get(main, 4, com.bravolor.mainmodel.dialogs.WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM);
        assertEquals(11, random);
        // In the order they were added (f_id), next of 11 is 2, added after it.
        database.updateFavorite(2, false);
        database.getFavorities(0, 10, 1);
        assertEquals(2, com.bravolor.mainmodel.helper.WordGenerator.get(main, 11, com.bravolor.mainmodel.dialogs.WordGeneratorManager.ACTION_TYPE.TYPE_NEXT));
        Configuration.setLastDescriptionSource(main, Configuration.SEARCH_PAGE_ID);
        // With the search page as the source, next walks all words: next of 5 is 6.
        assertEquals(6, com.bravolor.mainmodel.helper.WordGenerator.get(main, 5, com.bravolor.mainmodel.dialogs.WordGeneratorManager.ACTION_TYPE.TYPE_NEXT));
        // With a source that adds no condition, random still leaves out the current word.
        for (int i = 0; i < 300; i++) {
            assertTrue(com.bravolor.mainmodel.helper.WordGenerator.get(main, 5, com.bravolor.mainmodel.dialogs.WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM) != 5);
        }
    }

    @Test
    public void toolbarSettingsReorderByDragIsSavedAndShown() {
        start();
        open("кот");
        // By default favourite is the first toolbar item.
        assertEquals(0, page().toolbarItems.indexOf(new DescriptionToolbarItem(DescriptionToolbarHelper.ID_FAVORITE)));
        tap(DescriptionToolbarHelper.ID_SETTING);
        com.woxthebox.draglistview.DragListView list = (com.woxthebox.draglistview.DragListView) dialog().findViewById(R.id.drag_list_view);
        View first = list.getRecyclerView().findViewHolderForAdapterPosition(0).itemView;
        int height = first.getHeight();
        // Long press on the favourite row, then drag it down by two and a half rows.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, height / 2, 0));
        first.findViewById(R.id.item_layout).performLongClick();
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, height / 2 + i * height / 4, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, height * 3, 0));
        // The wait lets delayed work after the drop run before the save button is pressed.
        wait(1000);
        dialog().findViewById(R.id.button2).performClick();
        TestApp.idle();
        // Favourite lands at index 3, BOOKMARK moves to the front, and the stored order id is 4,
        // one more than the index.
        assertEquals(3, page().toolbarItems.indexOf(new DescriptionToolbarItem(DescriptionToolbarHelper.ID_FAVORITE)));
        assertEquals(DescriptionToolbarHelper.ID_BOOKMARK, page().toolbarItems.get(0).id);
        assertEquals(4, Configuration.getOrderId(main, DescriptionToolbarHelper.ID_FAVORITE));
    }

    @Test
    public void firstTapOnAnItemWithATooltipShowsItOnce() {
        start();
        open("кот");
        // The first NEXT tap shows the tooltip popup and does not move, so the word is still кот.
        tap(DescriptionToolbarHelper.ID_NEXT);
        android.widget.PopupWindow tooltip = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals(main.getString(R.string.toolbar_next_tooltip), ((android.widget.TextView) ((android.view.ViewGroup) tooltip.getContentView()).getChildAt(0)).getText().toString());
        assertEquals("кот", page().dictItem.title);
        // A touch at (1, 1) on the popup's root view dismisses it.
        tooltip.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(tooltip.isShowing());

        // Later NEXT taps move at once, also on another word; the latest popup is still the same
        // object, so the tooltip was not shown again.
        tap(DescriptionToolbarHelper.ID_NEXT);
        assertEquals("кошка", page().dictItem.title);
        open("house");
        tap(DescriptionToolbarHelper.ID_NEXT);
        assertEquals("kitchen", page().dictItem.title);
        assertEquals(tooltip, shadowOf(main.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void smartSearchWithSeveralMatchesListsThemInAPopup() {
        start();
        open("кот");
        // "ко" is no title, but begins корова, кот and кошка.
        select("ко", R.id.textview_selection_search);
        wait(100);
        // The popup's content view is the ListView of matches, in the order корова, кот, кошка;
        // clicking the first opens корова after the wait.
        ListView matches = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(3, matches.getAdapter().getCount());
        assertEquals("корова кот кошка", matches.getAdapter().getItem(0) + " " + matches.getAdapter().getItem(1) + " " + matches.getAdapter().getItem(2));
        matches.performItemClick(matches.getChildAt(0), 0, matches.getAdapter().getItemId(0));
        wait(1000);
        assertEquals("корова", page().dictItem.title);
    }

    /** The selection callback only needs an action mode to finish. */
    private static class FakeActionMode extends ActionMode {
        public void setTitle(CharSequence title) {}
        public void setTitle(int resId) {}
        public void setSubtitle(CharSequence subtitle) {}
        public void setSubtitle(int resId) {}
        public void setCustomView(View view) {}
        public void invalidate() {}
        public void finish() {}
        public Menu getMenu() { return null; }
        public CharSequence getTitle() { return null; }
        public CharSequence getSubtitle() { return null; }
        public View getCustomView() { return null; }
        public MenuInflater getMenuInflater() { return null; }
    }
}
