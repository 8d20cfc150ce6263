/*
 * Shows a full-width popup pinned to the top of the window that lists location regions in a
 * horizontal RecyclerView, under a line counting how many regions are active. The constructor
 * connects the close and share buttons to the caller's listeners, hides share when IpsMapSdk has
 * no listener, and selects the first region. The dialog keeps the caller's list as its own, so
 * updateRegions refills that same list and tries to keep the selection on the same object id. show
 * and dismiss also change the status bar colour, which requires the context to be an Activity.
 */
package com.quarovia.ipsmap.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.adapter.RegionAdapter;
import com.quarovia.ipsmap.adapters.ItemFactory;
import com.quarovia.ipsmap.adapters.OnItemClickListener;
import com.quarovia.ipsmap.adapters.RegionShareItemFactory;
import com.quarovia.ipsmap.ui.utils.StatusBarUtils;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.fenrovia.engine.SAILS;

import java.util.List;

public class LocationShareDialog {
    private Context context;
    private PopupWindow popupWindow;
    private TextView peopleText;
    private RecyclerView recyclerView;
    private RegionAdapter adapter;
    private List<LocationRegionData> regions;
    private View contentView;
    /**
     * Object id of the selected region. It stays empty until a first region is seen, and it is
     * kept across updates so the highlight follows the same id.
     */
    private String selectedId = "";

    public LocationShareDialog(Context context, SAILS sails, List<LocationRegionData> locationList,
                               View.OnClickListener colseListener, View.OnClickListener shareListener,
                               OnItemClickListener itemListener) {
        this.context = context;
        this.regions = locationList;
        contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_loc_share2, null);
        peopleText = contentView.findViewById(R.id.tv_people);
        recyclerView = contentView.findViewById(R.id.recyclerView);
        contentView.findViewById(R.id.iv_close).setOnClickListener(colseListener);
        contentView.findViewById(R.id.iv_share).setOnClickListener(shareListener);
        if (IpsMapSdk.getListener() == null) {
            contentView.findViewById(R.id.iv_share).setVisibility(View.GONE);
        }
        // Counts active entries for the people line; for example, three regions with two active
        // give 2, which is formatted into the string resource.
        int count = 0;
        for (LocationRegionData data : locationList) {
            if (data.isActive()) {
                count++;
            }
        }
        peopleText.setText(context.getString(R.string.ipsmap_loc_share_people, count));
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // Only the first entry is preselected, and only when it is not null; an empty list leaves
        // selectedId empty.
        if (locationList.size() > 0 && locationList.get(0) != null) {
            selectedId = locationList.get(0).getObjectId();
            locationList.get(0).setSelected(true);
        }
        adapter = new RegionAdapter(locationList);
        ItemFactory<RegionShareItemFactory.RegionShareViewHolder> itemFactory = new RegionShareItemFactory(context, sails);
        itemFactory.setOnItemClickListener(itemListener);
        adapter.addItemFactory(itemFactory);
        recyclerView.setAdapter(adapter);
        // The popup spans the screen width at a fixed 130dp height and is not focusable, so
        // touches outside it still reach the window underneath.
        popupWindow = new PopupWindow(contentView, DisplayUtils.getScreenWidth(context),
                DisplayUtils.dp2px(context, 130.0F), false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.IpsmapDialogTop);
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            // The count is cleared while hidden; show writes it again from the current list before
            // the popup appears.
            peopleText.setText("");
            popupWindow.dismiss();
            StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.ipsmap_colorPrimaryDark));
        }
    }

    public void updateRegions(List<LocationRegionData> locationList) {
        if (popupWindow == null) {
            return;
        }
        // regions is the list handed to the constructor, so this also replaces the caller's list
        // contents before the adapter sees them.
        regions.clear();
        regions.addAll(locationList);
        int count = 0;
        for (LocationRegionData data : regions) {
            if (data != null && data.isActive()) {
                count++;
            }
        }
        peopleText.setText(context.getString(R.string.ipsmap_loc_share_people, count));
        // Keeps the selection on the same id when that id is still present: with A selected, a new
        // list of B, A marks A, while a new list of B, C moves the selection and selectedId to B.
        boolean isHave = false;
        for (int i = 0; i < regions.size(); i++) {
            LocationRegionData data = regions.get(i);
            if (selectedId.equals(data.getObjectId())) {
                isHave = true;
                data.setSelected(true);
                break;
            }
        }
        if (!isHave && regions.size() > 0) {
            selectedId = regions.get(0).getObjectId();
            regions.get(0).setSelected(true);
        }
        adapter.setDataList(regions);
    }

    public void show(View parent) {
        // Repeated calls while visible do nothing, so the status bar colour is set once per
        // showing.
        if (popupWindow.isShowing()) {
            return;
        }
        int count = 0;
        for (LocationRegionData data : regions) {
            if (data != null && data.isActive()) {
                count++;
            }
        }
        peopleText.setText(context.getString(R.string.ipsmap_loc_share_people, count));
        popupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
        StatusBarUtils.setStatusBarColor((Activity) context,
                context.getResources().getColor(R.color.ipsmap_blackTranslucent));
    }
}
