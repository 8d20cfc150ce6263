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

/** The fingerprint match (LocationResults) on 1F: which scans give a fix and how sure it is. */
@RunWith(RobolectricTestRunner.class)
public class PositioningRulesTest {

    @Test
    public void matchNeedsEnoughKnownBeaconsAndReportsItsSpread() throws Exception {
        SAILS sails = new SAILS(RuntimeEnvironment.getApplication());
        sails.loadMapFile(new File("stubs/building"));
        SAILSLocationManager manager = sails.locationManager;
        manager.activeFloor = manager.floorManager.floors.get(0);
        manager.activeFloor.loadAsync(null);
        for (int i = 0; i < 100 && !manager.activeFloor.isLoaded(); i++) Thread.sleep(20);

        List<Beacon> beacons = new ArrayList<>();
        List<Double> levels = new ArrayList<>();
        for (int minor = 1; minor <= 4; minor++) {
            beacons.add(manager.activeFloor.btAps.get(minor - 1));
            levels.add((double) PositioningTest.NEAR_FIRST_BEACON[minor - 1]);
        }
        LocationResults.LocationEstimate fix = manager.wifiTracker.estimateFromBeacons(beacons, levels);
        assertTrue(SAILSLocationManager.distance(fix.longitude, fix.latitude, PositioningTest.LONGITUDE, PositioningTest.LATITUDE) < 6);
        assertTrue(fix.covariance >= LocationResults.distanceThreshold * LocationResults.distanceThreshold && fix.covariance < 1000);
        assertEquals(1, manager.wifiTracker.getScanCount());

        // Two beacons are fewer than minBeacons: no fix (0, 0), which MotionTracker rejects.
        LocationResults.LocationEstimate none = manager.wifiTracker.estimateFromBeacons(beacons.subList(0, 2), levels);
        assertEquals(0, none.longitude, 0);
        assertTrue(none.covariance > 1000);
    }
}
