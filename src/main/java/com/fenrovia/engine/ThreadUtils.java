/*
 * Tells whether the calling thread runs the main looper.
 */
package com.fenrovia.engine;

import android.os.Looper;

final class ThreadUtils {
    private ThreadUtils() {
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
