/*
 * Checks the hot-genre tags in the history fragment of a screen opened as "target". Once the
 * server answers, two tags show in order, and tapping the second finishes the screen. The result
 * carries that genre as the search content and its places as name@floor.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.SearchSupport.open;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.ui.widget.TagContainerLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchHotTagTest {

    @Before
    public void setUp() {
        SearchSupport.setUpHost();
    }

    @Test
    public void hotGenresShowAsTagsAndATagReturnsItsPlaces() {
        IpsSearchActivity activity = open("target");
        TagContainerLayout tags = activity.getSupportFragmentManager().findFragmentByTag("history").getView()
                .findViewById(R.id.tagcontainerLayout);
        // The tags arrive from the server on other threads, so the looper runs until both are
        // added.
        waitFor(() -> tags.getChildCount() == 2);
        assertEquals("科室", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("服务窗口", ((TextView) tags.getChildAt(1)).getText().toString());

        tags.getChildAt(1).performClick();
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("服务窗口", result.getStringExtra("result_search_content"));
        // All three places of this genre are on floor 1, in this order.
        assertEquals(Arrays.asList("挂号处@1", "收费处@1", "药房@1"), SearchTextTest.places(result));
    }
}
