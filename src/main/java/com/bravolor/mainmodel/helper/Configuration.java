/*
 * Gathers the app's settings behind static methods. Some are build-time feature flags read from
 * Android resources; others are user or session state kept in SharedPreferences. Most resource
 * flags are cached in static Boolean fields that stay null until the first call with a non-null
 * context, then keep that value for the life of the process; initStaticConfigurationVariables
 * fills several of them up front. Stored values live in four stores: the private file named by
 * SHARED_PREFERENCES, the one named by SHARED_PREFERENCES_DATABASE, a file called "shared_date"
 * and the default preferences, so a getter and its setter must use the same store. Page
 * visibility, the start page and the theme each combine a resource default with a stored user
 * choice.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.pages.DialogTextToSpeech;
import com.bravolor.model.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * App configuration class to get or set application configuration
 *
 */
public class Configuration {

    /**
     * Returned by getLastBookmarkSource and getLastCategorySource when no value has been stored or
     * the context is null.
     */
    public final static int UNDEFINED = -1;

    /**
     * Page identifiers. getPageAvailability and isPageLocked use them to pick a resource, they are
     * appended to the "page_visibility_" and "page_order_id_" preference keys, and
     * getDefaultStartPage returns one of them. Ids without a case in those switches (4, 6 and 11)
     * count as available and locked.
     */
    public final static int SEARCH_PAGE_ID = 1;
    public final static int HISTORY_PAGE_ID = 2;
    public final static int FAVORITE_PAGE_ID = 3;
    public final static int DESCRIPTION_PAGE_ID = 4;
    public final static int BOOKMARK_PAGE_ID = 5;
    public final static int BOOKMARK_DIALOG_ID = 6;
    public final static int APPS_PAGE_ID = 7;
    public final static int ID_HOME_PAGE_ID = 9;
    public final static int NOTE_PAGE_ID = 8;
    public final static int TRAINING_PAGE_ID = 10;
    public final static int REMINDER_PAGE_ID = 11;

    /**
     * These two are not final, so any code can reassign them at runtime and every later reader in
     * the process sees the new value.
     */
    public static int PAGE_SEARCH_INDEX = 0;
    public static int SMART_SEARCH_MIN_SEARCH_WORD_LENGHT = 3;

    /**
     * Item caps and per-query sizes for the asynchronous list loads; all eight are 100.
     */
    public final static int ASYSN_SEARCH_ITEMS_LIMIT = 100;
    public final static int ASYSN_SEARCH_ITEMS_PER_QUERY = 100;
    public final static int ASYSN_HISTORY_ITEMS_LIMIT = 100;
    public final static int ASYSN_HISTORY_ITEMS_PER_QUERY = 100;
    public final static int ASYSN_FAVORITE_ITEMS_LIMIT = 100;
    public final static int ASYSN_FAVORITE_ITEMS_PER_QUERY = 100;
    public final static int ASYSN_NOTE_ITEMS_LIMIT = 100;
    public final static int ASYSN_NOTE_ITEMS_PER_QUERY = 100;

    /**
     * Names of the two private preference files. SHARED_PREFERENCES holds filter, language,
     * recognition, page visibility and page-state values. SHARED_PREFERENCES_DATABASE holds the
     * database setup flags and the tab page visibility set.
     */
    private final static String SHARED_PREFERENCES = "filter_mode_preferences";
    private final static String SHARED_PREFERENCES_DATABASE = "database_config_preferences";
    /**
     * Stored as strings, not ints, so they can be compared directly with string-valued
     * preferences.
     */
    public final static String LEFT_TO_RIGHT = "1";
    public final static String RIGHT_TO_LEFT = "2";

    /**
     * Filter flag meaning "no filter". CURRENT_FLAG and LAST_FLAG both default to it, and
     * isFilterModeEnabled treats any other stored value as an active filter.
     * FILTER_MATCH_CRITERIA_STARTWITH_FLAG has the same value 0, so saving it also reads back as
     * "not enabled".
     */
    private final static int DEFAULT_ENABLED_FILTER_FLAG = 0;

    //filter criteria
    public final static int FILTER_MATCH_CRITERIA_STARTWITH_FLAG = 0;
    public final static int FILTER_MATCH_CRITERIA_ENDSWITH_FLAG = 1;

    //sort by
    public final static int SORT_BY_DATE_DESC = 0;
    public final static int SORT_BY_DATE_ASC = 1;
    public final static int SORT_BY_COUNT_DESC = 2;
    public final static int SORT_BY_COUNT_ASC = 3;

    public final static int SORT_BY_NAME_DESC = 2;
    public final static int SORT_BY_NAME_ASC = 3;

    //primary language
    public final static int PRIMARY_LANGUAGE_FIRST = 0;
    /**
     * Values stored under "primary_language"; getPrimaryLanguageType falls back to
     * PRIMARY_LANGUAGE_BOTH when nothing is stored.
     */
    public final static int PRIMARY_LANGUAGE_SECOND = 1;
    public final static int PRIMARY_LANGUAGE_BOTH = 2;

    //page states
    public final static String CURRENT_FLAG = "current_flag";
    /**
     * CURRENT_FLAG holds the filter the user chose. LAST_FLAG holds the value that
     * isFilterModeChanged saw the last time it reported a change, so comparing the two detects an
     * unseen change.
     */
    public final static String LAST_FLAG = "last_flag";

    /**
     * Prefixes to which a content id is appended to form a per-content key. For example, contentId
     * "42" gives "key_language_state_42".
     */
    public final static String KEY_LANGUAGE_STATE = "key_language_state_";
    public final static String KEY_RECOGNIZE_STATE = "key_recognize_state_";
    //favorite
    public final static String KEY_UPDATE_FAVORITE_CONTENT = "key_up_fav";
    //history
    public final static String KEY_UPDATE_HISTORY_CONTENT = "key_up_his";
    //bookmark
    public final static String KEY_UPDATE_BOOKMARK_CONTENT = "key_up_book";
    /**
     * isNeedContentUpdate reads a key like these from the default preferences and resets it to
     * false, so each true value is reported only once.
     */
    public final static String KEY_UPDATE_BOOKMARK_ITEM_CONTENT = "key_up_book_itm";
    //notes
    public final static String KEY_UPDATE_NOTE_CONTENT = "key_up_note";
    /**
     * Null until isSpeechRecognizeSupport first reads the resource with a non-null context.
     */
    private static Boolean isSpeechRecognizeSupport = null;
    /**
     * Relative backup location joined with the platform separator, which gives "lexiconapp/backup"
     * on Android; BACKUP_FILE_EXT is added separately.
     */
    public static final String BACKUP_FILE = "lexiconapp" + File.separator + "backup";
    public static final String BACKUP_FILE_EXT = ".backup";

    //reference background colors
    public final static String KEY_PRIMARY_COLOR = "key_primary_color";
    /**
     * KEY_PRIMARY_COLOR stores the parsed ARGB colour itself, not its position.
     * getPrimaryColorIndex recovers the position by searching the colour array for that value.
     */
    public final static String KEY_PRIMARY_COLOR_INDEX = "key_primary_color_index";

    //direction of background color transform
    public final static int PREVIOUS_COLOR = 1;
    /**
     * Direction argument of setPrimaryColor. Only NEXT_COLOR moves forward; any other value,
     * PREVIOUS_COLOR included, moves back.
     */
    public final static int NEXT_COLOR = 2;

    //orientation direction
    public final static int SCREEN_ORIENTATION_LANDSCAPE = 1;
    /**
     * Results of getRotation. Both portrait rotations (0 and 180 degrees) give PORTRAIT, and both
     * sideways ones give LANDSCAPE.
     */
    public final static int SCREEN_ORIENTATION_PORTRAIT = 2;

    /**
     * Colours in effect just before the latest setPrimaryColor call. Both are 0 until the first
     * call in this process.
     */
    public static int lastPrimaryColor;
    public static int lastPrimaryDarkColor;
    /**
     * Lazily filled resource caches: null means the value has not been read yet, not that the
     * value is false.
     */
    private static Boolean isNormalizeText = null;
    private static Boolean isSpeechRecognizeSupportFirstLang = null;
    private static Boolean isSpeechRecognizeSupportSecondLang = null;
    private static Boolean isSearchListExpandable = null;
    private static Boolean isCategoryModeEnabled = null;
    private static Boolean includeAppLinkOnShareData = null;
    private static Boolean includeTitleOnShareData = null;
    private static Boolean isFulltextSearchEnabled = null;
    private static Boolean isBecomeTesterEnabled = null;
    private static Boolean isTwoLanguageSupport = null;
    private static String speechRecognizeLanguage = null;
    private static Boolean isSupportSearchFilter = null;
    private static Boolean isKeyboardForSearch = null;
    private static Boolean isSupportSearchSettings = null;
    private static Boolean isSupportBackup = null;
    private static Boolean isSupportAddNewWord = null;
    private static Boolean isSupportEditWord = null;
    private static Boolean isSupportDropboxBackup = null;
    private static Boolean isSupportFacebookPageLink = null;
    private static Boolean isSupportVKPageLink = null;
    private static Boolean isSupportIAP = null;
    private static Boolean isSupportAds = null;
    private static Boolean isSupportInterstitialAds = null;
    private static String adUnitId = null;
    private static String iApPublicKey = null;
    private static Boolean randomSupport = null;
    private static Boolean donateSupport = null;
    private static Boolean donateSupportWithAds = null;
    private static Boolean exportSupport = null;
    private static Boolean ttsSupport = null;
    private static Boolean ttsSupportFirstLang = null;
    private static Boolean ttsSupportSecondLang = null;
    private static Boolean isMonolingual = null;
    private static Locale locale = null;
    /**
     * Public and filled lazily by getSpecialCharacter and getSpecialCharacterBegining, so a direct
     * read before either getter has run sees null.
     */
    public static String specialCharacter;
    public static String specialCharacterBegining;
    /**
     * Built once by getReplacerMaps from the replacer_maps resource, then shared by every caller.
     */
    private static Map<Character, Character> replacerMaps = null;

    /**
     * In-memory copy of the stored "remove_ads_price". setRemoveAdsPrice updates it even when no
     * context is given.
     */
    private static String mRemoveAdsPrice = null;

    /**
     * Cached search keyboard characters. getKeyboardCharacters returns this array itself, so any
     * change a caller makes to it is seen by later callers.
     */
    private static String[] keyboardCharacters = null;

    //support history tab categories
    public static boolean isSupportHistoryCategoryV2(Context context) {
        // Uses the non-short-circuit | operator, so all four visibility lookups always run. The
        // result is true when at least one of the bookmark, favourite, note or history pages is
        // visible.
        return
                getPageVisibility(context, BOOKMARK_PAGE_ID)
                        | getPageVisibility(context, FAVORITE_PAGE_ID)
                        | getPageVisibility(context, NOTE_PAGE_ID)
                        | getPageVisibility(context, HISTORY_PAGE_ID);
    }

    /**
     * Unlike most caches here, these two are checked before the context, so once filled they also
     * answer calls made with a null context.
     */
    private static Boolean showAlphabet = null;
    private static Boolean showRecentSearches = null;

    /**
     * Reports each change of the filter flag once. For example, with CURRENT_FLAG 1 and LAST_FLAG
     * 0, the call writes 1 to LAST_FLAG and returns true; a second call then finds the two equal
     * and returns false until the flag changes again. A null activity returns false and writes
     * nothing.
     */
    public static boolean isFilterModeChanged(Activity activity) {
        boolean result = false;
        if (activity != null) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            int currentFlag = getFilterMode(activity);
            int lastFlag = sharedPreferences.getInt(LAST_FLAG, DEFAULT_ENABLED_FILTER_FLAG);

            // LAST_FLAG is written only when a difference is found, so calls that see no change
            // leave the file untouched.
            if (lastFlag != currentFlag) {
                editor.putInt(LAST_FLAG, currentFlag);
                editor.apply();

                result = true;
            }
        }

        return result;
    }

    /**
     * True for any stored flag other than DEFAULT_ENABLED_FILTER_FLAG; false when the activity is
     * null.
     */
    public static boolean isFilterModeEnabled(Activity activity) {
        if (activity != null) {
            int currentFilterFlag = getFilterMode(activity);

            return currentFilterFlag != DEFAULT_ENABLED_FILTER_FLAG;
        }

        return false;
    }

    /**
     * Reads CURRENT_FLAG from the SHARED_PREFERENCES file. A null context, or no stored value,
     * gives DEFAULT_ENABLED_FILTER_FLAG.
     */
    public static int getFilterMode(Context context) {
        int filterFlag = DEFAULT_ENABLED_FILTER_FLAG;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);
            filterFlag = sharedPreferences.getInt(CURRENT_FLAG, DEFAULT_ENABLED_FILTER_FLAG);
        }

        return filterFlag;
    }

    /**
     * Sets both flags to the default together, so the next isFilterModeChanged call finds them
     * equal and reports no change.
     */
    public static void resetSearchFilter(Activity activity) {
        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            editor.putInt(CURRENT_FLAG, DEFAULT_ENABLED_FILTER_FLAG);
            editor.putInt(LAST_FLAG, DEFAULT_ENABLED_FILTER_FLAG);

            editor.apply();
        }
    }

    /**
     * Writes only CURRENT_FLAG. LAST_FLAG keeps its old value, so the next isFilterModeChanged
     * call reports the new value as a change.
     */
    public static void saveFilterModes(Activity activity, int criteriaFlag) {
        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            editor.putInt(CURRENT_FLAG, criteriaFlag);
            editor.apply();
        }
    }

    public static void saveLanguageState(int state, String contentId, Activity activity) {
        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            // Logs every language-state write, with its full key and value, at verbose level.
            Log.v("lll", "lll : " + KEY_LANGUAGE_STATE + contentId + " : " + state);
            editor.putInt(KEY_LANGUAGE_STATE + contentId, state);
            editor.apply();
        }
    }

    /**
     * Per-content language state; 0 when nothing is stored or the context is null.
     */
    public static int getLanguageState(String contentId, Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);

            return sharedPreferences.getInt(KEY_LANGUAGE_STATE + contentId, 0);
        }

        return 0;
    }

    /**
     * The Boolean argument is unboxed by putBoolean, so passing null throws NullPointerException.
     */
    public static void saveRecognizeState(String contentId, Boolean recognizeState, Activity activity) {
        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean(KEY_RECOGNIZE_STATE + contentId, recognizeState);
            editor.apply();
        }
    }

    /**
     * Recognition defaults to on: true when the key is missing or the context is null.
     */
    public static boolean getRecognizeState(String contentId, Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);

            return sharedPreferences.getBoolean(KEY_RECOGNIZE_STATE + contentId, true);
        }

        return true;
    }

    /**
     * Integer sort type for favourites, stored in SHARED_PREFERENCES. It is separate from the
     * string sort column and order that get/setLastFavoriteSortColumn and
     * get/setLastFavoriteSortType keep in the default preferences.
     */
    public static int getFavoriteSortType(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);

            return sharedPreferences.getInt("favorite_sort_type", SORT_BY_DATE_DESC);
        }

        return SORT_BY_DATE_DESC;
    }

    public static void setFavoriteSortType(Context context, int sortType) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
            editor.putInt("favorite_sort_type", sortType);

            editor.apply();
        }
    }

    /**
     * The null-context check comes before the cache, so a null context always yields false, even
     * after the flag has been cached as true. Most resource getters below follow the same order.
     */
    public static boolean isSpeechRecognizeSupport(Context context) {
        if (context == null) {
            return false;
        }

        if (isSpeechRecognizeSupport == null) {
            isSpeechRecognizeSupport = context.getResources().getBoolean(R.bool.sr_support);
        }

        return isSpeechRecognizeSupport;
    }

    public static boolean isNormalizeText(Context context) {
        if (context == null) {
            return false;
        }

        if (isNormalizeText == null) {
            isNormalizeText = context.getResources().getBoolean(R.bool.normalize_text);
        }

        return isNormalizeText;
    }

    /**
     * Takes an Activity rather than a Context, but reads an ordinary resource and caches it like
     * the others.
     */
    public static boolean isSpeechRecognizeSupportFirstLang(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (isSpeechRecognizeSupportFirstLang == null) {
            isSpeechRecognizeSupportFirstLang = activity.getResources().getBoolean(R.bool.sr_support_lang_1);
        }

        return isSpeechRecognizeSupportFirstLang;
    }

    public static boolean isSpeechRecognizeSupportSecondLang(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (isSpeechRecognizeSupportSecondLang == null) {
            isSpeechRecognizeSupportSecondLang = activity.getResources().getBoolean(R.bool.sr_support_lang_2);
        }

        return isSpeechRecognizeSupportSecondLang;
    }

    /**
     * Returns a boxed Boolean; it is never null, because both paths return a value.
     */
    public static Boolean isSearchListExpandable(Context context) {
        if (context == null) {
            return false;
        }

        if (isSearchListExpandable == null) {
            isSearchListExpandable = context.getResources().getBoolean(R.bool.is_search_list_expandable);
        }

        return isSearchListExpandable;
    }

    /**
     * Checks the cache before the context: once any call has loaded the flag, even a null context
     * gets the real value, while before that a null context gets FALSE without filling the cache.
     */
    public static Boolean isCategoryModeEnabled(Context context) {
        if (isCategoryModeEnabled != null) {
            return isCategoryModeEnabled;
        }

        if (context == null) {
            return Boolean.FALSE;
        }

        isCategoryModeEnabled = context.getResources().getBoolean(R.bool.is_category_mode_enabled);

        return isCategoryModeEnabled;
    }

    /**
     * Same cache-first order as isCategoryModeEnabled, but a null context before loading gives
     * TRUE. The value comes from the include_app_name_on_share resource.
     */
    public static Boolean includeAppLinkOnShareData(Context context) {
        if (includeAppLinkOnShareData != null) {
            return includeAppLinkOnShareData;
        }

        if (context == null) {
            return Boolean.TRUE;
        }

        includeAppLinkOnShareData = context.getResources().getBoolean(R.bool.include_app_name_on_share);

        return includeAppLinkOnShareData;
    }

    /**
     * Cache-first like includeAppLinkOnShareData, defaulting to TRUE when the context is null and
     * nothing is cached.
     */
    public static Boolean includeTitleOnShareData(Context context) {
        if (includeTitleOnShareData != null) {
            return includeTitleOnShareData;
        }

        if (context == null) {
            return Boolean.TRUE;
        }

        includeTitleOnShareData = context.getResources().getBoolean(R.bool.include_title_on_share);

        return includeTitleOnShareData;
    }

    public static Boolean isFulltextSearchEnabled(Context context) {
        if (context == null) {
            return false;
        }

        if (isFulltextSearchEnabled == null) {
            isFulltextSearchEnabled = context.getResources().getBoolean(R.bool.is_fulltext_search_enabled);
        }

        return isFulltextSearchEnabled;
    }

    public static Boolean isBecomeTesterEnabled(Context context) {
        if (context == null) {
            return false;
        }

        if (isBecomeTesterEnabled == null) {
            isBecomeTesterEnabled = context.getResources().getBoolean(R.bool.is_become_tester_enabled);
        }

        return isBecomeTesterEnabled;
    }

    /**
     * Cached on the first call with a context. Later changes to the resource, for example after a
     * configuration change, are not picked up until the process restarts.
     */
    public static boolean isTwoLanguageSupport(Context context) {
        if (context == null) {
            return false;
        }

        if (isTwoLanguageSupport == null) {
            isTwoLanguageSupport = context.getResources().getBoolean(R.bool.support_two_language);
        }

        return isTwoLanguageSupport;
    }

    /**
     * Cached after the first read. The first- and second-language variants below re-read their
     * resources on every call; all three return "en_US" for a null activity.
     */
    public static String getSpeechRecognizeLanguage(Activity activity) {
        if (activity == null) {
            return "en_US";
        }

        if (speechRecognizeLanguage == null) {
            speechRecognizeLanguage = activity.getResources().getString(R.string.sr_language);
        }

        return speechRecognizeLanguage;
    }

    public static String getSpeechRecognizeLanguageFirst(Activity activity) {
        if (activity == null) {
            return "en_US";
        }

        return activity.getResources().getString(R.string.sr_lang_1);
    }

    public static String getSpeechRecognizeLanguageSecond(Activity activity) {
        if (activity == null) {
            return "en_US";
        }

        return activity.getResources().getString(R.string.sr_lang_2);
    }

    /**
     * Cached search filter flag; also read by isSupportSearchSettings and preloaded by
     * initStaticConfigurationVariables.
     */
    public static boolean isSupportSearchFilter(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportSearchFilter == null) {
            isSupportSearchFilter = context.getResources().getBoolean(R.bool.search_filter_support);
        }

        return isSupportSearchFilter;
    }

    public static boolean isSupportKeyboardForSearch(Context context) {
        if (context == null) {
            return false;
        }

        if (isKeyboardForSearch == null) {
            isKeyboardForSearch = context.getResources().getBoolean(R.bool.search_keyboard_support);
        }

        return isKeyboardForSearch;
    }

    /**
     * True when the search keyboard or the search filter is supported; the leading false does not
     * change the result. Example: keyboard false and filter true give true. The combined value is
     * cached in its own field.
     */
    public static boolean isSupportSearchSettings(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportSearchSettings == null) {
            isSupportSearchSettings = false | isSupportKeyboardForSearch(context) | isSupportSearchFilter(context);
        }

        return isSupportSearchSettings;
    }

    /**
     * A null context returns whatever is cached, which is null if no earlier call had a context.
     */
    public static String[] getKeyboardCharacters(Context context) {
        if (context == null) {
            return keyboardCharacters;
        }

        if (keyboardCharacters == null) {
            keyboardCharacters = context.getResources().getStringArray(R.array.search_keyboard_characters);
        }

        return keyboardCharacters;
    }

    /**
     * Uses the default preferences with no null check, and defaults to true. It is a different
     * value from getKeyboardStatus, which lives in SHARED_PREFERENCES and defaults to false.
     */
    public static boolean isKeyboardShown(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return defaultSharedPreferences.getBoolean("is_keyboard_shown", true);
    }

    public static void setKeyboardShown(Context context, boolean showKeyboard) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("is_keyboard_shown", showKeyboard);
        editor.apply();
    }

    /**
     * remove and removeString do the same thing: they delete the key from the default preferences
     * whatever type its value has.
     */
    public static void remove(Context context, String key) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove(key);
            editor.apply();
        }
    }

    public static void removeString(Context context, String key) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Generic typed accessors on the default preferences. Each getter returns the caller's default
     * when the context is null or the key is missing. A SharedPreferences getter throws
     * ClassCastException if the key holds a value of another type.
     */
    public static void putString(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public static String getString(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return defaultSharedPreferences.getString(key, value);
        }

        return value;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public static boolean getBoolean(Context context, String key, boolean value) {
        if (context != null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return defaultSharedPreferences.getBoolean(key, value);
        }

        return value;
    }

    public static void putInt(Context context, String key, int value) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public static int getInt(Context context, String key, int value) {
        if (context != null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return defaultSharedPreferences.getInt(key, value);
        }

        return value;
    }

    public static boolean isSupportBackup(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportBackup == null) {
            isSupportBackup = context.getResources().getBoolean(R.bool.backup_support);
        }

        return isSupportBackup;
    }

    /**
     * Cached resource flag; preloaded by initStaticConfigurationVariables, along with the
     * edit-word, backup-link and interstitial flags.
     */
    public static boolean isSupportAddWord(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportAddNewWord == null) {
            isSupportAddNewWord = context.getResources().getBoolean(R.bool.support_add_new_word);
        }

        return isSupportAddNewWord;
    }

    public static boolean isSupportEditWord(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportEditWord == null) {
            isSupportEditWord = context.getResources().getBoolean(R.bool.support_edit_word);
        }

        return isSupportEditWord;
    }

    public static boolean isSupportDropboxBackup(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportDropboxBackup == null) {
            isSupportDropboxBackup = context.getResources().getBoolean(R.bool.support_dropbox_backup);
        }

        return isSupportDropboxBackup;
    }

    /**
     * Returns a boxed Boolean that is never null: false for a null context, otherwise the cached
     * resource value.
     */
    public static Boolean isSupportFacebookPageLink(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportFacebookPageLink == null) {
            isSupportFacebookPageLink = context.getResources().getBoolean(R.bool.support_facebook_link);
        }

        return isSupportFacebookPageLink;
    }

    public static Boolean isSupportVKPageLink(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportVKPageLink == null) {
            isSupportVKPageLink = context.getResources().getBoolean(R.bool.support_vk_link);
        }

        return isSupportVKPageLink;
    }

    public static boolean isSupportIAP(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportIAP == null) {
            isSupportIAP = context.getResources().getBoolean(R.bool.iap_support);
        }

        return isSupportIAP;
    }

    public static boolean isSupportAds(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportAds == null) {
            isSupportAds = context.getResources().getBoolean(R.bool.ads_support);
        }

        return isSupportAds;
    }

    public static boolean isSupportInterstitialAds(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportInterstitialAds == null) {
            isSupportInterstitialAds = context.getResources().getBoolean(R.bool.interstitial_ads_support);
        }

        return isSupportInterstitialAds;
    }

    /**
     * Returns "" for a null context without filling the cache. Otherwise it reads the string
     * resource once and reuses it.
     */
    public static String getAdUnitId(Context context) {
        if (context == null) {
            return "";
        }

        if (adUnitId == null) {
            adUnitId = context.getResources().getString(R.string.ad_unit_id);
        }

        return adUnitId;
    }

    /**
     * Same pattern as getAdUnitId: "" for a null context, otherwise the resource string, read once
     * and then cached.
     */
    public static String getIapPublicKey(Context context) {
        if (context == null) {
            return "";
        }

        if (iApPublicKey == null) {
            iApPublicKey = context.getResources().getString(R.string.iap_public_key);
        }

        return iApPublicKey;
    }

    /**
     * Activity-based cached flags. A null activity gives false and leaves the cache empty.
     */
    public static boolean isRandomSupport(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (randomSupport == null) {
            randomSupport = activity.getResources().getBoolean(R.bool.random_support);
        }

        return randomSupport;
    }

    public static boolean isDonateSupport(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (donateSupport == null) {
            donateSupport = activity.getResources().getBoolean(R.bool.donate_support);
        }

        return donateSupport;
    }

    public static boolean isDonateSupportWithAds(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (donateSupportWithAds == null) {
            donateSupportWithAds = activity.getResources().getBoolean(R.bool.donate_support_with_ads);
        }

        return donateSupportWithAds;
    }

    public static boolean isExportSupport(Context context) {
        if (context == null) {
            return false;
        }

        if (exportSupport == null) {
            exportSupport = context.getResources().getBoolean(R.bool.export_support);
        }

        return exportSupport;
    }

    public static boolean isTtsSupport(Context context) {
        if (context == null) {
            return false;
        }

        if (ttsSupport == null) {
            ttsSupport = context.getResources().getBoolean(R.bool.tts_support);
        }

        return ttsSupport;
    }

    public static boolean isTtsSupportFirstLang(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (ttsSupportFirstLang == null) {
            ttsSupportFirstLang = activity.getResources().getBoolean(R.bool.tts_support_first_lang);
        }

        return ttsSupportFirstLang;
    }

    public static boolean isTtsSupportSecondLang(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (ttsSupportSecondLang == null) {
            ttsSupportSecondLang = activity.getResources().getBoolean(R.bool.tts_support_second_lang);
        }

        return ttsSupportSecondLang;
    }

    /**
     * True when both TTS language strings are equal after toLowerCase. For example, "en-US" and
     * "en-us" count as the same language. toLowerCase here uses the default locale. The result is
     * cached.
     */
    public static boolean isMonolingual(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (isMonolingual == null) {
            isMonolingual = activity.getString(R.string.tts_first_lang).toLowerCase().equals(activity.getString(R.string.tts_second_lang).toLowerCase());
        }

        return isMonolingual;
    }

    /**
     * Not cached: the resource is read on every call, and a null activity gives "en-us".
     */
    public static String getTtsFirstLang(Activity activity) {
        if (activity == null) {
            return "en-us";
        }

        return activity.getResources().getString(R.string.tts_first_lang);
    }

    public static String getTtsSecondLang(Activity activity) {
        if (activity == null) {
            return "en-us";
        }

        return activity.getResources().getString(R.string.tts_second_lang);
    }

    /**
     * Moves the theme colour one step through the primarycolors array, wrapping at both ends. It
     * records the current colours in lastPrimaryColor and lastPrimaryDarkColor before storing the
     * next colour. Example with 15 colours: index 14 with NEXT_COLOR becomes 15, and 15 % 15 gives
     * 0; index 0 going back becomes -1 and wraps to 14.
     */
    public static void setPrimaryColor(Activity activity, int direction) {
        if (activity != null) {
            String[] arrayColos = activity.getResources().getStringArray(R.array.primarycolors);
            String[] arrayDarkColos = activity.getResources().getStringArray(R.array.primarydarkcolors);

            int lengthColors = arrayColos.length;
            int currentColorIndex = getPrimaryColorIndex(activity);

            // The dark colour is read at the same index. This assumes primarydarkcolors is at
            // least as long as primarycolors; otherwise the lookup throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            lastPrimaryColor = Color.parseColor(arrayColos[currentColorIndex]);
            lastPrimaryDarkColor = Color.parseColor(arrayDarkColos[currentColorIndex]);

            int nextIndex = 0;

            if (direction == NEXT_COLOR) {
                // The pre-increment also changes currentColorIndex, but only nextIndex is used
                // after this point.
                nextIndex = ++currentColorIndex;
            } else {
                nextIndex = --currentColorIndex;

                // Only the backward step can go below zero, so the wrap to the last index is
                // needed only in this branch.
                if (nextIndex < 0) {
                    nextIndex = lengthColors - 1;
                }
            }

            // Folds the forward overflow back to 0. It has no effect on indices already in range.
            nextIndex = (nextIndex % lengthColors);

            SharedPreferences.Editor editor = (PreferenceManager
                    .getDefaultSharedPreferences(activity)).edit();
            // Stores the colour value rather than the index. A later reorder of the array is
            // therefore resolved by searching for the colour, and a colour no longer in the array
            // maps back to index 0.
            editor.putInt(KEY_PRIMARY_COLOR, Color.parseColor(arrayColos[nextIndex]));
            editor.apply();
        }
    }

    /**
     * Only meaningful after setPrimaryColor has run in this process; before that it returns 0.
     */
    public static int getLastPrimaryColor() {
        return lastPrimaryColor;
    }

    public static int getLastPrimaryDarkColor() {
        return lastPrimaryDarkColor;
    }

    /**
     * A null activity gives -1, which as an ARGB int is opaque white. The try block also covers
     * getPrimaryColorIndex, so an out-of-range defaultcolorindex resource falls back to DKGRAY
     * instead of throwing.
     */
    public static int getPrimaryColor(Activity activity) {
        if (activity == null) {
            return -1;
        }

        String[] arrayColos = activity.getResources().getStringArray(R.array.primarycolors);
        int primaryColor = Color.DKGRAY;

        try {
            primaryColor = Color.parseColor(arrayColos[getPrimaryColorIndex(activity)]);

        } catch (ArrayIndexOutOfBoundsException e) {
        }

        return primaryColor;
    }

    /**
     * Looks up the index found in primarycolors inside primarydarkcolors. If the dark array is
     * shorter, the caught exception leaves Color.GREEN, which is also the result for a null
     * activity.
     */
    public static int getPrimaryDarkColor(Activity activity) {
        if (activity == null) {
            return Color.GREEN;
        }

        String[] arrayColos = activity.getResources().getStringArray(R.array.primarydarkcolors);
        int primaryDarkColor = Color.GREEN;

        try {
            primaryDarkColor = Color.parseColor(arrayColos[getPrimaryColorIndex(activity)]);
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        return primaryDarkColor;
    }

    /**
     * Returns the position of the stored theme colour in primarycolors. If nothing is stored, the
     * default is the colour at the defaultcolorindex resource. Returns 0 for a null activity or
     * when the stored colour is not in the array.
     */
    private static int getPrimaryColorIndex(Activity activity) {
        int index = 0;

        if (activity != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);

            String[] arrayColos = activity.getResources().getStringArray(R.array.primarycolors);
            // The default index is a string resource parsed with Integer.parseInt, so a
            // non-numeric value throws NumberFormatException and an out-of-range one throws
            // ArrayIndexOutOfBoundsException.
            int storedColor = prefs.getInt(KEY_PRIMARY_COLOR,
                    Color.parseColor(arrayColos[Integer.parseInt(activity
                            .getResources().getString(R.string.defaultcolorindex))]));

            // Linear search comparing parsed colours. The first match wins, so if a colour appears
            // twice, its earlier position is returned.
            for (int i = 0; i < arrayColos.length; i++) {
                if (Color.parseColor(arrayColos[i]) == storedColor) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Maps the stored font-size string to a platform text style: "1" gives Small, "2" Medium and
     * "3" Large. Any other number keeps Medium, and a non-numeric stored string makes parseInt
     * throw. The preference key itself comes from the key_font_size resource.
     */
    public static int getTextAppearance(Context context) {
        int textAppearance = android.R.style.TextAppearance_Medium;

        if (context != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            int fontSize = Integer.parseInt(prefs.getString(
                    context.getResources().getString(R.string.key_font_size),
                    "2"));

            switch (fontSize) {
                case 1:
                    textAppearance = android.R.style.TextAppearance_Small;
                    break;
                case 2:
                    textAppearance = android.R.style.TextAppearance_Medium;
                    break;
                case 3:
                    textAppearance = android.R.style.TextAppearance_Large;
                    break;
            }

        }

        return textAppearance;
    }

    /**
     * Returns -1 as a "not set" marker when no size is stored or the activity is null.
     */
    public static float getDescriptionTextSize(Activity activity) {
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);

            return prefs.getFloat("description_text_size", -1.00f);
        }

        return -1.00f;
    }

    /**
     * Any exception while writing is swallowed, so a failed save leaves the previous size in place
     * without telling the caller.
     */
    public static void updateDescriptionTextSize(Activity activity, float textSize) {
        if (activity != null) {
            try {
                SharedPreferences.Editor editor = (PreferenceManager
                        .getDefaultSharedPreferences(activity)).edit();
                editor.putFloat("description_text_size", textSize);
                editor.apply();

            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The position type is a string preference that defaults to "1", both when unset and when the
     * activity is null.
     */
    public static String getDescriptionPositionType(Activity activity) {
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);

            return prefs.getString(
                    activity.getResources().getString(R.string.key_desc_pos_type), "1");
        }

        return "1";
    }

    /**
     * Steps the font size up by one, with 3 as the ceiling. Example: stored "2" becomes "3" and
     * the method returns true; at "3" nothing is written and it returns false. The value is
     * written back as a string, matching how getTextAppearance reads it.
     */
    public static boolean increaseTextAppereance(Activity activity) {
        boolean updated = false;

        if (activity != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            int fontSize = Integer.parseInt(prefs.getString(activity
                    .getResources().getString(R.string.key_font_size), "2"));
            if (fontSize < 3) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(
                        activity.getResources().getString(R.string.key_font_size),
                        String.valueOf(fontSize + 1));
                editor.apply();

                updated = true;
            }

        }
        return updated;
    }

    /**
     * Mirror of increaseTextAppereance with 1 as the floor. For example, "2" becomes "1" and
     * returns true, while "1" stays as it is and returns false.
     */
    public static boolean decreaseTextAppereance(Activity activity) {
        boolean updated = false;

        if (activity != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            int fontSize = Integer.parseInt(prefs.getString(activity
                    .getResources().getString(R.string.key_font_size), "2"));
            if (fontSize > 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(
                        activity.getResources().getString(R.string.key_font_size),
                        String.valueOf(fontSize - 1));
                editor.apply();

                updated = true;
            }
        }

        return updated;
    }

    public static void setTabMinimized(Activity activity, boolean isMinimized) {
        if (activity != null) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("is_tab_minimized", isMinimized);
            editor.apply();
        }
    }

    /**
     * Defaults to false when unset or when the activity is null.
     */
    public static boolean isTabMinimized(Activity activity) {
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            return prefs.getBoolean("is_tab_minimized", false);
        }

        return false;
    }

    /**
     * Stores a user-chosen order under a key made from the box id. getOrderId prefers this stored
     * value over the resource default, and restoreOrderId removes it.
     */
    public static void setOrderId(Activity activity, int boxId, int orderId) {
        if (activity != null) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(activity).edit();
            editor.putInt("description_toolbar_item_order_id_" + boxId, orderId);
            editor.apply();
        }
    }

    /**
     * The default comes from an integer resource found by name,
     * "description_toolbar_item_order_id_" plus the box id. If no such resource exists,
     * getIdentifier returns 0 and getInteger throws Resources.NotFoundException, even when a
     * stored value is present. Returns 0 for a null activity.
     */
    public static int getOrderId(Activity activity, int boxId) {
        if (activity != null) {
            int defaultOrderId = activity.getResources().getInteger(
                    activity.getResources().getIdentifier("description_toolbar_item_order_id_"
                            + boxId, "integer", activity.getPackageName()));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            return prefs.getInt("description_toolbar_item_order_id_" + boxId, defaultOrderId);
        }

        return 0;
    }

    /**
     * Removing the key, rather than writing a value, makes getOrderId fall back to the resource
     * default again.
     */
    public static void restoreOrderId(Activity activity, int boxId) {
        if (activity != null) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(activity).edit();
            editor.remove("description_toolbar_item_order_id_" + boxId);
            editor.apply();
        }
    }

    public static void setPageOrderId(Context context, int pageId, int pageOrderId) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            editor.putInt("page_order_id_" + pageId, pageOrderId);
            editor.apply();
        }
    }

    /**
     * Same scheme as getOrderId, keyed by page id. The resource named "page_order_id_" plus the id
     * must exist, because it is looked up before the stored value is read.
     */
    public static int getPageOrderId(Context context, int pageId) {
        if (context != null) {
            int defaultPageOrderId = context.getResources().getInteger(
                    context.getResources().getIdentifier("page_order_id_" + pageId, "integer",
                            context.getPackageName()));
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            return prefs.getInt("page_order_id_" + pageId, defaultPageOrderId);
        }

        return 0;
    }

    /**
     * Reads only the resource, with no stored override, so users cannot change this status. A
     * missing resource makes getBoolean throw.
     */
    public static boolean getToolbarItemStatus(Activity activity, int boxId) {
        if (activity != null) {
            return activity.getResources().getBoolean(
                    activity.getResources().getIdentifier("description_toolbar_item_status_" + boxId, "bool",
                            activity.getPackageName()));
        }

        return false;
    }

    /**
     * The resource gives the default state, and a stored value under the same name overrides it;
     * setToolbarItemState writes that override and restoreToolbarItemState removes it.
     */
    public static boolean getToolbarItemState(Activity activity, int boxId) {
        if (activity != null) {
            boolean defaultState = activity.getResources().getBoolean(
                    activity.getResources().getIdentifier("description_toolbar_item_state_" + boxId, "bool",
                            activity.getPackageName()));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            return prefs.getBoolean("description_toolbar_item_state_" + boxId, defaultState);
        }

        return false;
    }


    public static void setToolbarItemState(Activity activity, int boxId, boolean isEnabled) {
        if (activity != null) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("description_toolbar_item_state_" + boxId, isEnabled);
            editor.apply();
        }
    }

    /**
     * Whether a toolbar item's tooltip has been shown; false until
     * setToolbarItemTooltipShowedState stores true.
     */
    public static boolean getToolbarItemTooltipShowedState(Activity activity, int boxId) {
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);

            return prefs.getBoolean("description_toolbar_item_tooltip_showed_status_" + boxId, false);
        }

        return false;
    }

    public static void setToolbarItemTooltipShowedState(Activity activity, int boxId, boolean isShowed) {
        if (activity != null) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("description_toolbar_item_tooltip_showed_status_" + boxId, isShowed);
            editor.apply();

        }
    }

    public static void restoreToolbarItemState(Activity activity, int boxId) {
        if (activity != null) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(activity).edit();
            editor.remove("description_toolbar_item_state_" + boxId);
            editor.apply();
        }
    }

    /**
     * Uses its own "shared_date" preferences file, not SHARED_PREFERENCES or the default
     * preferences.
     */
    public static void setSharedDataChanged(Activity activity, boolean isChanged) {
        if (activity != null) {
            SharedPreferences.Editor editor = activity
                    .getSharedPreferences("shared_date", Activity.MODE_PRIVATE).edit();
            editor.putBoolean("is_changed", isChanged);
            editor.apply();
        }
    }

    /**
     * Defaults to true, so before anything has been stored, and for a null activity, the shared
     * data counts as changed.
     */
    public static boolean isSharedDataChanged(Activity activity) {
        if (activity != null) {
            return activity.getSharedPreferences("shared_date", Activity.MODE_PRIVATE)
                    .getBoolean("is_changed", true);
        }

        return true;
    }

    public static boolean isAppRestored(Activity activity) {
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);

            return prefs.getBoolean("app_restored", false);
        }

        return false;
    }

    public static void setAppRestored(Activity activity, boolean isRestored) {
        if (activity != null) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("app_restored", isRestored);
            editor.apply();
        }
    }

    /**
     * Only reads the flag; it is written by setActivityRecreate, and nothing here clears it.
     */
    public static boolean recreateActivity(Activity activity) {
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            return prefs.getBoolean("recreate_activity", false);
        }

        return false;
    }

    public static void setActivityRecreate(Activity activity, boolean recreate) {
        if (activity != null) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("recreate_activity", recreate);
            editor.apply();
        }
    }

    /**
     * The volume-button option is a multi-select string set whose default comes from a resource
     * array. Containing "1" enables font-size changes. A missing key falls back to the default
     * set.
     */
    public static boolean isChangeableFontSizeOnVolumeKey(Activity activity) {
        boolean isChangeable = false;

        if (activity != null) {
            String key = activity.getResources().getString(R.string.key_volume_buttons);
            String[] defaultValue = activity.getResources().getStringArray(R.array.preferences_volume_buttons_events_default_value);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            Set<String> availableOptions = prefs.getStringSet(key, new HashSet<>(Arrays.asList(defaultValue)));

            if (availableOptions.contains("1")) {
                isChangeable = true;
            }
        }

        return isChangeable;
    }

    public static boolean isChangeableThemeColorOnVolumeKey(Activity activity) {
        boolean isChangeable = false;

        if (activity != null) {
            String key = activity.getResources().getString(R.string.key_volume_buttons);
            String[] defaultValue = activity.getResources().getStringArray(R.array.preferences_volume_buttons_events_default_value);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            Set<String> availableOptions = prefs.getStringSet(key, new HashSet<>(Arrays.asList(defaultValue)));

            // Same set as isChangeableFontSizeOnVolumeKey; here the option "2" enables changing
            // the theme colour.
            if (availableOptions.contains("2")) {
                isChangeable = true;
            }
        }

        return isChangeable;
    }

    /**
     * Read-and-clear flag: it returns the stored value and always writes false back. Example: a
     * key set to true gives true on the first call and false on every later call until it is set
     * again.
     */
    public static boolean isNeedContentUpdate(Activity activity, String key) {
        boolean isNeedUpdate = false;

        if (activity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            isNeedUpdate = prefs.getBoolean(key, false);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, false);
            editor.apply();
        }

        return isNeedUpdate;
    }

    /**
     * Returns one of the PRIMARY_LANGUAGE_* values; PRIMARY_LANGUAGE_BOTH when unset or when the
     * context is null.
     */
    public static int getPrimaryLanguageType(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            return prefs.getInt("primary_language", PRIMARY_LANGUAGE_BOTH);
        }

        return PRIMARY_LANGUAGE_BOTH;
    }

    public static void setPrimaryLanguageType(Context context, int languageOption) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            editor.putInt("primary_language", languageOption);
            editor.apply();
        }
    }

    /**
     * There is no null check here, so the first call must pass a non-null context; after that, the
     * public field answers without using the context.
     */
    public static String getSpecialCharacterBegining(Context context) {
        if (specialCharacterBegining == null) {
            specialCharacterBegining = context.getResources().getString(R.string.special_character_begining);
        }

        return specialCharacterBegining;
    }

    public static String getSpecialCharacter(Context context) {
        if (specialCharacter == null) {
            specialCharacter = context.getResources().getString(R.string.special_character);
        }

        return specialCharacter;
    }

    /**
     * Builds a Locale from the local_lang resource once and caches it. A null context gets
     * Locale.ENGLISH, which is not cached.
     */
    public static Locale getLocale(Context context) {
        if (context == null) {
            return Locale.ENGLISH;
        }

        if (locale == null) {
            String lang = context.getResources().getString(R.string.local_lang);
            locale = new Locale(lang);
        }

        return locale;
    }

    /**
     * Builds a character map from replacer_maps. In each entry, the character at index 0 maps to
     * the character at index 2, and index 1 is skipped. Example: an entry whose first character is
     * 'x' and third is 'y' maps 'x' to 'y'. A later entry with the same first character overwrites
     * an earlier one, and an entry shorter than three characters throws
     * StringIndexOutOfBoundsException.
     */
    public static Map<Character, Character> getReplacerMaps(Context context) {
        if (context == null) {
            // A null context gets a fresh empty map that is not cached, so the next call with a
            // context still builds the shared map.
            return new HashMap<>();
        }

        if (replacerMaps == null) {
            replacerMaps = new HashMap<>();
            String[] maps = context.getResources().getStringArray(R.array.replacer_maps);
            for (String string : maps) {
                replacerMaps.put(string.charAt(0), string.charAt(2));
            }
        }

        return replacerMaps;
    }

    public static boolean isNightModeChanged(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            return prefs.getBoolean("key_night_mode_changed", false);
        }

        return false;
    }

    public static void setNightModeChanged(boolean isChanged, Context context) {
        if (context != null) {
            SharedPreferences.Editor prefs = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            prefs.putBoolean("key_night_mode_changed", isChanged);
            prefs.apply();
        }
    }

    /**
     * Night mode is reported as on for a null context, but defaults to off when the context is
     * present and nothing is stored.
     */
    public static boolean isNightModeEnabled(Context context) {
        if (context == null) {
            return true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean(
                context.getResources().getString(R.string.key_night_mode), false);
    }

    /**
     * The default comes from a bool resource, so the stored user choice overrides a default set
     * per build. A null context gives true.
     */
    public static boolean isSearchInClipboardEnabled(Context context) {
        if (context == null) {
            return true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean(
                context.getResources().getString(R.string.key_search_in_clipboard),
                context.getResources().getBoolean(R.bool.preference_search_in_clipboard_default_value));
    }

    /**
     * Same resource-default pattern as isSearchInClipboardEnabled, using the
     * key_show_pages_on_navbar key.
     */
    public static boolean showPagesInNavigationMenu(Context context) {
        if (context == null) {
            return true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean(
                context.getString(R.string.key_show_pages_on_navbar),
                context.getResources().getBoolean(R.bool.preference_show_page_in_navigation_menu_default_value));
    }

    public static boolean showTab(Context context) {
        if (context == null) {
            return true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean(
                context.getString(R.string.key_show_tab),
                context.getResources().getBoolean(R.bool.preference_show_tab_default_value));
    }

    /**
     * Order type per bookmark folder, stored under "ORDER_TYPE_" plus the folder id; 0 when unset.
     */
    public static int getBookmarkOrderType(int bookmarkFolderId, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            return prefs.getInt("ORDER_TYPE_" + bookmarkFolderId, 0);
        }

        return 0;
    }

    public static void setBookmarkOrderType(int bookmarkFolderId, int orderType, Context context) {
        if (context != null) {
            SharedPreferences.Editor prefs = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            prefs.putInt("ORDER_TYPE_" + bookmarkFolderId, orderType);
            prefs.apply();
        }
    }

    /**
     * The stored choice overrides the resource default; setDisplayConfirmationDialogEnable writes
     * to the same resource-named key.
     */
    public static boolean isDisplayConfirmationDialogEnabled(Context context) {
        if (context == null) {
            return true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean(
                context.getResources().getString(R.string.key_confirmation_dialog),
                context.getResources().getBoolean(R.bool.preference_confirmation_dialog_default_value));
    }

    public static void setDisplayConfirmationDialogEnable(boolean isNeedConfirmationDialog, Context context) {
        if (context != null) {
            SharedPreferences.Editor prefs = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            prefs.putBoolean(
                    context.getResources().getString(R.string.key_confirmation_dialog), isNeedConfirmationDialog);
            prefs.apply();
        }
    }

    /**
     * Reads the stored price once and keeps it in memory. If nothing is stored, the cache stays
     * null, so every call reads the preferences again. A null context returns null even when a
     * price is cached.
     */
    public static String getRemoveAdsPrice(Context context) {
        if (context != null) {
            if (mRemoveAdsPrice == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                mRemoveAdsPrice = prefs.getString("remove_ads_price", null);
            }

            return mRemoveAdsPrice;
        }

        return null;
    }

    /**
     * The cached copy is updated before the null check, so with a null context the price is kept
     * for this process but not saved.
     */
    public static void setRemoveAdsPrice(Context context, String price) {
        mRemoveAdsPrice = price;

        if (context != null) {
            SharedPreferences.Editor prefs = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            prefs.putString("remove_ads_price", price);
            prefs.apply();
        }
    }

    /**
     * Saves a two-element position: the first visible item, then the start offset. Arrays of any
     * other length are ignored, and a null array throws NullPointerException.
     */
    public static void saveFavoriteListPosition(Context context, int[] pozition) {
        if (context != null && pozition.length == 2) {
            SharedPreferences.Editor prefs = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            prefs.putInt("favorite_list_first_visible_position", pozition[0]);
            prefs.putInt("favorite_list_startoffset", pozition[1]);
            prefs.apply();
        }
    }

    public static int[] getFavoriteListPosition(Context context) {
        if (context != null) {
            int[] pozition = new int[]{-1, -1};
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            pozition[0] = prefs.getInt("favorite_list_first_visible_position", -1);
            pozition[1] = prefs.getInt("favorite_list_startoffset", -1);

            // Returns null unless both saved values are non-negative; the -1 defaults therefore
            // mean "nothing saved".
            return (pozition[0] < 0 || pozition[1] < 0) ? null : pozition;
        }

        return null;
    }

    /**
     * Removes both keys, so getFavoriteListPosition returns null afterwards.
     */
    public static void clearFavoriteListPosition(Context context) {
        if (context != null) {
            SharedPreferences.Editor prefs = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            prefs.remove("favorite_list_first_visible_position");
            prefs.remove("favorite_list_startoffset");
            prefs.apply();
        }
    }

    public static int getExportVersion(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);

            return prefs.getInt("export_ver", 0);
        }

        return 0;
    }

    public static void setExportVersion(Context context, int version) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            sharedPref.putInt("export_ver", version);
            sharedPref.apply();
        }
    }

    /**
     * Reads the stored version, adds one, stores it and returns the new value. Example: a stored 4
     * becomes 5 and 5 is returned. A null context returns 0 and writes nothing.
     */
    public static int increaseExportVersion(Context context) {
        int version = 0;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            version = sharedPref.getInt("export_ver", 0);
            version++;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("export_ver", version);
            editor.apply();
        }

        return version;
    }

    /**
     * Adds one to the counter kept under "i_c". resetInterstitialRequestCount sets it back to 0.
     */
    public static void updateInterstitialRequestCount(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context);

            int count = sharedPref.getInt("i_c", 0);
            count++;

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("i_c", count);
            editor.apply();
        }
    }

    public static void resetInterstitialRequestCount(Context context) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            sharedPref.putInt("i_c", 0);
            sharedPref.apply();
        }
    }

    public static int getInterstitialRequestCount(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            return sharedPref.getInt("i_c", 0);
        }

        return 0;
    }

    /**
     * A stored 0 means no time has been recorded yet. In that case the current time is written and
     * then read back. apply updates the in-memory preferences at once, so the read returns the
     * time just stored. A null context returns the current time without storing it.
     */
    public static long getInterstitialLastShowedTime(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context);

            long lastShowedTime = sharedPref.getLong("i_t", 0);
            if (lastShowedTime == 0) {
                updateInterstitialRequestLastTime(context);
                return sharedPref.getLong("i_t", System.currentTimeMillis());
            } else {
                return lastShowedTime;
            }
        }

        return System.currentTimeMillis();
    }

    /**
     * Stores the current time under "i_t"; getInterstitialLastShowedTime reads the same key.
     */
    public static void updateInterstitialRequestLastTime(Context context) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            sharedPref.putLong("i_t", System.currentTimeMillis());
            sharedPref.apply();
        }
    }

    private static void resetTabMenusConfiguration() {
    }

    /**
     * Stores the set of visible tab pages in the SHARED_PREFERENCES_DATABASE file and logs it at
     * verbose level; it then calls resetTabMenusConfiguration.
     */
    public static void setTabPagesVisibility(Context context, Set<String> pageVisibility) {
        if (context != null) {
            Log.v("tabpage", "tabpage set: " + pageVisibility);
            SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putStringSet("tab_pages_visibility", pageVisibility);
            sharedPref.apply();
            resetTabMenusConfiguration();
        }
    }

    public static void setDatabaseConfigured(Context context, boolean isConfigured) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putBoolean("is_configured", isConfigured);
            sharedPref.apply();
        }
    }

    /**
     * Reads the "is_configured" flag that setDatabaseConfigured writes; false when unset or when
     * the context is null.
     */
    public static boolean isDatabaseCopied(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE, Context.MODE_PRIVATE);
            return sharedPref.getBoolean("is_configured", false);
        } else {
            return false;
        }
    }

    /**
     * Maps the default display's rotation to the two orientation constants. The 0 and 180 degree
     * rotations give portrait, while 90 and 270 give landscape. Any exception is logged to
     * Crashlytics and the result falls back to portrait, which is also the result for a null
     * context.
     */
    public static int getRotation(Context context) {
        int rotation = SCREEN_ORIENTATION_PORTRAIT;

        if (context == null) {
            return rotation;
        }

        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    rotation = SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    rotation = SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case Surface.ROTATION_180:
                    rotation = SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case Surface.ROTATION_270:
                    rotation = SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    rotation = SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            rotation = SCREEN_ORIENTATION_PORTRAIT;
        }

        return rotation;
    }

    /**
     * Shown only when category mode is off and the show_alphabet resource is true. The result is
     * cached, so later calls do not re-check category mode.
     */
    public static boolean showAlphabet(Context context) {
        if (showAlphabet != null) {
            return showAlphabet;
        }

        if (context != null) {
            showAlphabet = !isCategoryModeEnabled(context) && context.getResources().getBoolean(R.bool.show_alphabet);
            return showAlphabet;
        }

        return false;
    }

    /**
     * Same rule as showAlphabet: hidden in category mode, otherwise the show_recent_searches
     * resource decides. The result is cached.
     */
    public static boolean showRecentSearches(Context context) {
        if (showRecentSearches != null) {
            return showRecentSearches;
        }

        if (context != null) {
            showRecentSearches = !isCategoryModeEnabled(context) && context.getResources().getBoolean(R.bool.show_recent_searches);
            return showRecentSearches;
        }

        return false;
    }

    /**
     * Copy types for the description toolbar. They are public and not final, so they can be
     * reassigned at runtime. getDescriptionToolbarCopyingType returns the BOTH value for a null
     * context.
     */
    public static int DESCRIPTION_TOOLBAR_COPYING_TYPE_TITLE = 0;
    public static int DESCRIPTION_TOOLBAR_COPYING_TYPE_DESCRIPTION = 1;
    public static int DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH = 2;

    private static Boolean isAddedWriteExternalStoragePermission = null;
    private static Boolean showWhatsNewDialog = null;
    private static Boolean showWhatsNewDialogOnUpdate = null;
    private static Boolean is24HourFormat = null;

    /**
     * Fills the flag caches ahead of time so that later calls can read them without touching
     * resources. Only cache-first getters such as isCategoryModeEnabled and showAlphabet then
     * answer for a null context; the others still return their fallbacks. With a null context
     * here, nothing is cached.
     */
    public static void initStaticConfigurationVariables(Context context) {
        isCategoryModeEnabled(context);
        showAlphabet(context);

        isAddedWriteExternalStoragePermission(context);

        showWhatsNewDialogOnInstallStartup(context);
        showWhatsNewDialogOnUpdateStartup(context);

        isTwoLanguageSupport(context);
        isSupportSearchFilter(context);

        isSupportIAP(context);
        isSupportEditWord(context);
        isSupportAddWord(context);
        isSupportDropboxBackup(context);
        isSupportInterstitialAds(context);

        isSpeechRecognizeSupport(context);
        isTtsSupport(context);

    }

    /**
     * Cached resource flag, preloaded by initStaticConfigurationVariables together with the two
     * what's-new flags below.
     */
    public static boolean isAddedWriteExternalStoragePermission(Context context) {
        if (context == null) {
            return false;
        }

        if (isAddedWriteExternalStoragePermission == null) {
            isAddedWriteExternalStoragePermission = context.getResources().getBoolean(R.bool.added_write_external_storage_permission);
        }

        return isAddedWriteExternalStoragePermission;
    }

    public static boolean showWhatsNewDialogOnInstallStartup(Context context) {
        if (context == null) {
            return false;
        }

        if (showWhatsNewDialog == null) {
            showWhatsNewDialog = context.getResources().getBoolean(R.bool.show_whatsnew_dialog_on_startup);
        }

        return showWhatsNewDialog;
    }

    public static boolean showWhatsNewDialogOnUpdateStartup(Context context) {
        if (context == null) {
            return false;
        }

        if (showWhatsNewDialogOnUpdate == null) {
            showWhatsNewDialogOnUpdate = context.getResources().getBoolean(R.bool.show_whatsnew_dialog_on_startup_update);
        }

        return showWhatsNewDialogOnUpdate;
    }

    /**
     * Chooses one of fifteen per-colour themes (indexes 0 to 14) from the stored colour index, in
     * a dark or a light set depending on the argument. Other indexes use the base AppTheme or
     * AppThemeDark. Activity.setTheme affects views only when it is called before the content view
     * is created.
     */
    public static void setTheme(boolean isNightModeEnabled, Activity mActivity) {
        // The index comes from the stored colour, so a colour change from setPrimaryColor appears
        // here only once the activity sets its theme again.
        int primaryIndex = Configuration.getPrimaryColorIndex(mActivity);

        if (isNightModeEnabled) {
            switch (primaryIndex) {
                case 0:
                    mActivity.setTheme(R.style.AppThemeDark_0);
                    break;
                case 1:
                    mActivity.setTheme(R.style.AppThemeDark_1);
                    break;
                case 2:
                    mActivity.setTheme(R.style.AppThemeDark_2);
                    break;
                case 3:
                    mActivity.setTheme(R.style.AppThemeDark_3);
                    break;
                case 4:
                    mActivity.setTheme(R.style.AppThemeDark_4);
                    break;
                case 5:
                    mActivity.setTheme(R.style.AppThemeDark_5);
                    break;
                case 6:
                    mActivity.setTheme(R.style.AppThemeDark_6);
                    break;
                case 7:
                    mActivity.setTheme(R.style.AppThemeDark_7);
                    break;
                case 8:
                    mActivity.setTheme(R.style.AppThemeDark_8);
                    break;
                case 9:
                    mActivity.setTheme(R.style.AppThemeDark_9);
                    break;
                case 10:
                    mActivity.setTheme(R.style.AppThemeDark_10);
                    break;
                case 11:
                    mActivity.setTheme(R.style.AppThemeDark_11);
                    break;
                case 12:
                    mActivity.setTheme(R.style.AppThemeDark_12);
                    break;
                case 13:
                    mActivity.setTheme(R.style.AppThemeDark_13);
                    break;
                case 14:
                    mActivity.setTheme(R.style.AppThemeDark_14);
                    break;
                default:
                    mActivity.setTheme(R.style.AppThemeDark);
                    break;
            }
        } else {
            switch (primaryIndex) {
                case 0:
                    mActivity.setTheme(R.style.AppTheme_0);
                    break;
                case 1:
                    mActivity.setTheme(R.style.AppTheme_1);
                    break;
                case 2:
                    mActivity.setTheme(R.style.AppTheme_2);
                    break;
                case 3:
                    mActivity.setTheme(R.style.AppTheme_3);
                    break;
                case 4:
                    mActivity.setTheme(R.style.AppTheme_4);
                    break;
                case 5:
                    mActivity.setTheme(R.style.AppTheme_5);
                    break;
                case 6:
                    mActivity.setTheme(R.style.AppTheme_6);
                    break;
                case 7:
                    mActivity.setTheme(R.style.AppTheme_7);
                    break;
                case 8:
                    mActivity.setTheme(R.style.AppTheme_8);
                    break;
                case 9:
                    mActivity.setTheme(R.style.AppTheme_9);
                    break;
                case 10:
                    mActivity.setTheme(R.style.AppTheme_10);
                    break;
                case 11:
                    mActivity.setTheme(R.style.AppTheme_11);
                    break;
                case 12:
                    mActivity.setTheme(R.style.AppTheme_12);
                    break;
                case 13:
                    mActivity.setTheme(R.style.AppTheme_13);
                    break;
                case 14:
                    mActivity.setTheme(R.style.AppTheme_14);
                    break;
                default:
                    mActivity.setTheme(R.style.AppTheme);
                    break;
            }
        }

        // Runs after setTheme, so colorPrimary is taken from the theme just applied. On API 21 and
        // higher, the recents entry gets the app name, the launcher icon and that colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);
            mActivity.setTaskDescription(new ActivityManager.TaskDescription(mActivity.getString(R.string.app_name), icon, Helper.getColorFromAttr(mActivity, R.attr.colorPrimary)));
        }
    }

    /**
     * Unlike most setters here, there is no null check, so a null context throws
     * NullPointerException.
     */
    public static void setDatabaseStatus(int status, Context context) {
        SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE,
                Context.MODE_PRIVATE).edit();
        sharedPref.putInt("database_status", status);
        sharedPref.apply();
    }

    /**
     * Database status integer; 0 when unset. It also has no null check.
     */
    public static int getDatabaseStatus(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE,
                Context.MODE_PRIVATE);
        return sharedPref.getInt("database_status", 0);
    }

    /**
     * Free bytes on the data partition, computed as available blocks times block size. On API 18
     * and higher the long getters are used; below that, the int results are widened into long
     * variables, so the product is computed as a long. Example: 1,000,000 blocks of 4096 bytes
     * gives 4,096,000,000 bytes without overflow.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long availableBlocks;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        return availableBlocks * blockSize;
    }

    public static void setDefaultStartPage(Context context, int pageId) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putInt("default_start_page", pageId);
            sharedPref.apply();
        }
    }

    /**
     * The start page comes from the stored choice, or from the default_start_page_id resource when
     * nothing is stored. If the stored page is not visible, the resource default is used instead,
     * and that default is not checked for visibility itself. A null context gives SEARCH_PAGE_ID.
     */
    public static int getDefaultStartPage(Context context) {
        if (context == null) {
            return SEARCH_PAGE_ID;
        }

        int defaultPageId = context.getResources().getInteger(R.integer.default_start_page_id);
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int result = sharedPreferences.getInt("default_start_page", defaultPageId);

        if (!getPageVisibility(context, result)) {
            result = defaultPageId;
        }

        return result;
    }

    /**
     * Stores the speed's toString text. getTtsSpeed parses it with valueOf, so the stored text
     * must equal the name of a Speed constant.
     */
    public static void saveTtsSpeed(Activity activity, DialogTextToSpeech.Speed speed) {
        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            editor.putString("tts_dialog_speed", speed.toString());
            editor.apply();
        }
    }

    public static DialogTextToSpeech.Speed getTtsSpeed(Context context) {
        if (context == null) {
            return DialogTextToSpeech.Speed.NORMAL;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);

        String speedValue = sharedPreferences.getString("tts_dialog_speed", DialogTextToSpeech.Speed.NORMAL.toString());

        // valueOf throws IllegalArgumentException if the stored text does not name a Speed
        // constant.
        return DialogTextToSpeech.Speed.valueOf(speedValue);
    }

    public static void setKeyboardStatus(Context context, boolean open) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putBoolean("keyboard_status", open);
            sharedPref.apply();
        }
    }

    /**
     * Defaults to false. It is separate from isKeyboardShown, which uses the default preferences.
     */
    public static boolean getKeyboardStatus(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);

            return sharedPreferences.getBoolean("keyboard_status", false);
        }

        return false;
    }

    /**
     * Defaults to true when a context is given, but returns false for a null context.
     */
    public static boolean getHistoryStatus(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);

            return sharedPreferences.getBoolean("history_status", true);
        }

        return false;
    }

    public static void setHistoryStatus(Context context, boolean open) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putBoolean("history_status", open);
            sharedPref.apply();
        }
    }

    public static void setLastDescriptionSource(Context context, int source) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putInt("last_description_source", source);
            sharedPref.apply();
        }
    }

    /**
     * Defaults to SEARCH_PAGE_ID. The bookmark and category source getters below default to
     * UNDEFINED instead.
     */
    public static int getLastDescriptionSource(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);

            return sharedPreferences.getInt("last_description_source", SEARCH_PAGE_ID);
        }

        return SEARCH_PAGE_ID;
    }

    public static void setLastBookmarkSource(Context context, int source) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putInt("last_bookmark_source", source);
            sharedPref.apply();
        }
    }

    public static int getLastBookmarkSource(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);

            return sharedPreferences.getInt("last_bookmark_source", UNDEFINED);
        }

        return UNDEFINED;
    }

    public static void setLastCategorySource(Context context, int source) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putInt("last_category_source", source);
            sharedPref.apply();
        }
    }

    public static int getLastCategorySource(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);

            return sharedPreferences.getInt("last_category_source", UNDEFINED);
        }

        return UNDEFINED;
    }

    public static void setLastSearchKeyword(Context context, String keyword) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putString("last_search_keyword", keyword);
            sharedPref.apply();
        }
    }

    /**
     * Returns "" when nothing is stored or the context is null.
     */
    public static String getLastSearchKeyword(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);

            return sharedPreferences.getString("last_search_keyword", "");
        }

        return "";
    }

    /**
     * The last sort column and order for each list are strings in the default preferences, read
     * through getString. The columns default to a date column and the orders to
     * DatabaseHelper.DESC.
     */
    public static void setLastFavoriteSortColumn(Context context, String column) {
        Configuration.putString(context, "last_favorite_sort_column", column);
    }

    public static String getLastFavoriteSortColumn(Context context) {
        return Configuration.getString(context, "last_favorite_sort_column", "f_created_date");
    }

    public static void setLastFavoriteSortType(Context context, String sortOrder) {
        Configuration.putString(context, "last_favorite_sort_type", sortOrder);
    }

    public static String getLastFavoriteSortType(Context context) {
        return Configuration.getString(context, "last_favorite_sort_type", DatabaseHelper.DESC);
    }

    public static void setLastNoteSortColumn(Context context, String column) {
        Configuration.putString(context, "last_note_sort_column", column);
    }

    public static String getLastNoteSortColumn(Context context) {
        return Configuration.getString(context, "last_note_sort_column", "n_updated_date");
    }

    public static void setLastNoteSortType(Context context, String sortOrder) {
        Configuration.putString(context, "last_note_sort_type", sortOrder);
    }

    public static String getLastNoteSortType(Context context) {
        return Configuration.getString(context, "last_note_sort_type", DatabaseHelper.DESC);
    }

    public static void setLastHistorySortColumn(Context context, String column) {
        Configuration.putString(context, "last_history_sort_column", column);
    }

    public static String getLastHistorySortColumn(Context context) {
        return Configuration.getString(context, "last_history_sort_column", "hi_created_date");
    }

    public static void setLastHistorySortType(Context context, String sortOrder) {
        Configuration.putString(context, "last_history_sort_type", sortOrder);
    }

    public static String getLastHistorySortType(Context context) {
        return Configuration.getString(context, "last_history_sort_type", DatabaseHelper.DESC);
    }

    public static void setLastBookmarkSortColumn(Context context, String column) {
        Configuration.putString(context, "last_bookmark_sort_column", column);
    }

    public static String getLastBookmarkSortColumn(Context context) {
        return Configuration.getString(context, "last_bookmark_sort_column", "bi_created_date");
    }

    public static void setLastBookmarkSortType(Context context, String sortOrder) {
        Configuration.putString(context, "last_bookmark_sort_type", sortOrder);
    }

    public static String getLastBookmarkSortType(Context context) {
        return Configuration.getString(context, "last_bookmark_sort_type", DatabaseHelper.DESC);
    }

    /**
     * Instance method, unlike the rest of the class. It stores the length under arrayName +
     * "_size" and each element under arrayName + "_" + index. Keys from a longer earlier array
     * remain, but the size key stops them from being read back.
     */
    public void saveArray(String[] array, String arrayName, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.length);
        for (int i = 0; i < array.length; i++)
            editor.putString(arrayName + "_" + i, array[i]);
        editor.apply();
    }

    /**
     * Builds an array of the stored size, which is 0 and so gives an empty array when nothing was
     * saved. A missing element comes back as null.
     */
    public String[] loadStringArray(String arrayName, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int size = prefs.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for (int i = 0; i < size; i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }

    /**
     * Uses the same key scheme as the String overload. Saving an int array and a String array
     * under the same name overwrites the shared keys, and reading them back as the other type
     * throws ClassCastException.
     */
    public void saveArray(int[] array, String arrayName, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.length);
        for (int i = 0; i < array.length; i++)
            editor.putInt(arrayName + "_" + i, array[i]);
        editor.apply();
    }

    /**
     * A missing element comes back as -1; a missing size gives an empty array.
     */
    public int[] loadIntegerArray(String arrayName, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int size = prefs.getInt(arrayName + "_size", 0);
        int array[] = new int[size];
        for (int i = 0; i < size; i++)
            array[i] = prefs.getInt(arrayName + "_" + i, -1);
        return array;
    }

    /**
     * Chooses a bool resource per page id. Ids without a case leave pageResourceId at -1 and count
     * as available, and a null context also gives true.
     */
    public static boolean getPageAvailability(Context context, int page) {
        int pageResourceId = -1;

        switch (page) {
            case SEARCH_PAGE_ID:
                pageResourceId = R.bool.search_page_availability;
                break;
            case HISTORY_PAGE_ID:
                pageResourceId = R.bool.history_page_availability;
                break;
            case FAVORITE_PAGE_ID:
                pageResourceId = R.bool.favorite_page_availability;
                break;
            case BOOKMARK_PAGE_ID:
                pageResourceId = R.bool.bookmark_page_availability;
                break;
            case APPS_PAGE_ID:
                pageResourceId = R.bool.apps_page_availability;
                break;
            case NOTE_PAGE_ID:
                pageResourceId = R.bool.note_page_availability;
                break;
            case ID_HOME_PAGE_ID:
                pageResourceId = R.bool.home_page_availability;
                break;
            case TRAINING_PAGE_ID:
                pageResourceId = R.bool.training_page_availability;
                break;
        }

        return pageResourceId == -1 || context == null || context.getResources().getBoolean(pageResourceId);
    }

    /**
     * Same shape as getPageAvailability: ids without a lock resource, and a null context, both
     * count as locked.
     */
    public static boolean isPageLocked(Context context, int page) {
        int pageResourceId = -1;

        switch (page) {
            case SEARCH_PAGE_ID:
                pageResourceId = R.bool.search_page_locked;
                break;
            case HISTORY_PAGE_ID:
                pageResourceId = R.bool.history_page_locked;
                break;
            case FAVORITE_PAGE_ID:
                pageResourceId = R.bool.favorite_page_locked;
                break;
            case BOOKMARK_PAGE_ID:
                pageResourceId = R.bool.bookmark_page_locked;
                break;
            case APPS_PAGE_ID:
                pageResourceId = R.bool.apps_page_locked;
                break;
            case NOTE_PAGE_ID:
                pageResourceId = R.bool.note_page_locked;
                break;
            case ID_HOME_PAGE_ID:
                pageResourceId = R.bool.home_page_locked;
                break;
            case TRAINING_PAGE_ID:
                pageResourceId = R.bool.training_page_locked;
                break;
        }

        return pageResourceId == -1 || context == null || context.getResources().getBoolean(pageResourceId);
    }

    /**
     * A page that is not available is never visible. For an available page, the stored
     * "page_visibility_" value decides; it defaults to the availability, which is true at that
     * point. A null context gives true for an available page.
     */
    public static boolean getPageVisibility(Context context, int page) {
        if (getPageAvailability(context, page)) {
            return context == null
                    || context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(
                    "page_visibility_" + page,
                    getPageAvailability(context, page));
        }

        return false;
    }

    /**
     * Stores the user's choice. getPageVisibility still returns false for a page that is not
     * available, whatever was stored here.
     */
    public static void setPageVisibility(Context context, int page, boolean isVisible) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putBoolean("page_visibility_" + page, isVisible);
            sharedPref.apply();
        }
    }

    /**
     * Returns null when no language has been stored, as well as for a null context.
     */
    public static String getApplicationLanguage(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);

            return sharedPreferences.getString("application_language", null);
        }

        return null;
    }

    public static void setApplicationLanguage(Context context, String language) {
        if (context != null) {
            SharedPreferences.Editor sharedPref = context.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putString("application_language", language);
            sharedPref.apply();
        }
    }

    /**
     * Reads the system 24-hour setting once and caches it, so a change made while the process runs
     * is not seen. There is no null check on the first call.
     */
    public static boolean is24HourFormat(Context context) {
        if (is24HourFormat == null) {
            is24HourFormat = DateFormat.is24HourFormat(context);
        }
        return is24HourFormat;
    }

    public static void setDescriptionToolbarCopyingType(int type, Activity mActivity) {
        if (mActivity != null) {
            SharedPreferences.Editor sharedPref = mActivity.getSharedPreferences(SHARED_PREFERENCES,
                    Context.MODE_PRIVATE).edit();
            sharedPref.putInt("description_toolbar_copying_type", type);
            sharedPref.apply();
        }
    }

    /**
     * The default comes from an integer resource, and a stored choice overrides it. A null context
     * gives DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH.
     */
    public static int getDescriptionToolbarCopyingType(Context context) {
        if (context == null) {
            return DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);

        return sharedPreferences.getInt("description_toolbar_copying_type",
                context.getResources().getInteger(R.integer.description_toolbar_clipboard_types_default_value));
    }
}
