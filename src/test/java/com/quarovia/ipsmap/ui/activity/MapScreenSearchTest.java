/*
 * Checks text search and voice search on the map screen: both show the result sheet in mode 2, and
 * choosing a row makes it the route target in mode 3. For the voice path, setUp grants
 * RECORD_AUDIO, and a dictation result is queued on SpeechRecognizer before the voice button in
 * the search popup is pressed, so the recogniser answers with that text.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.chooseResult;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.search;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;
import com.quarovia.ipsmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenSearchTest {
    @Before
    public void setUp() {
        MapScreenSupport.setUpHost(Manifest.permission.RECORD_AUDIO);
    }

    static String firstResult(IpsMapActivity activity) {
        View sheet = activity.findViewById(R.id.ll_region_search);
        // Results reach the sheet after the mode changes, so the sheet's visibility is awaited
        // before its first row is read.
        waitFor(() -> sheet.getVisibility() == View.VISIBLE);
        View row = SearchSupport.row(sheet.findViewById(R.id.recyclerView), 0);
        return ((TextView) row.findViewById(R.id.tv_region_name)).getText().toString();
    }

    @Test
    public void searchAndVoiceResultsShowInTheSheetAndOneBecomesTheTarget() {
        IpsMapActivity activity = openMap(MapScreenSupport.MAP_ID).get();

        // the top bar opens the search screen; its result comes back to the map
        search(activity, activity.findViewById(R.id.et_search), "收费处");
        assertEquals(2, activity.currentMode);
        assertEquals("收费处", firstResult(activity));
        MapScreenSupport.screenshot(activity, "search-results");

        // "go here" on the row makes it the target of a route
        chooseResult(activity, 0);
        assertEquals(3, activity.currentMode);
        assertEquals("收费处", activity.currentLocation.getDisplayName());
        MapScreenSupport.screenshot(activity, "search-target");
        activity.onBackPressed();
        assertEquals(0, activity.currentMode);

        // voice: the dictation service hears "厕所", a synonym of the toilets
        SpeechRecognizer.queueResult("{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"厕所\"}]}]}");
        activity.findViewById(R.id.iv_search).performClick();
        // The search button opens a popup window, and its tv_voice button is reached through the
        // application's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_voice).performClick();
        waitFor(() -> activity.currentMode == 2);
        assertEquals("1F卫生间", firstResult(activity));
    }
}
