/*
 * Gates Log.d and Log.i output behind one static switch, which starts false, so nothing is logged
 * until setEnabled(true); debug and debugArgs behave identically.
 */
package com.quarovia.location.ipsmap.utils;

import android.util.Log;

public class DebugLog {

    private static boolean enabled;

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void debugArgs(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void setEnabled(boolean enabled) {
        DebugLog.enabled = enabled;
    }

}
