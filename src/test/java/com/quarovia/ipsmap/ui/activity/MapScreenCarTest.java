/*
 * Saves the user's parking spot on one map screen, then ends that activity and opens a second one
 * to check that the spot survived and can be routed to. The first controller is taken through
 * pause, stop and destroy, so the second activity starts only after the first has fully ended.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.find;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.locate;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.quarovia.ipsmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenCarTest {
    @Before
    public void setUp() {
        MapScreenSupport.setUpHost();
    }

    @Test
    public void theSavedParkingSpotIsFoundAfterReopeningByARouteToIt() {
        ActivityController<IpsMapActivity> first = openMap(MapScreenSupport.MAP_ID);
        IpsMapActivity activity = first.get();
        // The spot being saved is the current position, so the user is located first.
        locate(activity);
        // the car button offers to save the current spot
        activity.findViewById(R.id.iv_find_or_stop_car).performClick();
        find(R.id.tv_confirm).performClick();
        assertTrue(((TextView) find(R.id.tv_car_floor)).getText().toString().endsWith("1F"));
        MapScreenSupport.screenshot(activity, "car-saved");
        first.pause().stop().destroy();

        // reopened: the car is parked, its button finds it
        IpsMapActivity again = openMap(MapScreenSupport.MAP_ID).get();
        // After reopening, iv_repunch_clock is visible, which is how this screen shows a stored
        // car.
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_repunch_clock).getVisibility());
        locate(again);
        again.findViewById(R.id.iv_find_or_stop_car).performClick();
        find(R.id.tv_tofindcar).performClick();
        // tv_tofindcar puts the screen into route mode 3 with the car as target; its display name
        // is the ipsmap_car_location string rather than a room name.
        assertEquals(3, again.currentMode);
        waitFor(() -> MapScreenSupport.mapView(again).getRoutingManager().isNavigating());
        assertEquals(again.getString(R.string.ipsmap_car_location), again.currentLocation.getDisplayName());
        MapScreenSupport.screenshot(again, "car-route");
    }
}
