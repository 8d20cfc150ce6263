/*
 * Robolectric tests of FloorResolver's floor vote and its inside/outside switch on the
 * stubs/building map. setUp loads the map, resets the scores, which are held statically and would
 * otherwise carry over between tests, and sets the thresholds. scan builds smoothed samples for
 * every beacon whose ssid has a given prefix, all at one RSSI. Each locate call counts as one
 * scan, so the order and the number of calls in a test matter.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The BLE floor vote and the inside/outside decision that positioning rests on. */
@RunWith(RobolectricTestRunner.class)
public class FloorResolverTest {
    SAILS sails;
    FloorManager building;

    @Before
    public void setUp() throws Exception {
        sails = new SAILS(RuntimeEnvironment.getApplication());
        sails.loadMapFile(new File("stubs/building"));
        building = sails.locationManager.floorManager;
        FloorResolver.resetScores(sails);
        // The assertions below depend on these values: two scans at -70 are needed to enter and
        // three at -95 to leave.
        FloorResolver.setParameters(3, 2, -85);
    }

    /** Smoothed samples of the building's beacons whose ssid starts with the prefix, all at one power. */
    List<SmoothedSample> scan(String prefix, double rssi) {
        List<SmoothedSample> samples = new ArrayList<>();
        for (Beacon beacon : building.beacons) {
            // Only the beacons whose ssid starts with the prefix go into the scan; "B1" gives the
            // 1F set, "B2" the 2F set.
            if (!beacon.ssid.startsWith(prefix)) continue;
            SmoothedSample sample = new SmoothedSample(beacon);
            // The raw value must be set before smooth() so that the smoothed reading reflects it.
            sample.setRawValue(rssi);
            sample.smooth();
            samples.add(sample);
        }
        return samples;
    }

    @Test
    public void insideNeedsOutToInStrongScansAndOutsideInToOutWeakOnes() {
        // isInBuilding() is true before any scan and false once the inBuilding field is set, so it
        // answers differently from the field.
        assertTrue(FloorResolver.isInBuilding());
        FloorResolver.locate(building, scan("B1", -70), new ArrayList<Area>());
        assertFalse(FloorResolver.inBuilding);
        FloorResolver.locate(building, scan("B1", -70), new ArrayList<Area>());
        assertTrue(FloorResolver.inBuilding);
        assertFalse("GPS may not take over inside", FloorResolver.isInBuilding());

        // Two weak scans are not enough to leave; the third at -95 flips inBuilding back to false.
        for (int i = 0; i < 2; i++) FloorResolver.locate(building, scan("B1", -95), new ArrayList<Area>());
        assertTrue(FloorResolver.inBuilding);
        FloorResolver.locate(building, scan("B1", -95), new ArrayList<Area>());
        assertFalse(FloorResolver.inBuilding);
    }

    @Test
    public void floorFollowsTheVotesAndNoBeaconGivesNoFloor() {
        // An empty scan gives an invalid result with a null floor instead of keeping a previous
        // floor.
        FloorResolver.Result none = FloorResolver.locate(building, new ArrayList<SmoothedSample>(), new ArrayList<Area>());
        assertFalse(none.valid);
        assertNull(none.floor);

        FloorResolver.Result first = FloorResolver.locate(building, scan("B1", -70), new ArrayList<Area>());
        assertTrue(first.valid);
        assertEquals("1", first.floor.folder);
        // Going upstairs, both floors are heard: the louder 2F beacons outvote 1F's history only
        // on the second scan.
        List<SmoothedSample> stairs = scan("B1", -80);
        stairs.addAll(scan("B2", -72));
        assertEquals("1", FloorResolver.locate(building, stairs, new ArrayList<Area>()).floor.folder);
        assertEquals("2", FloorResolver.locate(building, stairs, new ArrayList<Area>()).floor.folder);
    }
}
