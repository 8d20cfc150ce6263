// Stand-in for Bugtags crash reporting (com.bugtags.library): the options the app sets; the
// stand-in reports nothing, so it keeps none of them.
package com.bugtags.library;

public class BugtagsOptions {

    public static class Builder {
        public Builder trackingBackgroundCrash(boolean b) { return this; }

        public Builder trackingAnr(boolean b) { return this; }

        public Builder uploadDataOnlyViaWiFi(boolean b) { return this; }

        public Builder crashWithScreenshot(boolean b) { return this; }

        public BugtagsOptions build() { return new BugtagsOptions(); }
    }
}
