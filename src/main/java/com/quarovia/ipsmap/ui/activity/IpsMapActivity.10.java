package com.quarovia.ipsmap.ui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.base.BaseIpsMapActivity;
import com.quarovia.ipsmap.carcheck.CarCheckData;
import com.quarovia.ipsmap.adapter.RegionAdapter;
import com.quarovia.ipsmap.presenter.MappingPresenter;
import com.quarovia.ipsmap.presenter.view.PoiView;
import com.quarovia.ipsmap.ui.widget.BleRestartPanel;
import com.quarovia.ipsmap.ui.widget.CompassVerifyPopup;
import com.quarovia.ipsmap.ui.widget.HintDialog;
import com.quarovia.ipsmap.ui.widget.HintView;
import com.quarovia.ipsmap.ui.widget.LoadingDialog;
import com.quarovia.ipsmap.ui.widget.LocationShareDialog;
import com.quarovia.ipsmap.ui.widget.NameInputDialog;
import com.quarovia.ipsmap.ui.widget.NavFinishBottomDialog;
import com.quarovia.ipsmap.ui.widget.NavFinishTopPopup;
import com.quarovia.ipsmap.ui.widget.NavPreBottomPopup;
import com.quarovia.ipsmap.ui.widget.NavTopDialog;
import com.quarovia.ipsmap.ui.widget.RegionDialog;
import com.quarovia.ipsmap.ui.widget.ShareDialog;
import com.quarovia.ipsmap.ui.widget.SimpleAlertDialog;
import com.quarovia.ipsmap.ui.widget.WheelDialog;
import com.quarovia.ipsmap.ui.widget.ar.ArPathView;
import com.quarovia.ipsmap.ui.widget.ar.CameraHelper;
import com.quarovia.ipsmap.ui.widget.wheelview.WheelPicker;
import com.quarovia.location.core.config.LocationConfig;
import com.quarovia.location.remote.model.LocationShareRecord;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.LocationRegionStore;
import com.quarovia.location.ipsmap.model.bean.MapFileInfo;
import com.quarovia.location.ipsmap.model.bean.NamedCountItem;
import com.quarovia.location.ipsmap.utils.AppPrefs;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.google.gson.Gson;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.overlay.d;
import com.fenrovia.engine.overlay.h;
import com.fenrovia.engine.f;
import com.fenrovia.engine.i;
import com.fenrovia.engine.j;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 地图主界面 Activity
 */
public class IpsMapActivity extends BaseIpsMapActivity<MappingPresenter> implements View.OnClickListener,
        PoiView, SwipeRefreshLayout.j {

    /**
     * Shared by every instance and read by the static TimerTask classes, which reach the activity
     * only through it. Each task checks for null, so clearing it in onDestroy stops them from
     * posting.
     */
    private static TimerHandler timerHandler;

    private RelativeLayout headerLayout;
    private TextView headerTitle;
    private Button confirmButton;
    private EditText searchInput;

    FrameLayout mapContainer;
    private SAILSMapView mapView;

    private RelativeLayout toolbarLayout;

    private LinearLayout bottomContainer;
    private TextView arrivalNameView;
    private TextView floorLabel;

    private LinearLayout bottomBar;

    private LinearLayout floorSelectorLayout;

    private LinearLayout floorLayout;
    //候选楼层
    private List<NamedCountItem> floorList;
    WheelPicker floorPicker;
    private NavTopDialog floorSwitcher;

    private RelativeLayout bottomLayout;
    private RelativeLayout bottomLayout2;

    private RegionDialog locationInfoPanel;
    NavPreBottomPopup cardPanel2;
    private NavFinishBottomDialog bottomSheet;
    private HintDialog bottomSheet2;
    private LocationShareDialog bottomSheet3;
    private NavFinishTopPopup routeHintPanel;
    private HintView countdownPanel;
    private ShareDialog sharePopup;
    private NameInputDialog searchPopup;
    CompassVerifyPopup cardController;

    private SimpleAlertDialog arGuidePrompt;

    private j locationService;
    SAILS sailsEngine;              //地图与定位引擎

    i activeOverlay;
    private com.fenrovia.engine.a0.b_2 highlightOverlay;
    private com.fenrovia.engine.a0.b_2 routeOverlay;
    private com.fenrovia.engine.a0.b_2 carOverlay;
    f startPoint;
    private int lastFloor;

    private SwipeRefreshLayout refreshLayout;
    private RegionAdapter listAdapter;
    private ArrayList<MapFileInfo> locationList;

    private List<h> carOverlayItems;

    private String pendingKeyword;

    private ProgressBar progressBar;
    private com.fenrovia.engine.a0.b_2 locatorOverlay;

    private LoadingDialog loadingDialog;
    LoadingDialog locationDialog;
    List<h> mapOverlays;
    private boolean isLocationLocked = false;
    private boolean needsRefresh = true;

    private d hitRegionShape;

    private ImageView headerIcon;
    private ImageView cameraOpenButton;
    private ImageView cameraCloseButton;

    private boolean carDisabled = false;
    private ImageView findCarIcon;

    private int routeMode = 1;
    int currentMode = 0;
    private BleRestartPanel bleRestartPanel;
    private boolean isRouteSet = false;
    private boolean isCarMode = false;
    private List<SAILS.g> routeSteps;
    private CarCheckData carLocation;
    private ImageView findCarBadge;
    private int elapsedSeconds = 0;

    private GuardedHandlerTask pollTask;
    private boolean isResumed;

    private long lastUpdateTime;
    private Timer elapsedTimer;
    private int countdownSeconds = 5;
    private Timer countdownTimer;
    private Timer delayTimer;
    private Timer pollTimer;
    private ArPathView arPathView;
    private LocationShareRecord cloudRecord;

    @Override
    public void onBackPressed() {
        // currentMode values handled here: 0 is the plain map, 1, 2, 3 and 6 are panels, 4 and 5
        // are navigation. Each panel case returns to 0.
        switch (currentMode){
            case 2:
                currentMode = 0;
                refreshViewState();
                break;
            case 3:
                if (isCarMode) {
                    isCarMode=false;
                }
                currentMode = 0;
                // When carDisabled is set, the screen serves a location-share group. Panels are
                // closed directly and the card is animated back instead of rebuilding the whole
                // view state.
                if (carDisabled) {
                    setRoutePanelVisible(false);
                    resetMapState();
                    animateCardTranslation();
                } else {
                    refreshViewState();
                }
                break;
            case 4://导航中
            case 5:
                // With routeMode 0, navigation is stopped and the mode set to 5 before the confirm
                // dialog is built. Cancelling puts the mode back to 4.
                if (routeMode == 0) {
                    stopNavigation();
                    currentMode = 5;
                    countdownPanel.hide();
                }
                arGuidePrompt=new SimpleAlertDialog(activity,
                        getString(R.string.ipsmap_confirm_exit_navigation),
                        (dialog, which) -> {
                            currentMode = 0;
                            if (carDisabled) {
                                floorPicker.setVisibility(View.VISIBLE);
                                floorSwitcher.reset();
                                countdownPanel.reset();
                                resetMapState();
                                animateCardTranslation();
                            } else {
                                cameraOpenButton.setVisibility(View.INVISIBLE);
                                cameraCloseButton.setVisibility(View.INVISIBLE);
                                CameraHelper.stopCamera();
                                bottomLayout2.setVisibility(View.GONE);
                                floorSwitcher.setBackgroundRes(R.drawable.ipsmap_border_top_green3);
                                refreshViewState();
                            }

                        }, (dialog, which) ->{
                    currentMode=4;
                    refreshViewState();
                });
                break;
            case 6: {
                currentMode = 0;
                if (carDisabled) {
                    floorPicker.setVisibility(View.VISIBLE);
                    setFindCarPanelVisible(false);
                    resetMapState();
                    animateCardTranslation();

                } else {
                    refreshViewState();
                }
            }
            break;
            case 1: {
                currentMode = 0;
                if (carDisabled) {
                    setLocationPanelVisible(false);
                    resetMapState();
                    animateCardTranslation();
                } else {
                    refreshViewState();
                }
            }
            break;
            default: {
                // An open share popup takes the back press before any exit prompt.
                if (sharePopup != null && sharePopup.isShowing()) {
                    sharePopup.dismiss();
                } else {
                    if (carDisabled) {
                        new SimpleAlertDialog(activity,
                                getString(R.string.ipsmap_confirm_exit_group),
                                (dialog1, which) -> {
                                    // Leaving a group marks the cloud record with isQuit and saves
                                    // it. Without a record, only the local state is reset.
                                    if (cloudRecord != null) {
                                        cloudRecord.I0("isQuit", Boolean.TRUE);
                                        cloudRecord.V0(new ParseErrorCallback(this));
                                    } else {
                                        ToastUtils.showShortRes(R.string.ipsmap_stop_loc_share);
                                        currentMode = 0;
                                        refreshViewState();
                                    }
                                }, (dialog12, which) -> {
                        });
                    } else {
                        new SimpleAlertDialog(activity,
                                getString(R.string.ipsmap_confirm_exit_map),
                                (dialog1, which) -> finish(),
                                (dialog12, which) -> dialog12.dismiss());
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        // Back is handled before the readiness check so it works even while the engine or map is
        // still null.
        if (view.getId() == R.id.iv_back) {
            onBackPressed();
            return;
        }
        // Every other button needs the map source, the engine and the map view.
        if (locationSource == null || sailsEngine == null || mapView == null) {
            return;
        }
        if (view.getId() == R.id.iv_compass) {
            mapView.setAnimatingToRotationAngle(0);
            mapView.setMode(SAILSMapView.a0);
        } else if (view.getId() == R.id.iv_zoom_in) {
            mapView.X();
        } else if (view.getId() == R.id.iv_zoom_out) {
            mapView.Y();
        } else if (view.getId() == R.id.et_search) {
            // 点击搜索框跳转
            if (carDisabled || locationService == null) {
                return;
            }
            // Entering search clears the current overlays and panels. isRouteSet keeps onPause
            // from scheduling the background engine stop while the search screen is in front.
            // Request code 1 is the same one showRegionPois feeds back in.
            searchInput.setText("");
            currentMode = 0;
            if (mapOverlays != null) {
                mapOverlays.clear();
            }
            if (activeOverlay != null) {
                activeOverlay.b();
            }
            setLocationPanelVisible(false);
            setSearchEnabled(false);
            animateCardTranslation();
            isRouteSet = true;
            startActivityForResult(IpsSearchActivity.createIntent(activity,
                    locationSource.U(), "target"), 1);
        } else if (view.getId() == R.id.iv_search) {
            // 单击搜索按钮
            if (carDisabled || locationService == null) {
                return;
            }
            // Voice search needs both permissions. Otherwise they are requested with request code
            // 2.
            if (hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)) {
                startVoiceSearch();
            } else {
                requestRuntimePermissions(2, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
            }
        } else if (view.getId() == R.id.iv_lock_center || view.getId() == R.id.iv_back_position) {
            toggleMapMode();
        } else if (view.getId() == R.id.iv_share) {   // 分享
            if (carDisabled) {
                String link = "https://share.example/share?map_id="
                        + locationSource.U() + "&group_id="
                        + cloudRecord.getGroupId() + "&app_name="
                        + AppUtils.getAppName(activity)
                        + "&pkg_name=" + getPackageName()
                        + "&scheme=" + LocationConfig.getScheme();
                String name = locationSource.z1();
                sharePopup = new ShareDialog(activity, link, "你的好友邀请你加入位置共享", name, null, "locShare", view1 -> animateCardTranslation());
                sharePopup.show(mapContainer);
                // Slides the bottom layout up by the popup's height over 300 ms. The popup's
                // dismiss listener moves the card back.
                ObjectAnimator animator = ObjectAnimator.ofFloat(bottomLayout, "translationY", bottomLayout.getTranslationY(), -sharePopup.getHeight());
                animator.setDuration(300L);
                animator.start();
            }
        } else if (view.getId() == R.id.iv_footprint) {
            // 足迹
            if (locationSource != null) {
                IpsFootprintActivity.start(activity, locationSource.U());
            }
        } else if (view.getId() == R.id.iv_loc_share) {
            // 位置共享
            if (currentMode == 0) {
                // The chosen id loads that group's members. Closing the wheel without a choice
                // returns to mode 0.
                new WheelDialog(activity, id -> {
                    ((MappingPresenter) presenter).loadGroupMembers(locationSource.U(), id);
                    if (bottomSheet2 != null) {
                        bottomSheet2.dismiss();
                    }
                }, listener -> {
                    currentMode = 0;
                    refreshViewState();
                }).show();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // 释放相机资源
        CameraHelper.releaseCamera();

        // Runs before the engine is released and the container is emptied.
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismissIfShowing();
            locationDialog = null;
        }
        // Drops any queued ticks, including a pending message 3, before the engine goes away.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
        if (sailsEngine != null) {
            // The engine is stopped first and its callbacks cleared after, so no callback can
            // reach this activity during teardown.
            sailsEngine.d1();
            sailsEngine.C();
            // 清理回调，避免内存泄漏
            sailsEngine.S0(null);
            sailsEngine.R0(null);
            sailsEngine.J0(null);
            sailsEngine.P0(null);
            sailsEngine.V0(null);
            sailsEngine = null;
        }
        if (mapView != null) {
            mapView.setOnMoveListener(null);
            mapView.setOnFloorChangedListener(null);
            mapView.setOnZoomChangedListener(null);
            mapView.setOnModeChangedListener(null);
            mapView.setOnRegionClickListener(null);
            mapView.setOnClickNothingListener(null);
            mapView.setOnMapClickListener(null);
            mapView.setViewChangedCallback(null);
        }
        if (locationService != null) {
            locationService.K(null);
        }
        LocationRegionStore.getInstance().clearRegions();
        mapContainer.removeAllViews();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (loadingDialog != null) {
            loadingDialog.dismissIfShowing();
        }
        // The timers are cancelled after timerHandler is already null. A task already running
        // finds the handler null and posts nothing.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (settingsStore != null) {
            settingsStore.release();
            settingsStore = null;
        }
        if (sharePopup != null) {
            sharePopup.dismiss();
        }
        if (searchPopup != null) {
            searchPopup.dismiss();
        }
        setCardPanelVisible(false);
        setLocationSharePanelVisible(false);
        setSearchEnabled(false);
        cardController.dismissPopup();
        bleRestartPanel.dismiss();
        routeHintPanel.reset();
        bottomSheet.reset();
        floorSwitcher.reset();
        countdownPanel.reset();
        cardPanel2.clear();
        locationInfoPanel.dismiss();

        // The base class is destroyed last, after every panel has been reset.
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        // isRouteSet is true while the search screen is open, so leaving for it neither snapshots
        // the lock state nor schedules the engine stop.
        if (sailsEngine == null || isRouteSet) {
            return;
        }
        // Remembers the s0() state so that onResume restarts with c1() only when it was set before
        // pausing.
        if (sailsEngine.s0()) {
            isLocationLocked = true;
        } else {
            isLocationLocked = false;
        }
        needsRefresh = true;
        // 在后台超过 30 秒后由 handler 处理
        if (timerHandler != null) {
            // 30 * 1000 = 30000 ms. The same message is ignored if onResume ran in the meantime.
            timerHandler.sendEmptyMessageDelayed(3, 30 * 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        if (sailsEngine != null && isLocationLocked) {
            // Returning from search only clears the flag. The engine was never stopped for that
            // pause.
            if (isRouteSet) {
                isRouteSet = false;
            } else {
                sailsEngine.c1();
                // 更新导航状态
                if (isLocationAvailable() && cardPanel2 != null && cardPanel2.isShowing()) {
                    cardPanel2.setNavigationEnabled(true);
                }
            }
        }
    }

    @Override
    public void showAllPois(ArrayList<MapFileInfo> list) {
        refreshLayout.setRefreshing(false);
        listAdapter.refresh();
    }

    @Override
    public void showPoiGroups(List<NamedCountItem> list) {
        floorList = list;
    }

    /**
     * 刷新找车状态
     */
    public void refreshFindCarState() {
        // The car overlay is always removed first. It is added back only in the parked state, so a
        // finished record leaves no marker and the icons unchanged.
        carOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(carOverlay)) {
            mapView.getDynamicOverlays().remove(carOverlay);
        }
        // Not finished and stopped shows the find-car icon with its badge. Not finished and not
        // stopped shows the stop-car icon without the badge.
        if (!carLocation.getIsFinish() && carLocation.getHasStop()) {
            DebugLog.debugArgs("sssss1", "findcar");
            findCarIcon.setImageResource(R.drawable.ipsmap_iv_findcar);
            findCarBadge.setVisibility(View.VISIBLE);
            findCarIcon.setVisibility(View.VISIBLE);
            updateCarMarker();
        } else if (!carLocation.getIsFinish() && !carLocation.getHasStop()) {
            DebugLog.debugArgs("sssss2", "stopcar");
            findCarIcon.setImageResource(R.drawable.ipsmap_stop_car);
            findCarBadge.setVisibility(View.GONE);
            findCarIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The record is stored as JSON under the map id. An empty preference keeps the existing
     * carLocation, which refreshFindCarState then reads.
     */
    public void loadFindCarState() {
        // 同步找车信息
        String json = AppPrefs.getPrefString(activity, locationSource.U());
        if (!TextUtils.isEmpty(json)) {
            carLocation = new Gson().fromJson(json, CarCheckData.class);
        }
        refreshFindCarState();
    }

    @Override
    public void showRegionPois(String keyword, ArrayList<LocationRegionData> list) {
        // An empty result only shows a toast with the keyword. Otherwise it goes through
        // onActivityResult as a search result under request code 1, so both paths share one
        // handler.
        if (list.size() == 0) {
            ToastUtils.showShort(getString(R.string.ipsmap_no_search_result, keyword));
        } else {
            Intent data = new Intent();
            data.putExtra("result_search_content", keyword);
            data.putExtra("result_search_result", list);
            data.putExtra("type", "target");
            onActivityResult(1, Activity.RESULT_OK, data);
        }
    }

    /**
     * Runs the timer ticks on the thread that created it. The activity is held weakly, so a queued
     * message never keeps a destroyed screen alive. Codes: 0 is the group poll, 1 the countdown
     * tick, 2 a track point step, 3 the engine stop after time in the background.
     */
    private static class TimerHandler extends Handler {

        private WeakReference<Context> activityRef;

        public TimerHandler(Context context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the activity is gone. A cleared reference makes them
            // no-ops.
            IpsMapActivity activity = (IpsMapActivity) activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case 0:
                    // Polling only acts in modes 0, 1 and 3. In the other modes the tick is
                    // ignored but the timer keeps running.
                    if (activity.currentMode == 0 || activity.currentMode == 1 || activity.currentMode == 3) {
                        // With no group record, the poll has nothing to report, so its timer is
                        // cancelled.
                        if (activity.carDisabled && activity.cloudRecord != null) {
                            activity.uploadLocation();
                            activity.presenter.loadQuitMembers(activity.locationSource.U(), activity.cloudRecord.getGroupId(), false);
                        } else {
                            if (activity.pollTimer != null) {
                                activity.pollTimer.cancel();
                            }
                        }
                    }
                    break;
                case 1:
                    // The countdown stops as soon as the map reports s0() or the mode has left 5.
                    if (activity.mapView.s0() || activity.currentMode != 5) {
                        if (activity.countdownTimer != null) {
                            activity.countdownTimer.cancel();
                        }
                    } else {
                        // Starting from 5, ticks show 5, 4, 3, 2, 1. The sixth tick finds 0,
                        // restores 5 for the next run and switches to mode 4.
                        if (activity.countdownSeconds == 0) {
                            activity.countdownSeconds = 5;
                            activity.currentMode = 4;
                            activity.refreshViewState();
                        } else {
                            activity.countdownPanel.setCountdownText("" + activity.countdownSeconds);
                            activity.countdownSeconds--;
                        }
                    }
                    break;
                case 2:
                    if (activity.currentMode == 4) {
                        // 前两个路径点不在同一楼层时延迟推进
                        if (activity.routeSteps != null && activity.routeSteps.size() > 1 && activity.routeSteps.get(0).c != activity.routeSteps.get(1).c) {
                            new Handler().postDelayed(() -> activity.advanceTrackPoint(), 3000L);
                        }else {
                            activity.advanceTrackPoint();
                        }
                    }else {
                        // Mode 5 keeps the delay timer alive even though it does not advance.
                        if (activity.currentMode != 5 && activity.delayTimer != null) {
                            activity.delayTimer.cancel();
                        }
                    }
                    break;
                case 3:
                    // If the screen came back within the 30 s, isResumed is true and the engine
                    // stays running.
                    if (!activity.isResumed) {
                        if (activity.sailsEngine != null) {
                            activity.sailsEngine.d1();
                        }
                    }
            }
        }
    }

    /**
     * Runs on the Timer thread and counts one second per run. It cancels itself once the mode is 6
     * or 0, after counting that last run.
     */
    private class ElapsedTimeTask extends TimerTask {

        @Override
        public void run() {
            IpsMapActivity.this.elapsedSeconds++;
            if (IpsMapActivity.this.currentMode == 6 || IpsMapActivity.this.currentMode ==0) {
                IpsMapActivity.this.elapsedTimer.cancel();
            }
        }
    }

    /**
     * Posts message 2 to step the track point on the handler's thread.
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
     * Posts message 1, one countdown tick.
     */
    private static class CountdownTask extends TimerTask {

        @Override
        public void run() {
            if (timerHandler != null) {
                timerHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Posts message 0, the group poll. The handler decides whether it does any work.
     */
    private static class GuardedHandlerTask extends TimerTask {

        @Override
        public void run() {
            if (timerHandler != null) {
                timerHandler.sendEmptyMessage(0);
            }
        }
    }

}
