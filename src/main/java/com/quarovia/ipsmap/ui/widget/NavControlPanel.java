package com.quarovia.ipsmap.ui.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.DisplayUtils;

/**
 * Bottom bar while navigating: the target, the distance and time left, the current floor, the
 * countdown back to the guided view after the map was moved, a voice switch, and buttons to
 * replan and to end navigation.
 */
public class NavControlPanel {
    private final PopupWindow popup;
    private final TextView targetText;
    private final TextView timedHintText;
    private final TextView statusHintText;
    private final TextView countdownText;

    public NavControlPanel(Activity activity, OnVoiceChangedListener voiceListener,
                           View.OnClickListener exitListener, View.OnClickListener replanListener) {
        View rootView = LayoutInflater.from(activity).inflate(R.layout.ipsmap_dialog_nav_bottom, null);
        targetText = rootView.findViewById(R.id.tv_target);
        timedHintText = rootView.findViewById(R.id.tv_timed_hint);
        statusHintText = rootView.findViewById(R.id.tv_status_hint);
        countdownText = rootView.findViewById(R.id.tv_countdown);
        CheckBox voiceBox = rootView.findViewById(R.id.cb_voice);
        voiceBox.setOnCheckedChangeListener((button, checked) -> voiceListener.onVoiceChanged(checked));
        rootView.findViewById(R.id.tv_exit).setOnClickListener(exitListener);
        rootView.findViewById(R.id.tv_replan).setOnClickListener(replanListener);

        popup = new PopupWindow(rootView, DisplayUtils.getScreenWidth(activity),
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(false);
        popup.setAnimationStyle(R.style.IpsmapDialogBottom);
    }

    public void setText(String target) {
        targetText.setText(target);
    }

    public void setTimedHint(String hint) {
        timedHintText.setText(hint);
    }

    public void setStatusHint(String hint) {
        statusHintText.setText(hint);
    }

    /**
     * Shows the countdown, in seconds, until the guided view comes back.
     */
    public void setCountdownText(String seconds) {
        countdownText.setText(seconds);
        countdownText.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the countdown.
     */
    public void hide() {
        countdownText.setVisibility(View.GONE);
    }

    public void show(View parent) {
        if (popup.isShowing()) return;
        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Clears the texts and the countdown, then dismisses.
     */
    public void reset() {
        targetText.setText("");
        timedHintText.setText("");
        statusHintText.setText("");
        hide();
        dismiss();
    }

    public interface OnVoiceChangedListener {
        void onVoiceChanged(boolean enabled);
    }
}
