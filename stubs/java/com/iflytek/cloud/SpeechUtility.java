// Stand-in for iFlytek's speech SDK entry point (com.iflytek.cloud.SpeechUtility, vendor MSC jar,
// served by no registry). It only records the parameters it was given.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
