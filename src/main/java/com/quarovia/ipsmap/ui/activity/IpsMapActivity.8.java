package com.quarovia.ipsmap.ui.activity;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.base.BaseIpsMapActivity;
import com.quarovia.ipsmap.carcheck.CarCheckData;
import com.quarovia.ipsmap.presenter.MappingPresenter;
import com.quarovia.ipsmap.presenter.view.PoiView;
import com.quarovia.ipsmap.service.NavStep;
import com.quarovia.ipsmap.ui.widget.BluetoothScanDialog;
import com.quarovia.ipsmap.ui.widget.ConfirmCenterDialog;
import com.quarovia.ipsmap.ui.widget.LoadingDialog;
import com.quarovia.ipsmap.ui.widget.LocationShareDialog;
import com.quarovia.ipsmap.ui.widget.NavBottomPanel;
import com.quarovia.ipsmap.ui.widget.NavControlPanel;
import com.quarovia.ipsmap.ui.widget.NavFinishBottomDialog;
import com.quarovia.ipsmap.ui.widget.NavFinishTopPopup;
import com.quarovia.ipsmap.ui.widget.NavTopDialog;
import com.quarovia.ipsmap.ui.widget.RegionDialog;
import com.quarovia.ipsmap.ui.widget.RoutePreviewPanel;
import com.quarovia.ipsmap.ui.widget.RouteSheet;
import com.quarovia.ipsmap.ui.widget.ShareDialog;
import com.quarovia.ipsmap.ui.widget.SimpleAlertDialog;
import com.quarovia.ipsmap.ui.widget.StopCarDialog;
import com.quarovia.ipsmap.ui.widget.ar.ArPathView;
import com.quarovia.ipsmap.ui.widget.ar.CameraHelper;
import com.quarovia.ipsmap.ui.widget.ar.CameraSurfaceView;
import com.quarovia.ipsmap.ui.widget.wheelview.WheelPicker;
import com.quarovia.location.mapdata.MapSdk;
import com.quarovia.location.remote.model.LocationShareRecord;
import com.quarovia.location.remote.model.MappingProjectRecord;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapFileInfo;
import com.quarovia.location.ipsmap.utils.AppNameUtils;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.overlay.d;
import com.fenrovia.engine.overlay.h;
import com.fenrovia.engine.f;
import com.fenrovia.engine.j;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map screen driven by currentMode; many buttons share this class's onClick, and the swipe layout
 * refreshes the map-file list.
 */
public class IpsMapActivity extends BaseIpsMapActivity<MappingPresenter> implements View.OnClickListener, PoiView, SwipeRefreshLayout.OnRefreshListener {


    private ShareDialog sharePopup;

    private NavFinishBottomDialog bottomSheet;

    private NavTopDialog floorSwitcher;
    private LocationShareDialog bottomSheet3;
    SAILS sailsEngine;

    private j locationService;
    RoutePreviewPanel routePreviewPanel;
    private SwipeRefreshLayout refreshLayout;

    private List<NavStep> floorList2;
    /** Whether a route has been planned successfully. */
    private boolean isRouteSet = false;

    /** Whether the signal banner is visible. */
    private boolean isSignalBannerVisible = true;
    private TextView titleText;
    private TextView scaleText;
    private ImageView eyeLocationButton;
    private ImageView arToggleIcon;

    private ProgressBar progressBar;
    private FrameLayout lsrContainer;
    private RelativeLayout headerLayout;
    private RecyclerView recyclerView;
    private TextView routeNameView;


    private TextView debugHelperText;
    private EditText param1Edit;
    private TextView otherText;
    private TextView exitDebugText;
    List<h> destinationOverlays;
    private SeekBar playProgressBar;
    private Button startButton;
    private Button confirmButton;
    private TextView usedTimeText;
    f currentLocation;
    private ImageView startSplashImage;
    /** Whether voice guidance is on. */
    private boolean voiceEnabled = true;
    private int savedBackgroundColor;
    private boolean pointSelectionLocked = false;
    private TextView titleText2;
    f startPoint;
    private ImageView arArrow;
    private ArPathView arPathView;
    private CameraSurfaceView cameraSurface;
    private boolean arModeEnabled;
    LoadingDialog locationDialog;
    private ImageView centerIcon;
    private ImageView backIcon;
    private ImageView headerIcon;
    private TextView statusText;
    WheelPicker floorPicker;
    /** Navigation type chosen on the route preview panel. */
    private int routeMode = 1;
    private ArrayList<MapFileInfo> locationList;
    private StopCarDialog bottomPanel;
    private TextView arrivalNameView;
    private EditText searchInput;


    private RelativeLayout bottomLayout;
    private RelativeLayout bottomLayout2;
    FrameLayout mapContainer;


    /**
     * Current screen mode; drives {@code refreshViewState()}.
     */
    int currentMode = 0;
    private LinearLayout floorSelectorLayout;
    private LinearLayout bottomContainer;
    private ImageView shareButton;
    private ImageView cameraCloseButton;
    private boolean isCarParkedHint;

    private boolean isSelectingPoint = false;
    private RegionDialog locationInfoPanel;
    private LinearLayout floorLayout;
    private ImageView closeSignalButton;
    private TextView signalNotificationText;
    private ImageView cameraOpenButton;
    private TextView signalStrengthText;
    private RelativeLayout bottomPanel2;
    private LinearLayout loadingLayout;
    private ImageView compassButton;
    private Timer elapsedTimer;
    private LoadingDialog loadingDialog;
    SimpleAlertDialog arGuidePrompt;
    private ConfirmCenterDialog carDialog;
    private RelativeLayout scaleLayout;
    private ConfirmCenterDialog routeDialog;
    private LocationRegionData selectedLocationData;
    private ImageView searchButton;
    private ImageView findCarBadge;
    private CarCheckData carLocation;
    private ImageView findCarIcon;
    private d hitRegionShape;
    private RouteSheet floorListSheet;
    private LinearLayout setParamLayout;
    private NavBottomPanel navBottomPanel;
    private NavControlPanel navControlPanel;
    private NavFinishTopPopup navFinishTopPopup;
    private LocationShareRecord selectedRecord;
    private BluetoothScanDialog bleRestartPanel;

    /**
     * Static so the pending timer holds no reference to the activity; the null check skips the
     * send once timerHandler has been cleared.
     */
    private static class GuardedHandlerTask extends TimerTask {
        @Override
        public void run() {
            if (timerHandler != null) {
                timerHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Same null guard as GuardedHandlerTask, posting message 2 instead of 0.
     */
    private static class PollTask extends TimerTask {
        @Override
        public void run() {
            if (timerHandler != null) {
                timerHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Posts message 1; unlike the other two tasks it sends without a null check on timerHandler.
     */
    private static class CountdownTask extends TimerTask {
        @Override
        public void run() {
            timerHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Runs on the Timer thread once per period and adds one to elapsedSeconds each time.
     */
    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            elapsedSeconds++;
            // Modes 6 and 0 end the count; cancelling from inside the task lets this run finish
            // but stops all later runs.
            if (currentMode == 6 || currentMode == 0) {
                elapsedTimer.cancel();
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Every view is looked up before any listener below is attached, because the listeners
        // reference these fields.
        headerLayout = (RelativeLayout) findViewById(R.id.rl_top);
        bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);
        titleText2 = (TextView) findViewById(R.id.tv_title);
        mapContainer = (FrameLayout) findViewById(R.id.fl_map);
        cameraSurface = (CameraSurfaceView) findViewById(R.id.surface_view);
        arArrow = (ImageView) findViewById(R.id.iv_ar_arrow);
        arPathView = (ArPathView) findViewById(R.id.path_view);
        cameraOpenButton = (ImageView) findViewById(R.id.iv_camera_open);
        cameraCloseButton = (ImageView) findViewById(R.id.iv_camera_close);
        bottomLayout2 = (RelativeLayout) findViewById(R.id.rl_preview);
        backIcon = (ImageView) findViewById(R.id.iv_lock_center);
        headerIcon = (ImageView) findViewById(R.id.iv_zoom_in);
        startSplashImage = (ImageView) findViewById(R.id.iv_start_splash);
        centerIcon = (ImageView) findViewById(R.id.iv_zoom_out);
        compassButton = (ImageView) findViewById(R.id.iv_compass);
        floorPicker = (WheelPicker) findViewById(R.id.wheelPicker);
        searchButton = (ImageView) findViewById(R.id.iv_search);
        floorSelectorLayout = (LinearLayout) findViewById(R.id.ll_logo);
        searchInput = (EditText) findViewById(R.id.et_search);
        arrivalNameView = (TextView) findViewById(R.id.tv_building);
        statusText = (TextView) findViewById(R.id.tv_floor);
        shareButton = (ImageView) findViewById(R.id.iv_share);
        floorLayout = (LinearLayout) findViewById(R.id.ll_floor);
        bottomContainer = (LinearLayout) findViewById(R.id.ll_eye_location_all);
        titleText = (TextView) findViewById(R.id.tv_watch_floor);
        scaleLayout = (RelativeLayout) findViewById(R.id.rl_scale);
        scaleText = (TextView) findViewById(R.id.tv_scale);
        eyeLocationButton = (ImageView) findViewById(R.id.iv_eye_location);
        arToggleIcon = (ImageView) findViewById(R.id.iv_back_position);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        lsrContainer = (FrameLayout) findViewById(R.id.fl_LSR);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        setParamLayout = (LinearLayout) findViewById(R.id.ll_set_param);
        routeNameView = (TextView) findViewById(R.id.tv_select_content);
        debugHelperText = (TextView) findViewById(R.id.tv_debug_helper);
        param1Edit = (EditText) findViewById(R.id.et_param1);
        otherText = (TextView) findViewById(R.id.tv_other);
        exitDebugText = (TextView) findViewById(R.id.tv_exite_debug);
        playProgressBar = (SeekBar) findViewById(R.id.sb_play_progress);
        startButton = (Button) findViewById(R.id.btn_start);
        confirmButton = (Button) findViewById(R.id.btn_stop);
        usedTimeText = (TextView) findViewById(R.id.tv_used_time);
        findCarIcon = (ImageView) findViewById(R.id.iv_find_or_stop_car);
        findCarBadge = (ImageView) findViewById(R.id.iv_repunch_clock);
        CameraHelper.attach(this);
        signalNotificationText = (TextView) findViewById(R.id.tv_signal_notification);
        signalStrengthText = (TextView) findViewById(R.id.tv_signal_strength);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_signal_strength);
        bottomPanel2 = (RelativeLayout) findViewById(R.id.rl_signal_strength);
        closeSignalButton = (ImageView) findViewById(R.id.iv_close_signal);
        // Hiding the banner also clears the flag, so later code can tell the user closed it.
        closeSignalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View unused) {
                bottomPanel2.setVisibility(View.GONE);
                isSignalBannerVisible = false;
            }
        });


        findCarBadge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View unused) {
                // The car dialog opens only in modes 0 and 1; in any other mode the tap does
                // nothing.
                if (currentMode == 0 || currentMode == 1) {
                    carDialog = new ConfirmCenterDialog(activity, getString(R.string.ipsmap_dialog_content_car), new View.OnClickListener() {
                        public void onClick(View unused) {
                            // The current region is read only after location is confirmed, and the
                            // dialog closes before navigation starts.
                            if (isLocationAvailable()) {
                                LocationRegionData locationRegionData = getCurrentRegionData();
                                carDialog.dismiss();
                                navigateToCar(locationRegionData);
                            } else {
                                ToastUtils.show(getString(R.string.ipsmap_toast_fail_location));
                            }
                        }
                    }, new View.OnClickListener() {
                        public void onClick(View unused) {
                            carDialog.dismiss();
                        }
                    });
                    carDialog.show();
                }
            }
        });
        findCarIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View unused) {
                // Refreshes carLocation before it is read, so the branches below see the current
                // parked state.
                loadFindCarState();
                // Parked and not disabled shows the car dialog; not parked and not disabled offers
                // the route dialog; anything else, including modes other than 0 and 1, only shows
                // a toast.
                if (carLocation.isCarParked() && !carLocation.isDisabled() && (currentMode == 0 || currentMode == 1)) {
                    if (bottomPanel == null) {
                        showCarLocationDialog(carLocation);
                    } else {
                        showCarLocationDialog(carLocation);
                    }
                    // bottomPanel must be non-null after showCarLocationDialog, since show() is
                    // called unconditionally.
                    bottomPanel.show();
                } else if (!carLocation.isCarParked() && !carLocation.isDisabled() && (currentMode == 0 || currentMode == 1)) {
                    if (isLocationAvailable()) {
                        // The route dialog is built on first use and reused afterwards.
                        if (routeDialog == null) {
                            createRouteDialog();
                        }
                        routeDialog.show();
                    } else {
                        ToastUtils.show(getString(R.string.ipsmap_toast_fail_location));
                    }
                } else {
                    ToastUtils.show(getString(R.string.ipsmap_toast_no_click));
                }
            }
        });
        lsrContainer.setVisibility(View.GONE);
        playProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The progress goes to the engine only when the drag ends, so a drag delivers a single
            // value instead of one per change.
            public void onStopTrackingTouch(SeekBar seekBar) {
                sailsEngine.f(seekBar.getProgress());
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View unused) {
                // The button label shows the next action: "pause" while playing, "start" while
                // stopped.
                if (!arModeEnabled) {
                    startButton.setText(R.string.ipsmap_pause);
                    sailsEngine.d();
                    arModeEnabled = true;
                    return;
                }
                playProgressBar.getProgress();
                sailsEngine.c();
                arModeEnabled = false;
                startButton.setText(R.string.ipsmap_start);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View unused) {
                sailsEngine.g();
                // Stopping rewinds the bar to 0 and clears the flag, so the next start-button
                // press takes the first branch.
                playProgressBar.setProgress(0);
                startButton.setText(R.string.ipsmap_start);
                arModeEnabled = false;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        refreshLayout.setColorSchemeResources(R.color.ipsmap_colorAccent);
        // The spinner starts 20 px above the top edge, out of sight, and comes to rest 150 px
        // down.
        refreshLayout.setProgressViewOffset(false, -20, 150);
        refreshLayout.setOnRefreshListener(this);
        exitDebugText.setOnClickListener(view -> {
            lsrContainer.setBackgroundColor(savedBackgroundColor);
            debugHelperText.setVisibility(View.VISIBLE);
            setParamLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
        });
        debugHelperText.setOnClickListener(view -> {
            // The colour is read before it is overwritten with white; this stored value is what
            // exitDebugText restores.
            savedBackgroundColor = lsrContainer.getDrawingCacheBackgroundColor();
            lsrContainer.setBackgroundColor(activity.getResources().getColor(R.color.ipsmap_white));
            debugHelperText.setVisibility(View.GONE);
            setParamLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        });
        routeNameView.setOnClickListener(view -> {
            refreshLayout.setVisibility(View.VISIBLE);
            setParamLayout.setVisibility(View.GONE);
            // Shows the project name and reloads its map files into locationList.
            routeNameView.setText(projectRecord.getName());
            presenter.loadMapFiles(locationList, projectRecord.getProjectCode(), projectRecord.getName());
        });
        // Tapping the open icon turns the camera off, hides the preview and switches the panel
        // border to green; the close icon does the reverse.
        cameraOpenButton.setOnClickListener(view -> {
            cameraOpenButton.setVisibility(View.INVISIBLE);
            cameraCloseButton.setVisibility(View.VISIBLE);
            CameraHelper.closeCamera();
            bottomLayout2.setVisibility(View.GONE);
            navBottomPanel.setTopBorder(R.drawable.ipsmap_border_top_green3);
        });
        cameraCloseButton.setOnClickListener(view -> {
            // Without camera permission only the request with code 666 is made, and the visible
            // state stays as it is.
            if (hasPermission("android.permission.CAMERA")) {
                bottomLayout2.setVisibility(View.VISIBLE);
                navBottomPanel.setTopBorder(R.drawable.ipsmap_border_top_black3);
                cameraOpenButton.setVisibility(View.VISIBLE);
                cameraCloseButton.setVisibility(View.INVISIBLE);
                CameraHelper.openCamera();
            } else {
                requestPermission(666, "android.permission.CAMERA");
            }
        });
        // The search box acts as a button: with focus disabled a tap reaches onClick and no
        // keyboard opens.
        searchInput.setFocusable(false);
        searchInput.setFocusableInTouchMode(false);
        searchInput.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        compassButton.setOnClickListener(this);
        headerIcon.setOnClickListener(this);
        centerIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_footprint).setOnClickListener(this);
        findViewById(R.id.iv_loc_share).setOnClickListener(this);
        arToggleIcon.setOnClickListener(this);
        locationInfoPanel = new RegionDialog(activity, view -> {
            // Route planning needs both the engine and the location service; otherwise the tap
            // leaves the mode unchanged.
            if (sailsEngine != null && locationService != null) {
                planRoute();
                currentMode = 3;
                refreshViewState();
            }
        }, view -> {
            String regionName = locationInfoPanel.getRegionName();
            // The share title is the project name followed by the floor in parentheses, e.g.
            // "Hall(F2)".
            String shareTitle = projectRecord.getName() + "(" + locationInfoPanel.getFloorName() + ")";
            String shareUrl = "https://map.example/share?map_id=" + projectRecord.getMapId() + "&loc_name=" + regionName
                    + "&loc_floor=" + currentLocation.e() + "&lat=" + currentLocation.b() + "&lng=" + currentLocation.c()
                    + "&app_name=" + AppNameUtils.getAppName(activity) + "&pkg_name=" + getPackageName()
                    + "&scheme=" + MapSdk.settings.getScheme();
            sharePopup = new ShareDialog(activity, shareUrl, regionName, shareTitle, null, "locRegion", shareView -> {
                // Closing the share popup returns to mode 0.
                currentMode = 0;
                refreshViewState();
            });
            sharePopup.show(mapContainer);
            RelativeLayout layout = bottomLayout;
            // The bottom layout slides up by the popup's height over 300 ms so it sits above the
            // popup.
            ObjectAnimator.ofFloat(layout, "translationY", new float[]{layout.getTranslationY(), -sharePopup.getPanelHeight()})
                    .setDuration(300L).start();
            locationInfoPanel.dismiss();
        });
        routePreviewPanel = new RoutePreviewPanel(activity, new RoutePreviewPanel.OnStartListener() {
            public void onStartSimulation() {
                // Guidance needs both a start point and a successfully planned route; either
                // missing shows a toast and stops here.
                if (startPoint == null) {
                    ToastUtils.showResource(R.string.ipsmap_no_start_region);
                    return;
                }
                if (!isRouteSet) {
                    ToastUtils.showResource(R.string.ipsmap_path_route_fail);
                    return;
                }
                // Guidance continues straight away either way; onStoragePermissionGranted runs
                // here only if the permission is already held.
                if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    onStoragePermissionGranted();
                } else {
                    requestPermission(3, "android.permission.WRITE_EXTERNAL_STORAGE");
                }
                // Simulation uses routeMode 0, and it is set before refreshViewState() and
                // startGuidance() run.
                routeMode = 0;
                currentMode = 4;
                refreshViewState();
                startGuidance();
                voicePlayer.speak(MapSdk.appContext.getString(R.string.ipsmap_go_along), true);
                onNavigationStarted();
            }

            public void onStartNavigation() {
                if (startPoint == null) {
                    ToastUtils.showResource(R.string.ipsmap_no_start_region);
                    return;
                }
                if (!isRouteSet) {
                    ToastUtils.showResource(R.string.ipsmap_path_route_fail);
                    return;
                }
                if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    onStoragePermissionGranted();
                } else {
                    requestPermission(3, "android.permission.WRITE_EXTERNAL_STORAGE");
                }
                // Real navigation uses routeMode 1, or 2 when the project record supports AR.
                routeMode = 1;
                MappingProjectRecord record = projectRecord;
                if (record != null && record.isArSupported()) {
                    routeMode = 2;
                }
                currentMode = 4;
                refreshViewState();
                startGuidance();
                voicePlayer.speak(MapSdk.appContext.getString(R.string.ipsmap_go_along), true);
                onNavigationStarted();
                // Only real navigation shows the camera toggle; simulation leaves it as it was.
                cameraCloseButton.setVisibility(View.VISIBLE);
            }
        }, new RoutePreviewPanel.OnRoutingModeListener() {
            public void onFirstOptionSelected() {
                // Each option passes its own value to the location service and then calls y();
                // with no location service nothing happens.
                if (locationService != null) {
                    locationService.L(9);
                    locationService.y();
                }
            }

            public void onSecondOptionSelected() {
                if (locationService != null) {
                    locationService.L(7);
                    locationService.y();
                }
            }

            public void onThirdOptionSelected() {
                if (locationService != null) {
                    locationService.L(6);
                    locationService.y();
                }
            }
        }, new RoutePreviewPanel.OnPointSelectListener() {
            public void onSelectTarget() {
                // Point picking is ignored when a location was already given or selection is
                // locked.
                if (selectedLocationData == null && !pointSelectionLocked) {
                    isSelectingPoint = true;
                    showRoutePanel(false);
                    // Both pickers use request code 1; the "target" or "start" tag marks which
                    // point the result fills.
                    startActivityForResult(IpsSearchActivity.createIntent(activity, projectRecord.getMapId(), "target"), 1);
                }
            }

            public void onSelectStart() {
                if (selectedLocationData == null && !pointSelectionLocked) {
                    isSelectingPoint = true;
                    showRoutePanel(false);
                    startActivityForResult(IpsSearchActivity.createIntent(activity, projectRecord.getMapId(), "start"), 1);
                }
            }
        });
        navBottomPanel = new NavBottomPanel(activity);
        navControlPanel = new NavControlPanel(activity, enabled -> {
            voiceEnabled = enabled;
            // Turning voice off also stops any speech already playing.
            if (!enabled) {
                stopVoice();
            }
        }, view -> onBackPressed(), view -> {
            // Replanning puts the screen back into mode 4.
            replanRoute();
            currentMode = 4;
            refreshViewState();
        });
        navFinishTopPopup = new NavFinishTopPopup(activity);
        bottomSheet = new NavFinishBottomDialog(activity, view -> {
            // The result is reported before leaving the screen: true from the first button, false
            // from the second.
            reportNavigationResult(true);
            onBackPressed();
        }, view -> {
            reportNavigationResult(false);
            onBackPressed();
        });
        arGuidePrompt = new SimpleAlertDialog(activity);
        locationDialog = new LoadingDialog(activity, getString(R.string.ipsmap_restart_ble), true);
        bleRestartPanel = new BluetoothScanDialog(activity, view -> {
            bleRestartPanel.dismiss();
            locationDialog.show();
            // This handler belongs to the UI thread, because the click runs there; it closes the
            // dialog after 5000 ms even if the engine callback never fires.
            new Handler().postDelayed(() -> locationDialog.dismiss(), 5000L);
            // Restart Bluetooth scanning, then resume on the UI thread.
            sailsEngine.C0(() -> runOnUiThread(() -> {
                locationDialog.dismiss();
                sailsEngine.c1();
            }));
        });
    }

}
