/*
 * Click handler for a target choice dialog. It clears the map overlays and shows points as route
 * results, then selects a floor in the floor picker and fills the card's target fields from
 * currentLocation before dismissing the dialog.
 */
package com.quarovia.ipsmap.ui.activity;

import android.view.View;

import com.quarovia.ipsmap.ui.widget.ConfirmDialog;

import java.util.List;

class TargetPointSelectListener implements View.OnClickListener {

    final IpsMapActivity activity;

    final List points;

    final ConfirmDialog dialog;

    TargetPointSelectListener(IpsMapActivity activity, List points, ConfirmDialog dialog) {
        this.activity = activity;
        this.points = points;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // All three overlay sources are cleared first so only the new route results remain on the
        // map.
        activity.destinationOverlays.clear();
        activity.mapOverlays.clear();
        activity.activeOverlay.clearItems();
        activity.showRouteResults(points, false);

        // With both a current location and a start point, the route is redrawn and the picker
        // moves to the start point's floor; otherwise it moves to the floor of currentLocation.
        if (activity.currentLocation != null && activity.startPoint != null) {
            activity.refreshRouteOverlays();
            activity.floorPicker.setSelectedItemPosition(activity
                    .findRegionIdByName(activity.getRegionId(activity.startPoint)));
        } else {
            String floorId = activity.getRegionId(activity.currentLocation);
            int index = activity.findRegionIdByName(floorId);
            activity.floorPicker.setSelectedItemPosition(index);
        }
        // In both branches the card's target info and building come from currentLocation.
        activity.cardPanel2.setTargetInfo(activity.currentLocation);
        activity.cardPanel2.setTargetBuilding(activity.getLocationName(
                activity.currentLocation));
        dialog.dismiss();
    }
}
