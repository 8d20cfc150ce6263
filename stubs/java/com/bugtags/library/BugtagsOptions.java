// Stand-in for Bugtags crash reporting (com.bugtags.library): the options the app sets; the
// stand-in keeps them and reports nothing.
package com.bugtags.library;

public class BugtagsOptions {
    public boolean trackingBackgroundCrash, trackingAnr, uploadDataOnlyViaWiFi, crashWithScreenshot;

    public static class Builder {
        private final BugtagsOptions options = new BugtagsOptions();

        public Builder trackingBackgroundCrash(boolean b) { options.trackingBackgroundCrash = b; return this; }

        public Builder trackingAnr(boolean b) { options.trackingAnr = b; return this; }

        public Builder uploadDataOnlyViaWiFi(boolean b) { options.uploadDataOnlyViaWiFi = b; return this; }

        public Builder crashWithScreenshot(boolean b) { options.crashWithScreenshot = b; return this; }

        public BugtagsOptions build() { return options; }
    }
}
