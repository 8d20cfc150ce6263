/*
 * Loads the sample building and checks the floor ids, names and labels, the building key, each
 * floor's areas and the lookup of areas by position. find is the lookup by name that the other
 * engine tests share.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: SAILS.loadMapFile on the sample building (stubs/building). */
@RunWith(RobolectricTestRunner.class)
public class SailsMapFileTest {

    /**
     * Returns the first area whose rawName matches. When there is none, fail throws, and the
     * return after it is never reached.
     */
    static Area find(List<Area> areas, String name) {
        for (Area area : areas) {
            if (name.equals(area.rawName)) return area;
        }
        fail("no area " + name);
        return null;
    }

    @Test
    public void loadMapFileGivesTheFloorsAndTheirSearchableAreas() throws Exception {
        SAILS sails = new SAILS(RuntimeEnvironment.getApplication());
        sails.loadMapFile(new File("stubs/building"));

        assertEquals(Arrays.asList("1", "2"), sails.getFloorIds());
        assertEquals(Arrays.asList("1F", "2F"), sails.getFloorNames());
        assertEquals("2F", sails.getFloorLabel("2"));
        // The building name read from the map files is kept as floorManager.key.
        assertEquals("示例医院门诊楼", sails.locationManager.floorManager.key);

        Area pharmacy = find(sails.getZoneFeatures("1"), "药房");
        assertEquals("store", pharmacy.alias);
        assertEquals("1", pharmacy.getFloorId());
        // An area's own centre lies inside its shape.
        assertTrue(pharmacy.contains(pharmacy.getLongitude(), pharmacy.getLatitude()));
        assertEquals("2", find(sails.getZoneFeatures("2"), "内科").getFloorId());

        // The parking lot is found by position on its own floor only.
        assertEquals("停车场", sails.findZoneByCode(121.4700840, 31.2300539, "1").rawName);
        assertNull(sails.findZoneByCode(121.4700840, 31.2300539, "2"));
    }
}
