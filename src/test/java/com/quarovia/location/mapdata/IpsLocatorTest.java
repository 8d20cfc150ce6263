/*
 * Exercises IpsLocator on top of a real LocationMapController for the demo map. Setup reuses the
 * controller test's phone setup, builds a locator and waits until its engine is locating. The test
 * registers a listener and calls requestLocation twice, checking the list right after each call.
 * With no position the listener hears null; after the engine is given a simulated floor and
 * coordinates, it hears a fix on that floor.
 */
package com.quarovia.location.mapdata;

import static com.quarovia.location.mapdata.MapSdkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrovia.engine.SAILS;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IpsLocator against the seeded Parse server and the map cloud stand-in (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class IpsLocatorTest {
    IpsLocator locator;

    @Before
    public void setUp() {
        // Declares Bluetooth LE, enables the adapter, initialises MapSdk and waits until its
        // current building is loaded.
        new LocationMapControllerTest().setUpPhone();
        locator = new IpsLocator(RuntimeEnvironment.getApplication(), "BmWlsPE3JH");
        waitFor(() -> locator.controller.engine.isLocating());
    }

    @Test
    public void requestLocationReportsTheSimulatedFix() {
        List<IpsLocation> heard = new ArrayList<>();
        locator.setListener(heard::add);
        locator.requestLocation();
        // positioning runs, but no beacon is heard yet: the listener hears null
        assertEquals(1, heard.size());
        assertNull(heard.get(0));

        SAILS engine = locator.controller.engine;
        // The engine is put into mode 10240 and given a floor and coordinates, so the next request
        // has a position to report.
        engine.applyMode(10240);
        engine.setActiveFloor(engine.getFloorIds().get(1));
        engine.setSimLatitude(31.2302156);
        engine.setSimLongitude(121.4700735);
        locator.requestLocation();

        // Index 1 is read because the null from the first request stays in the list.
        IpsLocation location = heard.get(1);
        assertTrue(location.isInThisMap());
        assertEquals(engine.getFloorIds().get(1), location.getFloor());
        assertTrue(location.toString(), location.toString().contains("latitude=31.2302156,"));
    }
}
