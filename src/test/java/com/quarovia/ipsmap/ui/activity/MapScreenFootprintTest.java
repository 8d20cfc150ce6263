/*
 * Checks that the footprint button starts IpsFootprintActivity and passes this map's id under the
 * map_id extra. getNextStartedActivity reads the intent Robolectric recorded rather than actually
 * opening that screen.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quarovia.ipsmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapScreenFootprintTest {
    @Before
    public void setUp() {
        MapScreenSupport.setUpHost();
    }

    @Test
    public void theFootprintButtonOpensTheFootprintsOfThisMap() {
        IpsMapActivity activity = openMap(MapScreenSupport.MAP_ID).get();
        activity.findViewById(R.id.iv_footprint).performClick();
        Intent footprints = shadowOf(activity).getNextStartedActivity();
        // Only the target class and the map_id extra are compared.
        assertEquals(IpsFootprintActivity.class.getName(), footprints.getComponent().getClassName());
        assertEquals(MapScreenSupport.MAP_ID, footprints.getStringExtra("map_id"));
    }
}
