/*
 * Screen that lists map locations as a paged grid and floor groups as a vertical list, both filled
 * by MapDataPresenter. A pull to refresh, and the first setup, call loadGenresAndPois with the
 * keyword. The presenter answers through showLocations and showGroups, and showGroups stops the
 * spinner. Tapping a location starts a POI search whose answer comes back in showPois. Tapping a
 * group or the my-location row ends the activity at once with a result intent. initView depends on
 * the views looked up in initData.
 */
package com.quarovia.ipsmap.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.base.PresenterFragment;
import com.quarovia.ipsmap.presenter.MapDataPresenter;
import com.quarovia.ipsmap.presenter.view.RegionView;
import com.quarovia.ipsmap.ui.widget.WrapContentViewPager;
import com.quarovia.ipsmap.adapter.RegionAdapter;
import com.quarovia.ipsmap.adapter.RegionPagerAdapter;
import com.quarovia.ipsmap.adapters.RegionTagItemFactory;
import com.quarovia.location.ipsmap.model.bean.FloorGroup;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.LocationRegionStore;
import com.quarovia.location.ipsmap.model.bean.MapItemInfo;
import com.quarovia.location.ipsmap.utils.IpsException;
import com.quarovia.location.ipsmap.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchGenreFragment extends PresenterFragment<MapDataPresenter> implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, RegionView {

    private SwipeRefreshLayout swipeLayout;
    private WrapContentViewPager viewPager;
    private RecyclerView recyclerView;
    private LinearLayout llMyLocation;
    private LinearLayout llGenre;
    private LinearLayout indicators;
    private RegionAdapter genreAdapter;
    private RegionPagerAdapter regionPagerAdapter;

    private String keyword;
    private String type;
    private List<MapItemInfo> regions;
    private List<FloorGroup> genres;
    private ArrayList<LocationRegionData> regionData;


    /**
     * The id argument becomes the keyword for every presenter call. The type argument is copied
     * into each result intent, and the value "target" hides the my-location row.
     */
    public static SearchGenreFragment newInstance(String id, String type) {
        SearchGenreFragment fragment = new SearchGenreFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stops the refresh spinner so a failed load does not leave it spinning.
     */
    @Override
    public void showError(IpsException e) {
        super.showError(e);
        swipeLayout.setRefreshing(false);
    }

    /**
     * Fills the same list instance the pager adapter received in setData, so the adapter sees the
     * new items without a new setData call. The location section is hidden when no locations come
     * back, and the pager returns to the first page.
     */
    @Override
    public void showLocations(List<MapItemInfo> locations) {
        regions.clear();
        regions.addAll(locations);
        if(regions.isEmpty()){
            llGenre.setVisibility(View.GONE);
        }else {
            llGenre.setVisibility(View.VISIBLE);
        }
        regionPagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
    }

    /**
     * The spinner is stopped here and not in showLocations, so it ends when the groups arrive.
     */
    @Override
    public void showGroups(List<FloorGroup> groups) {
        swipeLayout.setRefreshing(false);
        genres.clear();
        genres.addAll(groups);
        genreAdapter.notifyDataSetChanged();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.ipsmap_fragment_search_genre;
    }

    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(true);
        presenter.loadGenresAndPois(keyword);
    }
    @Override
    protected void initData(Bundle savedInstanceState) {
        llMyLocation = (LinearLayout) rootView.findViewById(R.id.ll_my_loc);
        indicators = (LinearLayout) rootView.findViewById(R.id.indicators);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        viewPager = (WrapContentViewPager) rootView.findViewById(R.id.viewPager);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        llGenre = (LinearLayout) rootView.findViewById(R.id.ll_genre);

        llMyLocation.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        swipeLayout.setColorSchemeResources(R.color.ipsmap_colorAccent);
        // The refresh indicator travels from -20 to 150 pixels from the top.
        swipeLayout.setProgressViewOffset(false, -20, 150);
        swipeLayout.setOnRefreshListener(this);

        keyword = this.getArguments().getString("id");
        type = this.getArguments().getString("type");
        // When the shared region store has no data, a toast is shown and the early return leaves
        // the visibility of the my-location row unchanged.
        regionData = LocationRegionStore.getInstance().getRegions();
        if (regionData == null) {
            ToastUtils.showShort(getString(R.string.ipsmap_get_locationdates_error));
            return;
        }
        if(type.equals("target")){
            llMyLocation.setVisibility(View.GONE);
        }else {
            llMyLocation.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initView() {
        // The list is created once and only changed in place afterwards, because the pager adapter
        // keeps this reference.
        regions = new ArrayList<>();
        regionPagerAdapter = new RegionPagerAdapter(context);
        regionPagerAdapter.setData(regions, indicators);
        // The search result for the tapped location comes back through showPois.
        regionPagerAdapter
                .setListener(MapItemInfo -> presenter.searchPois(keyword, MapItemInfo, regionData));
        viewPager.setAdapter(regionPagerAdapter);
        // Registering the adapter as a page listener is what moves the indicator dot as the user
        // swipes.
        viewPager.addOnPageChangeListener(regionPagerAdapter);

        genres = new ArrayList<>();
        genreAdapter = new RegionAdapter(genres);
        // A tapped group is returned directly under result_select_region. setResult(-1) is
        // Activity.RESULT_OK.
        RegionTagItemFactory regionTagItemFactory = new RegionTagItemFactory(context, data -> {
            //select region
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result_select_region", data);
            resultIntent.putExtra("type", type);
            activity.setResult(-1, resultIntent);
            activity.finish();
        });
        genreAdapter.addItemFactory(regionTagItemFactory);
        recyclerView.setAdapter(genreAdapter);
        // Starts the first load as soon as the adapters exist.
        onRefresh();
    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    public void showSearchNames(List<String> tags, List<MapItemInfo> items) {

    }

    /**
     * With no results, a toast is shown and the screen stays open. Otherwise the location name and
     * the matching regions are returned and the activity finishes.
     */
    @Override
    public void showPois(MapItemInfo selected, ArrayList<LocationRegionData> results) {
        if (results.size() == 0) {
            ToastUtils.showShortRes(R.string.ipsmap_no_result);
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result_search_content", selected.getName());
            resultIntent.putExtra("result_search_result", results);
            resultIntent.putExtra("type", type);
            activity.setResult(-1, resultIntent);
            activity.finish();
        }
    }

    @Override
    public void showRegionResults(String query, String regionId, ArrayList<LocationRegionData> results) {

    }

    /**
     * Choosing my location returns only a type extra whose value is result_select_my_location,
     * with no content or result extras.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_my_loc) {//select my location
            Intent resultIntent = new Intent();
            resultIntent.putExtra("type", "result_select_my_location");
            activity.setResult(-1, resultIntent);
            activity.finish();
        }
    }
}
