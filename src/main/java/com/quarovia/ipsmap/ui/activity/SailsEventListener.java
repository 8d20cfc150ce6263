/*
 * Handles SAILS positioning events by driving the activity's card controller: calibration
 * finishing dismisses its popup, while heading samples and calibration start take effect only when
 * currentMode is 0.
 */
package com.quarovia.ipsmap.ui.activity;

import android.os.Handler;

import com.fenrovia.engine.SAILS;

import java.util.List;

class SailsEventListener implements SAILS.PositionListener {

    final IpsMapActivity activity;

    SailsEventListener(IpsMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCalibrated() {
        activity.cardController.dismissPopup();
    }

    @Override
    public void onHeadingSample(float x, float y, List<Integer> poiIds, int floor) {
        if (activity.currentMode == 0) {
            activity.cardController.updateCompass(x, y, poiIds);
        }
    }

    @Override
    public void onCalibrationStart(int floor) {
        if (activity.currentMode == 0) {
            // Shows the card half a second after calibration starts, posted through a Handler
            // bound to the calling thread's looper.
            new Handler().postDelayed(() ->
                    activity.cardController.show(activity.mapContainer, activity.currentMode), 500L);
        }
    }
}
