package com.quarovia.ipsmap.ui.widget;

import android.app.Activity;
import android.support.design.widget.BottomSheetBehavior;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.DisplayUtils;

/**
 * My-location card: a bottom sheet that says where the user is, with buttons to share the
 * location and to start location sharing. The sheet view is an empty layout of the activity with
 * a BottomSheetBehavior; the card's content is inflated into it. Dragged down it collapses to the
 * text line.
 */
public class HintDialog {
    private final View sheetView;
    private final TextView contentText;
    private final BottomSheetBehavior behavior;

    public HintDialog(Activity activity, View sheetView, String content,
                      View.OnClickListener shareListener, View.OnClickListener shareGroupListener) {
        this.sheetView = sheetView;
        LayoutInflater.from(activity).inflate(R.layout.ipsmap_dialog_my_location, (ViewGroup) sheetView, true);
        contentText = sheetView.findViewById(R.id.tv_my_location);
        contentText.setText(content);
        sheetView.findViewById(R.id.tv_share_my_location).setOnClickListener(shareListener);
        sheetView.findViewById(R.id.tv_location_share).setOnClickListener(shareGroupListener);
        behavior = BottomSheetBehavior.from(sheetView);
        behavior.setHideable(true);
        behavior.setPeekHeight(DisplayUtils.dp2px(activity, 48));
        dismiss();
    }

    public void setContent(String content) {
        contentText.setText(content);
    }

    /**
     * The listener hears the sheet's new state: 3 expanded, 4 collapsed, 5 hidden.
     */
    public void setStateListener(OnSheetStateListener listener) {
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                listener.onStateChanged(newState);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * The height the card takes from the bottom of the screen: all of it when expanded, the text
     * line when collapsed, none when hidden.
     */
    public int getPanelHeight() {
        if (sheetView.getVisibility() != View.VISIBLE) {
            return 0;
        }
        if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            return behavior.getPeekHeight();
        }
        if (sheetView.getHeight() == 0) {
            sheetView.measure(View.MeasureSpec.makeMeasureSpec(DisplayUtils.getScreenWidth(sheetView.getContext()),
                    View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            return sheetView.getMeasuredHeight();
        }
        return sheetView.getHeight();
    }

    public void show() {
        sheetView.setVisibility(View.VISIBLE);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void dismiss() {
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheetView.setVisibility(View.GONE);
    }

    public interface OnSheetStateListener {
        void onStateChanged(int newState);
    }
}
