/*
 * Drives a bottom sheet that lists location regions in a RecyclerView, tracks which region is
 * selected, and moves the sheet between expanded and hidden through a BottomSheetBehavior. A tap
 * on a region goes to the block listener and moves the selection flag. A tap on a label goes to
 * the label listener and hides the sheet. The constructor sizes the sheet from the number of
 * regions and starts it hidden. The optional state listener updates currentHeight and swaps the
 * "more" and "line" rows.
 */
package com.quarovia.ipsmap.ui.widget;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.adapter.RegionAdapter;
import com.quarovia.ipsmap.adapters.OnItemClickListener;
import com.quarovia.ipsmap.adapters.RegionSearchItemFactory;
import com.quarovia.ipsmap.ui.utils.FixLinearLayoutManager;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.fenrovia.engine.SAILS;

import java.util.List;

public class BottomRegionSheet {

    private Context context;
    /**
     * Sheet height in pixels for at most three rows, fixed at construction.
     */
    private int collapsedHeight;
    /**
     * Height reported to callers; it only changes once setStateListener has installed the state
     * callback.
     */
    private int currentHeight;
    private View sheetView;
    private BottomSheetBehavior behavior;
    private RegionAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout lineLayout;
    private LinearLayout moreLayout;

    public BottomRegionSheet(Context context, SAILS engine, View bottomSheet,
                             List<LocationRegionData> dataList, String lastUserName,
                             OnItemClickListener blockClickListener,
                             OnItemClickListener labelClickListener) {
        this.context = context;
        this.sheetView = bottomSheet;
        recyclerView = bottomSheet.findViewById(R.id.recyclerView);
        lineLayout = bottomSheet.findViewById(R.id.ll_line);
        moreLayout = bottomSheet.findViewById(R.id.ll_more);
        // The line row hides the sheet and the more row shows it again.
        lineLayout.setOnClickListener(view -> collapse());//收起sheet
        moreLayout.setOnClickListener(view -> expand());//展开sheet
        LinearLayoutManager layoutManager =
                new FixLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // Marks the first region as selected so one row is highlighted before any tap; an empty
        // list starts with none selected.
        if (dataList.size() > 0) {
            dataList.get(0).setSelected(true);
        }
        adapter = new RegionAdapter(dataList);
        RegionSearchItemFactory itemFactory = new RegionSearchItemFactory(
                context, engine, lastUserName);
        // Calls the block listener before moving the selection, then clears every flag and sets
        // only the tapped one, so exactly one row stays selected; position must be a valid index
        // into dataList.
        itemFactory.setOnItemClickListener(position -> {
            blockClickListener.onItemClick(position);
            for (LocationRegionData regionData : dataList) {
                regionData.setSelected(false);
            }
            dataList.get(position).setSelected(true);
            adapter.refresh();
        });
        itemFactory.setOnRegionClickListener(position -> {
            labelClickListener.onItemClick(position);
            collapse();//点击label，收起sheet
        });
        adapter.addItemFactory(itemFactory);
        recyclerView.setAdapter(adapter);

        //根据block的数量决定sheet的初始高度
        int count = dataList.size();
        // Caps the row count at three, so a long list does not make the sheet taller than three
        // rows.
        if (count > 3) {
            count = 3;
        }
        //设置sheetView的高度
        collapsedHeight = DisplayUtils.dp2px(context, (4 +16 + 60) * count + 20);
        currentHeight = collapsedHeight;
        //创建预定义的sheetView，控制sheetView展开收缩状态
        behavior = BottomSheetBehavior.from(sheetView);
        // Starts the sheet hidden and GONE; callers bring it up with expand.
        collapse();
        int padding = DisplayUtils.dp2px(context, 16);
        // Leaves 16 dp on each side, so the width is the screen width minus 32 dp converted to
        // pixels.
        int width = DisplayUtils.getScreenWidth(context) - padding*2;
        CoordinatorLayout.LayoutParams param =
                new CoordinatorLayout.LayoutParams(width, collapsedHeight);
        param.setMargins(padding, 0, padding, 0);
        // The behavior must be attached to the new params, because replacing the layout params
        // drops the behavior held by the old ones.
        param.setBehavior(behavior);
        bottomSheet.setLayoutParams(param);
    }

    public void collapse(){
        // Does nothing when the state is already STATE_HIDDEN. The view is made GONE together with
        // the state change.
        if(behavior != null && behavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            sheetView.setVisibility(View.GONE);
        }
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    /**
     * Replaces any earlier callback. behavior is set in the constructor, so this can be called
     * right after construction.
     */
    public void setStateListener(OnSheetStateListener listener) {
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                try {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        // Expanded reports the collapsed height and shows the line row; collapsed
                        // reports 40 dp and shows the more row. Other states, such as hidden,
                        // leave the height and rows as they were but still reach the listener.
                        currentHeight = collapsedHeight;
                        moreLayout.setVisibility(View.GONE);
                        lineLayout.setVisibility(View.VISIBLE);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        currentHeight = DisplayUtils.dp2px(context, 40f);
                        moreLayout.setVisibility(View.VISIBLE);
                        lineLayout.setVisibility(View.GONE);
                    }
                    listener.onStateChanged(newState);
                } catch (Exception e) {
                    DebugLog.debugArgs("bottomSheet", e.toString());
                }
            }
        });
    }

    public void expand() {
        if (behavior != null) {
            // Made VISIBLE before the state change, which undoes the GONE that collapse set.
            sheetView.setVisibility(View.VISIBLE);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public interface OnSheetStateListener {
        void onStateChanged(int newState);
    }
}
