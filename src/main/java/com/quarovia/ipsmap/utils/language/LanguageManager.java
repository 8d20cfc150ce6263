package com.quarovia.ipsmap.utils.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.quarovia.location.ipsmap.utils.PrefsUtils;

import java.util.Locale;

/**
 * App language: 0 simplified Chinese, 1 traditional Chinese, 2 English. The choice is kept in the
 * preferences and set on the application's resources; screens opened afterwards use it.
 */
public class LanguageManager {
    private static final String KEY = "ipsmap_language";
    private static final Locale[] LOCALES = {Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.ENGLISH};

    public static void setLanguage(int language) {
        PrefsUtils.putInt2(KEY, language, Utils.getContext());
        apply(language);
    }

    static void applySavedLanguage() {
        int language = PrefsUtils.getInt2(KEY, -1, Utils.getContext());
        if (language >= 0) {
            apply(language);
        }
    }

    private static void apply(int language) {
        Locale locale = LOCALES[language];
        Locale.setDefault(locale);
        Resources resources = Utils.getContext().getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
