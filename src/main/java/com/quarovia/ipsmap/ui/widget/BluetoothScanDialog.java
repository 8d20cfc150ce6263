/*
 * Shows a full-screen, focusable popup that asks the user to rescan for Bluetooth. The reload row
 * calls the caller's listener, and a cancel button closes the popup. The constructor builds the
 * views and the window once. showIfFocused shows it at the bottom of a parent view and dismiss
 * closes it, so the same instance can be shown again.
 */
package com.quarovia.ipsmap.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.DisplayUtils;

/**
 * @Description 提示扫描蓝牙窗口
 */

public class BluetoothScanDialog {
    private Context context;
    private PopupWindow popup;
    private View contentView;
    private LinearLayout reloadLayout;

    private final Button cancelButton;

    /**
     * The context must be an Activity, because showIfFocused casts it to read window focus.
     */
    public BluetoothScanDialog(Context context, View.OnClickListener listener) {
        this.context = context;

        /** 定位没有蓝牙时，进行的弹窗 **/
        contentView = LayoutInflater.from(context).inflate(
                R.layout.ipsmap_dialog_scanf_bluetooth, null);
        //重新扫描蓝牙
        reloadLayout = contentView.findViewById(R.id.ll_reload_blue_tooth);
        cancelButton = contentView.findViewById(R.id.btn_cancel);
        reloadLayout.setOnClickListener(listener);

        popup = new PopupWindow(contentView, DisplayUtils.getScreenWidth(context),
                DisplayUtils.getScreenHeight(context), true);
        popup.setOutsideTouchable(false);//点击空白处不消失
        popup.setAnimationStyle(R.style.IpsmapDialogBottom);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothScanDialog.this.dismiss();
            }
        });
    }

    public void dismiss(){
        if(popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public void showIfFocused(View parent, int msg) {
        try {
            // Calls made while the popup is already showing are ignored, so repeated prompts don't
            // stack windows.
            if(popup == null || popup.isShowing() || parent == null) return;
            // 仅在Activity获得焦点时显示
            if(((Activity)context).hasWindowFocus() == false) return;

            // Showing can throw BadTokenException when the parent's window token is no longer
            // valid; the exception is logged, not passed on.
            popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        } catch (WindowManager.BadTokenException e) {
            DebugLog.debugArgs(context.getString(R.string.ipsmap_find_error), e.toString());
        }
    }
}
