package com.quarovia.location.ipsmap.utils;

import android.content.Context;

public class AppNameUtils {

    /**
     * The application's label as the launcher shows it.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
