package com.bravolor.mainmodel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bravolor.mainmodel.helper.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher does: SplashScreenActivity installs the database and starts
 * MainActivity, which is then built from the started intent. Also clears the process-wide state
 * that the app keeps in static fields, since Robolectric runs every test in the same process.
 */
public final class TestApp {

    private TestApp() {
    }

    public static void reset() {
        try {
            setStatic(DatabaseHelper.class, "mDatabaseHelper", null);
            setStatic(DatabaseHelper.class, "isTaskIsRunning", false);
            setStatic(DatabaseHelper.class, "task", null);
            setStatic(SplashScreenFragment.class, "isHandlerRunned", false);
            setStatic(com.bravolor.mainmodel.appads.AppAds.class, "instance", null);
            setStatic(com.bravolor.mainmodel.tts.SpeechEngine.class, "instance", null);
            setStatic(com.bravolor.mainmodel.pages.DialogTextToSpeech.class, "speechEngine", null);
            Field tooltips = it.sephiroth.android.library.tooltip.Tooltip.class.getDeclaredField("showing");
            tooltips.setAccessible(true);
            ((java.util.Set<?>) tooltips.get(null)).clear();
            setStatic(com.bravolor.mainmodel.helper.LanguageManager.class, "currentLanguage", null);
            setStatic(com.bravolor.mainmodel.helper.DescriptionToolbarHelper.class, "items", null);
            com.bravolor.mainmodel.pages.PageHome.finish();
            com.bravolor.mainmodel.pages.PageHistory.finish();
            com.bravolor.mainmodel.pages.PageTraining.finish();
            com.bravolor.mainmodel.pages.PageApps.finish();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the splash screen until it starts the next activity and returns that intent. */
    public static Intent runSplash(ActivityController<SplashScreenActivity> splash) {
        for (int i = 0; i < 500; i++) {
            idle();
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("the splash screen started no activity");
    }

    /** A fresh start: splash, database install, main screen. */
    public static MainActivity start() {
        reset();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = runSplash(splash);
        assertNotNull(next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Lets background tasks finish and runs what they post to the main thread. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
