/*
 * Wraps a ProgressDialog in one of two modes. One is a horizontal bar with a maximum, which the
 * caller advances through setProgress and the user cannot cancel. The other is an indeterminate
 * spinner whose cancelability the caller chooses. showIfAlive shows the dialog only while the host
 * Activity is neither finishing nor destroyed.
 */
package com.quarovia.ipsmap.ui.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {

    private Context context;
    private ProgressDialog dialog;

    public LoadingDialog(Context context, String tip, int maxProgress) {
        this.context = context;
        dismissIfShowing();
        dialog = new ProgressDialog(context);
        dialog.setMessage(tip);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Values passed to setProgress are drawn against this maximum.
        dialog.setMax(maxProgress);
    }

    public LoadingDialog(Context context, String tip, boolean cancelable) {
        this.context = context;
        dismissIfShowing();
        dialog = new ProgressDialog(context);
        dialog.setMessage(tip);

        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
    }

    public void dismissIfShowing() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    /**
     * the activity is alive show dialog
     */
    public void showIfAlive() {
        // A context that is not an Activity skips this check and is always shown.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }
        dismissIfShowing();
        dialog.show();
    }

}
