// Stand-in for iFlytek's dictation dialog (com.iflytek.cloud.ui.RecognizerDialog, vendor MSC jar,
// served by no registry). The app never creates one; only its dismiss() is called.
package com.iflytek.cloud.ui;

public class RecognizerDialog {
    public void dismiss() {
    }
}
