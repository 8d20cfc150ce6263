/*
 * Tests LocationMapController. Building one for a map id leads to the map being downloaded and the
 * engine starting to locate, while an unknown id ends with an ErrorInfo of code 1 on the listener.
 * setUpPhone also serves IpsLocatorTest, and started is the shared helper that waits for locating.
 * Tests that start positioning release the controller when they finish. The last test checks the
 * target search and how the reported distance follows a simulated position.
 */
package com.quarovia.location.mapdata;

import static com.quarovia.location.mapdata.MapSdkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fenrovia.engine.SAILS;
import com.quarovia.location.ipsmap.model.bean.ErrorInfo;
import com.quarovia.location.ipsmap.model.bean.UserToTargetData;

import java.util.ArrayList;
import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LocationMapController against the seeded Parse server and the map cloud stand-in (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class LocationMapControllerTest {
    static final String MAP_ID = "BmWlsPE3JH";

    /** A phone with Bluetooth LE switched on, and MapSdk with the App row loaded. */
    @Before
    public void setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth LE is declared and the adapter switched on before MapSdk or any controller is
        // set up.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        MapSdkTest.init();
        // setUpPhone returns only after MapSdk has its current building, so every test starts with
        // it set.
        waitFor(() -> MapSdk.currentBuilding != null);
    }

    /**
     * Builds a controller and blocks until its engine is locating. That happens only after the map
     * is loaded, and callers must release the controller.
     */
    static LocationMapController started(String mapId) {
        LocationMapController controller = new LocationMapController(RuntimeEnvironment.getApplication(), mapId);
        waitFor(() -> controller.engine.isLocating());
        return controller;
    }

    @Test
    public void theProjectsMapIsDownloadedAndPositioningStarts() {
        LocationMapController controller = started(MAP_ID);

        // currentMap is the row for the requested id, and its two floors are loaded into the
        // engine.
        assertEquals(MAP_ID, controller.currentMap.getObjectId());
        assertEquals(2, controller.engine.getFloorIds().size());
        controller.release();
    }

    @Test
    public void anUnknownMapIdEndsInErrorOne() {
        LocationMapController controller = new LocationMapController(RuntimeEnvironment.getApplication(), "noSuchMap0");
        ErrorInfo[] error = new ErrorInfo[1];
        // The one-element array lets the lambda store the error, and waitFor runs until the
        // listener has been called.
        controller.setListener(e -> error[0] = e);
        waitFor(() -> error[0] != null);

        // The code is matched in the text form together with its trailing comma, so a code such as
        // 10 would not pass.
        assertTrue(error[0].toString(), error[0].toString().contains("code=1,"));
    }

    @Test
    public void aStaleCachedListWithoutTheMapGivesWayToTheServersList() {
        LocationMapController controller = new LocationMapController(RuntimeEnvironment.getApplication(), MAP_ID);
        List<ErrorInfo> errors = new ArrayList<>();
        controller.setListener(errors::add);
        // The local cache answers first, with a list from before the project was published.
        controller.onMapListLoaded(new ArrayList<>(), null);
        // Waiting for either outcome makes a failure show up in errors instead of as a timeout. To
        // pass, the controller must drop the empty list and find the map in the server's answer.
        waitFor(() -> controller.engine.isLocating() || !errors.isEmpty());

        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals(MAP_ID, controller.currentMap.getObjectId());
        controller.release();
    }

    @Test
    public void theTargetIsFoundAndTheDistanceToItFollowsThePosition() {
        LocationMapController controller = started(MAP_ID);
        UserToTargetData[] target = new UserToTargetData[1];
        // searchTarget answers on its callback, so the array carries the data out to the test
        // thread.
        controller.searchTarget("Mv22bb4QWI", data -> target[0] = data);
        waitFor(() -> target[0] != null);

        assertEquals(31.2302156, target[0].getLatitude(), 1e-7);
        assertTrue(target[0].toString(), target[0].toString().contains("nearLocationRegionName='挂号处'"));
        assertTrue(target[0].toString().contains("targetFloor=1,"));

        // the user stands in the registration room, 4 m south of the desk
        SAILS engine = controller.engine;
        engine.applyMode(10240);
        engine.setActiveFloor(engine.getFloorIds().get(0));
        // 8.983e-6 degrees of latitude is about one metre, so four of them give 31.2302156 -
        // 0.0000359 ≈ 31.2301797, 4 m south of the desk at the same longitude.
        engine.setSimLatitude(31.2302156 - 4 * 8.983e-6);
        engine.setSimLongitude(121.4700735);
        String result = controller.getLocationResult().toString();
        assertTrue(result, result.contains("errorCode=0,") && result.contains("locationFloor=1,"));
        assertTrue(result, result.contains("nearLocationRegionName='挂号处'"));
        // The distance is cut from the text form by a regex that keeps digits, minus, dot and E,
        // so values like 4.01 or 3.9E0 both parse. The 0.2 tolerance absorbs rounding in the
        // engine.
        float distance = Float.parseFloat(result.replaceAll(".*toTargetDistance=([-0-9.E]+),.*", "$1"));
        assertEquals(result, 4, distance, 0.2);
        controller.release();
    }
}
