/*
 * Checks the app's start-up path under Robolectric, end to end. A first start through
 * TestApp.start must create the database file at its full decompressed size and land on the home
 * page. A later start must leave that file untouched. The third test plants a leftover ".new" copy
 * with a hot rollback journal, raises DatabaseHelper's private VERSION by reflection, and reruns
 * first the splash screen and then a bare helper. Afterwards it checks the database's integrity,
 * the user's favorite and the item text. Every run relies on TestApp.reset to clear static state
 * between the splash screen and main screen starts, because statics such as VERSION outlive a
 * single test.
 */
package com.bravolor.mainmodel;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the splash screen installs the dictionary from the asset and opens the main screen.
 * Also the README's start command: it leaves a picture of the screen in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstStartInstallsTheDictionaryAndOpensTheMainScreen() throws Exception {
        File database = RuntimeEnvironment.getApplication().getDatabasePath("dictionary66");
        // The file must be absent here, so the install below is the only thing that can create it.
        assertTrue(!database.exists());

        MainActivity main = TestApp.start();

        // The installed file's byte length must equal the decompressed size kept as a string
        // resource, so a truncated or partial extraction fails here.
        assertEquals(Long.parseLong(main.getString(R.string.datafile_decompressed_size)), database.length());
        assertEquals(Configuration.ID_HOME_PAGE_ID, main.getCurrentPageId());

        // If this optional system property holds non-empty text, that text is typed into the
        // search box and the results settle before the picture is taken, so the screenshot shows a
        // search. A missing or empty value keeps the home page.
        String search = System.getProperty("start.search");
        if (search != null && !search.isEmpty()) {
            ((EditText) main.findViewById(R.id.main_search_text)).setText(search);
            TestApp.idle();
        }
        TestApp.screenshot(main, "target/screen.png");
    }

    @Test
    public void secondStartFindsTheDictionaryInstalled() {
        TestApp.start();
        File database = RuntimeEnvironment.getApplication().getDatabasePath("dictionary66");
        // Stamping a known modification time lets the last assert detect any rewrite: a reinstall
        // would replace the 1000 ms stamp.
        database.setLastModified(1000L);

        // Clearing the helper and splash statics makes the second splash screen behave like a
        // fresh process rather than reuse the first run's state.
        TestApp.reset();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = TestApp.runSplash(splash);

        // Even with nothing to install, the splash screen must still hand over to MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1000L, database.lastModified());
    }

    @Test
    public void anUpdateAfterOneCutShortDuringItsMergeKeepsTheUserDataAndASoundDatabase() throws Exception {
        MainActivity main = TestApp.start();
        DatabaseHelper.newInstance(main, null).updateFavorite(5, false);

        // An earlier update stopped while it wrote into its ".new" copy: the copy and its hot
        // journal stay behind.
        File database = main.getDatabasePath("dictionary66");
        File stale = new File(database.getPath() + ".new");
        File journal = new File(stale.getPath() + "-journal");
        // The copy is opened directly, outside DatabaseHelper, so the helper knows nothing of it
        // beyond the file on disk.
        SQLiteDatabase copy = SQLiteDatabase.openOrCreateDatabase(stale, null);
        // DELETE journal mode makes SQLite keep a "-journal" file beside the copy while a
        // transaction is open, rather than a write-ahead log.
        single(copy, "PRAGMA journal_mode = DELETE");
        copy.execSQL("CREATE TABLE favorite (f_i_id INTEGER)");
        copy.beginTransaction();
        copy.execSQL("INSERT INTO favorite VALUES (1)");
        // The journal is read while the transaction is still open, when it holds the pages from
        // before the insert. Writing it back after close recreates the hot journal that an
        // interrupted write would leave.
        byte[] hot = Files.readAllBytes(journal.toPath());
        copy.endTransaction();
        copy.close();
        Files.write(journal.toPath(), hot);

        // The next version of the app raises the database version.
        Field version = DatabaseHelper.class.getDeclaredField("VERSION");
        // VERSION is a private static, so it is reached by reflection. One above the resource
        // value forces the helper's upgrade path on the next start.
        version.setAccessible(true);
        version.set(null, main.getResources().getInteger(R.integer.database_version) + 1);
        try {
            TestApp.reset();
            TestApp.runSplash(Robolectric.buildActivity(SplashScreenActivity.class).setup());
        } finally {
            // The finally block puts -1 back even if the splash run fails, so the raised version
            // does not leak into later tests in the same process.
            version.set(null, -1);
        }

        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // After the upgrade the file must pass the integrity check. Favorites must hold only 5,
        // the row from the start of the test, not the 1 written into the stale copy. Item 5's
        // title must come from the asset.
        assertEquals("ok", single(db, "PRAGMA integrity_check"));
        assertEquals("5", single(db, "SELECT group_concat(f_i_id) FROM favorite"));
        assertEquals("кот", single(db, "SELECT ii_i_title FROM items_info WHERE ii_i_id = 5"));
        db.close();
        // The planted hot journal must have been removed along with the stale copy.
        assertTrue(!journal.exists());

        // The next update is met first by a helper without a listener, as the main screen makes.
        db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Overwriting the title marks the installed content, so the polling loop below can tell
        // when the second upgrade has replaced it from the asset.
        db.execSQL("UPDATE items_info SET ii_i_title = 'x' WHERE ii_i_id = 5");
        db.close();
        version.set(null, main.getResources().getInteger(R.integer.database_version) + 2);
        try {
            TestApp.reset();
            // The helper is built with a null listener and runs the upgrade in the background,
            // which is why the result is polled rather than read at once.
            DatabaseHelper.newInstance(main, null);
            String title = "x";
            // The loop polls up to 100 idle rounds and reopens the file read-only each time until
            // the title is no longer "x". If the upgrade never runs, the title stays "x" and the
            // next assert fails.
            for (int i = 0; i < 100 && title.equals("x"); i++) {
                TestApp.idle();
                db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                title = single(db, "SELECT ii_i_title FROM items_info WHERE ii_i_id = 5");
                db.close();
            }
            assertEquals("кот", title);
        } finally {
            version.set(null, -1);
        }
        db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The user's favorite survives the second upgrade too.
        assertEquals("5", single(db, "SELECT group_concat(f_i_id) FROM favorite"));
        db.close();
    }

    private static String single(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }
}
