/*
 * Switches on MapSdk.debugMode so the map screen offers its replay panel, then lists one
 * recording, downloads it and plays it through, checking that the replayed position moves and the
 * elapsed time shows. The flag is a static shared across the process, so tearDown resets it after
 * each test; otherwise later tests in the same run would still see the panel.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.location.mapdata.MapSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenReplayTest {
    @Before
    public void setUp() {
        MapScreenSupport.setUpHost();
        // a debug build of the host shows the replay panel
        MapSdk.debugMode = true;
    }

    @After
    public void tearDown() {
        MapSdk.debugMode = false;
    }

    @Test
    public void aRecordingIsListedDownloadedAndReplayedWithTheTime() {
        IpsMapActivity activity = openMap(MapScreenSupport.MAP_ID).get();
        activity.findViewById(R.id.tv_debug_helper).performClick();
        activity.findViewById(R.id.tv_select_content).performClick();
        RecyclerView files = activity.findViewById(R.id.recyclerView);
        // Exactly one recording must be listed before its row is read.
        waitFor(() -> files.getAdapter().getItemCount() == 1);
        View row = SearchSupport.row(files, 0);
        assertEquals("1F 挂号处到卫生间", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        MapScreenSupport.screenshot(activity, "replay-list");

        row.findViewById(R.id.btn_download).performClick();
        TextView name = activity.findViewById(R.id.tv_select_content);
        // The download completes asynchronously, and the recording's name appearing in
        // tv_select_content is what marks it ready to start.
        waitFor(() -> "1F 挂号处到卫生间".equals(name.getText().toString()));
        activity.findViewById(R.id.btn_start).performClick();
        TextView used = activity.findViewById(R.id.tv_used_time);
        SeekBar progress = activity.findViewById(R.id.sb_play_progress);
        // the recording walks from the registration desk east to the toilet on 1F
        waitFor(() -> activity.sailsEngine.isLocationAvailable() && activity.sailsEngine.getLongitude() > 121);
        double start = activity.sailsEngine.getLongitude();
        // Progress 100 means the whole recording was played, and the longitude must also have
        // grown by more than 5e-5 degrees from start.
        waitFor(() -> progress.getProgress() == 100 && activity.sailsEngine.getLongitude() > start + 5e-5);
        assertEquals("1", activity.sailsEngine.getCurrentFloorName());
        // The time must end in s, with a nonzero digit just before any trailing digits, so 12s
        // passes and 0s fails; the text itself is used as the failure message.
        assertTrue(used.getText().toString(), used.getText().toString().matches(".*[1-9]\\d*s"));
        MapScreenSupport.screenshot(activity, "replay-played");
    }
}
