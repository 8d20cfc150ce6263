/*
 * Checks RegionAdapter's load-more footer. Two date entries fill rows 0 and 1, so the footer is
 * row 2, and the factory's callback counts the page requests. Binding the footer asks once per
 * page, even when it is bound again after notifyChanged. A tap on the footer asks again. After
 * setLoadEnd and a refresh, the footer shows its end text and asks no more.
 */
package com.quarovia.ipsmap.adapters;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.adapter.RegionAdapter;
import com.quarovia.ipsmap.ui.activity.SearchSupport;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FootprintLoadMoreTest {

    @Test
    public void footerAsksOnceAPageRetriesOnTapAndShowsTheEnd() {
        // A one-element array, so the lambda can increment it.
        int[] requests = {0};
        RegionAdapter adapter = new RegionAdapter(new ArrayList<>(Arrays.asList("2024-05-06", "2024-05-07")));
        adapter.addItemFactory(new SearchHistoryItemFactory(RuntimeEnvironment.getApplication()));
        adapter.setLoadMoreFactory(new LoadMoreItemFactory(handler -> requests[0]++));
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);

        // Binding the footer row makes the first request; the view is kept for the tap below.
        View footer = SearchSupport.row(list, 2);
        adapter.notifyChanged();
        // Binding the footer again for the same page adds no request.
        SearchSupport.row(list, 2);
        assertEquals(1, requests[0]);
        // the page failed: a tap on the loading row asks again
        footer.performClick();
        assertEquals(2, requests[0]);

        adapter.setLoadEnd();
        adapter.refreshItems();
        adapter.notifyChanged();
        // The row is bound anew after the end, and the request count must stay at 2.
        footer = SearchSupport.row(list, 2);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.text_loadMoreListItem_end).getVisibility());
        assertEquals(2, requests[0]);
    }
}
