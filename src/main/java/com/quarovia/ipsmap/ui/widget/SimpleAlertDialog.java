/*
 * Wraps a support AlertDialog that each constructor builds and shows at once, so creating an
 * instance puts the dialog on screen. dismiss and isShowing act on that same dialog.
 */
package com.quarovia.ipsmap.ui.widget;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.AlertDialog;

import com.quarovia.ipsmap.R;

public class SimpleAlertDialog {

	private AlertDialog alertDialog;

	/**
	 * 带消息显示的
	 */
	public SimpleAlertDialog(Context context, String message, OnClickListener listener, OnClickListener cancleListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		// The two-listener form is not cancelable and adds ipsmap_confirm and ipsmap_cancel
		// buttons.
		dialogBuilder.setMessage(message);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.ipsmap_confirm, listener);
		dialogBuilder.setNegativeButton(R.string.ipsmap_cancel, cancleListener);

		// Builder.show creates, displays and returns the dialog in one step, which is why the
		// class has no show method.
		alertDialog = dialogBuilder.show();
	}

	/**
	 * Single-button form with only ipsmap_confirm. It stays cancelable.
	 */
	public SimpleAlertDialog(Context context, String message, OnClickListener listener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(R.string.ipsmap_confirm, listener);

		alertDialog = dialogBuilder.show();
	}


	/**
	 * AlertDialog.dismiss on a dialog that is already hidden has no effect, so this can be called
	 * more than once.
	 */
	public void dismiss() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	public boolean isShowing() {
		return alertDialog.isShowing();
	}
}
