/*
 * Splits a list of map items into pages of eight, and shows each page as a four-column grid inside
 * a view pager. A row of dot indicators beside the pager holds one dot per page, and the dot for
 * the current page is activated. The adapter also listens to its own pager's page changes to move
 * the active dot. setData must be called before notifyDataSetChanged or any page change, because
 * both use the indicator layout. notifyDataSetChanged rebuilds the dots and makes every page
 * currently held be destroyed and built again from the new items.
 */
package com.quarovia.ipsmap.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.ui.utils.SpacingItemDecoration;
import com.quarovia.ipsmap.adapters.ItemFactory;
import com.quarovia.ipsmap.adapters.RegionIconItemFactory;
import com.quarovia.location.ipsmap.model.bean.MapItemInfo;
import com.quarovia.location.ipsmap.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Region picker's adapter for view pager
 */

public class RegionPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    /**
     * Pages read this list through subList slices. The empty default makes getCount return 0
     * before setData supplies the caller's list.
     */
    private  List<MapItemInfo> items = new ArrayList<>();
    /**
     * Holds one ImageView child per page. It is built by updateIndicators and toggled by
     * onPageSelected.
     */
    private LinearLayout indicatorLayout;
    private OnRegionSelectListener listener;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Counts the getItemPosition calls that still have to answer POSITION_NONE after a data
     * change.
     */
    private int refreshCount = 0;
    /**
     * Counts pages instantiated minus pages destroyed, so a data change knows how many pages to
     * invalidate.
     */
    private int heldPages = 0;
    /**
     * Index of the page whose indicator is currently activated.
     */
    private int currentPage;

    public RegionPagerAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Rebuilds the dots only when their count differs from the page count. For example, 20 items
     * give 3 pages and so 3 dots, each spaced by a left margin. The layout is then shown only when
     * there are at least two pages.
     */
    private void updateIndicators() {
        if (indicatorLayout.getChildCount() != getCount()) {
            indicatorLayout.removeAllViews();
            Resources resources = indicatorLayout.getResources();
            int indSize = resources.getDimensionPixelOffset(R.dimen.ipsmap_indicator_size);
            int indMargin = resources.getDimensionPixelOffset(R.dimen.ipsmap_indicator_margin);
            for (int i = 0; i < getCount(); i++) {
                ImageView view = new ImageView(indicatorLayout.getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(indSize, indSize);
                lp.setMargins(indMargin, 0, 0, 0);
                lp.gravity = Gravity.CENTER;
                view.setLayoutParams(lp);
                view.setImageDrawable(resources.getDrawable(R.drawable.ipsmap_selector_indicator));
                indicatorLayout.addView(view);
            }
        }
        if (getCount() <= 1) {
            indicatorLayout.setVisibility(View.GONE);
        } else {
            indicatorLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setData(List<MapItemInfo> list, LinearLayout indicatorLayout) {
        this.items = list;
        this.indicatorLayout = indicatorLayout;
    }

    public void setListener(OnRegionSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Moves the activated state from the previous dot to the dot at position. A position outside
     * the page range skips the dot update but is still stored as the current page.
     */
    @Override
    public final void onPageSelected(int position) {
        if (position >= 0 && position < getCount()) {
            // After the dots are rebuilt for fewer pages, the old index can point past the last
            // child, which gives null here.
            View oldIndicator = indicatorLayout.getChildAt(currentPage);
            if (oldIndicator != null) {
                oldIndicator.setActivated(false);
            }
            indicatorLayout.getChildAt(position).setActivated(true);
        }
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Lowering heldPages here keeps notifyDataSetChanged from asking for more rebuilds than there
     * are live pages.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        heldPages--;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        // Ceiling division by eight. 16 items give 2 pages, 17 give 3, and 0 give 0.
        int count = (int) Math.ceil(items.size() / 8.0f);
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the inflated view itself.
        return view.equals(object);
    }

    /**
     * Right after notifyDataSetChanged, the first refreshCount calls report POSITION_NONE, so the
     * pager drops those pages and builds them again with fresh slices. Later calls use the
     * PagerAdapter default, which keeps the page.
     */
    @Override
    public int getItemPosition(Object object) {
        if (refreshCount > 0) {
            refreshCount--;
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page is a RecyclerView grid of four columns, with a 10dp top offset on every cell.
        View view = inflater.inflate(R.layout.ipsmap_recyclerview, container, false);
        if (view != null) {
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            GridLayoutManager mLayoutManager = new GridLayoutManager(context, 4);
            recyclerView.setLayoutManager(mLayoutManager);
            SpacingItemDecoration itemDecoration = new SpacingItemDecoration(context);
            itemDecoration.setOffsets(0, DisplayUtils.dp2px(context, 10.0f), 0, 0);
            recyclerView.addItemDecoration(itemDecoration);

            // The slice runs from position*8 to the end, clamped to the list size. With 20 items,
            // page 2 covers indexes 16 up to 20, which is four items.
            int end = (position + 1) * 8;
            if (end >= items.size()) {
                end = items.size();
            }
            RegionAdapter adapter = new RegionAdapter(items.subList(position * 8, end));
            ItemFactory itemFactory = new RegionIconItemFactory(context);
            // The callback gets the index within the page. Adding position*8 maps it back into the
            // full list, so index 3 on page 1 selects item 11.
            itemFactory.setOnItemClickListener(viewType -> {
                if (listener != null) {
                    listener.onRegionSelected(items.get(viewType + position * 8));
                }
            });
            adapter.addItemFactory(itemFactory);
            recyclerView.setAdapter(adapter);
            container.addView(view, 0);
            heldPages++;
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Set before super.notifyDataSetChanged, which asks getItemPosition about each held page.
        // Indicators are rebuilt before onPageSelected(0) so the child views for the new count already exist.
        refreshCount = heldPages;
        updateIndicators();
        onPageSelected(0);
        super.notifyDataSetChanged();
    }

    /**
     * Returning null keeps no adapter state across pager recreation.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    public interface OnRegionSelectListener {
        void onRegionSelected(MapItemInfo item);
    }
}
