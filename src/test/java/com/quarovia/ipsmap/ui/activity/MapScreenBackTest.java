/*
 * Walks the map screen's back button through each layer it unwinds. A press on the room card (mode
 * 1), the search results (mode 2) or route planning (mode 3) each returns to mode 0 in one step.
 * On the plain map, back finishes the activity only after MapScreenSupport.confirm accepts the
 * prompt. After each press the test also checks what the press cleared.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.find;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quarovia.ipsmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapScreenBackTest {
    @Before
    public void setUp() {
        MapScreenSupport.setUpHost();
    }

    @Test
    public void backStepsOutOfCardResultsAndRoutePlanThenAsksBeforeLeaving() {
        IpsMapActivity activity = openMap(MapScreenSupport.MAP_ID).get();
        MapScreenSupport.tapRoom(activity, "药房");
        assertEquals(1, activity.currentMode);
        activity.onBackPressed();
        assertEquals(0, activity.currentMode);
        // find returning null shows that the card holding tv_region_name has left the view tree.
        assertNull(find(R.id.tv_region_name));

        search(activity, activity.findViewById(R.id.et_search), "收费处");
        assertEquals(2, activity.currentMode);
        activity.onBackPressed();
        assertEquals(0, activity.currentMode);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_region_search).getVisibility());

        MapScreenSupport.tapRoom(activity, "药房");
        find(R.id.iv_nav).performClick();
        assertEquals(3, activity.currentMode);
        activity.onBackPressed();
        assertEquals(0, activity.currentMode);
        // Leaving route planning hides cardPanel2 and clears currentLocation.
        assertFalse(activity.cardPanel2.isShowing());
        assertNull(activity.currentLocation);

        // on the plain map back asks before leaving it
        activity.onBackPressed();
        // The first press only shows the prompt, so the activity is not finishing until the dialog
        // is confirmed.
        assertFalse(activity.isFinishing());
        MapScreenSupport.confirm();
        assertTrue(activity.isFinishing());
    }
}
