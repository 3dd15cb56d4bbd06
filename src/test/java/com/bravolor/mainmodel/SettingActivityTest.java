/*
 * Robolectric tests that start the app through the splash screen, open the settings from the main
 * screen's drawer, change preferences through their list rows and dialogs, and check what the main
 * screen shows once it is back. startApp builds both activities afresh; openSettings pauses and
 * stops the main activity and builds SettingActivity from the intent main started, and back
 * destroys the settings and restarts, starts and resumes main. click, clickItem and confirmClear
 * act on the preference list and the latest dialog, waitFor polls for work that finishes in the
 * background, and count reads the database directly.
 */
package com.bravolor.mainmodel;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings as the main screen opens them from its navigation drawer, and what the main screen
 * shows on return.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingActivityTest {

    /**
     * Kept as controllers so each test can drive both lifecycles by hand.
     */
    private ActivityController<MainActivity> main;
    /**
     * Assigned only by openSettings; preference, click and back need the settings to be open.
     */
    private ActivityController<SettingActivity> settings;

    private void startApp() {
        // Every test calls startApp itself, so shared state is reset before either activity is
        // built.
        TestApp.reset();
        // The default night mode is static, so it is put back to follow the system before each
        // start and a night mode set by an earlier test does not carry over.
        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The main activity is built with the intent TestApp.runSplash returns for the splash
        // controller.
        main = Robolectric.buildActivity(MainActivity.class, TestApp.runSplash(splash)).setup();
        TestApp.idle();
    }

    /** The drawer's "Settings" entry; the main screen goes to the background. */
    private SettingActivity openSettings() {
        NavigationView nav = (NavigationView) main.get().findViewById(R.id.main_navigation_view);
        nav.getMenu().performIdentifierAction(-1, 0);
        // The settings are started for a result, so the intent is taken from that queue; the
        // assertion stops the test at once if the drawer started anything else.
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Main is paused and stopped before the settings are built, the order a real switch
        // produces, so back can later run its restart path.
        main.pause().stop();
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        TestApp.idle();
        return settings.get();
    }

    /** Back from the settings to the main screen. */
    private MainActivity back() {
        // Destroying the settings before main restarts mirrors finishing them, so main only
        // resumes once they are gone.
        settings.pause().stop().destroy();
        // Restart, start and resume is the path a return from another activity takes, which the
        // tests rely on to see their changed settings on the main screen.
        main.restart().start().resume();
        TestApp.idle();
        return main.get();
    }

    private Preference preference(int key) {
        // Keys are passed as string resource ids and turned into the key string before the lookup.
        return settings.get().settingFragment.findPreference(settings.get().getString(key));
    }

    private void click(int key) {
        Preference p = preference(key);
        // The preference is clicked through its row in the fragment's list, so the same item click
        // path a user takes runs.
        ListView list = (ListView) settings.get().settingFragment.getView().findViewById(android.R.id.list);
        int position = -1;
        // Rows are compared by identity with the preference; position stays -1 when it has no row,
        // and the assertion then names its key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) position = i;
        }
        assertTrue("shown: " + p.getKey(), position >= 0);
        list.performItemClick(null, position, 0);
        TestApp.idle();
    }

    private static AlertDialog latestDialog() {
        // Only the support AlertDialog is accepted here; any other latest dialog fails the cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps an entry of the latest list dialog (the app's own, or a list preference's). */
    private static void clickItem(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Either kind of AlertDialog is handled; a dialog of any other type fails the cast.
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched on the toString of the adapter item, so the text must equal the
            // shown entry exactly, case included.
            if (list.getAdapter().getItem(i).toString().equals(text)) {
                list.performItemClick(null, i, 0);
                TestApp.idle();
                return;
            }
        }
        // Reached only when no entry matched, so a renamed entry fails loudly instead of tapping
        // nothing.
        throw new AssertionError("no item " + text);
    }

    static int bg(android.app.Activity a) {
        android.util.TypedValue value = new android.util.TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 100 times with 50 ms sleeps, about five seconds in all, calling TestApp.idle
        // each round so results posted back from background work are delivered.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        // One last check after the loop fails the test if the condition never became true.
        assertTrue(done.call());
    }

    private static int count(String sql) {
        // A new helper on the application context is opened each time; the query must yield a
        // single number in its first row and column.
        android.database.Cursor c = com.bravolor.mainmodel.helper.DatabaseHelper
                .newInstance(RuntimeEnvironment.getApplication(), null).getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The restore has ended (importData closes the database as it ends). */
    private static boolean restored() {
        // The flag is read from the default preferences of the application context, which need not
        // be the settings activity.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("app_restored", false);
    }

    private static boolean isFavorite(int id) {
        // Exactly one favourite row counts as a favourite, so a missing row and a duplicate both
        // read as false.
        return count("SELECT COUNT(*) FROM favorite WHERE f_i_id = " + id) == 1;
    }

    /** Two favourites, a note, a bookmark holding a word, and a history row. */
    private static void addUserData() {
        com.bravolor.mainmodel.helper.DatabaseHelper db = com.bravolor.mainmodel.helper.DatabaseHelper
                .newInstance(RuntimeEnvironment.getApplication(), null);
        // Items 1 and 17 become favourites, item 2 gets the note, item 18 goes into the bookmark
        // and item 3 gets a history row at time 1000; the restore tests check these same ids.
        db.updateFavorite(1, true);
        db.updateFavorite(17, true);
        addNoteAndBookmark(db, 2, 18, 1);
        db.addHistory(3, 1000);
    }

    /** A note above the text of one word, and a bookmark "Words" of the given colour holding another. */
    private static void addNoteAndBookmark(com.bravolor.mainmodel.helper.DatabaseHelper db, int noteItemId,
                                           int bookmarkItemId, int color) {
        com.bravolor.mainmodel.helper.NoteItem note = new com.bravolor.mainmodel.helper.NoteItem();
        note.setItemId(noteItemId);
        note.setNote("a note");
        note.setPosition(0);
        db.addNote(note);
        com.bravolor.mainmodel.helper.Bookmark bookmark = new com.bravolor.mainmodel.helper.Bookmark();
        bookmark.title = "Words";
        bookmark.color = color;
        // addBookmark returns the new bookmark's id as a long, which is cast to int to link the
        // word to it.
        db.addItemToBookmark(bookmarkItemId, (int) db.addBookmark(bookmark));
    }

    private void confirmClear(int key) {
        // A clear preference opens a confirmation, and only its positive button carries the clear
        // out.
        click(key);
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** Types the word into the main screen's search box, taps its row and returns the word page. */
    private View open(String title) {
        ((android.widget.EditText) main.get().findViewById(R.id.main_search_text)).setText(title);
        TestApp.idle();
        // Only a DictItem whose title equals the word exactly is tapped; category rows and other
        // matches are skipped.
        ListView list = (ListView) main.get().findViewById(R.id.main_search_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof com.bravolor.mainmodel.helper.DictItem && title.equals(((com.bravolor.mainmodel.helper.DictItem) row).title)) {
                // Unlike a bare click, the row's child view, position and id are all passed to the
                // click.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                TestApp.idle();
                return wordPage();
            }
        }
        throw new AssertionError("no row " + title);
    }

    private View wordPage() {
        // The word page is whatever fragment sits in the description frame; this fails if no word
        // has been opened.
        return main.get().getSupportFragmentManager().findFragmentById(R.id.main_description_frame).getView();
    }

    /** The word page's toolbar button that shows the given icon, or null. */
    private View toolbarButton(int icon) {
        android.support.v7.widget.RecyclerView toolbar = (android.support.v7.widget.RecyclerView) wordPage().findViewById(R.id.toolbar_item_recycler_view);
        // The toolbar is measured and laid out by hand at 720 by 112 pixels so its button rows
        // exist as children before they are searched.
        toolbar.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(112, View.MeasureSpec.EXACTLY));
        toolbar.layout(0, 0, 720, 112);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            android.widget.ImageView button = (android.widget.ImageView) toolbar.getChildAt(i).findViewById(R.id.image_view);
            // Buttons are found by the drawable resource they were created from, so a button whose
            // icon follows its state, such as the filled or outline heart, is found only under its
            // current icon.
            if (shadowOf(button.getDrawable()).getCreatedFromResId() == icon) return button;
        }
        return null;
    }

    @Test
    public void nightModeThemeColourAndStartPageShowOnTheMainScreen() {
        startApp();
        openSettings();
        // Each click on a switch preference flips it; here night mode goes on.
        click(R.string.key_night_mode);
        click(R.string.key_primary_color);
        // The colour list shows its entries as hex strings, and this one becomes the primary
        // colour.
        clickItem("#F44336");
        click(R.string.key_startup_page);
        clickItem(main.get().getString(R.string.nav_history_title));
        MainActivity m = back();

        // After the return the theme's colorPrimary and the toolbar background both use the chosen
        // colour, and the window background resolves to 0xFF303030 with night mode on.
        assertEquals(0xFFF44336, color(m, R.attr.colorPrimary));
        assertEquals(0xFF303030, color(m, android.R.attr.colorBackground));
        assertEquals(0xFFF44336, ((android.graphics.drawable.ColorDrawable) ((Toolbar) m.findViewById(R.id.main_toolbar)).getBackground()).getColor());
        // A second startApp builds a new main activity, which must open on the start page chosen
        // before.
        startApp();
        assertEquals(Configuration.HISTORY_PAGE_ID, main.get().getCurrentPageId());
    }

    @Test
    public void fontSizeAndPanelPositionShowOnTheWordPage() {
        startApp();
        View frame = main.get().findViewById(R.id.main_description_frame);
        android.view.ViewGroup column = (android.view.ViewGroup) frame.getParent();
        // By default the description frame comes after the main content in their shared parent.
        assertTrue(column.indexOfChild(frame) > column.indexOfChild(main.get().findViewById(R.id.main_content_layout)));
        openSettings();
        click(R.string.key_font_size);
        clickItem(main.get().getString(R.string.pref_font_size_large));
        click(R.string.key_desc_pos_type);
        clickItem(main.get().getString(R.string.pref_desc_pos_top));
        // The list preference's summary shows the chosen entry.
        assertEquals(main.get().getString(R.string.pref_desc_pos_top), String.valueOf(preference(R.string.key_desc_pos_type).getSummary()));
        MainActivity m = back();

        TextView description = (TextView) open("кот").findViewById(R.id.item_description);
        // The large font size is 22sp, so the text size is 22 times scaledDensity: at xhdpi with
        // the default font scale that is 22 × 2 = 44 pixels.
        assertEquals(22 * m.getResources().getDisplayMetrics().scaledDensity, description.getTextSize(), 0.1f);
        frame = m.findViewById(R.id.main_description_frame);
        column = (android.view.ViewGroup) frame.getParent();
        assertEquals(View.VISIBLE, frame.getVisibility());
        // With the top position the frame now comes before the content in the same parent.
        assertTrue(column.indexOfChild(frame) < column.indexOfChild(m.findViewById(R.id.main_content_layout)));
    }

    @Test
    public void choosingALanguageBringsTheSettingsAndTheMainScreenBackInIt() {
        startApp();
        openSettings();
        click(R.string.key_language);
        // Choosing Русский changes the settings screen at once: its preference titles and its
        // activity title are in Russian before it is left.
        clickItem("Русский");
        assertEquals("Язык приложения", String.valueOf(preference(R.string.key_language).getTitle()));
        assertEquals("Русско-английский словарь", String.valueOf(settings.get().getTitle()));
        click(R.string.key_about);
        // The about dialog's text begins with the app's name in the new language.
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Русско-английский словарь"));
        MainActivity m = back();
        // On return the toolbar title and the second tab are in Russian as well; switching back to
        // English brings the English title back.
        assertEquals("Главная", String.valueOf(((Toolbar) m.findViewById(R.id.main_toolbar)).getTitle()));
        assertEquals("История", String.valueOf(((TabLayout) m.findViewById(R.id.main_tab_layout)).getTabAt(1).getText()));

        openSettings();
        click(R.string.key_language);
        clickItem("English");
        m = back();
        assertEquals("Home", String.valueOf(((Toolbar) m.findViewById(R.id.main_toolbar)).getTitle()));
    }

    @Test
    public void tabsNavigationPagesAndVolumeKeysFollowTheSwitches() {
        startApp();
        openSettings();
        // Both switches are flipped: the tab bar is hidden and the pages are taken off the
        // navigation drawer.
        click(R.string.key_show_tab);
        click(R.string.key_show_pages_on_navbar);
        click(R.string.key_about);
        // The about dialog is opened with the switches already changed, and must still show its
        // message.
        assertNotNull(latestDialog().findViewById(android.R.id.message));
        MainActivity m = back();

        assertEquals(View.GONE, m.findViewById(R.id.main_tab_layout).getVisibility());
        // With the pages off the drawer a single menu item is left.
        assertEquals(1, ((NavigationView) m.findViewById(R.id.main_navigation_view)).getMenu().size());
        // A volume-up key on the main screen raises the text appearance to Large.
        m.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(android.R.style.TextAppearance_Large, Configuration.getTextAppearance(m));
    }

    @Test
    public void removingAFavouriteAsksOnlyWhileConfirmationsAreOn() {
        startApp();
        com.bravolor.mainmodel.helper.DescriptionToolbarHelper.update(main.get());
        // Item 5 is made a favourite directly, and the filled heart on кот's page shows that кот
        // is item 5 in this data.
        com.bravolor.mainmodel.helper.DatabaseHelper.newInstance(RuntimeEnvironment.getApplication(), null).updateFavorite(5, true);
        open("кот");
        toolbarButton(R.drawable.ic_heart_24dp).performClick();
        TestApp.idle();
        assertTrue(latestDialog().isShowing());
        // Cancelling the confirmation leaves the favourite in place.
        latestDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertTrue(isFavorite(5));

        openSettings();
        // The click turns confirmations off, so the next removal happens without asking.
        click(R.string.key_confirmation_dialog);
        back();
        // Clearing the recorded dialogs means a null latest dialog afterwards proves that none was
        // shown.
        ShadowDialog.reset();
        toolbarButton(R.drawable.ic_heart_24dp).performClick();
        TestApp.idle();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(isFavorite(5));
        // The same button is now found under the outline icon.
        assertNotNull(toolbarButton(R.drawable.ic_heart_outline_24dp));
    }

    @Test
    public void creditsContactAndRateShowTheirDialogOrStartTheirIntent() {
        startApp();
        openSettings();
        click(R.string.key_credits);
        // The dialog shows the credits resource parsed as HTML, compared here as plain text.
        assertEquals(android.text.Html.fromHtml(main.get().getString(R.string.credits)).toString(),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().dismiss();

        click(R.string.key_contact);
        Intent mail = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent uses ACTION_SENDTO with a bare mailto: and a subject of the app name
        // followed by " (Settings)".
        assertEquals("mailto:", mail.getDataString());
        assertEquals(main.get().getString(R.string.app_name) + " (Settings)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(R.string.key_rate);
        Intent rate = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens a view intent on the store's details page for the app.
        assertEquals("market://details?id=com.ttdictionary.ruseng", rate.getDataString());
    }

    @Test
    public void hidingATabRemovesItAndShowingItBringsItBack() {
        startApp();
        // Both passes run on the same app: the first hides the History tab and the second shows it
        // again, starting from the state the first left.
        for (boolean show : new boolean[]{false, true}) {
            openSettings();
            click(R.string.key_tab_visibility);
            // The manager is a dialog fragment found by its tag in the settings' fragment manager.
            DialogFragment manager = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("tab_visibility_manager");
            View dialogView = manager.getDialog().getWindow().getDecorView();
            java.util.ArrayList<View> rows = new java.util.ArrayList<>();
            // The History row is found by its visible title, and its switch is looked up in the
            // title's parent.
            dialogView.findViewsWithText(rows, main.get().getString(R.string.nav_history_title), View.FIND_VIEWS_WITH_TEXT);
            View row = (View) rows.get(0).getParent();
            android.widget.CompoundButton toggle = (android.widget.CompoundButton) row.findViewById(R.id.tab_switch);
            // The switch is on while the tab shows and off after the first pass hid it.
            assertEquals(!show, toggle.isChecked());
            toggle.performClick();
            // Changes take effect only through the dialog's save button.
            manager.getDialog().findViewById(R.id.tab_visibility_save_button).performClick();
            TestApp.idle();
            MainActivity m = back();

            TabLayout tabs = (TabLayout) m.findViewById(R.id.main_tab_layout);
            // Four tabs show with History, three without it.
            assertEquals(show ? 4 : 3, tabs.getTabCount());
            boolean found = false;
            for (int i = 0; i < tabs.getTabCount(); i++) {
                found |= m.getString(R.string.nav_history_title).equalsIgnoreCase(String.valueOf(tabs.getTabAt(i).getText()));
            }
            assertEquals(show, found);
        }
    }

    @Test
    public void backupClearAndRestoreBringTheDataBack() throws Exception {
        startApp();
        // Granting the permission and mounting external storage lets the file backup write without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        addUserData();
        openSettings();
        click(R.string.key_backup);
        clickItem(main.get().getString(R.string.preference_backup_dialog_items_file));
        // The backup file sits in the BACKUP_FILE folder of external storage, named after the
        // app's package.
        final java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                Configuration.BACKUP_FILE + "/com.ttdictionary.ruseng.backup");
        // The backup runs in the background, so the test waits for the file and for the backup
        // preference's summary to be updated.
        waitFor(() -> file.exists() && String.valueOf(preference(R.string.key_backup).getSummary()).contains("2"));

        // All five lists are cleared through their confirmations before the restore.
        confirmClear(R.string.key_favorite_list_clear);
        confirmClear(R.string.key_note_clear);
        confirmClear(R.string.key_bookmark_items_clear);
        confirmClear(R.string.key_bookmarks_clear);
        confirmClear(R.string.key_history_clear);
        // One query adds up the row counts of the four tables, so zero means every one is empty.
        waitFor(() -> count("SELECT (SELECT COUNT(*) FROM favorite) + (SELECT COUNT(*) FROM note) + (SELECT COUNT(*) FROM bookmarks) + (SELECT COUNT(*) FROM history)") == 0);
        // Item 1 is a favourite again before the restore, and since isFavorite wants exactly one
        // row, the restore must neither drop nor duplicate it.
        com.bravolor.mainmodel.helper.DatabaseHelper.newInstance(RuntimeEnvironment.getApplication(), null).updateFavorite(1, true);

        click(R.string.key_restore);
        clickItem(main.get().getString(R.string.preference_backup_dialog_items_file));
        waitFor(() -> restored());
        assertTrue(isFavorite(17));
        assertTrue(isFavorite(1));
        assertEquals(1, count("SELECT COUNT(*) FROM note WHERE n_i_id = 2"));
        // The bookmark is found by its title and joined to its items, so both the bookmark and its
        // link to item 18 must come back.
        assertEquals(1, count("SELECT COUNT(*) FROM bookmarks b JOIN bookmark_items i ON i.bi_b_id = b.b_id WHERE b.b_title = 'Words' AND i.bi_i_id = 18"));
        assertEquals(1, count("SELECT COUNT(*) FROM history WHERE hi_i_id = 3"));
    }

    @Test
    public void clearsAfterConfirmationShowOnTheOpenWordOnReturn() {
        startApp();
        com.bravolor.mainmodel.helper.DescriptionToolbarHelper.update(main.get());
        com.bravolor.mainmodel.helper.DatabaseHelper db = com.bravolor.mainmodel.helper.DatabaseHelper
                .newInstance(RuntimeEnvironment.getApplication(), null);
        db.updateFavorite(5, true);
        // Item 5 gets the favourite, the note and a bookmark of its own; кот's page then shows the
        // note block and the filled bookmark button.
        addNoteAndBookmark(db, 5, 5, 0xFF4CAF50);
        open("кот");
        assertEquals(View.VISIBLE, wordPage().findViewById(R.id.item_note_top_layout).getVisibility());
        assertNotNull(toolbarButton(R.drawable.ic_toolbar_bookmark_24dp));

        openSettings();
        click(R.string.key_favorite_list_clear);
        // Cancelling the clear keeps the favourite.
        latestDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertTrue(isFavorite(5));
        confirmClear(R.string.key_favorite_list_clear);
        confirmClear(R.string.key_note_clear);
        confirmClear(R.string.key_bookmark_items_clear);
        confirmClear(R.string.key_bookmarks_clear);
        TestApp.idle();
        // The word page stays open while the settings clear its data; on return it must show the
        // outline heart, the outline bookmark and no note block.
        back();

        assertNotNull(toolbarButton(R.drawable.ic_heart_outline_24dp));
        assertNotNull(toolbarButton(R.drawable.ic_toolbar_bookmark_outline_24dp));
        assertEquals(View.GONE, wordPage().findViewById(R.id.item_note_top_layout).getVisibility());
    }

    @Test
    public void refusingTheStoragePermissionShowsTheExplanation() {
        startApp();
        openSettings();
        click(R.string.key_backup);
        clickItem(main.get().getString(R.string.preference_backup_dialog_items_file));
        // The permission was not granted in this test, so choosing the file backup requests it
        // first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings.get()).getLastRequestedPermission().requestedPermissions[0]);
        // An interrupted request answers with empty arrays.
        settings.get().onRequestPermissionsResult(1990, new String[0], new int[0]);
        // The denied answer brings up a dialog with the explanation message.
        settings.get().onRequestPermissionsResult(1990, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = latestDialog();
        assertEquals(settings.get().getString(R.string.preference_backup_permission_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void dropboxBackupRestoreAndUnlinkThroughTheStandIn() throws Exception {
        startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // With the dropbox_stand_in flag and a stored access token, the unlink preference is
        // enabled and the Dropbox upload is expected under the app's files directory.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("dropbox_stand_in", true).putString("dropbox_access_token", "any token").commit();
        addUserData();
        openSettings();
        assertTrue(preference(R.string.key_dropbox_unlink).isEnabled());
        click(R.string.key_backup);
        clickItem(main.get().getString(R.string.preference_backup_dialog_items_dropbox));
        final java.io.File local = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                Configuration.BACKUP_FILE + "/com.ttdictionary.ruseng.backup");
        final java.io.File uploaded = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "dropbox_stand_in/com.ttdictionary.ruseng.backup");
        waitFor(() -> uploaded.exists());
        // The uploaded copy must match the local backup byte for byte.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(local.toPath()), java.nio.file.Files.readAllBytes(uploaded.toPath())));

        confirmClear(R.string.key_favorite_list_clear);
        waitFor(() -> !isFavorite(17));
        // The local file is deleted so the restore can only come from the uploaded copy.
        local.delete();
        click(R.string.key_restore);
        clickItem(main.get().getString(R.string.preference_backup_dialog_items_dropbox));
        waitFor(() -> restored());
        // Favourites 1 and 17 from addUserData both come back.
        assertTrue(isFavorite(17) && isFavorite(1));

        click(R.string.key_dropbox_unlink);
        // Unlinking disables the preference and removes the stored token.
        assertFalse(preference(R.string.key_dropbox_unlink).isEnabled());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("dropbox_access_token"));

        click(R.string.key_backup);
        clickItem(main.get().getString(R.string.preference_backup_dialog_items_dropbox));
        // Without a token a Dropbox backup starts the Dropbox sign-in activity, which is polled
        // for until it has been started.
        waitFor(() -> {
            Intent next = shadowOf(settings.get()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals("com.dropbox.core.android.AuthActivity");
        });
    }

    @Test
    public void backupJsonRoundTripKeepsEveryListAndSetFavourites() throws Exception {
        startApp();
        com.bravolor.mainmodel.helper.DatabaseHelper db = com.bravolor.mainmodel.helper.DatabaseHelper
                .newInstance(RuntimeEnvironment.getApplication(), null);
        addUserData();
        com.bravolor.mainmodel.helper.DictItem added = new com.bravolor.mainmodel.helper.DictItem();
        added.title = "самовар";
        added.lang = 0;
        added.description = "samovar";
        db.addItem(added);
        db.updateFavorite(added.id, true);
        // The export is turned into a string and parsed again, so the import reads the same JSON a
        // file would hold.
        org.json.JSONObject backup = new org.json.JSONObject(db.exportData(true).toString());

        db.clearFavorities();
        db.clearNotes();
        db.clearBookmarks();
        db.clearHistory();
        // The added word is a favourite again before the import, which must then merge with the
        // existing favourite.
        db.updateFavorite(added.id, true);
        assertTrue(db.importData(backup));

        assertTrue(isFavorite(1) && isFavorite(17) && isFavorite(added.id));
        assertEquals(1, count("SELECT COUNT(*) FROM note WHERE n_i_id = 2 AND n_note = 'a note'"));
        assertEquals(1, count("SELECT COUNT(*) FROM bookmark_items WHERE bi_i_id = 18"));
        assertEquals(1, count("SELECT COUNT(*) FROM history WHERE hi_i_id = 3 AND hi_created_date = 1000"));
        // Importing the same data a second time still leaves a single bookmark.
        assertTrue(db.importData(backup));
        assertEquals(1, count("SELECT COUNT(*) FROM bookmarks"));

        // A word's link to a bookmark that the file does not hold is left out.
        backup.getJSONArray("items").getJSONObject(0).put("bookmark", new org.json.JSONArray().put(999));
        // The import as a whole still succeeds.
        assertTrue(db.importData(backup));
    }

    @Test
    public void pageVisibilityAndOrderFollowTheStoredSettings() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // By default History is visible and Search is not.
        assertTrue(Configuration.getPageVisibility(c, Configuration.HISTORY_PAGE_ID));
        assertFalse(Configuration.getPageVisibility(c, Configuration.SEARCH_PAGE_ID));
        // Setting Search visible has no effect: it stays hidden.
        Configuration.setPageVisibility(c, Configuration.SEARCH_PAGE_ID, true);
        assertFalse(Configuration.getPageVisibility(c, Configuration.SEARCH_PAGE_ID));
        Configuration.setPageVisibility(c, Configuration.HISTORY_PAGE_ID, false);
        assertFalse(Configuration.getPageVisibility(c, Configuration.HISTORY_PAGE_ID));
        // History is hidden now, so choosing it as the start page falls back to the default start
        // page resource.
        Configuration.setDefaultStartPage(c, Configuration.HISTORY_PAGE_ID);
        assertEquals(c.getResources().getInteger(R.integer.default_start_page_id), Configuration.getDefaultStartPage(c));

        // History's order is 3 by default; moving Apps to 0 puts it on the first tab after the
        // restart.
        assertEquals(3, Configuration.getPageOrderId(c, Configuration.HISTORY_PAGE_ID));
        Configuration.setPageOrderId(c, Configuration.APPS_PAGE_ID, 0);
        startApp();
        TabLayout tabs = (TabLayout) main.get().findViewById(R.id.main_tab_layout);
        // Three tabs show, since History was hidden above.
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.get().getString(R.string.nav_apps_title).toUpperCase(), String.valueOf(tabs.getTabAt(0).getText()).toUpperCase());
    }

    private static int color(android.app.Activity activity, int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        // Resolving with references followed returns the final colour value rather than the id of
        // a colour resource.
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
