/*
 * Robolectric tests of the Apps page and the word page's promoted-app card, fed by a local
 * HttpServer that answers on the port named in the app's version URL. The server reads the
 * volatile version and list fields on each request, so a test changes what the app receives by
 * reassigning them between renewals. serve runs before each test and stop after it; each test
 * starts the main screen through openApps and drives fetching through renew, which waits on
 * AppAds.isRunning while advancing the main looper. openWord puts the ad time limit in the past so
 * the promoted card can appear.
 */
package com.bravolor.mainmodel.pages;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.TestApp;
import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Apps page and the promoted-app card of the word page, as the main screen joins them with
 * AppAds, against a local HTTP server on the port that the app's version URL names.
 */
@RunWith(RobolectricTestRunner.class)
public class PageAppsTest {

    /**
     * Has an empty url, so the tests expect a tap to open the store page built from package_id; it
     * is also the app the word page card shows, and its clicks are counted under package_id, an
     * underscore, then token_id.
     */
    static final String QUIZ = "{\"title\":\"Word Quiz\",\"description\":\"Daily quizzes\",\"url\":\"\","
            + "\"package_id\":\"com.example.wordquiz\",\"icon\":\"quiz.png\",\"token_id\":\"1\","
            + "\"promote_on_desc\":1,\"promote_on_desc_show_count\":2}";
    /**
     * Has a url, so its button is expected to open that address instead of a store page.
     */
    static final String PHRASES = "{\"title\":\"Phrasebook\",\"description\":\"Phrases\","
            + "\"url\":\"https://example.org/phrasebook\",\"package_id\":\"com.example.phrasebook\",\"icon\":\"phrases.png\"}";
    /**
     * Served only after the first test raises the version, so it shows up only as a third row
     * after the second renewal.
     */
    static final String CARDS = "{\"title\":\"Flash Cards\",\"description\":\"Cards\",\"url\":\"\","
            + "\"package_id\":\"com.example.cards\",\"icon\":\"cards.png\"}";
    // A 1x1 PNG.
    static final byte[] ICON = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M/wHwAEBgIApD5fRAAAAABJRU5ErkJggg==", android.util.Base64.DEFAULT);

    /**
     * Created fresh for each test in serve and stopped in stop.
     */
    HttpServer server;
    /**
     * Volatile because the server's handler threads read these strings while the test thread
     * reassigns them; the live_controller part is what gets saved as key_live_version_code.
     */
    volatile String version = "{\"version\":1,\"live_controller\":{\"status\":true,\"version_code\":7}}";
    volatile String list = "{\"apps\":[" + QUIZ + "," + PHRASES + "]}";
    MainActivity main;

    @Before
    public void serve() throws Exception {
        // Taking the port from the app's own resource is what makes the app's requests reach this
        // server.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.appads_version_url)).getPort();
        // Another build on this machine may hold the port for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (BindException e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
        // Only the path suffix picks the body, so every other path, including each icon URL, gets
        // the same PNG bytes.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("version.json") ? version.getBytes(StandardCharsets.UTF_8)
                    : path.endsWith("list.json") ? list.getBytes(StandardCharsets.UTF_8) : ICON;
            // The length is known up front, so the response is sent with a fixed Content-Length
            // and status 200 for every path.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Polls up to 500 times, each sleeping 20 ms of real time for background threads and advancing
     * the Android clock by 50 ms; if the condition still fails afterwards, the final assertion
     * fails the test.
     */
    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            // Picasso's dispatcher and its fade-in wait on the Android clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.call());
    }

    /**
     * Tabs are found by their visible title, not by index; if no title matches, nothing is
     * selected and the page id assertion fails.
     */
    void openApps() {
        main = TestApp.start();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(R.string.nav_apps_title).equals(tabs.getTabAt(i).getText().toString())) {
                tabs.getTabAt(i).select();
            }
        }
        TestApp.idle();
        assertEquals(Configuration.APPS_PAGE_ID, main.getCurrentPageId());
    }

    /**
     * The menu click starts AppAds work off the main thread; waiting until isRunning clears, then
     * idling, lets its results reach the UI before the caller asserts.
     */
    void renew() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_apps_renew);
        final AppAds appAds = AppAds.getInstance(main);
        waitFor(() -> !appAds.isRunning);
        TestApp.idle();
    }

    RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.list_app);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so callers
     * must idle first or this throws.
     */
    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void appsPageListsTheServedAppsWithIconsAndRenewsThem() throws Exception {
        openApps();
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.app_result).getVisibility());

        // The second click comes before the first fetch can finish, which is why it reports that a
        // run is already in progress.
        shadowOf(main).clickMenuItem(R.id.menu_apps_renew);
        assertEquals(main.getString(R.string.process_started), ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.menu_apps_renew);
        assertEquals(main.getString(R.string.process_already_running), ShadowToast.getTextOfLatestToast());
        final AppAds appAds = AppAds.getInstance(main);
        waitFor(() -> !appAds.isRunning);
        TestApp.idle();

        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Word Quiz", ((TextView) row(0).findViewById(R.id.app_title)).getText().toString());
        assertEquals("Phrasebook", ((TextView) row(1).findViewById(R.id.app_title)).getText().toString());
        // app_result is the empty-list message, visible while there are no rows and hidden once
        // apps arrive.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.app_result).getVisibility());
        waitFor(() -> ((ImageView) row(0).findViewById(R.id.app_icon)).getDrawable() != null
                && ((ImageView) row(1).findViewById(R.id.app_icon)).getDrawable() != null);
        // What the version answer says about the live controller is kept.
        assertEquals(7, main.getSharedPreferences("live_controller_preferences", Context.MODE_PRIVATE)
                .getInt("key_live_version_code", 0));

        // The same version again: nothing new.
        renew();
        // The version is unchanged, so the list is not taken again and the toast reports nothing
        // new.
        assertEquals(main.getString(R.string.no_new_apps), ShadowToast.getTextOfLatestToast());

        // Changing the list alone would not be picked up; the version bump on the next line is
        // what makes the third app arrive.
        list = "{\"apps\":[" + QUIZ + "," + PHRASES + "," + CARDS + "]}";
        version = "{\"version\":2}";
        renew();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Flash Cards", ((TextView) row(2).findViewById(R.id.app_title)).getText().toString());
    }

    @Test
    public void tappedAppsOpenTheirStorePageOrUrlAndSubmitIdeaWritesMail() throws Exception {
        openApps();
        renew();

        row(0).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.wordquiz", store.getDataString());

        row(1).findViewById(R.id.app_button).performClick();
        assertEquals("https://example.org/phrasebook", shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.submit).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }

    /**
     * Each case checks the latest toast, and the count check confirms exactly two toasts per
     * renewal: the start notice and one outcome.
     */
    @Test
    public void noNetworkServerDownAndEmptyListEachShowTheirOwnMessage() throws Exception {
        list = "{\"apps\":[]}";
        openApps();
        renew();
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.app_result).getVisibility());
        assertEquals(main.getString(R.string.process_started), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection, so the request never reaches the
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int shown = ShadowToast.shownToastCount();
        renew();
        // "Updating" and the one message.
        assertEquals(shown + 2, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Stopping the server here makes the renewal fail; stop runs again after the test.
        server.stop(0);
        shown = ShadowToast.shownToastCount();
        renew();
        assertEquals(shown + 2, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.error_occurs), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Setting the limit to 11 minutes ago clears the 10-minute wait, so the card can show even
     * right after a click.
     */
    void openWord(String text) {
        // The promoted app waits 10 minutes after the list arrives (or after a click).
        main.getSharedPreferences("app_ads_preferences", Context.MODE_PRIVATE).edit()
                .putLong("key_limit_time", System.currentTimeMillis() - 11 * 60 * 1000).commit();
        ((EditText) main.findViewById(R.id.main_search_text)).setText(text);
        TestApp.idle();
        ListView results = (ListView) main.findViewById(R.id.main_search_list);
        // Clicks the first search result, which opens the word page where the card lives.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        TestApp.idle();
    }

    @Test
    public void wordPageShowsThePromotedAppAndATapCountsAndOpensIt() throws Exception {
        openApps();
        renew();

        openWord("кот");
        View card = main.findViewById(R.id.native_ad_layout);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Word Quiz", ((TextView) card.findViewById(R.id.desc_app_title)).getText().toString());

        // A tap counts one click, opens the store page and hides the card.
        card.performClick();
        assertEquals(1, AppAds.getInstance(main).getClickEventCount("com.example.wordquiz_1"));
        assertEquals("market://details?id=com.example.wordquiz", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, card.getVisibility());

        // The card shows again only because openWord pushes the limit time back into the past.
        openWord("кошка");
        card = main.findViewById(R.id.native_ad_layout);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.findViewById(R.id.desc_app_ads_info).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(info);
        assertEquals(main.getString(R.string.app_ads_info_message),
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        // Confirming the info dialog hides the card, and the null check below shows no activity
        // was started.
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(View.GONE, card.getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
