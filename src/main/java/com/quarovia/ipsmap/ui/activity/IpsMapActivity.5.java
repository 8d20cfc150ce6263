package com.quarovia.ipsmap.ui.activity;
import android.animation.ObjectAnimator;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.base.BaseIpsMapActivity;
import com.quarovia.ipsmap.car.model.CarLocation;
import com.quarovia.ipsmap.presenter.MappingPresenter;
import com.quarovia.ipsmap.presenter.view.PoiView;
import com.quarovia.ipsmap.service.NavStep;
import com.quarovia.ipsmap.ui.widget.BluetoothScanDialog;
import com.quarovia.ipsmap.ui.widget.ConfirmDialog;
import com.quarovia.ipsmap.ui.widget.HintDialog;
import com.quarovia.ipsmap.ui.widget.LoadingDialog;
import com.quarovia.ipsmap.ui.widget.LocationShareDialog;
import com.quarovia.ipsmap.ui.widget.NameInputDialog;
import com.quarovia.ipsmap.ui.widget.NavFinishBottomDialog;
import com.quarovia.ipsmap.ui.widget.NavPreBottomPopup;
import com.quarovia.ipsmap.ui.widget.NavTopDialog;
import com.quarovia.ipsmap.ui.widget.ShareDialog;
import com.quarovia.ipsmap.ui.widget.SimpleAlertDialog;
import com.quarovia.ipsmap.ui.widget.ar.ArPathView;
import com.quarovia.ipsmap.ui.widget.wheelview.WheelPicker;
import com.quarovia.location.remote.model.LocationShareRecord;
import com.quarovia.location.mapdata.MapSdk;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapFileInfo;
import com.quarovia.location.ipsmap.model.bean.MapTextItem;
import com.quarovia.location.ipsmap.utils.AppNameUtils;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.overlay.d;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.f;
import com.fenrovia.engine.i;
import com.fenrovia.engine.j;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IpsMapActivity extends BaseIpsMapActivity<MappingPresenter> implements View.OnClickListener, PoiView,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static so the static timer tasks can reach it without holding the activity.
     */
    private static TimerHandler timerHandler;
    private ArrayList<d> lastMarkerShapes;
    private ImageView backIcon;
    private ArrayList<d> altRouteCandidates;
    private ImageView findCarIcon;
    private ImageView centerIcon;
    private ImageView findCarBadge;
    private ImageView compassButton;
    private CarLocation carLocation;
    private boolean isMoreFullBottomPanel3;
    private double defaultRotationAngle;
    private String targetTableName;
    private EditText searchInput;
    private LoadingDialog loadingDialog;
    private String floorCode;
    private int statusTickCount;
    NavPreBottomPopup cardPanel2;
    SAILS sailsEngine;
    private NavTopDialog floorSwitcher;
    private SAILSMapView mapView;
    private j locationService;
    i activeOverlay;
    private NameInputDialog searchPopup;
    f startPoint;
    private LinearLayout loadingLayout;
    private HintDialog bottomSheet2;
    f currentLocation;
    private RelativeLayout bottomPanel2;
    private NavFinishBottomDialog bottomSheet;
    private LocationRegionData selectedRegionData;
    private LocationShareDialog locationSharePopup;
    private com.fenrovia.engine.a0.b_2 routeOverlayGroup;
    private BluetoothScanDialog bleRestartPanel;
    private SAILS.SignalStatus lastSignalStatus;
    private ShareDialog sharePopup;
    WheelPicker floorPicker;
    private LinearLayout floorSelectorLayout;
    private boolean animationPlaying;
    private TextView floorIndicator;
    private LocationShareRecord selectedShareRecord;
    private Timer countdownTimer;
    private Timer refreshTimer;
    private RelativeLayout toolbarLayout;
    private int lastFloor;
    ArrayList<LocationRegionData> regionList;
    private long lastUpdateTime;
    private ObjectAnimator arrowAnimator;
    private String currentFloorName2;
    private LinearLayout bottomContainer;
    private com.fenrovia.engine.a0.b_2 markerOverlayGroup;
    private d hitRegionShape;
    private d mapMarker;
    private RelativeLayout headerLayout;
    private SeekBar playProgressBar;
    private d currentShape;
    private RelativeLayout bottomLayout;
    private RelativeLayout bottomPanel3;
    private Button confirmButton;
    private ArrayList<MapFileInfo> regionInfoList;
    private LinearLayout floorLayout;
    FrameLayout mapContainer;
    private ImageView arToggleIcon;
    private int selectedScene;
    private ArPathView arPathView;
    private ImageView arArrow;
    private List<NavStep> buildingList;
    private List<NavStep> floorList2;
    private boolean isLocationLocked = false;
    private boolean autoFollow = true;
    private boolean needsRefresh = true;
    private boolean hasCompletedLoad = false;
    private boolean hasFloorShown = false;
    private boolean carDisabled = false;
    /**
     * Starts at 1. The first fix may set it to 1 or 2, and 0 blocks those updates.
     */
    private int routeMode = 1;
    int currentMode = 0;
    private String resultKey = "result_select_my_location";
    /**
     * Insertion order is kept, and its size decides whether the floor picker is synced.
     */
    private LinkedHashMap<Integer, MapTextItem> floorLocationMap = new LinkedHashMap<>();
    private String pendingKeyword = null;
    private boolean isCarMode = false;
    /**
     * Countdown starts at 5 ticks.
     */
    private int countdown = 5;
    private List<String> floorNames = new ArrayList<>();

    /**
     * Fires on the Timer thread and only posts message 0, so the UI work runs on the handler's
     * thread. A cleared handler makes the tick a no-op.
     */
    private static class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            if (IpsMapActivity.timerHandler != null) {
                IpsMapActivity.timerHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Posts message 1 for each countdown tick.
     */
    private static class CountdownTimerTask extends TimerTask {
        @Override
        public void run() {
            IpsMapActivity.timerHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Order matters. The engine is bound to the view before the view is added, and every listener
     * is registered after that.
     */
    private void initSailsMap() {

        sailsEngine = new SAILS(IpsMapSdk.appContext2);
        sailsEngine.U0("https://cloud.indoornav.example");
        f.x = 0;
        mapView = new SAILSMapView(IpsMapSdk.appContext2);
        mapView.setSAILSEngine(sailsEngine);
        String path = new File(Environment.getExternalStorageDirectory(),
                "ecsgroup").toString();
        // Map files are read from an "ecsgroup" folder under external storage.
        mapView.setOutsourcingPath(path);

        mapContainer.addView(mapView);

        // The floor switcher's signal display is updated only in modes 4 and 5 with routeMode 1.
        sailsEngine.V0(new SAILS.s() {
            @Override
            public void a(SAILS.SignalStatus status) {
                //刷新室内信号状态UI
                if ((currentMode == 4||currentMode == 5)&& floorSwitcher != null && routeMode == 1) {
                    floorSwitcher.updateSignal(status);
                }
                // The status is stored on every call, even outside modes 4 and 5, so the loading
                // timeout can replay it.
                lastSignalStatus = status;
                DebugLog.debugArgs("ddd","---onStatusChange----");
                updateSignalStatus(status);
            }
        });
        mapView.setOnZoomChangedListener(zoomLevel -> {
            if (currentMode == 4|| currentMode == 5){
                // The default rotation is recomputed only in modes 4 and 5.
                defaultRotationAngle = calculateDefaultRotation();
            }
            showScaleBar(lastFloor);
            mapView.getMapViewPosition().k();
        });
        sailsEngine.J0(mode -> {
            if (currentMode == 0) {
                // The Bluetooth panel is offered only in mode 0.
                bleRestartPanel.showIfFocused(mapContainer, currentMode);
            }
        });
        // Runs on every location update. previousArea lives in this listener object, so it carries
        // over between calls, and a null zone never overwrites it.
        sailsEngine.S0(new SAILS.p() {
            f previousArea;

            @Override
            public void a() {
                if (isLocationAvailable()) {
                    f zone = sailsEngine.S();
                    if (needsRefresh && zone != null) {
                        showArrivalInfo();
                    } else if ((previousArea != null && zone != null && !previousArea.b.equals(zone.b)) || (previousArea==null && zone!=null)){
                        showArrivalInfo();
                    }
                    if (zone != null){
                        previousArea  = zone;
                    }
                    // 每更新29次检查一次停车状态
                    statusTickCount++;
                    // statusTickCount only increments while a location is available, so updates
                    // without a fix do not advance the parking check.
                    if (statusTickCount == 29){
                        statusTickCount = 0;
                        // If the car is not finished and not stopped, the stop icon appears only
                        // when q0 returns non-null. If it is stopped, the find-car icon and badge
                        // are shown and the marker is redrawn. Both branches need mode 0 and
                        // carDisabled false.
                        if (!carLocation.getIsFinish() && !carLocation.getHasStop() && currentMode == 0 && !carDisabled) {
                            if (sailsEngine.q0(sailsEngine.c0(), sailsEngine.a0(), sailsEngine.U()) != null) {
                                findCarIcon.setImageResource(R.drawable.ipsmap_stop_car);
                                findCarBadge.setVisibility(View.GONE);
                                findCarIcon.setVisibility(View.VISIBLE);
                            }
                        } else if (!carLocation.getIsFinish() && carLocation.getHasStop() && currentMode == 0 && !carDisabled ){
                            findCarIcon.setImageResource(R.drawable.ipsmap_iv_findcar);
                            findCarBadge.setVisibility(View.VISIBLE);
                            findCarIcon.setVisibility(View.VISIBLE);
                            updateCarMarker();
                        }
                    }
                }
                if (mapView.s0()){
                    // When s0() holds and the engine floor U() differs from the browsed floor,
                    // u0() runs and the navigation zoom is reapplied.
                    if (isLocationAvailable() && !sailsEngine.U().equals(mapView.getCurrentBrowseFloorName())){//切换楼层（定位）
                        mapView.u0();
                        // The zoom passes through its string form, so any numeric type from
                        // getNavigationZoom parses to a float.
                        mapView.getMapViewPosition().n(Float.parseFloat("" + locationSource.getNavigationZoom()));
                    }
                }
                if (isLocationAvailable()){
                    // a0 goes in as latitude and c0 as longitude, the same pairing the share link
                    // uses for lat and lng.
                    boolean isInside = mapView.K(new GeoPoint(sailsEngine.a0(), sailsEngine.c0()));
                    if(isInside != hasCompletedLoad) {
                        hasCompletedLoad = isInside;
                    }
                    if (!hasFloorShown) {
                        hasFloorShown = true;
                    }
                    // Runs once per fix cycle. needsRefresh is cleared at the end of this block,
                    // or by the 10 s timeout below, and after that only the shorter paths above
                    // run.
                    if (needsRefresh) {
                        if (!mapView.s0()){
                            //切换到定位模式
                            mapView.setMode(SAILSMapView.b0 | SAILSMapView.c0);
                        }
                        mapView.getMapViewPosition().n(Float.parseFloat("" + locationSource.getNavigationZoom()));
                        // The picker is only moved when there is more than one floor entry.
                        if (floorLocationMap.size() > 1) {
                            floorPicker.setSelectedItemPosition(findRegionIdByName(sailsEngine.U()));
                        }
                        String loc = getString(R.string.ipsmap_you_location);
                        if (floorCode != null){
                            loc = loc + floorCode;
                        }
                        showArrivalInfo();
                        if (IpsMapSdk.getListener() != null) {
                            loc += AppUtils.lookupValue(sailsEngine,sailsEngine.U());
                            // The hint dialog is built once. Later floor changes only replace its
                            // text through setContent in the floor listener.
                            if (bottomSheet2 == null && routeMode !=0){
                            bottomSheet2 = new HintDialog(activity, findViewById(R.id.ll_my_loc), loc, v -> {
                                    // Both buttons check the location again at click time, because
                                    // the fix can be lost after the dialog is built.
                                    if (!isLocationAvailable()) {
                                        ToastUtils.showShortRes(R.string.ipsmap_not_in_this_building);
                                        return;
                                    }
                                    bottomSheet2.dismiss();
                                    animateCardTranslation();
                                    String locName = getString(R.string.ipsmap_firend_lcoation);
                                    String locFloor = locationSource.getName() + "(" + AppUtils.lookupValue(sailsEngine,sailsEngine.U()) + ")";
                                    String url = "https://share.indoornav.example/share?map_id=" + locationSource.getMapId()
                                            + "&loc_name=" + locName
                                            + "&loc_floor=" + sailsEngine.U()
                                            + "&lat=" + sailsEngine.a0()
                                            + "&lng=" + sailsEngine.c0()
                                            + "&app_name=" + AppNameUtils.getAppName(activity)
                                            + "&pkg_name=" + getPackageName()
                                            + "&scheme=" + MapSdk.getScheme();
                                    sharePopup = new ShareDialog(activity,url, locName, locFloor, null,"myLocation",v1 -> {
                                        currentMode = 0;
                                        refreshViewState();
                                    });
                                    sharePopup.show(mapContainer);
                                    // Raises the bottom layout by the share popup's height over
                                    // 300 ms.
                                    ObjectAnimator animator = ObjectAnimator.ofFloat(bottomLayout, "translationY", bottomLayout.getTranslationY(), -sharePopup.getHeight());
                                    animator.setDuration(300);animator.start();
                                },v -> {
                                if (!isLocationAvailable()) {
                                    ToastUtils.showShortRes(R.string.ipsmap_not_in_this_building);
                                    return;
                                }
                                bottomSheet2.dismiss();
                                animateCardTranslation();
                                openLocationDetail();
                            });
                            bottomSheet2.setStateListener(state -> {
                                // 3：展开，4：收起
                                if (state == 3 || state == 4){
                                    animateCardTranslation();
                                }
                            });
                        }
                            if (currentMode == 0 && !carDisabled){
                                showLocationCard(true);
                            }
                        }
                        // The start point is handled in three ways. If a different start name is
                        // already set, the user is asked before it is replaced. If the name is
                        // empty, "my location" is taken silently. Otherwise navigation is disabled
                        // and the name stays as it is; this also covers a non-empty name when the
                        // location is unavailable.
                        if(currentMode == 3) {
                            String startLoc = cardPanel2.getStartName();
                            if(isLocationAvailable() && !TextUtils.isEmpty(startLoc) && !getString(R.string.ipsmap_my_location).equals(startLoc)) {
                                ConfirmDialog startDialog = new ConfirmDialog(activity, getString(R.string.ipsmap_yes), getString(R.string.ipsmap_no), getString(R.string.ipsmap_dialog_content_start));
                                startDialog.setStartRegionListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                loadingDialog.dismissIfShowing();
                                setStartPoint(j.V);
                                updateStartMarker();
                                cardPanel2.setNavigationEnabled(true);
                                cardPanel2.setStartName(getString(R.string.ipsmap_my_location));
                                cardPanel2.setStartFloor(AppUtils.lookupValue(sailsEngine,sailsEngine.U()));
                                cardPanel2.setStartBuilding(getLocationName(startPoint));
                                startDialog.dismiss();
                                    }
                                });
                                startDialog.setTargetRegionListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        startDialog.dismiss();
                                        }
                                });
                                startDialog.show();
                            } else if(TextUtils.isEmpty(startLoc)){
                                setStartPoint(j.V);
                                updateStartMarker();
                                cardPanel2.setNavigationEnabled(true);
                                cardPanel2.setStartName(getString(R.string.ipsmap_my_location));
                                cardPanel2.setStartFloor(AppUtils.lookupValue(sailsEngine,sailsEngine.U()));
                                cardPanel2.setStartBuilding(getLocationName(startPoint));
                            } else {
                                cardPanel2.setNavigationEnabled(false);
                                cardPanel2.setStartName(startLoc);
                                cardPanel2.setStartBuilding(getLocationName(startPoint));
                            }
                        }
                        if (routeMode != 0 && !sailsEngine.U().equals(mapView.getCurrentBrowseFloorName()) && resultKey == "result_select_my_location"){
                            // Wifi sources use routeMode 2, all others 1. A routeMode of 0 is
                            // never changed here.
                            routeMode = 1;
                            if (locationSource != null && locationSource.isWifi()){
                                routeMode  = 2;
                            }
                            applyLocatorMode();
                        }
                        loadingLayout.setVisibility(View.GONE);
                        needsRefresh = false;
                    }
                } else if (!isLocationAvailable() && needsRefresh && bottomPanel2.getVisibility() == View.GONE && loadingLayout.getVisibility() == View.GONE && timerHandler != null) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    timerHandler.postDelayed(()->{
                        loadingLayout.setVisibility(View.GONE);
                        needsRefresh = false;
                        updateSignalStatus(lastSignalStatus);
                    },10000);
                }
            }
        });
        sailsEngine.R0(floorName -> {
            DebugLog.debugArgs("change", "sails.setOnFloorChangeListener");
            // All UI changes from the engine's floor callback are posted to the main thread.
            runOnUiThread(() -> {
                if (bottomSheet2 != null) {
                    String loc = getString(R.string.ipsmap_you_location);
                    if (floorCode != null) {
                        loc = loc + floorCode;
                    }
                    loc += AppUtils.lookupValue(sailsEngine,sailsEngine.U());
                    bottomSheet2.setContent(loc);
                    refreshFloorDisplay();
                }
                if (currentMode == 0 || currentMode == 1) {
                    updateCarMarker();
                }
                if (currentMode == 4 || currentMode == 5) {
                    floorSwitcher.setHasPic(false);
                    // With routeMode 0 the zoom and y() call are skipped on a floor change.
                    if (routeMode != 0) {
                        if (locationService != null) {
                            locationService.y();
                        }
                        mapView.setAnimationToZoom(Float.parseFloat("" + locationSource.getNavigationZoom()));
                    }
                }
                // The picker follows the engine floor only when s0() holds and the first-fix block
                // has already run.
                if (mapView.s0() &&!needsRefresh){
                    floorPicker.setSelectedItemPosition(findRegionIdByName(sailsEngine.U()));
                    showArrivalInfo();
                }
            });
        });
        mapView.setOnMapClickListener(new SAILSMapView.g() {
            @Override
            public boolean a(int x, int y) {
                // Hit tests take offsets from the view centre. For example, a tap at (600, 900) on
                // a 1080x1920 view gives dx = 60 and dy = -60.
                int dx = x - mapView.getWidth() / 2;
                int dy = y - mapView.getHeight() / 2;
                mapView.getCurrentBrowseFloorName();
                // A hit on hitRegionShape wins over the route markers and consumes the click.
                if(hitRegionShape != null &&hitRegionShape.f(dx, dy)){
                    toggleMapMode();
                    return true;
                }
                // Steps and markers are paired by index, so both lists must have the same size. If
                // they differ, that marker set is skipped entirely.
                if (buildingList != null && altRouteCandidates!= null&& buildingList.size() == altRouteCandidates.size()){
                    for (int index = 0;index < buildingList.size();index ++){
                        NavStep navPoint = buildingList.get(index);
                        if (navPoint != null && navPoint.getStartFloor() != null) {
                            d marker = altRouteCandidates.get(index);
                            if (marker.f(dx, dy)) {
                                DebugLog.debugArgs("ddd", "marker First");
                                floorPicker.setSelectedItemPosition(findRegionIdByName(navPoint.getStartFloor()));
                                mapView.v0(navPoint.getStartFloor());
                                // The map mode, fit and rotation are applied 500 ms after v0
                                // switches the floor.
                                new Handler().postDelayed(()->{
                                    mapView.setMode(SAILSMapView.a0);
                                    // Bottom padding is the screen height minus 240dp. On a 1920
                                    // px screen at density 3 that is 1920 - 720 = 1200 px.
                                    int paddingBottom = DisplayUtils.getScreenHeight(activity) - DisplayUtils.dpToPx(activity, 240.0F);
                                    mapView.r(locationService.D(), paddingBottom);
                                    mapView.setRotationAngle((float) locationSource.getAngle());
                                },500);
                                return true;
                            }
                        }
                    }
                }
                if (floorList2 != null && lastMarkerShapes!= null&& floorList2.size() == lastMarkerShapes.size()){
                    for (int index = 0;index < floorList2.size();index ++){
                        NavStep navPoint = floorList2.get(index);
                        if (navPoint != null && navPoint.getTargetFloor() != null) {
                            d marker = lastMarkerShapes.get(index);
                            if (marker.f(dx, dy)) {
                                DebugLog.debugArgs("ddd", "marker last");
                                floorPicker.setSelectedItemPosition(findRegionIdByName(navPoint.getTargetFloor()));
                                mapView.v0(navPoint.getTargetFloor());
                                new Handler().postDelayed(()->{
                                    mapView.setMode(SAILSMapView.a0);
                                    int paddingBottom = DisplayUtils.getScreenHeight(activity) - DisplayUtils.dpToPx(activity, 240.0F);
                                    mapView.r(locationService.D(), paddingBottom);
                                    mapView.setRotationAngle((float) locationSource.getAngle());
                                },500);
                                return true;
                            }
                        }
                    }
                }
                // Returning false leaves the click to the map's own handling.
                return false;
            }

        });
        mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);

        // lastFloor stores these mode bits, not a floor, and showScaleBar is fed the same value
        // from the zoom and move listeners.
        mapView.setOnModeChangedListener(mode -> {
            lastFloor = mode;
            showScaleBar(mode);
            // If both b0 and c0 are set, the sector marker and icon 3 are used. If only b0 is set,
            // the arrow and icon 2 are used. If neither is set, icon 1 is used. Marker images are
            // left alone in modes 4 and 5.
            if (((mode & SAILSMapView.b0) == SAILSMapView.b0) && (mode & SAILSMapView.c0) == SAILSMapView.c0){
                if (currentMode!= 4 && currentMode!= 5) {
                    mapView.setLocationMarker(R.drawable.ipsmap_loc_point_sector, R.drawable.ipsmap_loc_point_sector, null, 75);
                }
                backIcon.setImageResource(R.drawable.ipsmap_loc_lock_center3);
                if (isLocationAvailable() && floorLocationMap.size() > 1){
                    floorPicker.setSelectedItemPosition(findRegionIdByName(sailsEngine.U()));
                }
                // With any lock bit set, mode 5 stops navigation and drops back to 4. With no lock
                // bits, mode 4 is raised to 5 below. Modes 4 and 5 swap on lock state.
                if (currentMode == 5){
                    stopNavigation();
                    currentMode = 4;
                    refreshViewState();
                }
            }else if ((mode & SAILSMapView.b0) == SAILSMapView.b0){
                if (currentMode!= 4 && currentMode!= 5) {
                    mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);
                }
                backIcon.setImageResource(R.drawable.ipsmap_loc_lock_center2);
                if(sailsEngine != null && isLocationAvailable() && floorLocationMap.size() > 1&&floorLocationMap!=null&&floorPicker!=null) {
                    floorPicker.setSelectedItemPosition(findRegionIdByName(sailsEngine.U()));
                }
                if (currentMode == 5){
                    stopNavigation();
                    currentMode = 4;
                    refreshViewState();
                }
            }else {
                if (isLocationAvailable() && sailsEngine.U().equals(currentFloorName2)){
                    if (currentMode!= 4 && currentMode!= 5) {
                        mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);
                    }
                }
                backIcon.setImageResource(R.drawable.ipsmap_loc_lock_center1);
                if (currentMode == 4){
                    currentMode = 5;
                }
            }
        });

        mapView.setOnFloorChangedListener(new SAILSMapView.f() {

            @Override
            public void a(String s) {
                // Keeps the picker on the floor the map just switched to.
                floorPicker.setSelectedItemPosition(findRegionIdByName(s));
                DebugLog.debugArgs("change", "sails.onFloorChangedAfter");
                currentFloorName2 = s;
                refreshFloorDisplay();
                if (currentMode == 0 || currentMode == 1) {
                    updateCarMarker();
                }

                // The route preview is redrawn 500 ms after a floor change, only in modes 3 to 5
                // and only when both endpoints are set.
                if ((currentMode == 3 || currentMode == 4 || currentMode == 5) && startPoint != null && currentLocation != null) {
                    new Handler().postDelayed(() -> refreshRoutePreview(),500);
                }
            }

            @Override
            public void b(String s) {
                DebugLog.debugArgs("change", "s =" + s);
            }
        });

        mapView.setViewChangedCallback(() -> {
            float rotationAngle = mapView.getRotationAngle();
            compassButton.setRotation(rotationAngle);
        });

        mapView.setOnClickNothingListener(() -> {
            // An open share popup takes the tap first. Only when none is open does mode 1 go back.
            if (sharePopup !=null && sharePopup.isShowing()){
                sharePopup.dismiss();
            }else if (currentMode == 1) {
                onBackPressed();
            }
        });

        // 区域点击回调
        mapView.setOnRegionClickListener(regions -> {
                if (isCarMode){
                    // 车库停车位查找模式不可被点击
                    ToastUtils.showShort(getString(R.string.ipsmap_toast_canot_click));
                    return ;
                }
                // Empty or null input is ignored before filtering.
                if (regions == null || regions.isEmpty()) return;
                Iterator<f> iterator = regions.iterator();
                while (iterator.hasNext()) {
                    f next = iterator.next();
                    // 过滤建筑外框
                    if ("建筑外框".equals(next.b)) {
                        iterator.remove();
                    }
                }
                // Checked again because the filter can remove every entry.
                if (regions.isEmpty()) return;
                final f region = regions.get(0);
                double lat = region.b();
                double lng = region.c();
                if (currentShape != null && mapMarker != null) {
                    GeoPoint shapeCenter = currentShape.e();
                    GeoPoint staticCenter = mapMarker.e();
                    if (shapeCenter.latitude == lat && shapeCenter.latitude == lng) return;
                    if (staticCenter.latitude == lat && staticCenter.latitude == lng) return;
                }
                if (regions != null && regions.size() >0) {
                    // In modes 0 and 1 a tap always opens the results panel and leaves the map in
                    // mode 1.
                    if (!carDisabled && (currentMode == 0 || currentMode == 1)) {
                        mapView.setMode(SAILSMapView.a0);
                        showRouteResults(regions,false);
                        currentMode = 1;
                        refreshViewState();
                        return;
                    }
                    if (!carDisabled && currentMode == 3) {
                        // Identity comparison: tapping the region object already used as the
                        // current location or the start does nothing.
                        if (regions.get(0) == currentLocation || (startPoint != null && regions.get(0) ==startPoint)) {
                            return;
                        }
                        String name = (region != null && !TextUtils.isEmpty(region.g())) ? region.g() : getString(R.string.ipsmap_this_location);
                        ConfirmDialog dialog = new ConfirmDialog(activity, null, null, "要将'" + name + "'设为");
                        dialog.setStartRegionListener(new StartPointSelectListener(this, regions, dialog));
                        dialog.setTargetRegionListener(new TargetPointSelectListener(this, regions, dialog));
                        dialog.show();
                    }else if(carDisabled ){
                        if (sharePopup != null){
                            sharePopup.dismiss();
                        }
                        if (currentMode == 1) {
                            currentMode = 0;
                            showResultPanel(false);
                            animateCardTranslation();
                        } else if(currentMode == 0) {
                            new SimpleAlertDialog(activity, getString(R.string.ipsmap_confirm_region_unclick), new DismissDialogListener(this));
                        }
                    }

                }
        });
        // Deferred to the container's message queue, so P0 runs after initSailsMap has finished
        // wiring the other listeners.
        mapContainer.post(() -> sailsEngine.P0(new SailsEventListener(this)));

        mapView.setOnMoveListener((dx, dy) -> {
            showScaleBar(lastFloor);
            // Moving the map only matters to navigation in mode 5.
            if (currentMode == 5){
                onNavigationMapMoved();
            }
        });
    }

}
