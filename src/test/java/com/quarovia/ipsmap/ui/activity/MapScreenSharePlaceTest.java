/*
 * Checks the share card of a tapped room. The WeChat option goes through the host's listener,
 * which shows a toast and puts the screen back in mode 0. The SMS option starts an ACTION_SENDTO
 * intent whose body carries the map id, the place name and its floor.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.find;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quarovia.ipsmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenSharePlaceTest {
    @Before
    public void setUp() {
        // This must run before openMap, which relies on the loaded building and on the granted
        // permissions.
        MapScreenSupport.setUpHost();
    }

    @Test
    public void aPlaceIsSharedThroughTheHostOrBySms() {
        IpsMapActivity activity = openMap(MapScreenSupport.MAP_ID).get();
        // tapRoom taps again until the map stops moving under the tap, so the room card opens on
        // "药房".
        MapScreenSupport.tapRoom(activity, "药房");
        // find searches the topmost window first, because the card is a popup window over the
        // activity.
        find(R.id.tv_send_loc).performClick();
        MapScreenSupport.screenshot(activity, "share-place");
        // WeChat goes through the host app's listener, which finds no WeChat on this phone
        find(R.id.ll_wechat).performClick();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.currentMode);

        // The WeChat attempt closed the card, so the room is tapped and the card opened again
        // before trying SMS.
        MapScreenSupport.tapRoom(activity, "药房");
        find(R.id.tv_send_loc).performClick();
        find(R.id.ll_msg).performClick();
        // SMS starts an activity rather than calling the host, so the shadow's next started
        // activity holds it.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String link = sms.getStringExtra("sms_body");
        // The body is passed as the assertion message, so a failure shows the whole link.
        assertTrue(link, link.contains("map_id=" + MapScreenSupport.MAP_ID) && link.contains("loc_name=药房") && link.contains("loc_floor=1"));
    }
}
