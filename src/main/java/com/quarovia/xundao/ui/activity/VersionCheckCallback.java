/*
 * Adapts the Parse config fetch callback to HisSelectActivity.onVersionChecked, passing on the
 * version code fixed at construction together with the config and any error.
 */
package com.quarovia.xundao.ui.activity;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

public final class VersionCheckCallback implements ConfigCallback {
    public final HisSelectActivity activity;
    public final int appVersion;

    public VersionCheckCallback(HisSelectActivity activity, int appVersion) {
        this.activity = activity;
        this.appVersion = appVersion;
    }

    @Override public final void done(ParseConfig data, ParseException e) {
        activity.onVersionChecked(appVersion, data, e);
    }
}
