/*
 * Robolectric tests of the History tab of MainActivity. Each view of a word is made through the
 * search box by open(), which also closes the panel and clears the search. startWithFourViews()
 * makes the same four views and then selects the tab. Asserts read the list through rows(), which
 * formats each visible row, and read the history, favorite and bookmark tables through query().
 * Menu actions and confirmations end in settle(), and the selection mode is reached through
 * actionMode(), which reads a private field by reflection.
 */
package com.bravolor.mainmodel.pages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.TestApp;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The History page as the main screen joins it: words opened from the search box are listed,
 * sorted, cleared, deleted and acted on from the page's menu, rows and selection mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageHistoryTest {

    // Sample data ids: корова 4, кот 5, большой 1, home 27, horse 28, cow 24.
    private static final int KOROVA = 4, KOT = 5, HOME = 27;

    /** Types into the search box, taps the row and closes the word again. */
    private static void open(MainActivity main, String text, int row) {
        EditText search = main.findViewById(R.id.main_search_text);
        search.setText(text);
        TestApp.idle();
        ListView list = main.findViewById(R.id.main_search_list);
        // row is a position in the search results, clicked with no view and id 0.
        list.performItemClick(null, row, 0);
        TestApp.idle();
        // Closing the panel and clearing the box return the screen to the search, so the next
        // open() starts from the same state.
        main.forceHideDescriptionView(null);
        search.setText("");
        TestApp.idle();
    }

    /** корова, кот, home, корова again; then the History tab. */
    private static MainActivity startWithFourViews() {
        MainActivity main = TestApp.start();
        // For ко the result rows are корова at 0, кот at 1 and кошка at 2; for ho, row 1 is home.
        open(main, "ко", 0);
        open(main, "ко", 1);
        open(main, "ho", 1);
        open(main, "ко", 0);
        showHistory(main);
        return main;
    }

    private static void showHistory(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        tabs.getTabAt(1).select();
        TestApp.idle();
        // Tab index 1 must be the History page, or the test stops here.
        assertEquals(Configuration.HISTORY_PAGE_ID, main.getCurrentPageId());
    }

    /** Rows on screen as "number title xcount". */
    private static List<String> rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.list_history_list);
        List<String> rows = new ArrayList<>();
        // Only children laid out on screen are read, so rows scrolled off are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.dict_item_n) + " " + text(row, R.id.dict_item_title) + " x" + text(row, R.id.dict_item_view));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(MainActivity main, int i) {
        return ((RecyclerView) main.findViewById(R.id.list_history_list)).getChildAt(i);
    }

    private static boolean emptyShown(MainActivity main) {
        // The result layout is the empty-state view, shown when the list has no rows.
        return main.findViewById(R.id.result_layout).getVisibility() == View.VISIBLE;
    }

    /** Presses a toolbar menu entry (sub-menu entries too) and waits for the reload. */
    private static void menu(MainActivity main, int id) throws InterruptedException {
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private static void settle() throws InterruptedException {
        TestApp.idle();
        // The sleep between two idles gives work that finishes outside the main looper time to
        // post its results, which the second idle then runs.
        Thread.sleep(200);
        TestApp.idle();
    }

    private static void confirm() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static ActionMode actionMode() throws Exception {
        // mActionMode is private, so it is read by reflection from the instance newInstance()
        // returns; the asserts on it hold only if that is the page on screen.
        Field field = PageHistory.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(PageHistory.newInstance());
    }

    private static String query(MainActivity main, String sql) {
        Cursor cursor = DatabaseHelper.newInstance(main, null).getReadableDatabase().rawQuery(sql, null);
        StringBuilder result = new StringBuilder();
        // Only column 0 of each row is kept, joined by commas; an empty result gives "".
        while (cursor.moveToNext())
            result.append(result.length() > 0 ? "," : "").append(cursor.getString(0));
        cursor.close();
        return result.toString();
    }

    @Test
    public void viewedWordsAreListedNewestFirstWithCountsAndSurviveARenew() throws Exception {
        MainActivity main = TestApp.start();
        showHistory(main);
        // A fresh start has no history, so the empty layout shows.
        assertTrue(emptyShown(main));

        main = startWithFourViews();
        // корова is first because it was viewed last, with count 2; home and кот follow by their
        // latest view.
        List<String> expected = Arrays.asList("1 корова x2", "2 home x1", "3 кот x1");
        assertEquals(expected, rows(main));
        // The table keeps one row per view in viewing order: корова 4, кот 5, home 27, then корова
        // 4 again.
        assertEquals("4,5,27,4", query(main, "SELECT hi_i_id FROM history ORDER BY hi_id"));
        assertTrue(!emptyShown(main));

        // Reloaded from the database, a word seen again ranks by its latest view and date.
        menu(main, R.id.menu_history_renew);
        assertEquals(expected, rows(main));

        // A word without a category shows no category row, even in a row that showed one before.
        open(main, "бол", 0);
        assertEquals("1 большой x1", rows(main).get(0));
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.dict_item_category_layout).getVisibility());
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.dict_item_category_layout).getVisibility());
    }

    @Test
    public void sortsByCountAndByDateBothWays() throws Exception {
        MainActivity main = startWithFourViews();
        // Ties on count keep the newest first when descending, and ascending reverses the whole
        // list.
        menu(main, R.id.menu_history_sort_by_count_desc);
        assertEquals(Arrays.asList("1 корова x2", "2 home x1", "3 кот x1"), rows(main));
        menu(main, R.id.menu_history_sort_by_count_asc);
        assertEquals(Arrays.asList("1 кот x1", "2 home x1", "3 корова x2"), rows(main));
        // Date order uses each word's latest view, so корова, viewed fourth, comes last when
        // ascending.
        menu(main, R.id.menu_history_sort_by_date_asc);
        assertEquals(Arrays.asList("1 кот x1", "2 home x1", "3 корова x2"), rows(main));
        menu(main, R.id.menu_history_sort_by_date_desc);
        assertEquals(Arrays.asList("1 корова x2", "2 home x1", "3 кот x1"), rows(main));

        // Renew goes back to date order, newest first.
        menu(main, R.id.menu_history_sort_by_count_asc);
        menu(main, R.id.menu_history_renew);
        assertEquals("1 корова x2", rows(main).get(0));
    }

    @Test
    public void clearingAllAfterConfirmationEmptiesThePageAtOnce() throws Exception {
        MainActivity main = startWithFourViews();
        menu(main, R.id.menu_history_clear_items_all);
        confirm();
        assertEquals(0, rows(main).size());
        assertTrue(emptyShown(main));
        assertEquals("", query(main, "SELECT hi_id FROM history"));
    }

    @Test
    public void clearingByTimeRemovesOnlyTheViewsInsideThatSpan() throws Exception {
        MainActivity main = TestApp.start();
        // One view now (кот, row 1 of ко) plus four dated ones: home 2 hours back, 28 two days,
        // корова ten days and 24 forty days, five rows in all.
        open(main, "ко", 1);
        DatabaseHelper db = DatabaseHelper.newInstance(main, null);
        // Seconds, matching the offsets of 3600 and 86400 used below.
        int now = (int) (System.currentTimeMillis() / 1000);
        db.addHistory(HOME, now - 2 * 3600);
        db.addHistory(28, now - 2 * 86400);
        db.addHistory(KOROVA, now - 10 * 86400);
        db.addHistory(24, now - 40 * 86400);
        showHistory(main);
        menu(main, R.id.menu_history_renew);
        assertEquals(5, rows(main).size());

        int[] entries = {R.id.menu_history_clear_items_hour, R.id.menu_history_clear_items_day,
                R.id.menu_history_clear_items_week, R.id.menu_history_clear_items_month};
        // Each clear removes the views inside its span: the hour takes кот (5), the day home, the
        // week 28 and the month корова, leaving 24 and one row fewer each time.
        String[] left = {"27,28,4,24", "28,4,24", "4,24", "24"};
        for (int i = 0; i < entries.length; i++) {
            menu(main, entries[i]);
            confirm();
            assertEquals(left[i], query(main, "SELECT hi_i_id FROM history ORDER BY hi_id"));
            assertEquals(4 - i, rows(main).size());
        }
    }

    @Test
    public void clearingInTheSettingsEmptiesThePage() throws Exception {
        MainActivity main = startWithFourViews();
        DatabaseHelper.newInstance(main, null).clearHistory();
        // What the main screen does on return from the settings after a clear.
        main.clearHistory(-1);
        TestApp.idle();
        assertEquals(0, rows(main).size());
        assertTrue(emptyShown(main));
    }

    @Test
    public void rowDeleteButtonRemovesOnlyThatWordAfterConfirmation() throws Exception {
        MainActivity main = startWithFourViews();
        // Row 2 is кот; its delete removes only its history row, leaving 4, 27, 4.
        row(main, 2).findViewById(R.id.delete_favorite_layout).performClick();
        TestApp.idle();
        confirm();
        assertEquals(Arrays.asList("1 корова x2", "2 home x1"), rows(main));
        assertEquals("4,27,4", query(main, "SELECT hi_i_id FROM history ORDER BY hi_id"));

        // A word removed elsewhere leaves the rows numbered and deletable in their new places.
        main.itemDeleted(-1, KOROVA);
        // itemDeleted drops корова from the list only; its two history rows stay, as the final
        // query shows.
        TestApp.idle();
        assertEquals(Arrays.asList("1 home x1"), rows(main));
        row(main, 0).findViewById(R.id.delete_favorite_layout).performClick();
        confirm();
        assertEquals(0, rows(main).size());
        assertEquals("4,4", query(main, "SELECT hi_i_id FROM history ORDER BY hi_id"));
    }

    @Test
    public void tappingARowOpensTheWordWithoutRecordingItAgain() throws Exception {
        MainActivity main = startWithFourViews();
        // Row 2 is кот; the tap opens it but adds no history row.
        row(main, 2).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_description_frame).getVisibility());
        assertEquals("кот", ((TextView) main.findViewById(R.id.item_title)).getText().toString());
        assertEquals("4,5,27,4", query(main, "SELECT hi_i_id FROM history ORDER BY hi_id"));
    }

    @Test
    public void whileRecordingIsOffOpenedWordsAreNotRecorded() throws Exception {
        MainActivity main = startWithFourViews();
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        SwitchCompat menuSwitch = toolbar.getMenu().findItem(R.id.menu_history_status).getActionView().findViewById(R.id.history_status);
        assertTrue(menuSwitch.isChecked());
        // Turning the menu switch off shows the status layout and disables the sort menu.
        menuSwitch.performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.status_layout).getVisibility());
        assertTrue(!toolbar.getMenu().findItem(R.id.menu_history_sort).isEnabled());

        // кошка opened while recording is off leaves both the list and the table unchanged.
        open(main, "ко", 2);
        assertEquals(3, rows(main).size());
        assertEquals("4,5,27,4", query(main, "SELECT hi_i_id FROM history ORDER BY hi_id"));

        // The switch on the page turns it back on, and with it the one in the menu.
        SwitchCompat pageSwitch = main.findViewById(R.id.status_layout_switch);
        pageSwitch.performClick();
        settle();
        assertTrue(menuSwitch.isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.status_layout).getVisibility());
        open(main, "ко", 2);
        // After the page switch turns recording back on, кошка opened again is recorded and listed
        // first.
        assertEquals("1 кошка x1", rows(main).get(0));
    }

    @Test
    public void exportingTwoSelectedWordsHandsOverTheirTitlesAndDescriptions() throws Exception {
        MainActivity main = startWithFourViews();
        // A long click on home starts the selection with it; ticking кот makes two, shown as the
        // mode's title.
        row(main, 1).performLongClick();
        row(main, 2).findViewById(R.id.item_checkbox_layout).performClick();
        TestApp.idle();
        ActionMode mode = actionMode();
        assertEquals("2", mode.getTitle());

        mode.getMenu().performIdentifierAction(R.id.action_mode_export, 0);
        settle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The two words may come in either order; each is a title line followed by its
        // description, with a blank line between words and no markup brackets.
        assertTrue(text, text.startsWith("home\n") || text.startsWith("кот\n"));
        assertTrue(text, text.contains("\n\nкот\n") || text.contains("\n\nhome\n"));
        assertTrue(text, text.contains("cat, tomcat") && text.contains("a home for the family"));
        assertTrue(text, !text.contains("["));
    }

    @Test
    public void selectedWordsGoToFavouritesBookmarksSpeechAndDeletion() throws Exception {
        MainActivity main = startWithFourViews();
        // корова and home are selected; speech opens the tts_dialog, then favourite stores ids 4
        // and 27 and ends the selection.
        row(main, 0).performLongClick();
        row(main, 1).findViewById(R.id.item_checkbox_layout).performClick();
        TestApp.idle();
        actionMode().getMenu().performIdentifierAction(R.id.action_mode_tts, 0);
        TestApp.idle();
        assertNotNull(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tts_dialog")).getDialog());

        actionMode().getMenu().performIdentifierAction(R.id.action_mode_favorite, 0);
        TestApp.idle();
        assertEquals("4,27", query(main, "SELECT f_i_id FROM favorite ORDER BY f_i_id"));
        assertNull(actionMode());

        // корова and кот go to a new bookmark named Farm, which stores ids 4 and 5.
        row(main, 0).performLongClick();
        row(main, 2).findViewById(R.id.item_checkbox_layout).performClick();
        TestApp.idle();
        actionMode().getMenu().performIdentifierAction(R.id.action_mode_bookmark, 0);
        TestApp.idle();
        Dialog bookmarks = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bookmark_dialog")).getDialog();
        ((EditText) bookmarks.findViewById(R.id.dialogs_new_bookmark_title)).setText("Farm");
        bookmarks.findViewById(R.id.button2).performClick();
        TestApp.idle();
        assertEquals("4,5", query(main, "SELECT bi_i_id FROM bookmark_items JOIN bookmarks ON bi_b_id = b_id WHERE b_title = 'Farm' ORDER BY bi_i_id"));
        assertNull(actionMode());

        // home and кот are deleted after confirmation; only корова's two views stay in the table.
        row(main, 1).performLongClick();
        row(main, 2).findViewById(R.id.item_checkbox_layout).performClick();
        TestApp.idle();
        actionMode().getMenu().performIdentifierAction(R.id.action_mode_delete, 0);
        confirm();
        assertEquals(Arrays.asList("1 корова x2"), rows(main));
        assertEquals("4,4", query(main, "SELECT hi_i_id FROM history ORDER BY hi_id"));
        assertNull(actionMode());

        // Unticking the last selected row ends the selection.
        row(main, 0).performLongClick();
        TestApp.idle();
        assertNotNull(actionMode());
        row(main, 0).findViewById(R.id.item_checkbox_layout).performClick();
        TestApp.idle();
        assertNull(actionMode());
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.item_checkbox_layout).getVisibility());
    }

    @Test
    public void trainingEntryOpensTheHistoryFlashCards() throws Exception {
        MainActivity main = startWithFourViews();
        // The training entry adds the fragment tagged set_manager.
        menu(main, R.id.menu_history_training);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("set_manager"));
    }
}
