/*
 * Exercises the map view over the sample building. openSampleBuilding, which other tests reuse,
 * builds an activity, loads the building into a new SAILS, attaches it to a SAILSMapView set as
 * content, and idles the main looper so layout and drawing run. setUp records every floor id the
 * view reports to its floor-change listener and then shows floor "1". The tests cover drawing and
 * switching floors, tapping a room, and simulated locating with centre lock and heading follow.
 * screenPoint projects an area's centre to screen pixels and is shared with other tests.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenrovia.engine.core.model.GeoPoint;
import com.quarovia.xundao.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SAILSMapViewTest {
    SAILS sails;
    SAILSMapView view;
    /**
     * Floor ids in the order the listener reported them.
     */
    final List<String> shownFloors = new ArrayList<>();

    /** The sample building in a map view of the size Robolectric's screen gives. */
    static SAILSMapView openSampleBuilding() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SAILS sails = new SAILS(activity);
        sails.loadMapFile(new File("stubs/building"));
        SAILSMapView view = new SAILSMapView(activity);
        view.setSAILSEngine(sails);
        activity.setContentView(view);
        // Runs posted work so the view has its size before any projection is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Before
    public void setUp() throws Exception {
        view = openSampleBuilding();
        sails = view.sails;
        view.setOnFloorChangedListener(new SAILSMapView.OnFloorChangedListener() {
            @Override
            public void onFloorChanged(String floorId) {
                shownFloors.add(floorId);
            }
        });
        // The listener is attached first, so this change is recorded as "1".
        view.showFloor("1");
    }

    static Point screenPoint(MapView view, Area area) {
        return view.getProjection().toScreenPoint(new GeoPoint(area.getLatitude(), area.getLongitude()), null);
    }

    @Test
    public void showFloorDrawsItAndSwitchingRedrawsAndTellsTheListener() throws Exception {
        Point pharmacy = screenPoint(view, SailsMapFileTest.find(sails.getZoneFeatures("1"), "药房"));
        Bitmap f1 = MapViewRenderTest.screenshot(view, shot -> MapViewRenderTest.pixelsAround(shot, pharmacy, 20, MapViewRenderTest::dark) > 10, "sailsmapview-f1");
        // The pixel 20 px above the pharmacy's centre must be bluish, with blue exceeding red by
        // more than 10.
        int room = f1.getPixel(pharmacy.x, pharmacy.y - 20);
        assertTrue(Color.blue(room) > Color.red(room) + 10);

        view.showFloor("2");
        // Floor 2 counts as drawn once a frame differs from floor 1's screenshot.
        MapViewRenderTest.screenshot(view, shot -> !shot.sameAs(f1), "sailsmapview-f2");
        // The listener saw exactly one change per showFloor call, in call order.
        assertEquals(Arrays.asList("1", "2"), shownFloors);
        assertEquals("2", view.getCurrentBrowseFloorName());
    }

    @Test
    public void tapOnARoomReportsThatRoom() {
        List<Area> clicked = new ArrayList<>();
        view.setOnRegionClickListener(clicked::addAll);
        Point pharmacy = screenPoint(view, SailsMapFileTest.find(sails.getZoneFeatures("1"), "药房"));
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap. The 300 ms idle lets the view
        // deliver the click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pharmacy.x, pharmacy.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pharmacy.x, pharmacy.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The listener receives the areas under the tap, and the first must be the pharmacy.
        assertEquals("药房", clicked.get(0).rawName);
    }

    @Test
    public void locatingDrawsTheUserMarkerWhereTheEnginePutsTheUserAndTheLockedModesFollow() throws Exception {
        view.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);
        // The mode flags are combined with bitwise OR.
        view.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
        sails.applyMode(10240);
        sails.setActiveFloor("1");
        // A heading of 90 with FOLLOW_PHONE_HEADING must leave the map rotated by -90, the
        // opposite sign.
        sails.setSimHeading(90);
        Area pharmacy = SailsMapFileTest.find(sails.getZoneFeatures("1"), "药房");
        sails.setSimLatitude(pharmacy.getLatitude());
        sails.setSimLongitude(pharmacy.getLongitude());
        sails.startLocating();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // setActiveFloor("1") shows up as the int floor id 1.
        assertEquals(1, sails.getCurrentFloorId());
        assertEquals(-90, view.getRotationAngle(), 0.01);
        Point centre = new Point(view.getWidth() / 2, view.getHeight() / 2);
        // With LOCATION_CENTER_LOCK the user's position projects exactly onto the middle of the
        // view.
        assertEquals(centre, screenPoint(view, pharmacy));
        // The arrow's pixel at (16, 16) is the colour the view's centre must show once the marker
        // is drawn.
        int arrow = BitmapFactory.decodeResource(view.getResources(), R.drawable.ipsmap_loc_point_arrow).getPixel(16, 16);
        MapViewRenderTest.screenshot(view, shot -> shot.getPixel(centre.x, centre.y) == arrow, "locator");

        Area registration = SailsMapFileTest.find(sails.getZoneFeatures("1"), "挂号处");
        sails.setSimLatitude(registration.getLatitude());
        sails.setSimLongitude(registration.getLongitude());
        // Moving the simulated position during locating recentres the map, this time on the
        // registration desk.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(centre, screenPoint(view, registration));
        sails.stopLocating();
    }
}
