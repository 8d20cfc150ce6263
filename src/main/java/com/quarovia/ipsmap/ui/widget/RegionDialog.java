/*
 * Shows a region name and its floor in a bottom popup, with navigate and send-location buttons
 * wired to the caller's listeners. The setters fill the text, and the getters read back what is on
 * screen; the floor getter drops a leading marker. Each call to show decides whether the bottom
 * row appears, based on whether an SDK listener is registered.
 */
package com.quarovia.ipsmap.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.ipsmap.ui.utils.SpanUtils;
import com.quarovia.location.ipsmap.utils.DisplayUtils;

/**
 * @Description 展示区域名称和楼层名称的窗口
 */

public class RegionDialog {

    private Context context;
    private PopupWindow popup;
    private View contentView;
    private TextView regionNameText;
    private TextView floorNameText;
    private LinearLayout bottomLayout;

    public RegionDialog(Context context, View.OnClickListener navigateListener,
                        View.OnClickListener sendLocListener) {
        this.context = context;

        contentView = LayoutInflater.from(context)
                                    .inflate(R.layout.ipsmap_dialog_region, null);
        regionNameText = contentView.findViewById(R.id.tv_region_name);
        floorNameText = contentView.findViewById(R.id.tv_floor_name);
        bottomLayout = contentView.findViewById(R.id.ll_bottom);
        contentView.findViewById(R.id.iv_nav).setOnClickListener(navigateListener);
        contentView.findViewById(R.id.tv_send_loc).setOnClickListener(sendLocListener);

        popup = new PopupWindow(contentView, DisplayUtils.getScreenWidth(context),
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(false);//点击空白处不消失
        popup.setAnimationStyle(R.style.IpsmapDialogBottom);
    }

    public void dismiss(){
        if(popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public String getFloorName() {
        String floorName = floorNameText.getText().toString();
        // Only the first character is removed, so floor text that starts with the marker comes
        // back one character shorter.
        if (floorName.startsWith(context.getString(R.string.ipsmap_key_at))) {
            floorName = floorName.substring(1, floorName.length());
        }
        return floorName;
    }

    public String getRegionName() {
        return regionNameText.getText().toString();
    }

    /**
     * Takes effect only until the next show, which sets the row again from the SDK listener.
     */
    public void setBottomVisible(boolean isVisibility) {
        if (isVisibility) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    public void setFloorName(String floorName) {
        floorNameText.setText(floorName);
    }

    public void setRegionName(String regionName) {
        // Greys the text from the last "(" to the end, so "Hall A (North)" shows "(North)" in
        // grey. Both brackets must be present, in any order, for the highlight to apply.
        if (regionName.contains("(") && regionName.contains(")")) {
            regionNameText.setText(SpanUtils.highlight(context, regionName,
                    regionName.lastIndexOf("("), regionName.length(), R.color.ipsmap_tvGrey3));
        } else {
            regionNameText.setText(regionName);
        }
    }

    public void show(View parent) {
        if (popup.isShowing()) {
            return;
        }

        // Without a registered SDK listener the bottom row is hidden, overriding any earlier
        // setBottomVisible call.
        if (IpsMapSdk.getListener() == null) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }

        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
