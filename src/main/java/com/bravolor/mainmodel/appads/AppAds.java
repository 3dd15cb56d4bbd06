/*
 * Keeps a cached list of promoted apps in SharedPreferences, refreshes it from two remote JSON
 * endpoints, and picks which promoted app to show. initializeAndUpdate checks elapsed time, then
 * checkVersion fetches a version number on a background task, and its result is handed to
 * checkList, which downloads the list only when the remote version is newer than the stored one.
 * getApps and the promoted-app methods read only the stored list, so they work offline once a
 * refresh has succeeded. Error counts, click counts per app and display-limit counters share one
 * preferences file, and the listener is told when a refresh starts and finishes.
 */
package com.bravolor.mainmodel.appads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.livecontroller.LiveController;
import com.bravolor.model.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a singleton through getInstance, which also loads the endpoint URLs and JSON key names
 * that every other method relies on.
 */
public class AppAds {

    public static final int NATIVE_ADD_ID = -1;

    /**
     * Outcome handed to the listener; showToast echoes the flag the caller passed to
     * initializeAndUpdate, so the listener can decide whether to show a message.
     */
    public class AppAdsResult {

        public AppAdsResultEnum result;
        public boolean showToast;

        public AppAdsResult(AppAdsResultEnum result, boolean showToast) {
            this.result = result;
            this.showToast = showToast;
        }
    }

    public enum AppAdsResultEnum {
        ERROR,
        SUCCESS,
        NO_INTERNET,
        NO_NEW_APPS
    }

    private static final int LIMIT_ERROR_COUNT = 3;

    /**
     * 180 * 60 * 1000 = 10,800,000 ms; a refresh that is not forced is skipped until this much
     * time has passed since the last recorded update.
     */
    private static final long checkTimeInterval = 180 * 60 * 1000;//3 hours
    /**
     * 300 * 60 * 1000 = 18,000,000 ms; saveErrorEvent backdates the last update by this amount,
     * which exceeds checkTimeInterval, so the next check is not delayed.
     */
    private static final long errorTimeInterval = 300 * 60 * 1000;//5 hours

    private static String assets;
    private static String versionUrl;
    private static String listUrl;
    private static AppAds instance = null;
    /**
     * JSON key names read from string resources in getInstance; they stay null until getInstance
     * has run once.
     */
    private static String C_APPS;
    private static String C_TOKENID;
    private static String C_DESC;
    private static String C_ICON;
    private static String C_PACKAGEID;
    private static String C_TITLE;
    private static String C_URL;
    private static String C_SHOW_IN_LIST;
    private static String C_PROMOTE_ON_DESC;
    private static String C_PROMOTE_ON_DESC_ORDER;
    private static String C_PROMOTE_ON_DESC_SHOW_COUNT;
    private static final String SHARED_PREFERENCES = "app_ads_preferences";
    private static final String KEY_VERSION = "key_appadds_version";
    private static final String KEY_DATA = "key_app_date";
    private static final String KEY_ERROR_COUNT = "key_error_count";
    private static final String KEY_LIMIT_COUNT = "key_limit_count";
    private static final String KEY_REQUEST_COUNT = "key_request_count";
    private static final String KEY_LIMIT_TIME = "key_limit_time";
    private static final String KEY_LAST_UPDATE_DATE = "key_last_update_date";

    /**
     * Static read-and-clear flag: true makes the next getPromotedApps rebuild its cache. It starts
     * true and is set again after each successful list load.
     */
    private static boolean promotedAppUpdateStatus = true;
    /**
     * Becomes false once every promoted app has reached its show count, so getPromotedApp returns
     * null at once until a new list is loaded.
     */
    private static boolean promotedAppCheckStatus = true;
    /**
     * Mirrors the last status passed to setRunning, so it is true from checkVersion until a result
     * is reported.
     */
    public boolean isRunning;


    /**
     * Only the first call creates the instance and reads the resources; later calls ignore their
     * context argument and reuse the first one.
     */
    public static AppAds getInstance(Context context) {
        if (instance == null) {
            instance = new AppAds(context);
            assets = context.getResources().getString(R.string.appads_assets);
            versionUrl = context.getResources().getString(R.string.appads_version_url);
            listUrl = context.getResources().getString(R.string.appads_list_url);
            C_APPS = context.getResources().getString(R.string.appads_column_apps);
            C_TOKENID = context.getResources().getString(R.string.appads_column_token_id);
            C_DESC = context.getResources().getString(R.string.appads_column_description);
            C_ICON = context.getResources().getString(R.string.appads_column_icon);
            C_PACKAGEID = context.getResources().getString(R.string.appads_column_packageid);
            C_TITLE = context.getResources().getString(R.string.appads_column_title);
            C_URL = context.getResources().getString(R.string.appads_column_url);
            C_SHOW_IN_LIST = context.getResources().getString(R.string.appads_column_show_in_list);
            C_PROMOTE_ON_DESC = context.getResources().getString(R.string.appads_column_promote_on_desc);
            C_PROMOTE_ON_DESC_ORDER = context.getResources().getString(R.string.appads_column_promote_on_desc_order);
            C_PROMOTE_ON_DESC_SHOW_COUNT = context.getResources().getString(R.string.appads_column_promote_on_desc_show_count);
        }
        return instance;
    }

    private Context context;
    /**
     * Cache of promoted apps sorted by promoteOnDescOrder, built by getPromotedApps.
     */
    private List<AppItem> appItems = null;
    private AppAdsListener listener;

    public AppAds(Context context) {
        this.context = context;
        isRunning = false;
    }

    /**
     * ******************************************
     * ******************************************
     * ************** Initialize ****************
     * ******************************************
     * ******************************************
     */

    public void initializeAndUpdate(boolean showToast) {
        // A forced call (showToast true) always passes checkDate; otherwise the network is only
        // hit after checkTimeInterval has passed.
        if (checkDate(showToast)) {
            checkVersion(showToast);
        }
    }

    private boolean checkDate(boolean showToast) {
        if (showToast)
            return true;
        else
            return (System.currentTimeMillis() - getLastUpdateDate()) > checkTimeInterval;
    }

    /**
     * ******************************************
     * ******************************************
     * *********** Get Apps For List ************
     * ******************************************
     * ******************************************
     */

    public List<AppItem> getAppsForList() {
        List<AppItem> appItems = new ArrayList<>();
        // Apps marked as promote-on-description-only (promote_on_desc value 2) are left out of the
        // list view.
        for (AppItem item : getApps()) {
            if (!item.promoteOnDescOnly) {
                appItems.add(item);
            }
        }
        return appItems;
    }

    /**
     * ******************************************
     * ******************************************
     * **************** Get Apps ****************
     * ******************************************
     * ******************************************
     */

    public List<AppItem> getApps() {
        List<AppItem> appItems = new ArrayList<>();
        String list = getAppList();
        // An empty string means no list has ever been saved, so the JSON is not parsed.
        if (list.isEmpty()) {
            return appItems;
        }

        try {
            JSONObject root = new JSONObject(list);
            JSONArray appItemsArray = root.getJSONArray(C_APPS);
            if (appItemsArray.length() > 0) {
                for (int i = 0; i < appItemsArray.length(); i++) {
                    AppItem appItem = new AppItem();
                    JSONObject app = appItemsArray.getJSONObject(i);
                    // getString throws when a key is missing, and the catch below then ends the
                    // loop, so the items parsed before the bad entry are still returned.
                    appItem.title = app.getString(C_TITLE);
                    appItem.description = app.getString(C_DESC);
                    appItem.url = app.getString(C_URL);
                    appItem.packageId = app.getString(C_PACKAGEID);
                    // The stored icon value is a relative name; it is joined to the assets base
                    // from resources with a slash.
                    appItem.icon = assets + "/" + app.getString(C_ICON);
                    appItem.tokenId = app.has(C_TOKENID) ? app.getString(C_TOKENID) : "";
                    // Without an explicit show count each promoted app may be picked until it has
                    // one recorded click.
                    appItem.showCount = app.has(C_PROMOTE_ON_DESC_SHOW_COUNT) ? app.getInt(C_PROMOTE_ON_DESC_SHOW_COUNT) : 1;
                    if (app.has(C_SHOW_IN_LIST))
                        appItem.showInList = app.getBoolean(C_SHOW_IN_LIST);
                    // The key being present is enough to promote the app; the value 2 also hides
                    // it from getAppsForList, and any other int keeps it in both places.
                    if (app.has(C_PROMOTE_ON_DESC)) {
                        appItem.promoteOnDesc = true;
                        appItem.promoteOnDescOnly = app.getInt(C_PROMOTE_ON_DESC) == 2;
                    }
                    if (app.has(C_PROMOTE_ON_DESC_ORDER))
                        appItem.promoteOnDescOrder = app.getInt(C_PROMOTE_ON_DESC_ORDER);
                    appItems.add(appItem);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appItems;
    }

    /**
     * ******************************************
     * ******************************************
     * ******** Get Promoted App Details ********
     * ******************************************
     * ******************************************
     */

    private void setPromotedAppUpdateStatus(boolean status) {
        promotedAppUpdateStatus = status;
    }

    /**
     * Reads and clears the flag in one step, so only the first caller after a list load rebuilds
     * the cache.
     */
    private boolean getPromotedAppUpdateStatus() {
        boolean b = promotedAppUpdateStatus;
        setPromotedAppUpdateStatus(false);
        return b;
    }

    private void setPromotedAppCheckStatus(boolean status) {
        promotedAppCheckStatus = status;
    }

    private boolean getPromotedAppCheckStatus() {
        return promotedAppCheckStatus;
    }

    // The promoted app is allowed once 20 requests or 10 minutes have passed since the limit was reset
    private boolean getPromotedAppLimitCheckStatus() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt(KEY_LIMIT_COUNT, 0);
        long time = sharedPreferences.getLong(KEY_LIMIT_TIME, 0);
        long now = System.currentTimeMillis();

        // First use starts the 10-minute window at the current time, so elapsed time starts at
        // zero and only the request count can unlock at first.
        if (time == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LIMIT_TIME, time = now);
            editor.apply();
        }

        boolean status = false;
        // Each call below 20 raises the stored count, so asking for a promoted app counts as a
        // request even when the answer is null. On the 21st call since a reset the count is 20 and
        // the check passes.
        if (count < 20) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_LIMIT_COUNT, ++count);
            editor.apply();
        } else {
            status = true;
        }

        // Independently of the count, 600,000 ms after the window start the check passes;
        // updateClickEvent and resetLimitParams restart this window.
        if (now - time > 10 * 60 * 1000) {
            status = true;
        }
        return status;
    }

    private List<AppItem> getPromotedApps() {
        // The cache is rebuilt when it is empty or when a new list was loaded since the last
        // rebuild; otherwise the same sorted list is reused.
        if (appItems == null || getPromotedAppUpdateStatus()) {
            appItems = new ArrayList<>();
            for (AppItem item : getApps()) {
                if (item.promoteOnDesc) {
                    appItems.add(item);
                }
            }

            // Ascending by order value; Collections.sort is stable, so apps with equal order keep
            // their JSON order.
            Collections.sort(appItems, new Comparator<AppItem>() {
                @Override
                public int compare(AppItem first, AppItem second) {
                    return Integer.compare(first.promoteOnDescOrder, second.promoteOnDescOrder);
                }
            });
        }
        return appItems;
    }

    public AppItem getPromotedApp() {
        // Once all promoted apps are used up this returns null without any network or preferences
        // access.
        if (!getPromotedAppCheckStatus()) {
            return null;
        }

        if (!Helper.isNetworkAvailable(context)) {
            return null;
        }

        // The first app in order whose recorded clicks are below its show count is the candidate;
        // later apps are never considered while it still qualifies, even if the limit check fails.
        for (AppItem item : getPromotedApps()) {
            if (getClickEventCount(item.token()) < item.showCount) {
                return getPromotedAppLimitCheckStatus() ? item : null;
            }
        }

        // Reached only when every promoted app has used up its show count, or there are none.
        setPromotedAppCheckStatus(false);
        return null;
    }

    /**
     * ******************************************
     * ******************************************
     * *************** Versioning ***************
     * ******************************************
     * ******************************************
     */

    @SuppressLint("StaticFieldLeak")
    private void checkVersion(final boolean showToast) {
        // Notifies onAppAdsStarted; the result object is ignored when the status is true.
        setRunning(true, new AppAdsResult(AppAdsResultEnum.SUCCESS, showToast));
        new AsyncTask() {
            private int version;

            @Override
            protected Integer doInBackground(Object[] params) {return fetchVersion((String[]) params);}

            // Runs on the worker thread; the returned version is -1 on any network or parse
            // failure, which checkList reports as ERROR.
            protected Integer fetchVersion(String... args) {

                if (!Helper.isNetworkAvailable(context)) {
                    // As in checkList: cancelling skips onPostExecute, so checkList(-1) does not
                    // report ERROR after NO_INTERNET.
                    cancel(true);
                    // Here the listener is called from the worker thread, not the main thread as
                    // in onPostExecute.
                    setRunning(false, new AppAdsResult(AppAdsResultEnum.NO_INTERNET, showToast));
                    return -1;
                }

                if (isCancelled())
                    return -1;

                StringBuilder str = new StringBuilder("");
                try {
                    URL url = new URL(versionUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Sends an empty User-Agent with a POST request and no body, allowing 30
                    // seconds to connect and 30 seconds to read.
                    conn.setRequestProperty("User-Agent", "");
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedReader buff = new BufferedReader(new InputStreamReader(is));
                    String line;
                    // readLine drops line breaks, so the body is joined into one string before
                    // JSON parsing.
                    while ((line = buff.readLine()) != null) {
                        str.append(line);
                    }
                    buff.close();
                    conn.disconnect();
                    try {
                        JSONObject root = new JSONObject(str.toString());
                        // A missing or non-integer version key throws JSONException and is counted
                        // as an error.
                        version = root.getInt("version");

                        Log.v("live", "live: 1");

                        if (root.has("live_controller")) {
                            JSONObject liveController = root.getJSONObject("live_controller");
                            Log.v("live", "live: 2:" + liveController);
                            // Each missing live_controller field is stored as false, null or -1,
                            // so values from an earlier response are overwritten rather than kept.
                            LiveController.setControllerStatus(context, liveController.has("status") && liveController.getBoolean("status"));
                            LiveController.setLivePackageId(context, liveController.has("package_id") ? liveController.getString("package_id") : null);
                            LiveController.setLiveVersion(context, liveController.has("version") ? liveController.getString("version") : null);
                            LiveController.setLiveVersionCode(context, liveController.has("version_code") ? liveController.getInt("version_code") : -1);
                            LiveController.setLiveUrl(context, liveController.has("url") ? liveController.getString("url") : null);
                            LiveController.setCancelable(context, liveController.has("cancelable") && liveController.getBoolean("cancelable"));
                        } else {
                            // Without a live_controller object only the status is switched off;
                            // the other stored live values are left as they were.
                            LiveController.setControllerStatus(context, false);
                            Log.v("live", "live: 3:");
                        }

                    } catch (JSONException e) {
                        // A JSONException from the live_controller part also lands here and
                        // discards a version that was already parsed.
                        version = -1;
                        saveErrorEvent();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    version = -1;
                    saveErrorEvent();
                }
                return version;
            }

            @Override
            protected void onPostExecute(Object value) {onVersionChecked((Integer) value);}

            // Runs on the main thread after a task that was not cancelled and hands the fetched
            // version to the list step.
            protected void onVersionChecked(Integer version) {
                super.onPostExecute(version);
                AppAds.this.checkList(version, showToast);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * ******************************************
     * ******************************************
     * *******************  List ****************
     * ******************************************
     * ******************************************
     */
    private void checkList(final int newVersion, final boolean showToast) {

        // Covers -1 from a failed fetch and also a server version of 0 or below; no error event is
        // recorded here because fetchVersion already did that.
        if (newVersion <= 0) {
            setRunning(false, new AppAdsResult(AppAdsResultEnum.ERROR, showToast));
            return;
        }

        // An equal or older version counts as a successful check: the error count is cleared and
        // the timestamp renewed, so the next non-forced check waits another three hours.
        if (newVersion <= getVersion()) {
            resetErrorEvent();
            saveLastUpdateDate(System.currentTimeMillis());
            setRunning(false, new AppAdsResult(AppAdsResultEnum.NO_NEW_APPS, showToast));
            return;
        }

        new AsyncTask() {
            // Starts as the new version and is set to -1 on failure; onListLoaded uses it to
            // choose between ERROR and saving.
            private int version = newVersion;

            @Override
            protected String doInBackground(Object[] params) {return fetchList((String[]) params);}

            protected String fetchList(String... args) {

                if (!Helper.isNetworkAvailable(context)) {
                    cancel(true);
                    setRunning(false, new AppAdsResult(AppAdsResultEnum.NO_INTERNET, showToast));
                    return null;
                }

                if (isCancelled())
                    return null;

                StringBuilder str = new StringBuilder("");
                try {
                    URL url = new URL(listUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "");
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    // Shorter timeouts than the version request: 3 seconds to connect and 5 to
                    // read.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedReader buff = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = buff.readLine()) != null) {
                        str.append(line);
                    }
                    buff.close();
                    conn.disconnect();
                    try {

                        JSONObject root = new JSONObject(str.toString());
                        // Only checks that the apps array exists; the result is discarded and the
                        // raw string is returned for saving.
                        root.getJSONArray(C_APPS);

                    } catch (JSONException e) {
                        saveErrorEvent();
                        version = -1;
                    }
                } catch (IOException e) {
                    // Unlike a parse failure, an I/O failure here does not increase the error
                    // count.
                    version = -1;
                }

                // The body is returned even after a failure; onListLoaded ignores it when version
                // is -1.
                return str.toString();
            }

            @Override
            protected void onPostExecute(Object value) {onListLoaded((String) value);}

            protected void onListLoaded(String list) {
                super.onPostExecute(list);
                if (version == -1) {
                    setRunning(false, new AppAdsResult(AppAdsResultEnum.ERROR, showToast));
                } else {
                    // saveData stores the list only if its apps array is not empty, but the
                    // promoted-app flags are reset and SUCCESS is reported in either case.
                    saveData(newVersion, list);
                    setPromotedAppUpdateStatus(true);
                    setPromotedAppCheckStatus(true);
                    setRunning(false, new AppAdsResult(AppAdsResultEnum.SUCCESS, showToast));
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * The single point that updates isRunning and notifies the listener, which is optional and may
     * be null.
     */
    private void setRunning(boolean status, AppAdsResult result) {
        isRunning = status;
        if (listener != null) {
            if (status) {
                listener.onAppAdsStarted();
            } else {
                listener.onAppAdsFinished(result);
            }
        }
    }

    /**
     * ******************************************
     * ******************************************
     * ************* Listener ********************
     * ******************************************
     * ******************************************
     */

    public interface AppAdsListener {
        void onAppAdsStarted();

        void onAppAdsFinished(AppAdsResult result);
    }

    public void setListener(AppAdsListener l) {
        this.listener = l;
    }

    /**
     * ******************************************
     * ******************************************
     * *************** Save Data ****************
     * ******************************************
     * ******************************************
     */
    private void saveData(int version, String list) {
        // On success the version, list and timestamp are written together, and the display limits
        // start over for the new list.
        try {
            JSONObject obj = new JSONObject(list);
            JSONArray array = obj.getJSONArray(C_APPS);
            if (array.length() > 0) {
                setVersion(version);
                saveAppList(list);
                saveLastUpdateDate(System.currentTimeMillis());

                resetLimitParams();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveAppList(String list) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_DATA, list);
        editor.apply();
    }

    private String getAppList() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_DATA, "");
    }

    /**
     * ******************************************
     * ******************************************
     * ************ Last Update Date ************
     * ******************************************
     * ******************************************
     */
    private void saveLastUpdateDate(long date) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(KEY_LAST_UPDATE_DATE, date);
        editor.apply();
    }

    private long getLastUpdateDate() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(KEY_LAST_UPDATE_DATE, 0);
    }

    /**
     * ******************************************
     * ******************************************
     * *************** Versioning ***************
     * ******************************************
     * ******************************************
     */
    private void setVersion(int version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_VERSION, version);
        // Storing a new version also clears the error count.
        editor.putInt(KEY_ERROR_COUNT, 0);
        editor.apply();
    }

    private int getVersion() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // 0 when nothing has been stored, so any positive remote version counts as newer at first.
        return sharedPreferences.getInt(KEY_VERSION, 0);
    }

    /**
     * Each failure raises the count; on the fourth in a row (count 4 > 3) the count returns to 0
     * and the last update is set to now minus five hours. checkDate then sees 5 h > 3 h and the
     * next check is not held back.
     */
    private void saveErrorEvent() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int count = sharedPreferences.getInt(KEY_ERROR_COUNT, 0);
        count++;
        if (count > LIMIT_ERROR_COUNT) {
            editor.putInt(KEY_ERROR_COUNT, 0);
            long time = System.currentTimeMillis();
            editor.putLong(KEY_LAST_UPDATE_DATE, time - errorTimeInterval);
        } else {
            editor.putInt(KEY_ERROR_COUNT, count);
        }
        editor.apply();
    }

    private void resetErrorEvent() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_ERROR_COUNT, 0);
        editor.apply();
    }

    /**
     * The saved list itself is kept, so getApps still returns it; with version 0 and date 0 the
     * next check downloads the list again.
     */
    public void resetAllData() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_ERROR_COUNT, 0);
        editor.putInt(KEY_VERSION, 0);
        editor.putLong(KEY_LAST_UPDATE_DATE, 0);
        editor.apply();
    }

    /**
     * Static so it can be called without the singleton. The token string is used directly as a
     * preferences key in the same file as the fixed keys, and the click restarts the limit window,
     * so the next promoted app needs 20 more requests or 10 more minutes.
     */
    public static void updateClickEvent(String addToken, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int count = sharedPreferences.getInt(addToken, 0);
        editor.putInt(addToken, ++count);
        editor.putInt(KEY_LIMIT_COUNT, 0);
        editor.putLong(KEY_LIMIT_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Returns 0 for a token that has never been clicked.
     */
    public int getClickEventCount(String addToken) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(addToken, 0);
    }

    /**
     * Also clears the request counter used by initializeAndUpdateEachRequest.
     */
    public void resetLimitParams() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_LIMIT_COUNT, 0);
        editor.putInt(KEY_REQUEST_COUNT, 0);
        editor.putLong(KEY_LIMIT_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * The stored count must exceed requestCount before a refresh is attempted, and the refresh is
     * still subject to checkDate. With requestCount 5, calls one to six store 1 through 6 and the
     * seventh call triggers and resets to 0, so one trigger every requestCount + 2 calls.
     */
    public void initializeAndUpdateEachRequest(int requestCount) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int count = sharedPreferences.getInt(KEY_REQUEST_COUNT, 0);
        if (count > requestCount) {
            initializeAndUpdate(false);
            editor.putInt(KEY_REQUEST_COUNT, 0);
        } else {
            editor.putInt(KEY_REQUEST_COUNT, ++count);
        }
        editor.apply();
    }
}
