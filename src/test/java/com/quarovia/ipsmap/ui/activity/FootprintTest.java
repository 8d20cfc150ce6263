/*
 * Drives the footprint screen against the SearchSupport host set up before each test. open
 * launches the screen as the map screen does: it calls IpsFootprintActivity.start on a plain
 * activity and builds the activity from the intent that call started. The tests wait for item
 * counts. Page 1 gives 36 rows, and reaching its end brings page 2 for 41 rows. A refresh returns
 * to 36, and an empty reload leaves only the footer.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.SearchSupport.MAP_ID;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.row;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quarovia.ipsmap.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FootprintTest {

    @Before
    public void setUp() {
        SearchSupport.setUpHost();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opened from the map screen, as the footprint button does. */
    static IpsFootprintActivity open() {
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        IpsFootprintActivity.start(map, MAP_ID);
        // The built activity receives exactly the intent start produced, MAP_ID included.
        return Robolectric.buildActivity(IpsFootprintActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
    }

    @Test
    public void recordsListUnderDatesPageOnAndRefresh() {
        IpsFootprintActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // page 1: 30 visits of 2024-05-06 .. 05-10 (seven a day) under five dates, then the load-more row
        waitFor(() -> list.getAdapter().getItemCount() == 36);
        assertEquals("2024-05-06", text(row(list, 0), R.id.tv_date));
        assertEquals("2024-05-07", text(row(list, 8), R.id.tv_date));
        // The ll_line view of row 7, the last visit under the first date, is INVISIBLE.
        assertEquals(View.INVISIBLE, row(list, 7).findViewById(R.id.ll_line).getVisibility());

        // reaching the end loads page 2 (5 more visits of 05-10), after which the list ends
        row(list, 35);
        // 36 rows plus 5 visits make 41, and the footer at row 40 shows the end.
        waitFor(() -> list.getAdapter().getItemCount() == 41);
        assertEquals(View.VISIBLE, row(list, 40).findViewById(R.id.text_loadMoreListItem_end).getVisibility());

        // A refresh goes back to page 1, so the footer at row 35 shows loading again.
        activity.onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 36);
        assertEquals(View.VISIBLE, row(list, 35).findViewById(R.id.text_loadMoreListItem_loading).getVisibility());
    }

    @Test
    public void refreshThatFindsNoRecordsLeavesNoneShown() {
        IpsFootprintActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 36);

        // the visits were deleted meanwhile: the refreshed page 1 comes back empty
        activity.presenter.onRecordsLoaded(new ArrayList<>(), new ArrayList<>(), null);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
