/*
 * Checks the genre part of the search screen. Icon genres are split into grid pages of eight, with
 * one indicator dot per page, and genres are also grouped as tags in a list. A tapped genre, tag
 * or my-location row finishes the screen with the matching result extras. The helpers lay the
 * window out at phone size so that the pager and lists create their rows. The second test feeds
 * made-up genre lists straight into showLocations and checks that shrinking from three pages to
 * two drops the third page and returns to the first.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.SearchSupport.open;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.row;
import static com.quarovia.ipsmap.ui.activity.SearchSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.search.SearchGenreFragment;
import com.quarovia.ipsmap.ui.widget.TagContainerLayout;
import com.quarovia.ipsmap.ui.widget.WrapContentViewPager;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapItemInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchGenreTest {

    @Before
    public void setUp() {
        // This registers Picasso's provider and stores the two map regions that the screen reads.
        SearchSupport.setUpHost();
    }

    static View genreView(IpsSearchActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("genre").getView();
    }

    /** The grouped tag list; the pager's pages are lists with the same id, so findViewById may find one of those. */
    static RecyclerView groups(View genres) {
        // The grouped list is taken as the last child of the column that holds ll_genre, so a view
        // added after it in the layout would be returned instead.
        ViewGroup column = (ViewGroup) genres.findViewById(R.id.ll_genre).getParent();
        return (RecyclerView) column.getChildAt(column.getChildCount() - 1);
    }

    /** The grid page that the pager laid out with the given number of genres. */
    static RecyclerView page(WrapContentViewPager pager, int size) {
        View screen = pager.getRootView();
        // Measuring and laying out the whole window at 1080x1920 makes the pager create its page
        // children, which the loop below reads.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        assertTrue(pager.getHeight() > 0);
        // Pages are told apart only by their item count; with ten genres, page(pager, 8) is the
        // first page and page(pager, 2) the second.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView grid = (RecyclerView) pager.getChildAt(i);
            if (grid.getAdapter().getItemCount() == size) {
                return grid;
            }
        }
        // This is reached when no current child of the pager holds that many genres.
        throw new AssertionError("no page of " + size);
    }

    @Test
    public void genresShowInPagesAndTagsAndReturnTheirPlaces() {
        IpsSearchActivity activity = open("start");
        View genres = genreView(activity);
        assertEquals(View.VISIBLE, genres.findViewById(R.id.ll_my_loc).getVisibility());
        WrapContentViewPager pager = genres.findViewById(R.id.viewPager);
        RecyclerView groups = groups(genres);
        // The genres come from the Parse server on its own threads, so the looper runs until the
        // pager has two pages and the group list two rows.
        waitFor(() -> pager.getAdapter().getCount() == 2 && groups.getAdapter().getItemCount() == 2);
        // nine visible icon genres: a page of eight and a page of one, with a dot each
        LinearLayout dots = genres.findViewById(R.id.indicators);
        // There is one dot per page, and the first is lit because the pager starts at page 0.
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isActivated());
        // Row 1 of the grouped list is the "服务窗口" group, whose first tag is "挂号处".
        assertEquals("服务窗口", ((TextView) row(groups, 1).findViewById(R.id.tv_type)).getText().toString());
        TagContainerLayout tags = row(groups, 1).findViewById(R.id.tagcontainerLayout);
        assertEquals("挂号处", ((TextView) tags.getChildAt(0)).getText().toString());

        View toilet = row(page(pager, 8), 0);
        assertEquals("卫生间", ((TextView) toilet.findViewById(R.id.tv_name)).getText().toString());
        // A genre tap finishes the screen, and the result carries the genre as search text plus
        // its places on each floor, written as name@floor.
        toilet.performClick();
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("卫生间", result.getStringExtra("result_search_content"));
        assertEquals(Arrays.asList("1F卫生间@1", "2F卫生间@2"), SearchTextTest.places(result));

        // Every tap finishes its screen, so a new one is opened for the tag check and another for
        // my-location.
        IpsSearchActivity second = open("start");
        RecyclerView secondGroups = groups(genreView(second));
        waitFor(() -> secondGroups.getAdapter().getItemCount() == 2);
        ((ViewGroup) row(secondGroups, 1).findViewById(R.id.tagcontainerLayout)).getChildAt(0).performClick();
        // A tag returns the one region it names as a parcelable, not a search text.
        LocationRegionData region = shadowOf(second).getResultIntent().getParcelableExtra("result_select_region");
        assertEquals("挂号处@1", region.getName() + "@" + region.getFloorName());

        IpsSearchActivity third = open("start");
        genreView(third).findViewById(R.id.ll_my_loc).performClick();
        // The my-location row returns only a type extra, and it is hidden when the screen is
        // opened as "target".
        assertEquals("result_select_my_location", shadowOf(third).getResultIntent().getStringExtra("type"));
        assertEquals(View.GONE, genreView(open("target")).findViewById(R.id.ll_my_loc).getVisibility());
    }

    static List<MapItemInfo> genres(int count) {
        List<MapItemInfo> genres = new ArrayList<>();
        // Names count from 1, so with twenty genres the pages of eight hold 1–8, 9–16 and 17–20,
        // and the third page starts at "科室17".
        for (int i = 1; i <= count; i++) {
            MapItemInfo genre = new MapItemInfo();
            genre.setName("科室" + i);
            genres.add(genre);
        }
        return genres;
    }

    @Test
    public void aShorterGenreListWhileOnTheThirdPageShowsOnlyItsOwnPages() {
        IpsSearchActivity activity = open("start");
        SearchGenreFragment fragment = (SearchGenreFragment) activity.getSupportFragmentManager().findFragmentByTag("genre");
        WrapContentViewPager pager = fragment.getView().findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        // twenty genres come in: three pages, and the user goes on to the last one
        fragment.showLocations(genres(20));
        // Index 2 is the third page, which will not exist once the list shrinks to ten.
        pager.setCurrentItem(2);
        assertEquals("科室17", ((TextView) row(page(pager, 4), 0).findViewById(R.id.tv_name)).getText().toString());

        // then ten: a page of eight and a page of two, back on the first with its dot lit
        fragment.showLocations(genres(10));
        // Ten genres give 1–8 on the first page and 9–10 on the second, and the pager keeps only
        // those two children.
        assertEquals("科室1", ((TextView) row(page(pager, 8), 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("科室9", ((TextView) row(page(pager, 2), 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(2, pager.getChildCount());
        LinearLayout dots = fragment.getView().findViewById(R.id.indicators);
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isActivated());
    }
}
