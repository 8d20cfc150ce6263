/*
 * Plans a route between two searched places, switches between elevator and stairs, runs the
 * simulated walk with spoken guidance until arrival, and submits a rating that is then read back
 * from the Parse server. via inspects the routing manager's route points, and text reads a
 * TextView found through MapScreenSupport.find; both are polled through waitFor because planning
 * and simulation run asynchronously. Each step depends on the one before: the target is searched
 * before the start, the route card must show before a connector is chosen, and the rating form is
 * filled only once currentMode reaches 6.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.chooseResult;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.find;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.search;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenrovia.engine.SAILS;
import com.parse.ParseQuery;
import com.quarovia.ipsmap.R;
import com.quarovia.location.remote.model.FeedbackRecord;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenRouteTest {
    @Before
    public void setUp() {
        MapScreenSupport.setUpHost();
    }

    /** Whether the planned route changes floor by that kind of connector (stair, elevator). */
    static boolean via(IpsMapActivity activity, String connector) {
        List<SAILS.RoutePoint> route = MapScreenSupport.mapView(activity).getRoutingManager().getRoutePoints();
        for (SAILS.RoutePoint point : route) {
            if (point.area != null && connector.equals(point.area.number)) return true;
        }
        return false;
    }

    /**
     * Throws a NullPointerException when find returns null, so it is called only on views the test
     * expects to be showing.
     */
    static String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    @Test
    public void routeByTheChosenConnectorIsSimulatedWithGuidanceAndTheRatingIsSaved() throws Exception {
        IpsMapActivity activity = openMap(MapScreenSupport.MAP_ID).get();
        // from the 1F registration desk to 2F surgery, by elevator or by the stairs
        search(activity, activity.findViewById(R.id.et_search), "外科");
        // The first search sets the target and the search from rl_start sets the start, taking the
        // first result each time.
        chooseResult(activity, 0);
        search(activity, find(R.id.rl_start), "挂号处");
        chooseResult(activity, 0);
        // A connector is chosen only after the route card and its ll_multi_floor row are visible.
        waitFor(() -> activity.cardPanel2.isShowing() && find(R.id.ll_multi_floor).getVisibility() == View.VISIBLE);
        assertEquals("挂号处", text(R.id.tv_start_name));
        assertEquals("外科", text(R.id.tv_target_name));
        find(R.id.ll_elevator).performClick();
        waitFor(() -> via(activity, "elevator"));
        find(R.id.ll_stair).performClick();
        waitFor(() -> via(activity, "stair"));
        MapScreenSupport.screenshot(activity, "route-plan");
        // a shorter walk to simulate: from the 1F stairs to the 2F toilet
        search(activity, find(R.id.rl_target), "卫生间");
        // Result 1 rather than 0 is taken, and the next assertion checks that it gave the 2F
        // toilet.
        chooseResult(activity, 1);
        search(activity, find(R.id.rl_start), "楼梯");
        chooseResult(activity, 0);
        waitFor(() -> activity.cardPanel2.isShowing() && "楼梯".equals(text(R.id.tv_start_name)));
        assertEquals("2F卫生间", text(R.id.tv_target_name));

        // the simulation walks the route: the top bar gives each step and speech says it
        find(R.id.tv_simulation).performClick();
        assertEquals(4, activity.currentMode);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        waitFor(() -> text(R.id.tv_hint).length() > 0 && tts.getLastSpokenText() != null);
        MapScreenSupport.screenshot(activity, "route-guidance");
        // The simulated walk is given 60000 ms to reach mode 6.
        MapScreenSupport.waitFor(() -> activity.currentMode == 6, 60000);
        assertTrue(text(R.id.tv_start_region).contains("楼梯(1F)"));
        assertTrue(text(R.id.tv_target_region).contains("2F卫生间(2F)"));
        MapScreenSupport.screenshot(activity, "route-arrived");

        // the rating and comments go to the server as a FeedBack row
        ((RatingBar) find(R.id.rc_rate)).setRating(4);
        ((CheckBox) find(R.id.cv_checkBox1)).setChecked(true);
        ((EditText) find(R.id.tv_content)).setText("路线清楚");
        find(R.id.tv_upload).performClick();
        String saved = activity.getString(R.string.ipsmap_upload_feedback_sucess);
        waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, activity.currentMode);
        // The saved row is found by the comment text just entered; its score and simulation flag
        // must match, and its target name only needs to start with the place name.
        FeedbackRecord row = ParseQuery.getQuery(FeedbackRecord.class).whereEqualTo("content", "路线清楚").getFirst();
        assertEquals(4, row.getInt("score"));
        assertEquals(Boolean.TRUE, row.getBoolean("isSimulation"));
        assertTrue(row.getString("targetName").startsWith("2F卫生间"));
    }
}
