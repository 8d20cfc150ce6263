// Stand-in for iFlytek's speech SDK entry point (com.iflytek.cloud.SpeechUtility, vendor MSC jar,
// served by no registry). It does nothing with the parameters it is given.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
