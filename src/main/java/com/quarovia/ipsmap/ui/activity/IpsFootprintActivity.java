/*
 * Shows the current user's location records for one map in a paged, pull-to-refresh list. The map
 * id arrives as the map_id extra set by start, and each query pairs it with the device id.
 * onRefresh resets the presenter to page 1, the load-more handler advances the page, and the
 * presenter answers through showItems, which replaces the list contents and decides whether more
 * pages can follow. initData finds the views that initViews and onRefresh then use, so it has to
 * run first.
 */
package com.quarovia.ipsmap.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.base.BasePresenterActivity;
import com.quarovia.ipsmap.presenter.LocationRecordPresenter;
import com.quarovia.ipsmap.presenter.view.ItemListView;
import com.quarovia.ipsmap.ui.utils.ListDividerDecoration;
import com.quarovia.ipsmap.ui.utils.StatusBarUtils;
import com.quarovia.ipsmap.adapter.RegionAdapter;
import com.quarovia.ipsmap.adapters.ActionHandler;
import com.quarovia.ipsmap.adapters.LoadMoreItemFactory;
import com.quarovia.ipsmap.view.item.footprint.FootprintClickListener;
import com.quarovia.ipsmap.view.item.footprint.FootprintTouchListener;
import com.quarovia.location.ipsmap.utils.AppPrefs;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.ipsmap.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 足迹页面
 */
public class IpsFootprintActivity extends BasePresenterActivity<LocationRecordPresenter> implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ActionHandler, ItemListView {
    private TextView idText;
    private RelativeLayout topLayout;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * The adapter is built on items, and showItems mutates that same list in place instead of
     * handing the adapter a new one.
     */
    private RegionAdapter adapter;
    private List<Object> items;

    public static void start(Context context, String mapId) {
        Intent intent = new Intent(context, IpsFootprintActivity.class);
        intent.putExtra("map_id", mapId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ipsmap_activity_footprint;
    }

    @Override
    protected void initViews() {
        items = new ArrayList<>();
        adapter = new RegionAdapter(items);
        // Registers the footprint click and touch item factories before the adapter is attached
        // and before the first query runs.
        adapter.addItemFactory(new FootprintClickListener(activity));
        adapter.addItemFactory(new FootprintTouchListener(activity));
        recyclerView.setAdapter(adapter);
        // Starts the first load; this needs refreshLayout and recyclerView to have been set
        // already by initData.
        onRefresh();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        idText = findViewById(R.id.tv_id);
        topLayout = findViewById(R.id.rl_top);
        refreshLayout = findViewById(R.id.swipe_layout);
        recyclerView = findViewById(R.id.recyclerView);
        findViewById(R.id.iv_back).setOnClickListener(this);

        String userMobile = AppPrefs.getUserMobile(activity);
        idText.setText(userMobile);

        //根据状态栏高度留出间距
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Replaces the top bar's layout params with a 48dp-high LinearLayout params whose top
            // margin equals the status bar height, so the bar moves down by exactly that many
            // pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dp2px(activity, 48.0F));

            int top = DisplayUtils.getStatusBarHeight(activity);
            layoutParams.setMargins(0, top, 0, 0);
            topLayout.setLayoutParams(layoutParams);
        }

        LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        manager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new ListDividerDecoration(activity, 1));

        refreshLayout.setColorSchemeResources(R.color.ipsmap_colorAccent);
        // The spinner starts 20px above the top and settles 150px down; both values are pixels.
        refreshLayout.setProgressViewOffset(false, -20, 150);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void setStatusBarColor() {
        StatusBarUtils.setLightStatusBar(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // Records are queried by device id, not by the mobile number shown in the header.
        String userId = AppUtils.getDeviceId();
        presenter.setPage(1);
        presenter.queryRecords(getIntent().getStringExtra("map_id"), userId);
    }

    @Override
    public void showItems(List<Object> results) {
        refreshLayout.setRefreshing(false);
        items.clear();
        items.addAll(results);
        // The load-more footer is attached only after a full first page: a full page 1 adds it,
        // while a short page 1 never does.
        if (presenter.getPage() == 1 && presenter.hasFullPage()) {
            adapter.setLoadMoreFactory(new LoadMoreItemFactory(this));
        }
        // A short page on any page number marks the end, so the footer stops asking for more.
        if (!presenter.hasFullPage()) {
            adapter.setLoadEnd();
        }
        adapter.refreshItems();
        adapter.notifyChanged();
    }

    @Override
    public void handle(RegionAdapter adapter) {
        // If a pull-to-refresh is in progress, a load-more trigger only stops the spinner and
        // redraws, so it does not start a second query.
        if (refreshLayout.isRefreshing() && adapter != null) {
            refreshLayout.setRefreshing(false);
            adapter.refreshItems();
        } else {
            String userId = AppUtils.getDeviceId();
            // Advances the page before querying, for example from 2 to 3; onRefresh later resets
            // it to 1.
            presenter.setPage(presenter.getPage() + 1);
            presenter.queryRecords(getIntent().getStringExtra("map_id"), userId);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back){
            finish();
        }
    }
}
