// Stand-in for the XPopup library (com.lxj.xpopup): a small replacement over Android's Dialog and
// PopupWindow with the members the app calls.
package com.lxj.xpopup;

import android.content.Context;
import android.view.View;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.AttachListPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class XPopup {

    /** Collects the options, then hands them to the popup it builds. */
    public static class Builder {
        private final Context context;
        private boolean dismissOnBackPressed = true;
        private boolean dismissOnTouchOutside = true;
        private View atView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder dismissOnBackPressed(Boolean dismiss) {
            dismissOnBackPressed = dismiss;
            return this;
        }

        public Builder dismissOnTouchOutside(Boolean dismiss) {
            dismissOnTouchOutside = dismiss;
            return this;
        }

        /** A popup with an anchor view shows beside it; without one it shows centred. */
        public Builder atView(View view) {
            atView = view;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.dismissOnBackPressed = dismissOnBackPressed;
            popupView.dismissOnTouchOutside = dismissOnTouchOutside;
            popupView.atView = atView;
            return popupView;
        }

        public AttachListPopupView asAttachList(String[] data, int[] iconIds, OnSelectListener listener) {
            return (AttachListPopupView) asCustom(new AttachListPopupView(context, data, listener));
        }
    }
}
