/*
 * Builds a context whose resources resolve for a chosen language, using the locale API that
 * matches the platform level, and returns it inside a LanguageContextWrapper.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Wraps a base context so that its resources use the given language code, e.g. "ru".
 */
public class LanguageContextWrapper extends ContextWrapper {

    public LanguageContextWrapper(Context base) {
        super(base);
    }

    @SuppressWarnings("deprecation")
    public static ContextWrapper wrap(Context context, String language) {
        // Built from the language code alone, so the locale has no country or variant.
        Locale locale = new Locale(language);
        // A copy of the current configuration, so on the two newer branches the base context's own
        // configuration stays unchanged.
        android.content.res.Configuration configuration =
                new android.content.res.Configuration(context.getResources().getConfiguration());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
            context = context.createConfigurationContext(configuration);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            // Below API 17 there is no configuration context, so the locale is written into the
            // base context's shared resources in place.
            configuration.locale = locale;
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }

        return new LanguageContextWrapper(context);
    }
}
