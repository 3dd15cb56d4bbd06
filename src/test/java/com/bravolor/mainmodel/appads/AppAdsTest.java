/*
 * Exercises AppAds against a JSON app list written straight into its SharedPreferences, with no
 * download. setUp clears statics through TestApp.reset, forces two private static status flags to
 * true and fetches a fresh instance. The tests then store lists and read them back through
 * getApps, getAppsForList and getPromotedApp, and record clicks with updateClickEvent. The time
 * gate is driven by rewriting key_limit_time in the same preferences file, and network presence
 * through Robolectric's connectivity shadow.
 */
package com.bravolor.mainmodel.appads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravolor.mainmodel.TestApp;
import com.bravolor.model.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AppAds' rules over a stored list: parsing, the promoted app's limits and its click caps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAdsTest {

    Context context;
    SharedPreferences prefs;
    AppAds appAds;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // The flags are private statics, so they are set by reflection on every run; statics
        // outlive a single test in Robolectric's shared process.
        for (String flag : new String[]{"promotedAppCheckStatus", "promotedAppUpdateStatus"}) {
            Field field = AppAds.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, true);
        }
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("app_ads_preferences", Context.MODE_PRIVATE);
        // getInstance is called after reset, so each test gets an instance built on this test's
        // context.
        appAds = AppAds.getInstance(context);
    }

    static String app(String title, String extra) {
        // The title is reused as package_id and as the icon's file name. The extra text is spliced
        // in raw after the icon field, so it must begin with a comma or be empty; app("b", "")
        // ends with "icon":"b.png"}.
        return "{\"title\":\"" + title + "\",\"description\":\"d\",\"url\":\"\",\"package_id\":\"" + title
                + "\",\"icon\":\"" + title + ".png\"" + extra + "}";
    }

    void store(String... apps) {
        // commit writes synchronously, so the list is in place before the next read.
        prefs.edit().putString("key_app_date", "{\"apps\":[" + String.join(",", apps) + "]}").commit();
    }

    /**
     * Eleven minutes rather than ten leaves a minute's margin, so the time gate is open however
     * slowly the test runs.
     */
    void openWindow() {
        // As if 10 minutes had passed since the list arrived or since the last click.
        prefs.edit().putLong("key_limit_time", System.currentTimeMillis() - 11 * 60 * 1000).commit();
    }

    @Test
    public void listParsingKeepsTheAppsBeforeABrokenOneAndHidesPromotedOnlyApps() {
        assertTrue(appAds.getApps().isEmpty());

        // The fourth entry has no icon field. Only three apps come back: a, b and c, the ones
        // before that entry, while the entry itself and e after it are dropped.
        store(app("a", ",\"token_id\":\"t\",\"promote_on_desc\":1,\"promote_on_desc_order\":3,\"promote_on_desc_show_count\":4"),
                app("b", ""),
                app("c", ",\"promote_on_desc\":2"),
                "{\"title\":\"d\",\"description\":\"d\",\"url\":\"\",\"package_id\":\"d\"}",
                app("e", ""));
        List<AppItem> apps = appAds.getApps();
        assertEquals(3, apps.size());

        AppItem a = apps.get(0);
        // The icon is prefixed with the appads_assets resource and a slash.
        assertEquals(context.getString(R.string.appads_assets) + "/a.png", a.icon);
        // The token joins the title and the token_id with an underscore: "a" and "t" give "a_t".
        assertEquals("a_t", a.token());
        assertEquals(4, a.showCount);
        assertEquals(3, a.promoteOnDescOrder);
        assertTrue(a.promoteOnDesc);
        assertFalse(a.promoteOnDescOnly);

        AppItem b = apps.get(1);
        assertEquals("", b.tokenId);
        // Without the optional fields, tokenId defaults to "" and showCount to 1.
        assertEquals(1, b.showCount);
        assertFalse(b.promoteOnDesc);

        assertTrue(apps.get(2).promoteOnDesc);
        // promote_on_desc 2 sets both promoteOnDesc and promoteOnDescOnly, while 1 sets only
        // promoteOnDesc, as app a shows.
        assertTrue(apps.get(2).promoteOnDescOnly);

        List<AppItem> listed = appAds.getAppsForList();
        // c is promoted-only and left out of the list, so two remain with b second.
        assertEquals(2, listed.size());
        assertEquals("b", listed.get(1).title);
    }

    @Test
    public void promotedAppWaitsTwentyRequestsOrTenMinutesAndAClickRestartsTheWait() {
        store(app("p", ",\"promote_on_desc\":1,\"promote_on_desc_order\":2"),
                app("q", ",\"promote_on_desc\":2,\"promote_on_desc_order\":1"),
                app("r", ""));

        // The first twenty requests return null. The twenty-first returns q because its order 1
        // ranks ahead of p's 2, even though q is promoted-only.
        for (int i = 0; i < 20; i++) {
            assertNull(appAds.getPromotedApp());
        }
        AppItem first = appAds.getPromotedApp();
        assertEquals("q", first.title);

        // A click restarts the wait, so the next call is null. Once the window is backdated, p
        // comes up, since q has reached its default cap of one click.
        AppAds.updateClickEvent(first.token(), context);
        assertNull(appAds.getPromotedApp());
        openWindow();
        assertEquals("p", appAds.getPromotedApp().title);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without an active network no promoted app is offered; restoring the network brings p
        // back.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(appAds.getPromotedApp());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals("p", appAds.getPromotedApp().title);
    }

    @Test
    public void eachPromotedAppStopsAtItsClickCapThenNoneIsShown() {
        store(app("p", ",\"promote_on_desc\":1,\"promote_on_desc_order\":2,\"promote_on_desc_show_count\":2"),
                app("q", ",\"promote_on_desc\":1,\"promote_on_desc_order\":1"));

        // q comes first by order and stops after one click, its default cap. p then runs to its
        // cap of two.
        String[] expected = {"q", "p", "p"};
        for (String title : expected) {
            openWindow();
            AppItem item = appAds.getPromotedApp();
            assertEquals(title, item.title);
            AppAds.updateClickEvent(item.token(), context);
        }
        // Clicks are counted by token prefix: p with an empty token_id gives "p_".
        assertEquals(2, appAds.getClickEventCount("p_"));
        openWindow();
        assertNull(appAds.getPromotedApp());

        // A new token would start a fresh count, but only a downloaded list turns the card on again.
        store(app("p", ",\"token_id\":\"2\",\"promote_on_desc\":1"));
        openWindow();
        // The card stays off even though the new token "p_2" has no clicks yet.
        assertNull(appAds.getPromotedApp());
    }
}
