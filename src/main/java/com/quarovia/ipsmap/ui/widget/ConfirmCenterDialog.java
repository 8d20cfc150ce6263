/*
 * Wraps a centered, dimmed, wrap-content Dialog that shows one message with confirm and cancel
 * buttons. The caller supplies all click handling for the buttons. The buttons do not dismiss the
 * dialog themselves, so a listener must call dismiss to close it. A touch outside the dialog also
 * closes it.
 */
package com.quarovia.ipsmap.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quarovia.ipsmap.R;

public class ConfirmCenterDialog {
	private Dialog dialog;// 自定义dialog对象
	private View contentView;
	private TextView contentText;// 主要内容
	private TextView confirmButton;// 确定按钮
	private TextView cancelButton;// 取消按钮

	/**
	 * @param context  上下文环境
	 * @param message  提示内容
	 * @param listener 点击事件监听
	 */
	public ConfirmCenterDialog(Context context, String message, OnClickListener listener, OnClickListener listenerOut) {

		contentView = LayoutInflater.from(context).inflate(R.layout.ipsmap_custom_confirm_center, null);
		contentText = (TextView) contentView.findViewById(R.id.tv_content);
		confirmButton = (TextView) contentView.findViewById(R.id.tv_confirm);
		cancelButton = (TextView) contentView.findViewById(R.id.tv_cancle);

		// Listeners are attached as given; passing null leaves that button with no handler.
		confirmButton.setOnClickListener(listener);// 点击确定按钮
		cancelButton.setOnClickListener(listenerOut);// 点击取消按钮

		contentText.setText(message);

		dialog = new Dialog(context, R.style.IpsmapDialogDimEnabled);
		dialog.setContentView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog

		// 定义Dialog布局和参数
		Window dialogWindow = dialog.getWindow();
		// Clearing the decor padding lets the wrap-content layout reach the window edges.
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		dialogWindow.setGravity(Gravity.CENTER);
	}


	public void dismiss() {
		// Does nothing if the dialog is already hidden, so it can be called more than once.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}


	public void show() {
		// Keeps a second show from running on a dialog that is already visible.
		if (dialog.isShowing()) return;
		dialog.show();
	}
}
