/*
 * Shows a full-width popup at the top of the screen that cannot take focus, with the start region,
 * the target region and a distance/time line. The setters fill the text views and keep the raw
 * region names for the getters. show places the popup and tints the status bar green, and reset
 * clears the text, dismisses the popup and restores the primary dark status bar color. The context
 * must be an Activity because both show and reset cast it for the status bar call.
 */
package com.quarovia.ipsmap.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.ui.utils.StatusBarUtils;
import com.quarovia.location.ipsmap.utils.DisplayUtils;

public class NavFinishTopPopup {
    private View rootView;
    private Context context;
    private PopupWindow popup;

    private TextView startRegionView;
    private TextView targetRegionView;
    private TextView distanceTimeView;
    /**
     * Raw region names as passed to the setters, without the prefix shown on screen; they are null
     * until set, and reset leaves them unchanged.
     */
    private String startRegionName;
    private String targetRegionName;
    public NavFinishTopPopup(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_nav_finish_top, null);
        startRegionView = rootView.findViewById(R.id.tv_start_region);
        targetRegionView = rootView.findViewById(R.id.tv_target_region);
        distanceTimeView = rootView.findViewById(R.id.tv_distance_time);

        // The false argument makes the popup non-focusable, so focus stays with the window
        // underneath.
        popup = new PopupWindow(rootView,
                DisplayUtils.getScreenWidth(context),
               ViewGroup.LayoutParams.WRAP_CONTENT, false);

        popup.setOutsideTouchable(false);
        popup.setAnimationStyle(R.style.IpsmapDialogTop);
    }

    public void reset() {
        if(popup!=null && popup.isShowing()){
            startRegionView.setText("");
            targetRegionView.setText("");
            distanceTimeView.setText("");

            popup.dismiss();

            StatusBarUtils.setStatusBarColor((Activity) context
                , context.getResources().getColor(R.color.ipsmap_colorPrimaryDark));
        }
    }

    public String getStartRegion(){
        return startRegionName;
    }

    public String getTargetRegion(){
        return targetRegionName;
    }

    public void setDistanceTime(String content){
        distanceTimeView.setText(content);
    }

    public void setStartRegion(String region) {
        startRegionName = region;
        // Shows the prefix string immediately followed by the region name, with no separator;
        // getStartRegion returns the name alone.
        startRegionView.setText(context.getString(R.string.ipsmap_start_postion)+region);
    }

    public void setTargetRegion(String region) {
        targetRegionName = region;
        targetRegionView.setText(context.getString(R.string.ipsmap_target)+region);
    }

    public void show(View parent) {
        if (popup.isShowing()) return;

        popup.showAtLocation(parent, Gravity.TOP, 0,  0);

        StatusBarUtils.setStatusBarColor((Activity) context
                , context.getResources().getColor(R.color.ipsmap_tvGreen7));
    }
}
