/*
 * Shows a centered, full-width dialog with a start region, a target region and an optional
 * message, plus a close icon that dismisses it. Empty region or message strings leave the layout's
 * own text in place. Callers attach click handling to the two region labels after construction.
 * Both setters dismiss the dialog if it is showing, so calling them while it is visible closes it.
 */
package com.quarovia.ipsmap.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovia.ipsmap.R;

public class ConfirmDialog {
	private Dialog dialog;// 自定义dialog对象
	private View contentView;
	private final ImageView closeButton;// 关闭按钮
	private TextView startRegionView;
	private TextView targetRegionView;
	/**
	 * Kept so show can write the message into the view again each time the dialog opens.
	 */
	private final String message;
	private final TextView messageView;

	/**
	 * @param context  上下文环境
	 * @param message  提示内容
	 * @param targetRegion, 目标点所在区域
	 */
	public ConfirmDialog(Context context, String startRegion, String targetRegion,String message) {
		this.message = message;
		contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_confirm_center, null);
		startRegionView = (TextView) contentView.findViewById(R.id.tv_start_region);
		messageView = (TextView) contentView.findViewById(R.id.tv_content);
		targetRegionView = (TextView) contentView.findViewById(R.id.tv_target_region);
		// TextUtils.isEmpty treats null and an empty string alike, so either one keeps the
		// layout's default text.
		if(!TextUtils.isEmpty(startRegion)){
			startRegionView.setText(startRegion);
		}
		if(!TextUtils.isEmpty(targetRegion)){
			targetRegionView.setText(targetRegion);
		}

		if(!TextUtils.isEmpty(message)){
			messageView.setText(message);
		}


		closeButton = (ImageView) contentView.findViewById(R.id.btn_close);

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		dialog = new Dialog(context, R.style.IpsmapDialogDimEnabled);
		dialog.setContentView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog

		// 定义Dialog布局和参数
		Window dialogWindow = dialog.getWindow();
		// 20 pixels of decor padding keep the match-parent dialog away from the screen edges.
		dialogWindow.getDecorView().setPadding(20, 20, 20, 20);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		dialogWindow.setGravity(Gravity.CENTER);
		// Together with setCanceledOnTouchOutside, lets both the back key and an outside touch
		// close the dialog.
		dialog.setCancelable(true);
	}


	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void setStartRegionListener(View.OnClickListener startRegionListener) {
		startRegionView.setOnClickListener(startRegionListener);
		// Dismisses only a dialog that is showing, so a dialog not yet shown is unaffected.
		dismiss();
	}

	public void setTargetRegionListener(OnClickListener targetRegionListener) {
		targetRegionView.setOnClickListener(targetRegionListener);
		dismiss();
	}


	public void show() {
		// Skips the message rewrite and the show call if the dialog is already visible.
		if (dialog.isShowing()) return;
		if(!TextUtils.isEmpty(message)){
			messageView.setText(message);
		}
		dialog.show();
	}
}
