/*
 * Exercises both ways a map link reaches the screen: link text on the clipboard, which is offered
 * when a screen comes up, and a VIEW intent handed to IpsMapSdk.handleViewIntent. For the group
 * link, the test makes a friend in a random group, accepts the clipboard offer and then the prompt
 * on the map, enters a name and waits for two members. A readable place link opens that place's
 * card in mode 1. A link whose name cannot be read still opens the map, but in plain mode 0.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.find;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.ipsmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapScreenLinkTest {
    @Before
    public void setUp() {
        MapScreenSupport.setUpHost(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void aGroupLinkOnTheClipboardJoinsTheGroupAndAPlaceLinkTargetsThePlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // (int) (Math.random() * 9000) lies between 0 and 8999, so the id runs from 1000 to 9999:
        // always four digits, the length MapScreenShareGroupTest expects of ids the app makes.
        String group = String.valueOf(1000 + (int) (Math.random() * 9000));
        MapScreenSupport.friend(group);

        // a copied invitation: the next screen to come up offers to open it
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", "xundao:map_id=" + MapScreenSupport.MAP_ID + "&group_id=" + group));
        // A bare Activity is set up only so that a screen comes up and the clipboard offer
        // appears; confirm accepts that offer.
        Robolectric.buildActivity(Activity.class).setup();
        MapScreenSupport.confirm();
        // idle(1100) lets delayed work of just over a second run before the started intent is
        // read.
        MapScreenSupport.idle(1100);
        // The offer does not hand back the map activity; the intent it started is taken from the
        // application's shadow and built through MapScreenSupport.start.
        IpsMapActivity activity = MapScreenSupport.start(shadowOf(app).getNextStartedActivity()).get();
        // A second prompt appears on the map screen and is accepted as well.
        MapScreenSupport.confirm();
        waitFor(() -> find(R.id.et_name) != null);
        ((EditText) find(R.id.et_name)).setText("小张");
        find(R.id.tv_confirm).performClick();
        // Two rows are expected: the friend added before the link, and the user who has just
        // joined.
        waitFor(() -> find(R.id.tv_people) != null && ((RecyclerView) find(R.id.recyclerView)).getAdapter().getItemCount() == 2);
        activity.finish();

        // a place link from a message
        IpsMapSdk.handleViewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("xundao://map?map_id=" + MapScreenSupport.MAP_ID
                + "&loc_name=%E8%8D%AF%E6%88%BF&loc_floor=1&lat=31.2302156&lng=121.4702101")));
        IpsMapActivity place = MapScreenSupport.start(shadowOf(app).getNextStartedActivity()).get();
        // the place's card, with the place as the target
        assertEquals(1, place.currentMode);
        assertEquals("药房", place.currentLocation.getDisplayName());
        assertEquals("药房", ((TextView) find(R.id.tv_region_name)).getText().toString());
    }

    @Test
    public void aPlaceLinkWithABarePercentSignInItsNameStillOpensTheMap() {
        Application app = RuntimeEnvironment.getApplication();
        // a place named "50%折扣" copied in a link without its name encoded
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link",
                "xundao:map_id=" + MapScreenSupport.MAP_ID + "&loc_name=50%折扣&loc_floor=1&lat=31.2302156&lng=121.4702101"));
        Robolectric.buildActivity(Activity.class).setup();
        MapScreenSupport.confirm();
        MapScreenSupport.idle(1100);
        IpsMapActivity activity = MapScreenSupport.start(shadowOf(app).getNextStartedActivity()).get();
        // the hospital's map, without a place card for the name it could not read
        assertEquals(MapScreenSupport.MAP_ID, activity.getIntent().getStringExtra("map_id"));
        assertEquals(0, activity.currentMode);
    }
}
