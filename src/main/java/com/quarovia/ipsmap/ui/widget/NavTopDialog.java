/*
 * Shows turn-by-turn guidance in a popup at the top of the screen, using one of two layouts: text
 * with a direction arrow, or a layout with a connector picture for floor changes. showStep turns
 * each step's instruction into hint text plus either a direction arrow or, for an up or down
 * instruction, a floor label and a pending connector icon. loadElevatorPic then shows a remote
 * picture or that icon and switches to the picture layout. updateSignal writes the signal warning
 * into both layouts, so whichever is visible stays current. show, setHasPic and reset also recolor
 * the status bar, and reset clears the state carried from step to step.
 */
package com.quarovia.ipsmap.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.service.NavStep;
import com.quarovia.ipsmap.ui.utils.StatusBarUtils;
import com.quarovia.location.mapdata.MapSdk;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILS.SignalStatus;
import com.squareup.picasso.Picasso;

/**
 * @Description NavTopDialog导航窗口
 */

public class NavTopDialog {
    private Context context;

    private PopupWindow popup;
    private View rootView;
    private RelativeLayout noPicContainer;
    private TextView hintText;
    private ImageView hintIcon;
    private TextView signalText;
    private ImageView bluetoothIcon;

    /**
     * Previous step; its connector type is reused when the current step has none.
     */
    private NavStep lastStep;
    /**
     * Icon that showStep picks for a floor change and loadElevatorPic shows when it gets no URL; 0
     * means no icon.
     */
    private int pendingIconRes = 0;

    private LinearLayout hasPicContainer;
    private TextView hintTextPic;
    private TextView signalTextPic;
    private ImageView bluetoothIconPic;
    private ImageView elevatorIcon;
    private TextView elevatorText;

    private final LinearLayout noSignalLayout;
    private final LinearLayout signalLayout;

    /**
     * The context must be an Activity, because show, reset and setHasPic cast it to color the
     * status bar.
     */
    public NavTopDialog(Context context) {
        this.context = context;

        rootView = LayoutInflater.from(context)
                .inflate(R.layout.ipsmap_dialog_nav_top, null);
        noPicContainer = rootView.findViewById(R.id.rl_no_pic);
        hintText = rootView.findViewById(R.id.tv_hint);
        hintIcon = rootView.findViewById(R.id.iv_hint);
        signalText = rootView.findViewById(R.id.tv_signal_contain);
        bluetoothIcon = rootView.findViewById(R.id.iv_blueth);
        hasPicContainer = rootView.findViewById(R.id.ll_has_pic);
        hintTextPic = rootView.findViewById(R.id.tv_hint_pic);
        signalTextPic = rootView.findViewById(R.id.tv_signal_contain_pic);
        bluetoothIconPic = rootView.findViewById(R.id.iv_blueth_pic);
        elevatorIcon = rootView.findViewById(R.id.iv_elevator);
        elevatorText = rootView.findViewById(R.id.tv_elevator_pic);
        noSignalLayout = rootView.findViewById(R.id.ll_signal_no_pic);
        signalLayout = rootView.findViewById(R.id.ll_signal_has_pic);
        hintIcon = rootView.findViewById(R.id.iv_hint);

        popup = new PopupWindow(rootView,
                DisplayUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(false);//点击空白处不消失
        popup.setAnimationStyle(R.style.IpsmapDialogTop);

    }

    /**
     * 重置navTopDialog
     */
    public void reset() {
        // Only a showing dialog is reset; while hidden, the hint text, signal rows and
        // pendingIconRes keep their values.
        if(popup != null && popup.isShowing()) {
            pendingIconRes = 0;

            // Restores the default hint in both layouts, so an empty instruction on the next route
            // falls back to it rather than to an old instruction.
            hintText.setText(MapSdk.appContext.getString(R.string.ipsmap_go_along));
            hintTextPic.setText(MapSdk.appContext.getString(R.string.ipsmap_go_along));
            elevatorText.setText("");
            noSignalLayout.setVisibility(View.GONE);
            signalLayout.setVisibility(View.GONE);

            noPicContainer.setBackgroundResource(R.drawable.ipsmap_border_top_green3);
            popup.dismiss();
            StatusBarUtils.setStatusBarColor((Activity) context,
                    ContextCompat.getColor(context, R.color.ipsmap_colorPrimaryDark));
        }
    }

    /**
     * true shows the picture layout and a green status bar; false returns to the text layout and
     * the default status bar color.
     */
    public void setHasPic(boolean hasPic) {
        if (hasPic) {
            StatusBarUtils.setStatusBarColor((Activity) context,
                    ContextCompat.getColor(context, R.color.ipsmap_tvGreen5));

            elevatorIcon.setVisibility(View.VISIBLE);
            hasPicContainer.setVisibility(View.VISIBLE);
            noPicContainer.setVisibility(View.GONE);
        } else {
            StatusBarUtils.setStatusBarColor((Activity) context,
                    ContextCompat.getColor(context, R.color.ipsmap_colorPrimaryDark));

            elevatorIcon.setVisibility(View.GONE);
            hasPicContainer.setVisibility(View.GONE);
            noPicContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * show step
     */
    @SuppressLint("SetTextI18n")
    public void showStep(NavStep step, SAILS iEngine) {
        String refText = step.getInstruction();
        // An empty instruction keeps the text already on screen, and the arrow checks below are
        // then matched against that text.
        if (TextUtils.isEmpty(refText)) {
            refText = hintText.getText().toString();
        }
        hintText.setText(refText);
        hintTextPic.setText(refText);

        String type = step.getConnectorType();
        // A step with no connector type inherits the previous step's type, so the floor-change
        // branch below still knows which connector applies.
        if (TextUtils.isEmpty(type) && lastStep != null
                && !TextUtils.isEmpty(lastStep.getConnectorType())) {
            type = lastStep.getConnectorType();
        }
        hintIcon.setVisibility(View.VISIBLE);

        // Text that starts with the up or down phrase is treated as a floor change; any other text
        // gets a direction arrow.
        if(!refText.startsWith(context.getString(R.string.ipsmap_please_up)) &&
                !refText.startsWith(context.getString(R.string.ipsmap_please_down))) {

            // The checks run in this order and the first phrase found wins, so text containing two
            // phrases gets the arrow of the earlier check; if no phrase matches, the arrow is
            // hidden. The plain left phrase comes from the location module's resources, the others
            // from this module's.
            if (refText.contains(MapSdk.appContext.getString(com.quarovia.location.R.string.ipsmap_go_left)) ) {
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_left);
            }else if(refText.contains(MapSdk.appContext.getString(R.string.ipsmap_go_left_header))){
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_straight_left);
            }else if(refText.contains(MapSdk.appContext.getString(R.string.ipsmap_go_left_back))){
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_left_behind);
            }else if (refText.contains(MapSdk.appContext.getString(R.string.ipsmap_go_right))) {
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_right);
            } else if(refText.contains(MapSdk.appContext.getString(R.string.ipsmap_go_right_back))){
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_right_behind);
            } else if(refText.contains(MapSdk.appContext.getString(R.string.ipsmap_go_right_header))){
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_straight_right);
            }else if(refText.contains(MapSdk.appContext.getString(R.string.ipsmap_go_straight))){
                hintIcon.setImageResource(R.drawable.ipsmap_ico_direction_straight);
            }else {
                hintIcon.setVisibility(View.GONE);
            }
        }else {
            // Takes the text from index 2 up to the first floor marker, or to the end when the
            // text has no floor marker.
            int floorEnd = refText.indexOf(context.getString(R.string.ipsmap_floor), 2);
            String floor = refText.substring(2, floorEnd < 0 ? refText.length() : floorEnd);
            // The extracted floor is shown with the second floor suffix appended.
            elevatorText.setText(floor + context.getString(R.string.ipsmap_floor2));
            // Elevators use one icon for both directions and vary only the arrow background;
            // escalators and stairs vary both. Any other connector type, or none, leaves the
            // background and pendingIconRes as they were.
            if (type != null && type.equals("elevator")) {
                if (refText.contains(context.getString(R.string.ipsmap_please_up))) {
                    elevatorText.setBackground(ContextCompat.getDrawable(context, R.drawable.ipsmap_pt_arrows_up));
                } else {
                    elevatorText.setBackground(ContextCompat.getDrawable(context, R.drawable.ipsmap_pt_arrows_down));
                }
                pendingIconRes = R.drawable.ipsmap_updown_elevator;
            } else if (type != null && type.equals("escalator")) {
                if (refText.contains(context.getString(R.string.ipsmap_please_up))) {
                    elevatorText.setBackground(ContextCompat.getDrawable(context, R.drawable.ipsmap_pt_ft_arrows_up));
                    pendingIconRes = R.drawable.ipsmap_updown_escalator_up;
                } else {
                    elevatorText.setBackground(ContextCompat.getDrawable(context, R.drawable.ipsmap_pt_ft_arrows_down));
                    pendingIconRes = R.drawable.ipsmap_updown_escalator_down;
                }
            } else if (type != null && type.equals("stair")) {
                if (refText.contains(context.getString(R.string.ipsmap_please_up))) {
                    elevatorText.setBackground(ContextCompat.getDrawable(context, R.drawable.ipsmap_pt_ft_arrows_up));
                    pendingIconRes = R.drawable.ipsmap_updown_stairs_up;
                } else {
                    elevatorText.setBackground(ContextCompat.getDrawable(context, R.drawable.ipsmap_pt_ft_arrows_down));
                    pendingIconRes = R.drawable.ipsmap_updown_stairs_down;
                }
            }
        }

        // Saved only after all checks, so the type fallback above always sees the step before this
        // one.
        lastStep = step;
    }

    /**
     * Call after showStep, because the no-URL path relies on the pendingIconRes that showStep
     * sets.
     */
    public void loadElevatorPic(String url){
        if (!TextUtils.isEmpty(url)) {
            // Picasso loads the image asynchronously, so the picture layout can appear before the
            // image arrives.
            Picasso.get()
                    .load(url)
                    .into(elevatorIcon);
            setHasPic(true);
        } else {
            // With neither a URL nor a pending icon, the current layout is left unchanged.
            if(pendingIconRes != 0) {
                elevatorIcon.setImageResource(pendingIconRes);
                setHasPic(true);
            }
        }
    }

    public void updateSignal(SignalStatus status) {
        // Strong signal hides the warning; weak signal and GPS inside the map show the weak text;
        // GPS outside the map and an unavailable status show the no-signal text. Both layouts'
        // rows are set, so switching layouts keeps them in step, and any other status leaves the
        // rows unchanged.
        if(status == SignalStatus.STRONG_BEACON_SIGNAL) {
            noSignalLayout.setVisibility(View.GONE);
            signalLayout.setVisibility(View.GONE);
        } else if(status == SignalStatus.WEAK_BEACON_SIGNAL) {
            noSignalLayout.setVisibility(View.VISIBLE);
            signalLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.ipsmap_signal_weak_1);
            signalTextPic.setText(R.string.ipsmap_signal_weak_1);
        } else if(status == SignalStatus.NO_BEACON_GPS_IN_MAP) {
            noSignalLayout.setVisibility(View.VISIBLE);
            signalLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.ipsmap_signal_weak_1);
            signalTextPic.setText(R.string.ipsmap_signal_weak_1);
        } else if(status == SignalStatus.NO_BEACON_GPS_OUT_MAP) {
            noSignalLayout.setVisibility(View.VISIBLE);
            signalLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.ipsmap_signal_nosignal);
            signalTextPic.setText(R.string.ipsmap_signal_nosignal);
        } else if(status == SignalStatus.STATUS_UNAVAILABLE) {
            noSignalLayout.setVisibility(View.VISIBLE);
            signalLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.ipsmap_signal_nosignal);
            signalTextPic.setText(R.string.ipsmap_signal_nosignal);
        }
    }

    /**
     * Only the text layout's background changes; reset sets it back to green.
     */
    public void setBackgroundRes(int backgroundRes) {
        noPicContainer.setBackgroundResource(backgroundRes);
    }

    public void show(View parent) {
        // A second call while showing neither reopens the popup nor recolors the status bar.
        if(popup.isShowing()) return;

        popup.showAtLocation(parent, Gravity.TOP, 0, 0);
        // Sets the status bar to the default color, so the green from setHasPic(true) only lasts
        // if setHasPic is called after show.
        StatusBarUtils.setStatusBarColor((Activity) context,
                ContextCompat.getColor(context, R.color.ipsmap_colorPrimaryDark));
    }
}
