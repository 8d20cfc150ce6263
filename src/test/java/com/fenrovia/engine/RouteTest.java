package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: a route from a room on 1F to a room on 2F takes the stairs or the elevator as the route mode asks. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    SAILS sails;
    int routeMode = RoutingManager.routeMode;

    @After
    public void restoreRouteMode() {
        RoutingManager.routeMode = routeMode;
    }

    @Before
    public void setUp() throws Exception {
        sails = new SAILS(RuntimeEnvironment.getApplication());
        sails.loadMapFile(new File("stubs/building"));
    }

    List<SAILS.RoutePoint> route(int routeMode) {
        RoutingManager.routeMode = routeMode;
        sails.clearRouteState();
        SAILS.RouteResult result = sails.routeBetween(SailsMapFileTest.find(sails.getZoneFeatures("1"), "挂号处"),
                SailsMapFileTest.find(sails.getZoneFeatures("2"), "外科"));
        assertTrue(result.success);
        List<SAILS.RoutePoint> route = result.getRoute();
        assertEquals(1, route.get(0).floorNumber);
        assertEquals("2", route.get(route.size() - 1).floorId);
        return route;
    }

    /** The kind of transfer (the area's subtype) where the route leaves the first floor. */
    static String transfer(List<SAILS.RoutePoint> route) {
        for (int i = 0; i < route.size() - 1; i++) {
            if (route.get(i).floorNumber != route.get(i + 1).floorNumber) return route.get(i).area.number;
        }
        return null;
    }

    @Test
    public void routeChangesFloorByStairsOrElevatorAsTheRouteModeAsks() {
        assertEquals("stair", transfer(route(1)));
        assertEquals("elevator", transfer(route(3)));
    }
}
