// Stand-in for iFlytek's com.iflytek.cloud.RecognizerResult (vendor MSC jar, served by no
// registry): one piece of dictation output, as the JSON text the service sends.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
