package com.bravolor.mainmodel;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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
        assertTrue(!database.exists());

        MainActivity main = TestApp.start();

        assertEquals(Long.parseLong(main.getString(R.string.datafile_decompressed_size)), database.length());
        assertEquals(9, main.getCurrentPageId());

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
        database.setLastModified(1000L);

        TestApp.reset();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = TestApp.runSplash(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1000L, database.lastModified());
    }
}
