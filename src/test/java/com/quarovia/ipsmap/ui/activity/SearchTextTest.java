/*
 * Drives the search screen through SearchSupport's open, submit and waitFor. A query with matches
 * finishes the activity with RESULT_OK and a result intent holding the content, the caller's type
 * and a list of places. A query with no match shows a toast and leaves the activity open. The
 * places helper flattens that list into name@floor strings, so order and duplicates are checked in
 * one assertion.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.SearchSupport.open;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.submit;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTextTest {

    /**
     * Reads the parcelable list under result_search_result and joins each entry's name and floor
     * name with @, in list order, so an entry returned twice would show twice.
     */
    static List<String> places(Intent result) {
        List<String> names = new ArrayList<>();
        for (LocationRegionData data : result.<LocationRegionData>getParcelableArrayListExtra("result_search_result")) {
            names.add(data.getName() + "@" + data.getFloorName());
        }
        return names;
    }

    @Before
    public void setUp() {
        SearchSupport.setUpHost();
    }

    @Test
    public void synonymSearchReturnsPoisAndMapRegionsOnceAndNoMatchShowsMessage() {
        IpsSearchActivity activity = open("target");
        submit(activity, "厕所");
        // The result intent is read only after the activity is finishing, because that is when the
        // result has been set.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // the content is the synonym row's first term, which the POIs are named by
        assertEquals("卫生间", result.getStringExtra("result_search_content"));
        // type carries back the value the screen was opened with.
        assertEquals("target", result.getStringExtra("type"));
        // both toilets from the server, then the map region, once although it holds two of the terms
        assertEquals(Arrays.asList("1F卫生间@1", "2F卫生间@2", "洗手间(卫生间)@1"), places(result));

        IpsSearchActivity second = open("start");
        submit(second, "天文台");
        // The expected toast is the resource string formatted with the query, so it follows any
        // change to that resource. The activity must still be open because no result was set.
        String message = second.getString(R.string.ipsmap_no_search_result, "天文台");
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());
    }
}
