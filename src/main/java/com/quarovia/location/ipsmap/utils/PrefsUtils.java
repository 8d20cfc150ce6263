/*
 * Thin typed wrappers over the context's default SharedPreferences. Each put obtains a fresh
 * editor, writes one key and calls apply(), which updates memory at once and writes to disk in the
 * background.
 */
package com.quarovia.location.ipsmap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsUtils {

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static int getInt2(String name, int defaultValue, Context context) {
        // Reading a key stored under a different type throws ClassCastException, as
        // SharedPreferences does; the default is returned only when the key is absent.
        return getPrefs(context).getInt(name, defaultValue);
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString2(String name, String defaultValue, Context context) {
        return getPrefs(context).getString(name, defaultValue);
    }

    public static boolean getBoolean(String name, boolean defaultValue, Context context) {
        return getPrefs(context).getBoolean(name, defaultValue);
    }

    public static void putBoolean(String name, boolean newValue, Context context) {
        getEditor(context).putBoolean(name, newValue).apply();
    }

    public static void putInt2(String name, int newValue, Context context) {
        getEditor(context).putInt(name, newValue).apply();
    }

    public static void putString2(String name, String newValue, Context context) {
        getEditor(context).putString(name, newValue).apply();
    }

}
