package com.quarovia.ipsmap.utils.language;

import android.content.Context;

/**
 * Holds the application context for the language settings and applies the saved language at
 * start.
 */
public class Utils {
    private static Context context;

    public static void init(Context context) {
        Utils.context = context.getApplicationContext();
        LanguageManager.applySavedLanguage();
    }

    public static Context getContext() {
        return context;
    }
}
