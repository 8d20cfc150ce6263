/*
 * Checks cross-floor routing in the sample building. route sets the static
 * RoutingManager.routeMode, clears the engine's route state, routes from the registration desk on
 * floor "1" to surgery on floor "2", and asserts where the route starts and ends. transfer finds
 * the area where the route first changes floor, and points turns a route into comparable strings.
 * One test compares the transfer kind under modes 1 and 3. The other copies the building with
 * floor "2" moved to folder "11" and requires the very same points.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: a route from a room on 1F to a room on 2F takes the stairs or the elevator as the route mode asks. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    SAILS sails;
    /**
     * JUnit makes a new instance for each test, so this holds routeMode as it was before the test
     * changed it, ready for restoreRouteMode.
     */
    int routeMode = RoutingManager.routeMode;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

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
        // Called before every routing because one test routes twice on the same engine.
        sails.clearRouteState();
        SAILS.RouteResult result = sails.routeBetween(SailsMapFileTest.find(sails.getZoneFeatures("1"), "挂号处"),
                SailsMapFileTest.find(sails.getZoneFeatures("2"), "外科"));
        assertTrue(result.success);
        List<SAILS.RoutePoint> route = result.getRoute();
        // The start is checked by the int floorNumber and the end by the string floorId.
        assertEquals(1, route.get(0).floorNumber);
        assertEquals("2", route.get(route.size() - 1).floorId);
        return route;
    }

    /** The kind of transfer (the area's subtype) where the route leaves the first floor. */
    static String transfer(List<SAILS.RoutePoint> route) {
        // Compares adjacent points and returns the area of the last point before the first floor
        // change. A route that never leaves its floor gives null, which fails the assertions.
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

    /** Each point of the route as its floor number and coordinates. */
    static List<String> points(List<SAILS.RoutePoint> route) {
        // Coordinates go into the strings in full, so two routes match only when every double is
        // exactly equal.
        return route.stream().map(p -> p.floorNumber + " " + p.latitude + "," + p.longitude).collect(Collectors.toList());
    }

    @Test
    public void upperFloorInFolderElevenRoutesAsInFolderTwo() throws Exception {
        // 1F keeps folder "1" and 2F moves to folder "11": 1F's node 11 and 2F's node 1 stay apart.
        Path building = Paths.get("stubs/building"), dir = temp.getRoot().toPath();
        // skip(1) drops the root itself. Files.walk lists each folder before its contents, so
        // target folders exist before their files are copied in. Only relative paths starting with
        // "2" are renamed: "2/…" becomes "11/…", and "1/…" stays as it is.
        for (Path p : Files.walk(building).skip(1).collect(Collectors.toList())) {
            Files.copy(p, dir.resolve(building.relativize(p).toString().replaceFirst("^2", "11")));
        }
        Path floors = dir.resolve("floorlist.xml");
        // Renames floor 2 in the floor list to match the moved folder. The text must read exactly
        // id="2" name="2" for the replacement to take effect.
        Files.writeString(floors, Files.readString(floors).replace("id=\"2\" name=\"2\"", "id=\"11\" name=\"11\""));
        List<String> expected = points(route(1));

        // routeMode still holds 1 from route(1), so the moved building is routed under the same
        // mode as the expected points.
        SAILS moved = new SAILS(RuntimeEnvironment.getApplication());
        moved.loadMapFile(dir.toFile());
        SAILS.RouteResult result = moved.routeBetween(SailsMapFileTest.find(moved.getZoneFeatures("1"), "挂号处"),
                SailsMapFileTest.find(moved.getZoneFeatures("11"), "外科"));
        assertTrue(result.success);
        assertEquals(expected, points(result.getRoute()));
    }
}
