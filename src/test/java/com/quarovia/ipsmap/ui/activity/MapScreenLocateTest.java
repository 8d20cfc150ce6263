/*
 * Feeds simulated beacon scans to the map screen and checks that the user is placed, that the map
 * follows them between floors, and that the lock-centre, compass and zoom buttons change the map
 * view's mode and zoom level. Each feed call keeps supplying scans until its condition holds, so
 * order matters. The second-floor scans come after the first-floor position is shown, and the
 * button checks run on a map that is already located.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.feed;
import static com.fenrovia.engine.PositioningTest.floorScans;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.mapView;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fenrovia.engine.SAILSMapView;
import com.quarovia.ipsmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenLocateTest {
    @Before
    public void setUp() {
        MapScreenSupport.setUpHost();
    }

    @Test
    public void beaconScansPlaceTheUserAndTheButtonsMoveTheView() {
        IpsMapActivity activity = openMap(MapScreenSupport.MAP_ID).get();
        SAILSMapView map = mapView(activity);
        View card = activity.findViewById(R.id.ll_my_loc);

        // near the 1F registration desk: the my-location card tells the floor, the map locks on the user
        feed(floorScans(10001, 0), () -> card.getVisibility() == View.VISIBLE);
        TextView where = card.findViewById(R.id.tv_my_location);
        // tv_my_location is looked up once and read again after the floor change, so the same view
        // must be updated in place.
        assertTrue(where.getText().toString().endsWith("1F"));
        assertTrue(activity.sailsEngine.isLocationAvailable());
        assertTrue(map.isNavigationMode());
        MapScreenSupport.screenshot(activity, "locate-1f");

        // upstairs: the map follows the user to 2F
        feed(floorScans(10002, 10), () -> "2".equals(map.getCurrentBrowseFloorName()));
        assertTrue(where.getText().toString().endsWith("2F"));
        MapScreenSupport.screenshot(activity, "locate-2f");

        // lock-centre toggles heading-follow, north-up frees the map, lock-centre locks it again
        int mode = map.getMode();
        activity.findViewById(R.id.iv_lock_center).performClick();
        // The XOR flips only the FOLLOW_PHONE_HEADING bit: if that bit was set before it must now
        // be clear, and the reverse, while every other bit stays the same.
        assertEquals(mode ^ SAILSMapView.FOLLOW_PHONE_HEADING, map.getMode());
        activity.findViewById(R.id.iv_compass).performClick();
        // The compass press drops the mode to GENERAL, which the following lock-centre press must
        // undo.
        assertEquals(SAILSMapView.GENERAL, map.getMode());
        activity.findViewById(R.id.iv_lock_center).performClick();
        assertTrue(map.isNavigationMode());

        // Zoom is compared with the level before any press. One zoom-in must end above it and two
        // zoom-outs then below it, and idle(500) lets each change take effect before it is read.
        float zoom = map.getMapViewPosition().getZoomLevel();
        activity.findViewById(R.id.iv_zoom_in).performClick();
        MapScreenSupport.idle(500);
        assertTrue(map.getMapViewPosition().getZoomLevel() > zoom);
        activity.findViewById(R.id.iv_zoom_out).performClick();
        activity.findViewById(R.id.iv_zoom_out).performClick();
        MapScreenSupport.idle(500);
        assertTrue(map.getMapViewPosition().getZoomLevel() < zoom);
    }
}
