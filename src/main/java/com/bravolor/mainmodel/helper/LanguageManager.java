/*
 * Loads the supported languages once from resource arrays into static state, then resolves and
 * caches the language the app should use. init must run before getLanguages or getLanguage, which
 * read the list and map it builds. getLanguage prefers a saved supported choice, then the device
 * language (through the default mapping when one exists), then the resource default. setLanguage
 * saves a new choice and clears the cache so the next getLanguage call resolves again.
 */
package com.bravolor.mainmodel.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LanguageManager {
    private static final String TAG = "LanguageManager";
    private static String defaultLanguage;
    /**
     * Maps a device language key to the language to use instead, parsed from key-value resource
     * pairs.
     */
    private static HashMap<String, String> defaultLanguages;
    /**
     * Null until init runs, and init builds it only once.
     */
    private static List<Language> languages;
    private static String EN = "en";
    private static String currentLanguage = null;

    public static void init(Context context) {
        if (languages == null) {
            String[] availableLanguageKeys = context.getResources().getStringArray(R.array.available_languages);
            String[] languageItems = context.getResources().getStringArray(R.array.language_titles);
            final String[] pairArray = context.getResources().getStringArray(R.array.default_languages);

            defaultLanguage = context.getResources().getString(R.string.default_language);
            defaultLanguages = new HashMap<String, String>();
            // Entries are split on '-': 'ab-cd' maps ab to cd, an entry with no dash is skipped,
            // and for 'ab-cd-ef' only cd is kept.
            for (String pair : pairArray) {
                String[] elements = pair.split("-");
                if (elements.length > 1) {
                    defaultLanguages.put(elements[0], elements[1]);
                }
            }

            HashMap<String, String> languageTitles = new HashMap<String, String>();
            for (String pair : languageItems) {
                String[] elements = pair.split("-");
                if (elements.length > 1) {
                    languageTitles.put(elements[0], elements[1]);
                }
            }

            languages = new ArrayList<>();
            // Keeps the order of available_languages and drops any key that has no title entry.
            for (String key : availableLanguageKeys) {
                if (languageTitles.containsKey(key)) {
                    languages.add(new Language(key, languageTitles.get(key)));
                }
            }
        }
    }

    public static List<Language> getLanguages() {
        return languages;
    }

    public static String getLanguage(Context context) {
        Log.v(TAG, "getLanguage: Current Language: " + getCurrentLocale(context).getLanguage());
        // Cached result, cleared only by setLanguage.
        if (currentLanguage != null) {
            Log.v(TAG, "getLanguage 0: " + currentLanguage);
            return currentLanguage;
        }

        String appLanguage = Configuration.getApplicationLanguage(context);
        // Lookups with id-only Language objects work because Language equality compares ids alone.
        if (appLanguage == null || appLanguage.isEmpty() || !languages.contains(new Language(appLanguage))) {
            String deviceLanguage = getCurrentLocale(context).getLanguage();
            // The mapping applies only when the device language itself is supported; the mapped
            // value is not checked against the list.
            if (defaultLanguages.containsKey(deviceLanguage) && languages.contains(new Language(deviceLanguage))) {
                Log.v(TAG, "getLanguage 1: " + defaultLanguages.get(deviceLanguage));
                currentLanguage = defaultLanguages.get(deviceLanguage);
            }else if (languages.contains(new Language(deviceLanguage))) {
                Log.v(TAG, "getLanguage 2: set device language: " + defaultLanguage);
                currentLanguage = deviceLanguage;
            } else {
                Log.v(TAG, "getLanguage 3: " + defaultLanguage);
                // Falls back to the default_language string resource.
                currentLanguage = defaultLanguage;
            }
        } else if (languages.contains(new Language(appLanguage))) {
            Log.v(TAG, "getLanguage 4: " + appLanguage);
            currentLanguage = appLanguage;
        } else {
            Log.v(TAG, "getLanguage 5: " + currentLanguage);
            currentLanguage = EN;
        }

        return currentLanguage;
    }

    /**
     * Takes effect on the next getLanguage call, which recomputes from the saved value.
     */
    public static void setLanguage(Context context, String language) {
        Configuration.setApplicationLanguage(context, language);
        currentLanguage = null;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getCurrentLocale(Context context){
        // From API 24 (N) the first entry of the locale list is used; older versions read the
        // single deprecated locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    public static class Language {
        public String id;
        public String title;

        public Language() {}

        public Language(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Language(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "key: " + id + "; \t title: " + title;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Language)) return false;

            Language language = (Language) obj;

            // The title is ignored, so an entry built from an id alone matches a full entry, and
            // hashCode agrees with this.
            return id != null ? id.equals(language.id) : language.id == null;

        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }
}
