/*
 * Restarts BLE locating when the task runs while the activity's location dialog is showing;
 * otherwise it does nothing. Only the toast is posted to the UI thread, while dismissing the
 * dialog and calling startLocating happen on whatever thread runs the task.
 */
package com.quarovia.ipsmap.ui.activity;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.ToastUtils;

class BleRestartTask implements Runnable {

    final IpsMapActivity activity;

    BleRestartTask(IpsMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.locationDialog.isShowing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = activity.getString(R.string.ipsmap_toast_restart_ble);
                    ToastUtils.showShort(msg);
                }
            });
            activity.locationDialog.dismissIfShowing();
            activity.sailsEngine.startLocating();
        }
    }
}
