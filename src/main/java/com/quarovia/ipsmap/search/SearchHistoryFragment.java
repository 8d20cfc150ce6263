/*
 * Screen showing the saved search history and a set of tags, where each tag maps to a map item at
 * the same position. History is kept in AppPrefs as a JSON array string. It is read into a list by
 * loadHistory and written back after every delete or clear. Tapping a tag calls searchPois, and
 * tapping a history entry calls querySynonyms. A non-empty result set is returned in a result
 * intent, the keyboard is hidden and the activity finishes half a second later.
 */
package com.quarovia.ipsmap.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.base.PresenterFragment;
import com.quarovia.ipsmap.presenter.MapDataPresenter;
import com.quarovia.ipsmap.presenter.view.RegionView;
import com.quarovia.ipsmap.ui.widget.TagContainerLayout;
import com.quarovia.ipsmap.ui.widget.TagView;
import com.quarovia.ipsmap.adapter.RegionAdapter;
import com.quarovia.ipsmap.adapters.SearchHistoryItemFactory;
import com.quarovia.location.ipsmap.model.bean.FloorGroup;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.LocationRegionStore;
import com.quarovia.location.ipsmap.model.bean.MapItemInfo;
import com.quarovia.location.ipsmap.utils.AppPrefs;
import com.quarovia.location.ipsmap.utils.KeyboardUtils;
import com.quarovia.location.ipsmap.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchHistoryFragment extends PresenterFragment<MapDataPresenter> implements  View
        .OnClickListener, RegionView {
    private TagContainerLayout tagContainer;
    private RecyclerView historyList;
    private RegionAdapter historyAdapter;

    private String keyword;
    private String type;
    /**
     * Parallel to the tags shown. The item at index i belongs to tag i, so it is replaced together
     * with the tags in showSearchNames.
     */
    private List<MapItemInfo> regions;
    private List<String> history;
    private ArrayList<LocationRegionData> regionData;
    /**
     * The id argument is the keyword passed to every presenter call. The type argument is echoed
     * back in each result intent.
     */
    public static SearchHistoryFragment newInstance(String id, String type) {
        SearchHistoryFragment fragment = new SearchHistoryFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ipsmap_fragment_search_history;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        tagContainer = (TagContainerLayout) rootView.findViewById(R.id.tagcontainerLayout);
        historyList = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        rootView.findViewById(R.id.tv_clear).setOnClickListener(this);
        historyList.setLayoutManager(new LinearLayoutManager(context));
        keyword = this.getArguments().getString("id");
        type = this.getArguments().getString("type");
        regionData = LocationRegionStore.getInstance().getRegions();
        tagContainer.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // Tag clicks do nothing while the region store is missing or empty.
                if (regionData != null && regionData.size() > 0) {
                    presenter.searchPois(keyword, regions.get(position), regionData);
                }
            }

            @Override
            public void onTagCrossClick(int position) {
            }

            @Override
            public void onTagLongClick(int position, String text) {
            }
        });
    }

    @Override
    protected void lazyLoad() {

    }

    /**
     * Reads the stored JSON array and adds each element as text through optString. An empty or
     * missing string leaves the list cleared. Malformed JSON is printed, and the list keeps
     * whatever was parsed before the error.
     */
    public void loadHistory() {
        history.clear();

        String historyString = AppPrefs.getSearchHistory(context);
        if(!TextUtils.isEmpty(historyString)){
            try {
                JSONArray jsonArray = new JSONArray(historyString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String title = jsonArray.optString(i);
                    history.add(title);
                }
                historyAdapter.notifyDataSetChanged();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The tags and items are matched by index, so tag position 2 searches with items.get(2).
     */
    @Override
    public void showSearchNames(List<String> tags, List<MapItemInfo> items) {
        regions = items;
        tagContainer.setTags(tags);
    }

    @Override
    public void showLocations(List<MapItemInfo> locations) {
    }

    @Override
    public void showGroups(List<FloorGroup> groups) {

    }

    @Override
    protected void initView() {
        regions = new ArrayList<>();
        // This list is shared with historyAdapter, so it is only changed in place.
        history = new ArrayList<>();
        historyAdapter = new RegionAdapter(history);
        SearchHistoryItemFactory historyItemFactory = new SearchHistoryItemFactory(context);
        historyItemFactory.setOnItemClickListener(viewType -> {
            if(history.size()>0)
            {
                // The literal "Search History" is passed along with the keyword, the tapped entry
                // text and the region data.
                presenter.querySynonyms(keyword, history.get(viewType), "Search History", regionData);
            }
        });
        // Removes the entry, animates its removal and saves what remains as a new JSON array.
        // Deleting index 1 from ["a","b","c"] stores ["a","c"].
        historyItemFactory.setOnDeleteListener(viewType -> {
            if(history.size()>0)
            {
                history.remove(viewType);
                historyAdapter.notifyItemRemoved(viewType);
                AppPrefs.saveSearchHistory(context, new JSONArray(history).toString());
            }
        });
        historyAdapter.addItemFactory(historyItemFactory);
        historyList.setAdapter(historyAdapter);
        presenter.loadGenres(keyword);
        loadHistory();
    }

    /**
     * With no results, a toast is shown and the screen stays open. Otherwise the keyboard is
     * hidden, the result is set, and finish is posted 500 ms later on the current thread's looper.
     */
    @Override
    public void showPois(MapItemInfo selected, ArrayList<LocationRegionData> results) {
        if (results.size() == 0) {
            ToastUtils.showShortRes(R.string.ipsmap_no_result);
        } else {
            KeyboardUtils.hideSoftInput(activity);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result_search_content", selected.getName());
            resultIntent.putExtra("result_search_result", results);
            resultIntent.putExtra("type", type);
            activity.setResult(-1, resultIntent);
            new Handler().postDelayed(() -> activity.finish(), 500);
        }
    }

    /**
     * Clears both the in-memory list and the stored history, so the next loadHistory finds
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_clear) {
            history.clear();
            historyAdapter.notifyDataSetChanged();
            AppPrefs.clearSearchHistory(context);
        }
    }

    /**
     * Works like showPois, but returns the typed query as the content. The no-result toast inserts
     * that query into its message.
     */
    @Override
    public void showRegionResults(String query, String regionId, ArrayList<LocationRegionData> results) {
        if (results.size() == 0) {
            ToastUtils.showShort(getString(R.string.ipsmap_no_search_result, query));
        } else {
            KeyboardUtils.hideSoftInput(activity);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result_search_content", query);
            resultIntent.putExtra("result_search_result", results);
            resultIntent.putExtra("type", type);
            activity.setResult(-1, resultIntent);
            new Handler().postDelayed(() -> activity.finish(), 500);
        }
    }
}
