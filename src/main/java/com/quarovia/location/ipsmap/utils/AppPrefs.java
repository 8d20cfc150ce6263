/*
 * Names the preference keys used by the map screens and reads or writes them through PrefsUtils on
 * the default shared preferences. Search history is stored Base64-encoded: saveSearchHistory
 * encodes it, getSearchHistory decodes it, and clearSearchHistory stores an empty string.
 */
package com.quarovia.location.ipsmap.utils;

import android.content.Context;

public class AppPrefs {

    public static int getGuideWhitelistFlag(Context context) {
        return PrefsUtils.getInt2("has_guide_whitelist", 0, context);
    }

    public static int getGuideVersion(Context context) {
        return PrefsUtils.getInt2("guide_version", 0, context);
    }

    public static void setGuideVersion(Context context, int version) {
        PrefsUtils.putInt2("guide_version", version, context);
    }

    public static String getPrefString(Context context, String name) {
        return PrefsUtils.getString2(name, "", context);
    }

    public static String getSearchHistory(Context context) {
        String value = PrefsUtils.getString2("ipsmap_search_history", "", context);

        // An empty stored value, either a history that was never saved or the one written by
        // clearSearchHistory, makes base64Decode return null, so callers get null rather than "".
        return AppUtils.base64Decode(value);
    }

    public static String getUserMobile(Context context) {
        String value = PrefsUtils.getString2("user_mobile", "", context);
        return value;
    }

    public static void putPrefString(Context context, String newValue, String name) {
        PrefsUtils.putString2(name, newValue, context);
    }

    public static void saveSearchHistory(Context context, String json) {
        PrefsUtils.putString2("ipsmap_search_history", AppUtils.base64Encode(json), context);
    }

    public static void clearSearchHistory(Context context) {
        PrefsUtils.putString2("ipsmap_search_history", "", context);
    }
}
