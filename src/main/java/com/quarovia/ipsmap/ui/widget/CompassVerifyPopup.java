/*
 * Shows a full-screen popup holding a CompassView, feeds it compass readings while it is visible,
 * and sets the status bar color when it opens and closes. show records the compass mode, and
 * dismissPopup later uses that mode to choose the restored color: the dark primary color for modes
 * 0 and 1, the translucent one for any other mode. The popup is built once in the constructor and
 * reused across every show and dismiss.
 */
package com.quarovia.ipsmap.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.ui.utils.StatusBarUtils;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.quarovia.location.ipsmap.utils.DebugLog;

import java.util.List;

public class CompassVerifyPopup {
	private Context context;
	private LinearLayout containerLayout;
	private View contentView;
	private PopupWindow popup;
	private CompassView compassView;
	private Button exitButton;
	/**
	 * Mode from the last show call; dismissPopup reads it to pick the status bar color.
	 */
	private int compassMode;

	public CompassVerifyPopup(Context context) {

		this.context = context;
		contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_vertify_compass, null);

		containerLayout = (LinearLayout) contentView.findViewById(R.id.ll_verifyCompass);

		compassView = (CompassView) contentView.findViewById(R.id.compas_view);

		exitButton = (Button) contentView.findViewById(R.id.bt_exit);

		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissPopup();
			}
		});


		// Full-screen and focusable, and outside touches do not close it, so it closes through the
		// exit button or a dismissPopup call.
		popup = new PopupWindow(contentView, DisplayUtils.getScreenWidth(context), DisplayUtils.getScreenHeight(context), true);
		popup.setOutsideTouchable(false);

		popup.setAnimationStyle(R.style.IpsmapDialogBottom);

	}

	public void dismissPopup() {
		if (popup != null && popup.isShowing()) {
			if (compassMode == 0
					|| compassMode == 1){
				// context is cast to Activity here and in show, so the popup must be built with an
				// Activity context.
				StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.ipsmap_colorPrimaryDark));
			}else
			{
				StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.ipsmap_colorPrimaryTranslucent));
			}
			popup.dismiss();
		}
	}


	/**
	 * 更新指南针的角度
	 */

	public void updateCompass(float ccCompass,float rscCompass,List<Integer> satelliteAnglos) {

		// Readings that arrive while the popup is hidden are dropped, not stored for later.
		if (popup != null && popup.isShowing()) {
			//指南针旋转
			compassView.setSouth(ccCompass,rscCompass,satelliteAnglos);
			compassView.invalidate();
		}
	}


	public void show(View rootView, int compassMode) {
		try {
			this.compassMode = compassMode;

			// Opens only if not already showing, rootView is non-null and the Activity window has
			// focus; otherwise the call does nothing.
			if (popup != null && !popup.isShowing()) {
				if (rootView != null) {
					if (((Activity) context).hasWindowFocus()) {
						popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
						StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.ipsmap_tvBlack2));
					}
				}
			}
		} catch (WindowManager.BadTokenException e) {
			// A BadTokenException from a window that is no longer valid is logged instead of
			// thrown.
			DebugLog.debugArgs(context.getString(R.string.ipsmap_find_error), e.toString());
		}
	}
}
