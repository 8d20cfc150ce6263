// Stand-in for Bugtags crash reporting (com.bugtags.library): a plain replacement with the members
// the app calls. It uploads nothing: it logs each uncaught exception, then hands it on.
package com.bugtags.library;

import android.app.Application;
import android.util.Log;

public class Bugtags {

    public static void start(String appKey, Application application, int invocationEvent, BugtagsOptions options) {
        Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e("Bugtags", "crash in " + thread.getName() + " (" + application.getPackageName() + ")", e);
            if (next != null) next.uncaughtException(thread, e);
        });
    }
}
