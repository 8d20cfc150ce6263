/*
 * Two Robolectric checks on the stubs/building map. The first makes 1F the active floor, waits for
 * its asynchronous load, and calls the tracker's estimateFromBeacons with the 1F fingerprint
 * levels from PositioningTest, then checks the fix's distance, the covariance range, the scan
 * count and the no-fix result when too few beacons are given. The second passes one group of four
 * smoothed lostBeacons samples to onFloorScan and checks that the result is pulled towards the
 * louder pair.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fingerprint match (LocationResults) and the signal-ratio fix (FingerprintLocator) on 1F. */
@RunWith(RobolectricTestRunner.class)
public class PositioningRulesTest {

    @Test
    public void matchNeedsEnoughKnownBeaconsAndReportsItsSpread() throws Exception {
        SAILS sails = new SAILS(RuntimeEnvironment.getApplication());
        sails.loadMapFile(new File("stubs/building"));
        SAILSLocationManager manager = sails.locationManager;
        // Sets the first floor as active directly instead of waiting for the floor vote.
        manager.activeFloor = manager.floorManager.floors.get(0);
        manager.activeFloor.loadAsync(null);
        // Polls every 20 ms and stops once the floor is loaded or after 100 tries, about 2 s.
        for (int i = 0; i < 100 && !manager.activeFloor.isLoaded(); i++) Thread.sleep(20);

        List<Beacon> beacons = new ArrayList<>();
        List<Double> levels = new ArrayList<>();
        for (int minor = 1; minor <= 4; minor++) {
            // Pairs the k-th entry of btAps with the k-th fingerprint level, so the order of btAps
            // decides which beacon gets which reading.
            beacons.add(manager.activeFloor.btAps.get(minor - 1));
            levels.add((double) PositioningTest.NEAR_FIRST_BEACON[minor - 1]);
        }
        LocationResults.LocationEstimate fix = manager.wifiTracker.estimateFromBeacons(beacons, levels);
        // The fix must lie within 6 m of the registration desk coordinates.
        assertTrue(SAILSLocationManager.distance(fix.longitude, fix.latitude, PositioningTest.LONGITUDE, PositioningTest.LATITUDE) < 6);
        // The lower bound is the squared distance threshold: with a 3 m threshold the covariance
        // must be at least 9, and it must stay below 1000.
        assertTrue(fix.covariance >= LocationResults.distanceThreshold * LocationResults.distanceThreshold && fix.covariance < 1000);
        // The estimate call above counts as exactly one scan.
        assertEquals(1, manager.wifiTracker.getScanCount());

        // Two beacons are fewer than minBeacons: no fix (0, 0), which MotionTracker rejects.
        LocationResults.LocationEstimate none = manager.wifiTracker.estimateFromBeacons(beacons.subList(0, 2), levels);
        assertEquals(0, none.longitude, 0);
        // Above 1000, the opposite side of the bound that the valid fix had to stay under.
        assertTrue(none.covariance > 1000);
    }

    @Test
    public void equalReadingsOfTwoAnchorsStillPullTheFixTowardsThem() throws Exception {
        SAILS sails = new SAILS(RuntimeEnvironment.getApplication());
        sails.loadMapFile(new File("stubs/building"));
        SAILSLocationManager manager = sails.locationManager;

        // B1-1 and B1-2 on the north side both read -50, B1-3 and B1-4 on the south side -70
        List<SmoothedSample> group = new ArrayList<>();
        int[] levels = {-50, -50, -70, -70};
        for (int k = 0; k < 4; k++) {
            // The first four lostBeacons with their matching readings; smooth() runs after
            // setRawValue so the sample reflects it.
            SmoothedSample sample = new SmoothedSample(manager.floorManager.lostBeacons.get(k));
            sample.setRawValue(levels[k]);
            sample.smooth();
            group.add(sample);
        }
        List<List<SmoothedSample>> groups = new ArrayList<>();
        groups.add(group);
        // One group wrapped in a list, which is the shape onFloorScan takes.
        manager.onFloorScan(groups);

        // in the northern quarter, not at the centre of the four
        double north = manager.floorManager.lostBeacons.get(0).latitude;
        double south = manager.floorManager.lostBeacons.get(2).latitude;
        // (north * 3 + south) / 4 is three quarters of the way from south to north; with north
        // 31.2304 and south 31.2300 it is 31.2303, and lastMagnitude must lie above it.
        assertTrue(manager.lastMagnitude > (north * 3 + south) / 4);
    }
}
