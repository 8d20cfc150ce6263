/*
 * Shows toasts through MapSdk.appContext and keeps at most one on screen: the single static
 * currentToast is cancelled before each new one is created and shown, so a new message replaces
 * the previous one instead of queueing behind it.
 */
package com.quarovia.location.ipsmap.utils;

import android.widget.Toast;

import com.quarovia.location.mapdata.MapSdk;

public class ToastUtils {

    private static Toast currentToast;

    public static void showLongRes(int resId) {
        if (currentToast != null) {
            currentToast.cancel();
        }

        // Toast.makeText needs a thread with a Looper, so these methods are meant for the main
        // thread.
        currentToast = Toast.makeText(MapSdk.appContext, resId, Toast.LENGTH_LONG);
        currentToast.show();
    }

    public static void showLong(String msg) {
        if (currentToast != null) {
            currentToast.cancel();
        }

        currentToast = Toast.makeText(MapSdk.appContext, msg, Toast.LENGTH_LONG);
        currentToast.show();
    }

    public static void showShortRes(int resId) {
        if (currentToast != null) {
            currentToast.cancel();
        }

        currentToast = Toast.makeText(MapSdk.appContext, resId, Toast.LENGTH_SHORT);
        currentToast.show();
    }

    public static void showShort(String msg) {
        if (currentToast != null) {
            currentToast.cancel();
        }

        currentToast = Toast.makeText(MapSdk.appContext, msg, Toast.LENGTH_SHORT);
        currentToast.show();
    }

}
