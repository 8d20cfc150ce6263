package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.feed;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.floorScans;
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

        System.out.println("DBG locating=" + activity.sailsEngine.isLocating() + " callbacks=" + org.robolectric.Shadows.shadowOf(MapScreenSupport.adapter().getBluetoothLeScanner()).getScanCallbacks().size());
        long t0 = System.currentTimeMillis(); System.out.println("DBG feed start up " + android.os.SystemClock.uptimeMillis());
        for (int i = 0; i < 30 && !activity.sailsEngine.isLocationAvailable(); i++) feed(floorScans(10001, 0), 500);
        System.out.println("DBG fix after " + (System.currentTimeMillis() - t0) + " up " + android.os.SystemClock.uptimeMillis() + " wall " + System.currentTimeMillis());
        System.out.println("DBG locating=" + activity.sailsEngine.isLocating() + " floor=" + activity.sailsEngine.getCurrentFloorName() + " avail=" + activity.sailsEngine.isLocationAvailable() + " lat=" + activity.sailsEngine.getLatitude()+" inmap="+map.isInMap(new com.fenrovia.engine.core.model.GeoPoint(activity.sailsEngine.getLatitude(), activity.sailsEngine.getLongitude())));
        assertTrue(activity.sailsEngine.isLocationAvailable());
        View card = activity.findViewById(R.id.ll_my_loc);
        try { for (String n : new String[]{"bottomSheet2","needsRefresh","routeMode","currentMode","carDisabled"}) { java.lang.reflect.Field fl = IpsMapActivity.class.getDeclaredField(n); fl.setAccessible(true); System.out.println("DBG " + n + "=" + fl.get(activity)); } } catch (Exception e) { throw new RuntimeException(e); }
        System.out.println("DBG listener=" + com.quarovia.ipsmap.IpsMapSdk.getListener() + " mode=" + map.getMode());
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(((TextView) card.findViewById(R.id.tv_my_location)).getText().toString().endsWith("1F"));
        assertTrue(map.isNavigationMode());
        MapScreenSupport.screenshot(activity, "locate-1f");

        // upstairs: the map follows the user to 2F
        feed(floorScans(10002, 10), 7000);
        assertEquals("2", map.getCurrentBrowseFloorName());
        assertTrue(((TextView) card.findViewById(R.id.tv_my_location)).getText().toString().endsWith("2F"));
        MapScreenSupport.screenshot(activity, "locate-2f");

        int mode = map.getMode();
        activity.findViewById(R.id.iv_lock_center).performClick();
        assertEquals(mode ^ SAILSMapView.FOLLOW_PHONE_HEADING, map.getMode());
        activity.findViewById(R.id.iv_compass).performClick();
        assertEquals(SAILSMapView.GENERAL, map.getMode());
        activity.findViewById(R.id.iv_lock_center).performClick();
        assertTrue(map.isNavigationMode());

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
