/*
 * Builds a bottom popup that shows start and target names, floors and buildings, navigation and
 * simulation buttons, and an optional multi-floor section offering elevator, escalator or stair.
 * The constructor inflates the layout, makes the popup slightly narrower than the screen, and
 * routes clicks to three listener interfaces supplied by the caller. Transport clicks first update
 * the highlight locally and then notify the listener. Callers fill the views through the setters,
 * toggle sections and the navigation button, and call show with a parent view. clear resets those
 * toggles and dismisses, while dismiss only hides.
 */
package com.quarovia.ipsmap.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.fenrovia.engine.Area;

public class NavPreBottomPopup {
    private Context context;
    private PopupWindow popup;
    private View rootView;

    private TextView startNameView;
    private TextView startBuildingView;
    private TextView startFloorView;
    private TextView targetNameView;
    private TextView targetFloorView;
    private TextView targetBuildingView;
    private TextView navigationView;
    private TextView elevatorView;
    private TextView escalatorView;
    private TextView stairView;
    private ImageView elevatorIcon;
    private ImageView escalatorIcon;
    private ImageView stairIcon;

    private LinearLayout multiFloorLayout;

    private LinearLayout elevatorLayout;
    private LinearLayout escalatorLayout;
    private LinearLayout stairLayout;
    /**
     * Mirrors whether the multi-floor section is visible; only setMultiFloorVisible changes it,
     * and getPopupHeight reads it.
     */
    private boolean multiFloorEnabled = false;

    public NavPreBottomPopup(Context context,
                                NavigationListener navigationListener,
                                TransportListener transportListener,
                                StartTargetListener startTargetListener) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_nav_pre_bottom, null);
        rootView.measure(0,0);

        multiFloorLayout = rootView.findViewById(R.id.ll_multi_floor);
        escalatorLayout = rootView.findViewById(R.id.ll_escalator);
        elevatorLayout = rootView.findViewById(R.id.ll_elevator);
        stairLayout = rootView.findViewById(R.id.ll_stair);

        startNameView = rootView.findViewById(R.id.tv_start_name);
        startFloorView = rootView.findViewById(R.id.tv_start_floor);
        startBuildingView = rootView.findViewById(R.id.tv_start_building);
        targetNameView = rootView.findViewById(R.id.tv_target_name);
        targetFloorView = rootView.findViewById(R.id.tv_target_floor);
        targetBuildingView = rootView.findViewById(R.id.tv_target_building);
        navigationView = rootView.findViewById(R.id.tv_navigation);
        elevatorView = rootView.findViewById(R.id.tv_elevator);
        escalatorView = rootView.findViewById(R.id.tv_escalator);
        stairView = rootView.findViewById(R.id.tv_stair);

        elevatorIcon = rootView.findViewById(R.id.iv_elevator);
        escalatorIcon = rootView.findViewById(R.id.iv_escalator);
        stairIcon = rootView.findViewById(R.id.iv_stair);

        // The width is the screen width minus 32dp converted to pixels, so 1080px at density 3
        // gives 1080 - 96 = 984px, and the height wraps the content. The false argument keeps the
        // popup non-focusable.
        popup = new PopupWindow(rootView,
                DisplayUtils.getScreenWidth(context)-DisplayUtils.dp2px(context,32.f),
                ViewGroup.LayoutParams.WRAP_CONTENT, false);

        // Row and button clicks are forwarded unchanged; the lambdas capture the listeners, so a
        // null listener fails only when its view is clicked.
        rootView.findViewById(R.id.rl_start).setOnClickListener(v -> {
            startTargetListener.onStartClick();
        });

        rootView.findViewById(R.id.rl_target).setOnClickListener(v -> {
            startTargetListener.onTargetClick();
        });

        rootView.findViewById(R.id.tv_navigation).setOnClickListener(v -> {
            navigationListener.onNavigationClick();
        });

        rootView.findViewById(R.id.tv_simulation).setOnClickListener(v -> {
            navigationListener.onSimulationClick();
        });

        // The highlight changes before the listener runs, so the listener already sees the chosen
        // option marked; the codes passed match the cases in highlightTransport.
        elevatorLayout.setOnClickListener(v -> {
            highlightTransport(6);
            transportListener.onElevatorClick();
        });

        escalatorLayout.setOnClickListener(v -> {
            highlightTransport(7);
            transportListener.onEscalatorClick();
        });

        stairLayout.setOnClickListener(v -> {
            highlightTransport(9);
            transportListener.onStairClick();
        });

        popup.setOutsideTouchable(false);
        popup.setAnimationStyle(R.style.IpsmapDialogBottom);
    }

    /**
     * Each case sets the background, icon and text color of all three options, so at most one is
     * orange with white text and the rest are grey. The result therefore does not depend on the
     * previous highlight.
     */
    public void highlightTransport(int type) {
        // 6: elevator, 7: escalator, 9: stair; any other value clears the highlight
        switch (type){
           case 6:
                escalatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                escalatorIcon.setImageResource(R.drawable.ipsmap_escalator_disable);
                escalatorView.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));

                elevatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_org4));
                elevatorIcon.setImageResource(R.drawable.ipsmap_elevator_enable);
                elevatorView.setTextColor(context.getResources().getColor(R.color.ipsmap_white));

                stairLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                stairIcon.setImageResource(R.drawable.ipsmap_stair_disable);
                stairView.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
                break
            ;case 7:
                escalatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_org4));
                escalatorIcon.setImageResource(R.drawable.ipsmap_escalator_enable);
                escalatorView.setTextColor(context.getResources().getColor(R.color.ipsmap_white));

                elevatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                elevatorIcon.setImageResource(R.drawable.ipsmap_elevator_disable);
                elevatorView.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));

                stairLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                stairIcon.setImageResource(R.drawable.ipsmap_stair_disable);
                stairView.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
                break
            ;case 9:
                escalatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                escalatorIcon.setImageResource(R.drawable.ipsmap_escalator_disable);
                escalatorView.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));

                elevatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                elevatorIcon.setImageResource(R.drawable.ipsmap_elevator_disable);
                elevatorView.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));

                stairLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_org4));
                stairIcon.setImageResource(R.drawable.ipsmap_stair_enable);
                stairView.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                break
            ;default:
                escalatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                // Any unmatched code, such as the 10 that clear passes, greys all three options.
                escalatorIcon.setImageResource(R.drawable.ipsmap_escalator_disable);
                escalatorView.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));

                elevatorLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                elevatorIcon.setImageResource(R.drawable.ipsmap_elevator_disable);
                elevatorView.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));

                stairLayout.setBackground(context.getResources().getDrawable(R.drawable.ipsmap_border_black4));
                stairIcon.setImageResource(R.drawable.ipsmap_stair_disable);
                stairView.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey3));
        }
    }

    /**
     * Acts only while the popup is showing: it hides the multi-floor section, disables the
     * navigation button and clears the transport highlight with an unmatched code, then dismisses.
     * Text views keep their content.
     */
    public void clear() {
        if(popup!=null && popup.isShowing()){
            setMultiFloorVisible(false);
            setNavigationEnabled(false);
            highlightTransport(10);
            popup.dismiss();
        }
    }

    /**
     * Returns a fixed estimate rather than a measurement: 190dp, plus 60dp when the multi-floor
     * section is visible, so at density 2 it is 380px or 500px.
     */
    public int getPopupHeight() {
        int height = DisplayUtils.dp2px(context, 190);
        if (multiFloorEnabled) height += DisplayUtils.dp2px(context, 60);
        return height;
    }

    public String getStartName() {
        return startNameView.getText().toString();
    }

    /**
     * Hides the popup without touching the sections, the highlight or the navigation button,
     * unlike clear.
     */
    public void dismiss() {
        if(popup!=null && popup.isShowing()) popup.dismiss();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    /**
     * Only enables or disables the button; the click listener set in the constructor stays
     * attached, and a disabled view does not deliver clicks.
     */
    public void setNavigationEnabled(boolean enabled) {
        navigationView.setEnabled(enabled);
    }

    /**
     * Keeps multiFloorEnabled in step with the section so getPopupHeight reflects the change; GONE
     * removes the section from the layout rather than just hiding it.
     */
    public void setMultiFloorVisible(boolean visible) {
        multiFloorEnabled = visible;
        if (visible) {
            multiFloorLayout.setVisibility(View.VISIBLE);
        } else {
            multiFloorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses GONE so the remaining options close the gap; the current highlight is left as it is.
     */
    public void setEscalatorVisible(boolean visible) {
        if (visible) {
            escalatorLayout.setVisibility(View.VISIBLE);
        } else {
            escalatorLayout.setVisibility(View.GONE);
        }
    }

    public void setStartBuilding(String building){
        startBuildingView.setText(building);
    }

    public void setStartFloor(String floor){
        startFloorView.setText(floor);
    }

    public void setStartInfo(Area start) {
        // A null start sets an empty name. Otherwise the floor label and the name are joined with
        // no separator.
        String info="";
        if(start!=null){
            // String concatenation turns a null building or display name into the text "null".
            info+= start.getBuildingName();
            info+= start.getDisplayName();
        }
        startNameView.setText(info);
    }

    public void setStartName(String name){
        startNameView.setText(name);
    }

    public void setTargetBuilding(String building){
        targetBuildingView.setText(building);
    }

    /**
     * A null target leaves the previous text in place, whereas setStartInfo clears it. The
     * building name goes into the floor view.
     */
    public void setTargetInfo(Area target) {
        if (target != null) {
            targetNameView.setText(target.getDisplayName());
            targetFloorView.setText(target.getBuildingName());
        }
    }

    public void show(View parent) {
        // Skips showAtLocation while the popup is already up.
        if (popup.isShowing()) return;

        popup.showAtLocation(parent, Gravity.BOTTOM, 0,  0);
    }

    /**
     * Callbacks for the navigation and simulation buttons, called from their click handlers on the
     * UI thread.
     */
    public interface NavigationListener {
        void onNavigationClick();

        void onSimulationClick();
    }

    /**
     * Callbacks for the transport options, each called after the highlight has switched to that
     * option.
     */
    public interface TransportListener {
        void onElevatorClick();
        void onEscalatorClick();
        void onStairClick();
    }

    /**
     * Callbacks for taps on the start and target rows.
     */
    public interface StartTargetListener {
        void onStartClick();

        void onTargetClick();
    }


}
