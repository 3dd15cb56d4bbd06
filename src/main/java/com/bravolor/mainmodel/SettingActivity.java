/*
 * Settings screen that hosts a preference fragment, sets theme and language before the layout is
 * built, and carries out the actions the preferences trigger: clearing stored lists, showing about
 * and credits text, choosing tabs and the startup page, and backing up or restoring the database.
 * Clicks reach the activity through SettingFragment.onPreferenceTreeClick, which calls the
 * matching public method on the fragment's settingActivity field. Backup writes a gzip-compressed
 * JSON export to a fixed file on external storage and can then hand that file to DropboxApi for
 * upload. Restore reads the same file, or a file that DropboxApi downloads and passes to
 * onDownloadComplete, and imports it through DatabaseHelper. The activity and fragment share the
 * static context and activity fields. On Android 6.0 and later, backup and restore both ask for
 * storage write permission first and continue in onRequestPermissionsResult.
 */
package com.bravolor.mainmodel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.TabVisibilityManager;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DropboxApi;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.LanguageContextWrapper;
import com.bravolor.mainmodel.helper.LanguageManager;
import com.bravolor.mainmodel.others.ProgressDialogFragment;
import com.bravolor.model.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DropboxApi.Callback so that a file downloaded for restore comes back through
 * onDownloadComplete.
 */
public class SettingActivity extends AppCompatActivity implements DropboxApi.Callback{
    /**
     * The order matters. The backup and restore dialogs turn the tapped row index into a value
     * with values()[which], so row 0 is FILE and row 1 is DROPBOX. Neither dialog ever offers
     * GDRIVE.
     */
    private enum BACKUP_TYPE {FILE, DROPBOX, GDRIVE}

    private Toolbar toolbar;
    SettingFragment settingFragment;

    DropboxApi dropboxApi;
    /**
     * Set from the chosen dialog row before any permission request, so the value is still there
     * when onRequestPermissionsResult resumes the action.
     */
    BACKUP_TYPE backupType, restoreType;
    View rootView;

    /**
     * Static so that the static nested SettingFragment can reach them. onCreate sets both to this
     * activity, and the fragment later replaces context with the activity's base context.
     */
    public static Context context;
    public static SettingActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The theme is chosen before setContentView so the layout inflates with the night or day
        // theme.
        if (Configuration.isNightModeEnabled(getApplicationContext())) {
            Configuration.setTheme(true, SettingActivity.this);
        } else {
            Configuration.setTheme(false, SettingActivity.this);
        }

        Log.v("setting", "setting: onCreate");

        setContentView(R.layout.activity_setting);

        rootView = findViewById(R.id.root_view);

        // Read once for each creation. SettingFragment.updateExportSummary uses it to pick a
        // 12-hour or 24-hour pattern for the last backup time.
        is24HourFormat = DateFormat.is24HourFormat(this);

        activity = SettingActivity.this;

        context = this;

        toolbar=(Toolbar)findViewById(R.id.setting_toolbar);
        setSupportActionBar(toolbar);
        // The label the system gives the activity is in the device language, not the chosen one.
        setTitle(R.string.app_name);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Resets the five key_up_* flags to false each time the screen is created. Each clear
        // action sets its own flag back to true once its delete succeeds.
        setContentUpdate("key_up_book", false);
        setContentUpdate("key_up_book_itm", false);
        setContentUpdate("key_up_fav", false);
        setContentUpdate("key_up_note", false);
        setContentUpdate("key_up_his", false);

        // Only paints the toolbar at creation. A later color change is handled in
        // onSharedPreferenceChanged, which repaints the toolbar at once.
        toolbar.setBackgroundColor(Configuration.getPrimaryColor(this));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            Window window = getWindow();
            // On Lollipop and later, setStatusBarColor only takes effect when the window draws the
            // system bar background and is not translucent, so both flags are set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(Configuration.getPrimaryDarkColor(this));
        }
        fixColorPicker();

        // The fragment gets the activity through a field rather than through arguments. It checks
        // the field for null before every click action, and on Jelly Bean and older it also sets
        // the field again in its own onCreate.
        settingFragment = SettingFragment.newInstance();
        settingFragment.settingActivity = this;
        getFragmentManager().beginTransaction().replace(R.id.content_frame, settingFragment).commit();

        // DropboxApi keeps the activity and callback in static fields, so they are assigned before
        // the instance is built and point at the settings screen created most recently.
        DropboxApi.activity = this;
        DropboxApi.mCallback = this;

        dropboxApi = new DropboxApi();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        LanguageManager.init(newBase);
        super.attachBaseContext(LanguageContextWrapper.wrap(newBase, LanguageManager.getLanguage(newBase)));
    }

    /**
     * A stored primary color of 0 counts as unset, because 0 is also what getInt returns when the
     * key is missing. The default is the primarycolors entry at index defaultcolorindex, parsed
     * with Color.parseColor. If that index is past the end of the array, dark gray is stored
     * instead. Example: in a three-item array, index 2 picks the third entry, while index 3 falls
     * back to dark gray.
     */
    private void fixColorPicker(){
        SharedPreferences prefS = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefS.edit();
        String primaryColorKey = getResources().getString(R.string.key_primary_color);
        int color=prefS.getInt(primaryColorKey, 0);
        if(color==0){
            int defaultColorIndex = Integer.parseInt(getResources().getString(R.string.defaultcolorindex));
            String[] array=getResources().getStringArray(R.array.primarycolors);
            int def;
            try{
                def=Color.parseColor(array[defaultColorIndex]);
            }
            catch(java.lang.ArrayIndexOutOfBoundsException  e){
                def=Color.DKGRAY;
            }
            editor.putInt(primaryColorKey,def);
            editor.apply();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static boolean is24HourFormat = false;
    /**
     * Preference screen built from prefs_new. It forwards clicks to the activity, removes entries
     * for hidden pages and unsupported features, fills summaries, and while resumed listens for
     * preference changes so it can mark the main screen for recreation.
     */
    public static class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

        /**
         * Null until the activity sets it, or until onCreate sets it on Jelly Bean and older.
         * Every click action checks it before use.
         */
        SettingActivity settingActivity;

        /**
         * Kept as fields so that the backup summary task, startBackup, revokeDropboxToken and
         * updateExportSummary can change titles and summaries after the screen is built.
         */
        Preference backupPreference;
        Preference restorePreference;
        Preference dropboxUnlinkPreference;


        public static SettingFragment newInstance(){
            return new SettingFragment();
        }

        @Override
        public  boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference){
            // Uses the static context, which onCreate sets to the activity's base context, so the
            // key strings come from the same resources used to build the screen.
            final Resources res = context.getResources();

            if(preference.getKey().contentEquals(res.getString(R.string.key_history_clear))){
                if(settingActivity!=null)
                    settingActivity.clearHistory();
            }

            if(preference.getKey().contentEquals(res.getString(R.string.key_favorite_list_clear))){
                if(settingActivity!=null)
                    settingActivity.clearFavorite();
            }

            if(preference.getKey().contentEquals(res.getString(R.string.key_note_clear))){
                if(settingActivity!=null)
                    settingActivity.clearNote();
            }

            if(preference.getKey().contentEquals(res.getString(R.string.key_bookmark_items_clear))){
                if(settingActivity!=null)
                    settingActivity.clearBookmarkItems();
            }

            if(preference.getKey().contentEquals(res.getString(R.string.key_bookmarks_clear))){
                if(settingActivity!=null)
                    settingActivity.clearBookmarks();
            }

            if(preference.getKey().contentEquals(res.getString(R.string.key_contact))){
                if(settingActivity!=null)
                    Helper.contact(settingActivity,"Settings");
            }
            // about
            if(preference.getKey().contentEquals(res.getString(R.string.key_about))){
                if(settingActivity!=null)
                    settingActivity.about();
            }
            //credits
            if(preference.getKey().contentEquals(res.getString(R.string.key_credits))){
                if(settingActivity!=null)
                    settingActivity.credits();
            }

            // rate
            if(preference.getKey().contentEquals(res.getString(R.string.key_rate))){
                if(settingActivity!=null) {
                    Helper.rateApp(settingActivity);
                    Helper.trackEvent("Settings","rate","");
                }
            }

            if(preference.getKey().contentEquals(res.getString(R.string.key_backup))){
                if(settingActivity!=null)
                    settingActivity.backup();
            }

            if(preference.getKey().contentEquals(res.getString(R.string.key_restore))){
                if(settingActivity!=null)
                    settingActivity.restore();
            }

            if(preference.getKey().contentEquals(res.getString(R.string.key_dropbox_unlink))){
                if(settingActivity!=null) {
                    Helper.trackEvent("Settings","Revoke","Dbox");
                    settingActivity.revokeDropboxToken();
                }
            }

            if(preference.getKey().contentEquals(res.getString(R.string.key_tab_visibility))){
                if(settingActivity!=null) {
                    Helper.trackEvent("Settings","TabVisibility","show");
                    settingActivity.tabsVisibility();
                }
            }

            if(preference.getKey().contentEquals(res.getString(R.string.key_night_mode))){

            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
                ListView list = (ListView) view.findViewById(android.R.id.list);
                if(list!=null){
                }
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // On Jelly Bean and older, the static fields and the DropboxApi links are set again
            // here from the hosting activity.
            if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN) {
                activity = (SettingActivity) getActivity();
                context = getActivity();
                this.settingActivity = (SettingActivity) getActivity();
                DropboxApi.activity=(AppCompatActivity) getActivity();
                DropboxApi.mCallback=(SettingActivity) getActivity();
            }
                addPreferencesFromResource(R.xml.prefs_new);

            // Default values come from the prefs resource, not from prefs_new. Because readAgain
            // is false, they are applied only the first time defaults are set for the app.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.prefs, false);
            // Fills the summary of every leaf preference before any entries are removed below.
            initSummary(getPreferenceScreen());

            // Replaces the static context with the activity's base context, which
            // attachBaseContext wrapped in the chosen language.
            context = getActivity().getBaseContext();

            final Resources res = context.getResources();

            backupPreference = findPreference(res.getString(R.string.key_backup));
            restorePreference = findPreference(res.getString(R.string.key_restore));
            dropboxUnlinkPreference = findPreference(res.getString(R.string.key_dropbox_unlink));

            // Changing the description position only marks the main screen for recreation.
            // Returning true lets the new value be saved.
            ListPreference descPosPref = (ListPreference) findPreference(res.getString(R.string.key_desc_pos_type));
            descPosPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Configuration.setActivityRecreate(activity,true);
                    return true;
                }
            });

            // Both list preferences get their entries from runtime data rather than from the XML.
            initDefaultStartupPagePreference();

            initLanguagePreference();

            // Needs dropboxUnlinkPreference, so it must run after the findPreference calls above.
            UpdateDropboxLinkStatePreference();

            // Clear actions for pages the user has hidden are removed from category_2. Bookmarks
            // have two such actions; the other pages have one each.
            if(!Configuration.getPageVisibility(context,Configuration.BOOKMARK_PAGE_ID)){
                Preference bookmarkClearPref = getPreferenceManager().findPreference(res.getString(R.string.key_bookmarks_clear));
                Preference bookmarkItemClearPref = getPreferenceManager().findPreference(res.getString(R.string.key_bookmark_items_clear));

                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("category_2");
                preferenceCategory.removePreference(bookmarkClearPref);
                preferenceCategory.removePreference(bookmarkItemClearPref);
            }

            if(!Configuration.getPageVisibility(context,Configuration.FAVORITE_PAGE_ID)){
                Preference favClearPref = getPreferenceManager().findPreference(res.getString(R.string.key_favorite_list_clear));

                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("category_2");
                preferenceCategory.removePreference(favClearPref);
            }

            if(!Configuration.getPageVisibility(context,Configuration.NOTE_PAGE_ID)){
                Preference noteClearPref = getPreferenceManager().findPreference(res.getString(R.string.key_note_clear));

                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("category_2");
                preferenceCategory.removePreference(noteClearPref);
            }

            if(!Configuration.getPageVisibility(context,Configuration.HISTORY_PAGE_ID)){
                Preference historyClearPref = getPreferenceManager().findPreference(res.getString(R.string.key_history_clear));

                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("category_2");
                preferenceCategory.removePreference(historyClearPref);
            }

            // When isSupportHistoryCategoryV2 is false, the whole category_2 group is removed,
            // including whatever survived the removals above.
            if(!Configuration.isSupportHistoryCategoryV2(context)) {
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("main_preference_screen");
                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("category_2");
                preferenceScreen.removePreference(preferenceCategory);
            }

            // Without backup support the backup category is removed. Otherwise the saved backup
            // file is read off the UI thread to fill in the backup summary.
            if(!Configuration.isSupportBackup(context)){
                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("category_backup");
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("main_preference_screen");
                preferenceScreen.removePreference(preferenceCategory);
            }
            else{
                // init backup summary
                new AsyncTask<String, String, Integer>() {

                    @Override
                    protected Integer doInBackground(String... strings) {
                        // This is the path startBackup writes and startRestore reads by default:
                        // the external storage root, then BACKUP_FILE, then the package name with
                        // a .backup suffix.
                        final File backupFile = new File(Environment.getExternalStorageDirectory(), Configuration.BACKUP_FILE+File.separator+context.getPackageName()+".backup");
                        try {
                            GZIPInputStream gis = new GZIPInputStream(new BufferedInputStream(new FileInputStream(backupFile)));
                            BufferedReader r = new BufferedReader(new InputStreamReader(gis));
                            String json;
                            try {
                                // Only the first line is read. The backup holds one compact
                                // JSONObject.toString() output, and org.json escapes newlines
                                // inside strings, so the whole object sits on one line.
                                json = r.readLine();
                            } finally {
                                r.close();
                            }

                            final JSONObject exportJson=new JSONObject(json);
                            // The export version is stored before the summary is shown.
                            if(exportJson.has("version")) {
                                int exportVersion = exportJson.getInt("version");
                                Configuration.setExportVersion(context, exportVersion);
                            }

                            // Preference views may only be changed on the UI thread, so the
                            // summary update is posted there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // With updateTitle false, updateExportSummary also
                                        // compares the backup with the current data to choose the
                                        // title.
                                        updateExportSummary(exportJson,backupFile.getAbsolutePath(),false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });


                        } catch (IOException e) {
                            // An IOException, such as a missing or unreadable file, marks backup
                            // as not available. A JSONException below is only logged and leaves
                            // the title unchanged.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backupPreference.setTitle(Html.fromHtml(context.getResources().getString(R.string.preference_backup_not_available)));
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }
                }.execute("");
            }

        }

        /**
         * With no languages, the preference is removed. Otherwise the entries are the languages in
         * LanguageManager order plus one final help entry whose value is -1. For two languages the
         * arrays have three slots: indices 0 and 1 hold the languages and index 2 holds the help
         * entry. The current language is selected and shown as the summary only if it is in the
         * list; the match uses LanguageManager.Language equality on an object built from just its
         * id.
         */
        private void initLanguagePreference() {
            ListPreference languagePreference = (ListPreference) findPreference(getString(R.string.key_language));
            if (LanguageManager.getLanguages().size() == 0) {
                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("category_1");
                preferenceCategory.removePreference(languagePreference);
            } else {
                String[] titles = new String[LanguageManager.getLanguages().size() + 1];
                String[] ids = new String[LanguageManager.getLanguages().size() + 1];
                for (int i = 0; i < LanguageManager.getLanguages().size(); i++) {
                    LanguageManager.Language language = LanguageManager.getLanguages().get(i);
                    titles[i] = language.title;
                    ids[i] = language.id;
                }
                titles[titles.length - 1] = getString(R.string.preference_translation_help);
                ids[ids.length - 1] = "-1";

                languagePreference.setEntries(titles);
                languagePreference.setEntryValues(ids);
                String languageId = LanguageManager.getLanguage(context);
                if (LanguageManager.getLanguages().contains(new LanguageManager.Language(languageId))) {
                    languagePreference.setValue(languageId);
                    int index = LanguageManager.getLanguages().indexOf(new LanguageManager.Language(languageId));
                    languagePreference.setSummary(LanguageManager.getLanguages().get(index).title);
                }
                languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean result = true;
                        String languageId = String.valueOf(newValue);
                        Log.v("languageManager", "onChange: " + languageId);
                        // Choosing the help entry opens the translation site and returns false, so
                        // -1 is never saved and the previous language stays selected.
                        if (languageId.equals("-1")) {
                            openTranslationSite();
                            result = false;
                        } else {
                            // The new language is stored before recreate, so attachBaseContext
                            // picks it up on the new instance. The main screen is also marked for
                            // recreation.
                            LanguageManager.setLanguage(context, languageId);
                            Configuration.setActivityRecreate(activity,true);
                            settingActivity.recreate();
                        }
                        return result;
                    }
                });
            }
        }

        private void openTranslationSite() {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://translate.app.example")));
        }

        /**
         * Builds the startup page choices from the pages that are visible right now. Search and
         * apps are always offered; the other pages only when Configuration reports them visible.
         * Each value is a string that the change listener parses into the page id passed to
         * Configuration.setDefaultStartPage. tabsVisibility calls this again after the tab choices
         * are saved, so the list follows the visible pages.
         */
        private void initDefaultStartupPagePreference() {
            ListPreference startupPagePreference = (ListPreference) findPreference(getString(R.string.key_startup_page));

            List<String> titles = new ArrayList<>();
            List<String> values = new ArrayList<>();

            if (Configuration.getPageVisibility(context,Configuration.ID_HOME_PAGE_ID)) {
                titles.add(getString(R.string.nav_home_title));
                values.add("9");
            }

            titles.add(getString(R.string.nav_search_title));
            values.add("1");

            if (Configuration.getPageVisibility(context,Configuration.FAVORITE_PAGE_ID)) {
                titles.add(getString(R.string.nav_favorite_title));
                values.add("3");
            }

            if (Configuration.getPageVisibility(context,Configuration.BOOKMARK_PAGE_ID)) {
                titles.add(getString(R.string.nav_bookmark_title));
                values.add("5");
            }

            if (Configuration.getPageVisibility(context,Configuration.NOTE_PAGE_ID)) {
                titles.add(getString(R.string.nav_note_title));
                values.add("8");
            }

            if (Configuration.getPageVisibility(context,Configuration.HISTORY_PAGE_ID)) {
                titles.add(getString(R.string.nav_history_title));
                values.add("2");
            }


            titles.add(getString(R.string.nav_apps_title));
            values.add("7");

            String[] titleArray = new String[titles.size()];
            String[] valueArray = new String[values.size()];

            for (int i = 0; i < titles.size(); i++) {
                titleArray[i] = titles.get(i);
            }

            for (int i = 0; i < values.size(); i++) {
                valueArray[i] = values.get(i);
            }

            if (titleArray.length == valueArray.length) {
                startupPagePreference.setEntries(titleArray);
                startupPagePreference.setEntryValues(valueArray);

                // If the saved start page is not among the values, setValue still stores it but
                // getEntry returns null, which leaves the summary empty.
                startupPagePreference.setDefaultValue("" + Configuration.getDefaultStartPage(context));
                startupPagePreference.setValue("" + Configuration.getDefaultStartPage(context));
                startupPagePreference.setSummary(startupPagePreference.getEntry());
            }

            startupPagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A value that does not parse as an integer falls back to the home page id.
                    // Returning true also lets the ListPreference save the string value.
                    int pageId = Configuration.ID_HOME_PAGE_ID;
                    try {
                        pageId = Integer.valueOf((String) newValue);
                    } catch (Exception e) {
                    }
                    Configuration.setDefaultStartPage(context, pageId);
                    return true;
                }
            });
        }

        /**
         * Tints, with the primary color, the icons of preferences that sit directly inside a
         * top-level PreferenceCategory. Preferences at the top level, or deeper inside nested
         * groups, are not touched.
         */
        private void updatePreferenceIconsColor(){
            int primaryColor = Configuration.getPrimaryColor(getActivity());

            for(int i = 0; i<getPreferenceScreen().getPreferenceCount(); i++){
                Preference controlPreference=getPreferenceScreen().getPreference(i);
                if(controlPreference != null && controlPreference instanceof PreferenceCategory ){
                    PreferenceCategory preferenceCategory = (PreferenceCategory) controlPreference;
                    for(int j = 0; j<preferenceCategory.getPreferenceCount(); j++) {
                        if(preferenceCategory.getPreference(j).getIcon() != null)
                            preferenceCategory.getPreference(j).getIcon().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }

            }

        }

        /**
         * Enables the unlink action only while DropboxApi reports a stored token. Called from
         * onCreate and again from the activity's onResume.
         */
        public void UpdateDropboxLinkStatePreference(){
            if(DropboxApi.tokenExists()) {
                dropboxUnlinkPreference.setSummary(R.string.preference_dropbox_state_linked);
                dropboxUnlinkPreference.setEnabled(true);
            }
            else {
                dropboxUnlinkPreference.setSummary(R.string.preference_dropbox_state_unlinked);
                dropboxUnlinkPreference.setEnabled(false);
            }
        }

        /**
         * Builds an HTML summary for the backup preference from an export object. It shows the
         * version divided by ten (version 12 shows as 1.2), the backup time, a count for each list
         * present and the file path in bold. With updateTitle true, as after a fresh backup, the
         * title is the plain backup title. With updateTitle false, it exports the current database
         * and shows the backup-available title only when the current data has at least one entry
         * and its text differs from the backup.
         */
        public void updateExportSummary(JSONObject data,String absolutePath,boolean updateTitle) throws JSONException {
            String summary="";
            if(data.has("version")){
                int version = data.getInt("version");
                summary = context.getResources().getString(R.string.preference_backup_version)+(version/10f);
            }

            if(data.has("timestamp")) {
                long backupTimestamp = data.getLong("timestamp");
                Date backupDate = new Date(backupTimestamp);
                Calendar calendat = Calendar.getInstance();
                calendat.setTime(backupDate);

                // Example: a backup at 15:07 on 5 March shows as 05 march 03:07 pm in 12-hour mode
                // and as 05 march 15:07 in 24-hour mode, because the formatted text is lowercased.
                String pattern = "dd MMMM hh:mm a";
                if(is24HourFormat)
                    pattern = "dd MMMM HH:mm";

                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
                summary+="<br/>"+ context.getResources().getString(R.string.preference_backup_last_backup)+dateFormat.format(calendat.getTime()).toLowerCase();
            }

            String data_summary="";

            if(data.has("favority")){
                JSONArray array = data.getJSONArray("favority");
                // A comma and space go in front of a count only after the first one. With three
                // favorites and one note, the line is the favorites label plus 3, then a comma and
                // space, then the notes label plus 1.
                data_summary+=(data_summary.isEmpty()?"":", ")+context.getResources().getString(R.string.preference_backup_favorities)+array.length();
            }

            if(data.has("note")){
                JSONArray array = data.getJSONArray("note");
                data_summary+=(data_summary.isEmpty()?"":", ")+context.getResources().getString(R.string.preference_backup_notes)+array.length();
            }

            if(data.has("history")){
                JSONArray array = data.getJSONArray("history");
                data_summary+=(data_summary.isEmpty()?"":", ")+context.getResources().getString(R.string.preference_backup_history_list)+array.length();
            }

            if(data.has("bookmark")){
                JSONArray array = data.getJSONArray("bookmark");
                data_summary+=(data_summary.isEmpty()?"":", ")+context.getResources().getString(R.string.preference_backup_bookmarks)+array.length();
            }

            // The counts line is added only when at least one list key is present, so no empty
            // line break appears.
            summary+=(data_summary.isEmpty()?"":"<br/>"+data_summary);
            summary+="<br/>"+ context.getResources().getString(R.string.preference_backup_backup_file)+"<b>"+absolutePath+"</b>";

            backupPreference.setSummary(Html.fromHtml(summary));

            if(updateTitle){
                backupPreference.setTitle(Html.fromHtml(context.getResources().getString(R.string.preference_backup)));
            }
            else {
                JSONObject currentExportJson = DatabaseHelper.newInstance(context, null).exportData(updateTitle);
                JSONObject currentJson = new JSONObject(currentExportJson.toString());
                // Removes version and timestamp from the backup object before its text is compared
                // below. This changes the object the caller passed in.
                data.remove("version");
                data.remove("timestamp");

                // count only has to tell empty from non-empty, so each later list is added only
                // while count is still 0. For example, 4 favorites stop the sum at 4 without
                // reading the other lists.
                int count = 0;
                if (currentJson.has("favority")) {
                    JSONArray array = currentJson.getJSONArray("favority");
                    count += array.length();
                }

                if (count == 0 && currentJson.has("note")) {
                    JSONArray array = currentJson.getJSONArray("note");
                    count += array.length();
                }

                if (count == 0 && currentJson.has("history")) {
                    JSONArray array = currentJson.getJSONArray("history");
                    count += array.length();
                }

                if (count == 0 && currentJson.has("bookmark")) {
                    JSONArray array = currentJson.getJSONArray("bookmark");
                    count += array.length();
                }

                // The comparison is on toString output, so it depends on both objects listing the
                // same keys in the same order with the same values.
                if (count != 0 && !currentJson.toString().equals(data.toString())) {
                    backupPreference.setTitle(Html.fromHtml(context.getResources().getString(R.string.preference_backup_available)));
                } else {
                    backupPreference.setTitle(Html.fromHtml(context.getResources().getString(R.string.preference_backup)));
                }
            }
        }

        /**
         * Walks preference groups recursively and fills the summary of each leaf. The groups
         * themselves get no summary.
         */
        private void initSummary(Preference p){
            if(p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for(int i=0;i<pGrp.getPreferenceCount();i++) {
                    initSummary(pGrp.getPreference(i));
                }
            }
            else {
                updatePrefSummary(p);
            }

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if(key.contentEquals(settingActivity.getResources().getString(R.string.key_night_mode))){
                Configuration.setNightModeChanged(true,settingActivity);
                if(Configuration.isNightModeEnabled(settingActivity)) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    Helper.trackEvent("Settings","Nightmode","yes");
                }
                else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    Helper.trackEvent("Settings","Nightmode","no");
                }
                // Recreating applies the new night mode to this screen right away.
                settingActivity.recreate();
            }

            if(key.contentEquals(settingActivity.getResources().getString(R.string.key_show_pages_on_navbar)))
                Configuration.setActivityRecreate(activity,true);

            if(key.contentEquals(settingActivity.getResources().getString(R.string.key_search_in_clipboard)))
                Configuration.setActivityRecreate(activity,true);

            if(key.contentEquals(settingActivity.getResources().getString(R.string.key_show_tab)))
                Configuration.setActivityRecreate(activity,true);

            // The primary color is read straight from the changed value, with black as the
            // fallback, and the toolbar is repainted. Jelly Bean and newer use setBackground;
            // older releases use setBackgroundDrawable.
            if(key.contentEquals("key_primary_color")) {
                if(settingActivity!=null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        settingActivity.toolbar.setBackgroundDrawable(new ColorDrawable(sharedPreferences.getInt(key, Color.BLACK)));
                    else
                        settingActivity.toolbar.setBackground(new ColorDrawable(sharedPreferences.getInt(key, Color.BLACK)));
                }
                // Both last colors are set to -1 before getPrimaryDarkColor is called below, so
                // that call runs after the reset.
                Configuration.lastPrimaryColor =-1;
                Configuration.lastPrimaryDarkColor=-1;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && settingActivity!=null)
                    settingActivity.getWindow().setStatusBarColor(Configuration.getPrimaryDarkColor(settingActivity));

                Configuration.setActivityRecreate(activity,true);
            }

            Configuration.setSharedDataChanged(activity, true);

            // findPreference returns null for keys that are not on this screen, such as the
            // key_up_* flags. updatePrefSummary then does nothing, because instanceof is false for
            // null.
            Preference pref = findPreference(key);
            updatePrefSummary(pref);

        }

        @Override
        public void onPause() {
            // The listener is registered in onResume and removed here, so changes made while the
            // screen is paused are not handled.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        /**
         * List preferences show the chosen entry. Edit-text preferences whose title contains
         * assword show asterisks instead of their text. Multi-select preferences list the selected
         * entries in entry-value order, joined by a semicolon and a newline; with nothing
         * selected, the do-nothing string is shown. Example: with entries A, B and C, and B and C
         * selected, the summary shows B and C on separate lines, the first ending in a semicolon.
         */
        private void updatePrefSummary(Preference p) {
            if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                p.setSummary(listPref.getEntry());
            }
            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                    // for password
                    if (p.getTitle().toString().contains("assword"))
                        p.setSummary("******");
                    else
                        // for other
                        p.setSummary(editTextPref.getText());
            }
            if (p instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectPref = (MultiSelectListPreference) p;
                Set<String> set = multiSelectPref.getValues();
                // The selected set is copied into a list only for the contains lookups. The order
                // of the summary comes from the entry-values loop below.
                ArrayList<String> list = new ArrayList<String>();
                for(String element : set) {
                    list.add(element);
                }

                String summary="";
                for(int i=0;i<multiSelectPref.getEntryValues().length;i++){
                    if(list.contains(multiSelectPref.getEntryValues()[i]))
                        summary+=(summary.equals("")?"":";\n")+multiSelectPref.getEntries()[i];
                }
                p.setSummary(summary.isEmpty()?getActivity().getResources().getString(R.string.preference_volume_buttons_do_nothing):summary);
            }

        }

    }

    /**
     * Asks for confirmation, then clears history off the UI thread. Any result above -1 counts as
     * success, including 0 rows, and sets key_up_his; -1 shows the failure message. The other
     * clear methods below follow the same pattern, each with its own table, event and flag.
     */
    public void clearHistory() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final DatabaseHelper databaseHelper = DatabaseHelper.newInstance(getApplicationContext(), null);
                        new AsyncTask<String, Void, String>() {
                            private long clearedCount;

                            @Override
                            protected String doInBackground(String... names) {
                                clearedCount = databaseHelper.clearHistory();

                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int resId = R.string.preference_text_clear_alert_result_unsuccess;

                                if (clearedCount > -1) {
                                    Helper.trackEvent("Settings","clearH","");
                                    resId = R.string.preference_text_clear_history_alert_result_success;
                                    setContentUpdate("key_up_his", true);
                                }

                                // The snackbar action has an empty handler, so tapping it only
                                // dismisses the snackbar.
                                Snackbar.make(rootView, resId, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();

                            }
                        }.execute("");

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.preference_text_clear_history_alert_text).setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Same confirm-then-clear flow as clearHistory. The success flag here is key_up_fav.
     */
    public void clearFavorite() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final DatabaseHelper databaseHelper = DatabaseHelper.newInstance(getApplicationContext(), null);
                            new AsyncTask<String, Void, String>() {
                            private long clearedCount;

                            @Override
                            protected String doInBackground(String... names) {
                                clearedCount = databaseHelper.clearFavorities();
                                // The saved favorite list position is cleared in the same
                                // background call as the favorites.
                                Configuration.clearFavoriteListPosition(context);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int resId = R.string.preference_text_clear_alert_result_unsuccess;

                                if (clearedCount > -1) {
                                    Helper.trackEvent("Settings","clearFav","");
                                    resId = R.string.preference_text_clear_favorite_alert_result_success;
                                    setContentUpdate("key_up_fav", true);
                                }

                                Snackbar.make(rootView, resId, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();

                            }
                        }.execute("");

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.preference_text_clear_favorite_alert_text).setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();

    }

    /**
     * Same confirm-then-clear flow as clearHistory. The success flag here is key_up_note.
     */
    public void clearNote() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final DatabaseHelper databaseHelper = DatabaseHelper.newInstance(getApplicationContext(), null);
                        new AsyncTask<String, Void, String>() {
                            private long clearedCount;

                            @Override
                            protected String doInBackground(String... names) {
                                clearedCount = databaseHelper.clearNotes();

                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int resId = R.string.preference_text_clear_alert_result_unsuccess;

                                if (clearedCount > -1) {
                                    Helper.trackEvent("Settings","clearNote","");
                                    resId = R.string.preference_text_clear_note_alert_result_success;
                                    setContentUpdate("key_up_note", true);
                                }

                                Snackbar.make(rootView, resId, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();

                            }
                        }.execute("");

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.preference_text_clear_note_alert_text).setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();

    }

    /**
     * Same confirm-then-clear flow as clearHistory. The success flag here is key_up_book.
     */
    public void clearBookmarks() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final DatabaseHelper databaseHelper = DatabaseHelper.newInstance(getApplicationContext(), null);
                        new AsyncTask<String, Void, String>() {
                            private long clearedCount;

                            @Override
                            protected String doInBackground(String... names) {
                                clearedCount = databaseHelper.clearBookmarks();

                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int resId = R.string.preference_text_clear_alert_result_unsuccess;

                                if (clearedCount > -1){
                                    Helper.trackEvent("Settings","clearBm","");
                                    resId = R.string.preference_text_clear_bookmark_alert_result_success;
                                    setContentUpdate("key_up_book", true);
                                }

                                Snackbar.make(rootView, resId, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();

                            }
                        }.execute("");

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.preference_text_clear_bookmark_alert_text).setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();

    }

    /**
     * Writes one boolean to the default shared preferences with apply, so the in-memory value
     * changes at once while the disk write happens later. Used for the key_up_* flags: onCreate
     * resets them to false, and a successful clear sets its own flag to true.
     */
    public void setContentUpdate(String key,boolean value){
        SharedPreferences prefS = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor shrEditor=prefS.edit();
        shrEditor.putBoolean(key, value);
        shrEditor.apply();
    }

    /**
     * Same confirm-then-clear flow as clearHistory. The success flag here is key_up_book_itm, and
     * the event is tracked after the flag is set.
     */
    public void clearBookmarkItems() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final DatabaseHelper databaseHelper = DatabaseHelper.newInstance(getApplicationContext(), null);
                        new AsyncTask<String, Void, String>() {
                            private long clearedCount;

                            @Override
                            protected String doInBackground(String... names) {
                                clearedCount = databaseHelper.clearBookmarkItems();

                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int resId = R.string.preference_text_clear_alert_result_unsuccess;

                                if (clearedCount > -1){
                                    resId = R.string.preference_text_clear_bookmark_item_alert_result_success;
                                    setContentUpdate("key_up_book_itm", true);
                                    Helper.trackEvent("Settings","clearBI","");
                                }

                                Snackbar.make(rootView, resId, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();

                            }
                        }.execute("");

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.preference_text_clear_bookmark_item_alert_text).setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();


    }

    /**
     * Shows the credits text as HTML in a dialog. The message view exists only after show(), so
     * its movement method is set afterwards to make the HTML links clickable.
     */
    public void credits() {
        // track
        Helper.trackEvent("Settings","credits","");
        // credit text
        String creditsText = getResources().getString(R.string.credits);

        SpannableString s = new SpannableString(creditsText);
        Linkify.addLinks(s, Linkify.ALL);

        AlertDialog alertDialog = new AlertDialog
                .Builder(this)
                .setMessage(Html.fromHtml(creditsText)).create();
        alertDialog.show();

        if (alertDialog.findViewById(android.R.id.message) != null)
            ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same as credits but for the about text. The event is tracked after the dialog is shown.
     */
    public void about() {
        // about text
        String aboutText = getResources().getString(R.string.about);
        SpannableString s = new SpannableString(aboutText);
        Linkify.addLinks(s, Linkify.ALL);

        AlertDialog alertDialog = new AlertDialog
                .Builder(this)
                .setMessage(Html.fromHtml(aboutText))
                .create();
        alertDialog.show();

        if (alertDialog.findViewById(android.R.id.message) != null)
            ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        Helper.trackEvent("Settings","about","");


    }

    @Override
    protected void onResume(){
        Log.v("setting","setting: onResume");
        dropboxApi.onResume();
        settingFragment.UpdateDropboxLinkStatePreference();
        super.onResume();
    }

    /**
     * Offers file backup and, when Configuration allows it, Dropbox backup. The tapped row becomes
     * backupType. On Android 6.0 and later without storage write permission, the permission is
     * requested with code 1990 and onRequestPermissionsResult calls startBackup once it is
     * granted; otherwise startBackup runs at once.
     */
    public void backup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.preference_backup_dialog_title);
        List<String> options=new ArrayList<>();
        options.add(getString(R.string.preference_backup_dialog_items_file));
        if(Configuration.isSupportDropboxBackup(this))
            options.add(getString(R.string.preference_backup_dialog_items_dropbox));

        builder.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row index. When Dropbox is not offered, only row 0, FILE, can be
                // tapped.
                backupType=BACKUP_TYPE.values()[which];
                if(backupType==BACKUP_TYPE.DROPBOX)
                    Helper.trackEvent("Settings","backup","Dbox");
                else
                    Helper.trackEvent("Settings","backup","File");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1990);
                    else startBackup(backupType);
                }
                else startBackup(backupType);
            }
        });

        AlertDialog ad = builder.create();
        ad.show();


    }

    @SuppressLint("StaticFieldLeak")
    public void startBackup(final BACKUP_TYPE backupType) {
        if (Helper.externalStorageAvialable()) {
            new AsyncTask<String, String, Integer>() {
                JSONObject exportData;
                File backupFile;
                @Override
                protected Integer doInBackground(String... strings) {

                    Integer result;

                    try {
                        // Waits half a second before exporting. An interrupt is only logged and
                        // the work continues.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    exportData = (DatabaseHelper.newInstance(getApplicationContext(), null)).exportData(true);

                    File backupFolder = new File(Environment.getExternalStorageDirectory(), Configuration.BACKUP_FILE);
                    // mkdirs does nothing when the folder already exists. Its result is not
                    // checked, so a failure surfaces as an IOException when the file is opened
                    // below.
                    backupFolder.mkdirs();
                    backupFile = new File(backupFolder, getPackageName() + ".backup");

                    Log.v("export", "export data: " + exportData);


                    try {
                        GZIPOutputStream gos = new GZIPOutputStream(new FileOutputStream(backupFile));
                        try {
                            gos.write(exportData.toString().getBytes("UTF-8"));
                        } finally {
                            // Closing the stream writes the gzip trailer, so it happens in
                            // finally. An IOException from either write or close counts as
                            // failure.
                            gos.close();
                        }
                        // result holds a string resource id. It is shown in the snackbar later and
                        // compared with preference_backup_successful.
                        result = R.string.preference_backup_successful;
                        Helper.trackEvent("Settings","backup","ok");
                    } catch (IOException e) {
                        Helper.trackEvent("Settings","backup","error");
                        e.printStackTrace();
                        result = R.string.preference_backup_fail;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the preference is also marked as not available,
                                // posted to the UI thread because doInBackground runs elsewhere.
                                settingFragment.backupPreference.setTitle(Html.fromHtml(getResources().getString(R.string.preference_backup_not_available)));
                            }
                        });
                    }

                    return result;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    Log.v("setting","setting: startBackup : "+(settingFragment.settingActivity!=null)+" : "+(activity!=null));
                    final ProgressDialogFragment progressDialog =  ProgressDialogFragment.newInstance(R.string.please_wait, R.string.preference_backup_creating_backup);
                    (new Handler()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show(activity.getSupportFragmentManager(), "progress_dialog_fragment");
                        }
                    });
                }

                @Override
                protected void onPostExecute(Integer result) {
                    showBackupResult(result);
                }

                protected void showBackupResult(Integer result) {
                    super.onPostExecute(result);
                    // Dismissal is skipped while the activity is finishing. If dismiss throws, the
                    // fragment is removed with a commit that allows state loss, which still works
                    // after the state has been saved.
                    final Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_fragment");
                    if (prev != null && !activity.isFinishing()) {
                        DialogFragment df = (DialogFragment) prev;
                        try {
                            df.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            getSupportFragmentManager().beginTransaction().remove(df).commitAllowingStateLoss();
                        }
                    }
                    if(result==R.string.preference_backup_successful){
                        try {
                            // updateTitle true sets the plain backup title, since the file now
                            // matches the data.
                            settingFragment.updateExportSummary(exportData,backupFile.getAbsolutePath(),true);
                        } catch (JSONException e) {
                            // A summary error changes the snackbar message, but the Dropbox upload
                            // below still starts.
                            result=R.string.error_occurs;
                            e.printStackTrace();
                        }

                        if(backupType==BACKUP_TYPE.DROPBOX){
                            // upload to dropbox
                            dropboxApi.setFile(backupFile);
                            dropboxApi.init(DropboxApi.ACTION.BACKUP);
                        }
                    }

                    // Uses the static activity's rootView, so the message appears on the settings
                    // screen created most recently.
                    Snackbar.make(activity.rootView, result, Snackbar.LENGTH_LONG)
                            .setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }).show();
                }
            }.execute("");
        }
        else {
            Snackbar.make(rootView, "NO EXTERNAL STORAGE FOUND", Snackbar.LENGTH_LONG)
                    .setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }).show();
            Helper.trackEvent("Settings","backup","no");
        }
    }

    /**
     * Opens the tab visibility dialog. After the user saves, the startup page list is rebuilt so
     * that it offers only the pages now visible. The dialog is not shown while the activity is
     * finishing, and any exception from show is logged to Crashlytics rather than thrown.
     */
    public void tabsVisibility() {
        TabVisibilityManager tabVisibilityManager = new TabVisibilityManager();
        tabVisibilityManager.setListener(new TabVisibilityManager.Listener() {
            @Override
            public void onSave() {
                settingFragment.initDefaultStartupPagePreference();
            }
        });
        if(!isFinishing()) {
            try {
                tabVisibilityManager.show(getSupportFragmentManager(), "tab_visibility_manager");
            }
            catch (Exception e){
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Updates the unlink preference directly instead of calling UpdateDropboxLinkStatePreference,
     * so it shows unlinked as soon as revokeToken returns.
     */
    public void revokeDropboxToken() {
        dropboxApi.revokeToken();
        settingFragment.dropboxUnlinkPreference.setSummary(R.string.preference_dropbox_state_unlinked);
        settingFragment.dropboxUnlinkPreference.setEnabled(false);
    }

    /**
     * Same row choice as backup, stored in restoreType. Permission request code 1989 routes the
     * grant to initRestoreProcess.
     */
    public void restore() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.preference_restore_dialog_title);
        List<String> options=new ArrayList<>();
        options.add(getString(R.string.preference_backup_dialog_items_file));
        if(Configuration.isSupportDropboxBackup(this))
            options.add(getString(R.string.preference_backup_dialog_items_dropbox));

        builder.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restoreType=BACKUP_TYPE.values()[which];
                if(restoreType==BACKUP_TYPE.DROPBOX)
                    Helper.trackEvent("Settings","restore","Dbox");
                else
                    Helper.trackEvent("Settings","restore","File");


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Logs whether a rationale should be shown, before the permission itself is
                    // checked.
                    Log.v("restore","restore : "+"requestPermissions: "+shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                    if(ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1989);
                        Log.v("restore","restore : "+"requestPermissions");
                    }
                    else initRestoreProcess();
                }
                else initRestoreProcess();
            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Dropbox restore starts a download whose file arrives in onDownloadComplete. File restore
     * reads the default backup file, which is signalled by passing null. GDRIVE has no branch and
     * does nothing.
     */
    private void initRestoreProcess(){
        if(restoreType==BACKUP_TYPE.DROPBOX)
            dropboxApi.init(DropboxApi.ACTION.RESTORE);
        else if(restoreType==BACKUP_TYPE.FILE)
            startRestore(null);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.v("restore","restore : "+"onRequestPermissionsResult : "+requestCode+":"+permissions+" : "+grantResults.toString());

        for(int i=0; i<permissions.length; i++) {
            Log.v("permission", "Permission: " + permissions[i] + "; Grant:" + grantResults[i]);
        }

        switch (requestCode){
            case 1989:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    initRestoreProcess();
                else if (permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0]))
                    showExplanation(permissions[0],1989);
                else showPermissionErrorMessage();
                break;

            case 1990:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startBackup(backupType);
                else if (permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0]))
                    showExplanation(permissions[0],1990);
                else showPermissionErrorMessage();
                break;
        }
    }

    /**
     * The positive button only closes the dialog and gives up. The negative button asks again with
     * the same permission and request code, so the answer returns to the same case in
     * onRequestPermissionsResult.
     */
    private void showExplanation(final String permission,final  int code){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.preference_backup_permission_explanation_title);
        builder.setMessage(R.string.preference_backup_permission_explanation_message);
        builder.setPositiveButton(R.string.preference_backup_permission_explanation_iam_sure,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton(R.string.preference_backup_permission_explanation_retry,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Shown when the permission is denied and no rationale is offered. It only informs the user
     * and closes.
     */
    private void showPermissionErrorMessage(){
        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        builder.setTitle(R.string.preference_backup_permission_error_title);
        builder.setMessage(R.string.preference_backup_permission_error_message);
        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    @Override
    public void onDownloadComplete(File file) {
        Log.v("restore","restore : "+"onDownloadComplete2: "+file);
        startRestore(file);
    }

    /**
     * Reads the first line of the gzip file, parses it as JSON, and imports it when its name field
     * equals this package name. The app-restored flag is cleared at the start and set to true only
     * after a successful import. The result is a string resource id shown in a snackbar, after
     * which the non-cancelable spinner dialog is dismissed.
     */
    public void startRestore(final File backupFile) {
        new AsyncTask<String, String, Integer>() {
            ProgressDialog progressDialog;

            @Override
            protected Integer doInBackground(String... strings) {
                Integer result = 0;

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                File restoreFile=null;
                // A null argument means the default backup path that startBackup writes.
                if(backupFile!=null)
                    restoreFile=backupFile;
                else
                    restoreFile = new File(Environment.getExternalStorageDirectory(), Configuration.BACKUP_FILE+File.separator+getPackageName()+".backup");


                Log.v("restore","restore backupfile: "+restoreFile.getAbsolutePath());
                // Cleared before reading, so the flag is false unless this run's import succeeds.
                Configuration.setAppRestored(SettingActivity.this,false);
                try {
                    GZIPInputStream gis = new GZIPInputStream(new BufferedInputStream(new FileInputStream(restoreFile)));
                    BufferedReader r = new BufferedReader(new InputStreamReader(gis));
                    String json;
                    try {
                        // As in the summary task, the whole compact JSON is expected on the first
                        // line.
                        json = r.readLine();
                    } finally {
                        r.close();
                    }
                    Log.v("restore","restore backup data: "+json);
                    JSONObject importData=new JSONObject(json);
                    // A backup from another package, or one without a name, is rejected with
                    // preference_restore_error_2 before any import is attempted.
                    if(importData.has("name") && importData.getString("name").equals(getPackageName())) {
                        if(DatabaseHelper.newInstance(getApplicationContext(), null).importData(importData)) {
                            Configuration.setAppRestored(SettingActivity.this,true);
                            result = R.string.preference_restore_successfull;
                            Helper.trackEvent("Settings","restore","ok");
                        }
                        else {
                            Configuration.setAppRestored(SettingActivity.this,false);
                            result = R.string.preference_restore_error;
                            Helper.trackEvent("Settings","restore","error");
                        }
                    }
                    else {
                        Configuration.setAppRestored(SettingActivity.this,false);
                        result = R.string.preference_restore_error_2;
                        Helper.trackEvent("Settings","restore","error2");
                    }


                } catch (IOException e) {
                    Configuration.setAppRestored(SettingActivity.this,false);
                    result = R.string.preference_restore_fail;
                    Helper.trackEvent("Settings","restore","fail");
                } catch (JSONException e) {
                    // A malformed file leaves the restored flag at the false value set before the
                    // try.
                    Helper.trackEvent("Settings","restore","error3");
                    result=R.string.error_occurs;
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(SettingActivity.this);
                progressDialog.setMessage(SettingActivity.this.getResources().getString(R.string.please_wait));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable, so the user cannot dismiss the dialog while the import runs.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Integer result) {
                showRestoreResult(result);
            }

            protected void showRestoreResult(Integer result) {
                super.onPostExecute(result);
                if(SettingActivity.this!=null)
                Snackbar.make(rootView, result, Snackbar.LENGTH_LONG)
                        .setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).show();

                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }.execute("");
    }

}
