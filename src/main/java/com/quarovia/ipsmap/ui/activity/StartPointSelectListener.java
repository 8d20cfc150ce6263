/*
 * Click handler for a start-point choice dialog. It sets the first entry of points as the
 * activity's start point, redraws the route overlays, and copies the start point's floor, name and
 * building into the route card before dismissing the dialog.
 */
package com.quarovia.ipsmap.ui.activity;

import android.view.View;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.ui.widget.ConfirmDialog;
import com.fenrovia.engine.Area;

import java.util.List;

class StartPointSelectListener implements View.OnClickListener {

    final IpsMapActivity activity;

    final List points;

    final ConfirmDialog dialog;

    StartPointSelectListener(IpsMapActivity activity, List points, ConfirmDialog dialog) {
        this.activity = activity;
        this.points = points;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Both overlay lists are emptied before the new start point is set, so
        // refreshRouteOverlays redraws from scratch.
        activity.destinationOverlays.clear();
        activity.mapOverlays.clear();
        // Only the first element is used and it must be an Area; an empty list throws here, after
        // the overlays have already been cleared.
        Area region = (Area) points.get(0);
        // startPoint is read back from the activity below, so it has to be set before the overlays
        // and card fields are updated.
        activity.setStartPoint(region);
        activity.refreshRouteOverlays();
        activity.cardPanel2.setStartFloor(activity.getRegionDisplayName(activity.startPoint));
        // Navigation is enabled only when the start point's display name equals the ipsmap_my_location
        // string.
        if (activity.startPoint.getDisplayName().equals(activity.getString(R.string.ipsmap_my_location))) {
            activity.cardPanel2.setNavigationEnabled(true);
        } else {
            activity.cardPanel2.setNavigationEnabled(false);
        }
        activity.cardPanel2.setStartName(activity.startPoint.getDisplayName());
        activity.cardPanel2.setStartBuilding(activity.getLocationName(activity.startPoint));
        dialog.dismiss();
    }
}
