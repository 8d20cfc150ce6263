package com.quarovia.location.ipsmap.utils;

public class DebugLog {

    /**
     * Defaults to false, so nothing is logged until setEnabled(true).
     */
    private static boolean enabled;

    public static void debug(String tag, String message) {
        if (enabled) {
            b.a.a.f.c(tag).d(message);
        }
    }

    public static void debugArgs(String tag, String message) {
        if (enabled) {
            // goes through the format variant with an empty argument list
            b.a.a.f.c(tag).d(message, new Object[0]);
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            b.a.a.f.c(tag).c(message);
        }
    }

    public static void setEnabled(boolean enabled) {
        DebugLog.enabled = enabled;
    }

}
