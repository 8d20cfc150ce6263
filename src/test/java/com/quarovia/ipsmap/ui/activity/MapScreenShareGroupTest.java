/*
 * Follows a location-sharing group from creation to leaving. The user creates a group from the
 * my-location card, and the test reads the new row back from the server, adds a friend through
 * MapScreenSupport.friend and moves that friend, then sends the invite by SMS and leaves. markerAt
 * scans the activity's overlay layers for a marker at a given latitude, and is polled with waitFor
 * because friend positions reach the map asynchronously.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.find;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.locate;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.fenrovia.engine.overlay.DrawableOverlay;
import com.fenrovia.engine.overlay.Layer;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.remote.model.LocationShareRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenShareGroupTest {
    @Before
    public void setUp() {
        MapScreenSupport.setUpHost();
    }

    /** Whether a marker of the map's overlay stands at that latitude. */
    static boolean markerAt(IpsMapActivity activity, double latitude) {
        for (Layer layer : activity.mapOverlays) {
            if (layer instanceof DrawableOverlay && Math.abs(((DrawableOverlay) layer).getPosition().latitude - latitude) < 1e-7) return true;
        }
        return false;
    }

    @Test
    public void aGroupIsCreatedSavedSharedShowsItsMembersAndIsQuit() throws Exception {
        IpsMapActivity activity = openMap(MapScreenSupport.MAP_ID).get();
        locate(activity);
        activity.findViewById(R.id.ll_my_loc).findViewById(R.id.tv_location_share).performClick();
        waitFor(() -> find(R.id.et_name) != null);
        ((EditText) find(R.id.et_name)).setText("小王");
        find(R.id.tv_confirm).performClick();
        waitFor(() -> find(R.id.tv_people) != null);

        ParseQuery<LocationShareRecord> mine = ParseQuery.getQuery(LocationShareRecord.class)
                .whereEqualTo("deviceId", AppUtils.getDeviceId()).whereEqualTo("userName", "小王").orderByDescending("createdAt");
        LocationShareRecord record = mine.getFirst();
        String groupId = record.getGroupId();
        // Group ids are four characters long, the same length as the ids MapScreenLinkTest makes
        // up.
        assertEquals(4, groupId.length());
        assertTrue(record.getBoolean("owner"));

        // a friend's phone joins the group: a marker shows it and follows it
        ParseObject friend = MapScreenSupport.friend(groupId);
        // The first wait needs a marker at the friend's starting latitude, and after the move one
        // must appear at the new latitude.
        waitFor(() -> markerAt(activity, 31.2300539));
        // Two members: the owner and the friend.
        assertEquals(2, ((RecyclerView) find(R.id.recyclerView)).getAdapter().getItemCount());
        MapScreenSupport.screenshot(activity, "group-members");
        friend.put("location", new ParseGeoPoint(31.2302156, 121.4702101));
        friend.save();
        waitFor(() -> markerAt(activity, 31.2302156));

        // the invite link goes out by SMS
        find(R.id.iv_share).performClick();
        find(R.id.ll_msg).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The SMS intent carries the invite in sms_body, and only its group_id part is checked.
        assertTrue(sms.getStringExtra("sms_body").contains("group_id=" + groupId));

        // leaving: back asks, the row is marked as quit
        activity.onBackPressed();
        MapScreenSupport.confirm();
        // Leaving is complete only once the mode is 0 and the member panel is gone; record.fetch
        // then reloads the row so that isQuit reflects the server.
        waitFor(() -> activity.currentMode == 0 && find(R.id.tv_people) == null);
        record.fetch();
        assertTrue(record.getBoolean("isQuit"));
    }
}
