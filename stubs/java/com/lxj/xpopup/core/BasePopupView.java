// Stand-in for the XPopup library (com.lxj.xpopup): the popup base. show() puts the view in a
// PopupWindow under its anchor view, or, without one, in a centred Dialog.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class BasePopupView extends FrameLayout {
    public boolean dismissOnBackPressed = true;
    public boolean dismissOnTouchOutside = true;
    public View atView;
    private Dialog dialog;
    private PopupWindow window;

    public BasePopupView(Context context) {
        super(context);
    }

    /** The layout put into the popup when it shows; 0 for none. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** Runs after the layout is in place, before the popup shows. */
    protected void onCreate() {
    }

    public BasePopupView show() {
        if (getImplLayoutId() != 0) inflate(getContext(), getImplLayoutId(), this);
        onCreate();
        if (atView != null) {
            window = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
            window.setOutsideTouchable(dismissOnTouchOutside);
            window.showAsDropDown(atView);
        } else {
            dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(this);
            dialog.setCancelable(dismissOnBackPressed);
            dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
        if (window != null) window.dismiss();
    }
}
