/*
 * Checks the search history. Submitted texts are saved in AppPrefs, and they are listed by the
 * history fragment once the keyboard opens. Entries can be removed one at a time or all together,
 * and a listed entry can be searched again. The history is shared by screens opened as "target" or
 * "start".
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.SearchSupport.keyboard;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.open;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.row;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.submit;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    @Before
    public void setUp() {
        SearchSupport.setUpHost();
    }

    static RecyclerView historyList(IpsSearchActivity activity) {
        // New keyboard insets swap the genre fragment for the history fragment, and the asserts
        // check that swap before the list is returned.
        keyboard(activity, true);
        Fragment history = activity.getSupportFragmentManager().findFragmentByTag("history");
        assertFalse(history.isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("genre").isHidden());
        return history.getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void searchesAreSavedListedSearchedAgainAndDeleted() {
        IpsSearchActivity first = open("target");
        submit(first, "厕所");
        waitFor(first::isFinishing);
        IpsSearchActivity second = open("target");
        submit(second, "天文台");
        // This search leaves the screen open and shows a toast, so the wait is for the toast
        // instead of for finishing.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        RecyclerView list = historyList(second);
        assertEquals(2, list.getAdapter().getItemCount());
        // Entries are listed in the order they were submitted, so the later "天文台" is row 1.
        assertEquals("天文台", ((TextView) row(list, 1).findViewById(R.id.tv_content)).getText().toString());
        row(list, 1).findViewById(R.id.iv_close).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        // The remaining history is stored as a JSON array of strings.
        assertEquals("[\"厕所\"]", AppPrefs.getSearchHistory(second));

        row(list, 0).performClick();
        waitFor(second::isFinishing);
        // Searching "厕所" again returns "卫生间" as the content, so the result text differs from the
        // typed text.
        assertEquals("卫生间", shadowOf(second).getResultIntent().getStringExtra("result_search_content"));

        IpsSearchActivity third = open("start");
        RecyclerView saved = historyList(third);
        assertEquals(1, saved.getAdapter().getItemCount());
        third.findViewById(R.id.tv_clear).performClick();
        assertEquals(0, saved.getAdapter().getItemCount());
        // Clearing removes the stored value entirely, so it reads as null rather than an empty
        // array.
        assertNull(AppPrefs.getSearchHistory(third));
    }
}
