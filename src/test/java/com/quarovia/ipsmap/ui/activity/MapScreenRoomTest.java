/*
 * Taps the 药房 room on the opened map and checks that the screen enters mode 1, with a card naming
 * that room and a floor label ending in 1F, then saves a screenshot of the card.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.quarovia.ipsmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenRoomTest {
    @Before
    public void setUp() {
        MapScreenSupport.setUpHost();
    }

    @Test
    public void tappingARoomShowsItsCardWithNameAndFloor() {
        IpsMapActivity activity = openMap(MapScreenSupport.MAP_ID).get();
        MapScreenSupport.tapRoom(activity, "药房");
        assertEquals(1, activity.currentMode);
        assertEquals("药房", ((TextView) find(R.id.tv_region_name)).getText().toString());
        // Only the suffix is checked, so the label may put anything in front of the floor name.
        assertTrue(((TextView) find(R.id.tv_floor_name)).getText().toString().endsWith("1F"));
        MapScreenSupport.screenshot(activity, "room-card");
    }
}
