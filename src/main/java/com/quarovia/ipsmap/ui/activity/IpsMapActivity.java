package com.quarovia.ipsmap.ui.activity;

import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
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
import com.quarovia.ipsmap.feature.adapter.ItemAdapter;
import com.quarovia.ipsmap.helper.tool.MapToolHelper;
import com.quarovia.ipsmap.presenter.MappingPresenter;
import com.quarovia.ipsmap.presenter.view.PoiView;
import com.quarovia.ipsmap.service.LocationService;
import com.quarovia.ipsmap.service.ServiceItem;
import com.quarovia.ipsmap.ui.widget.BottomRegionSheet;
import com.quarovia.ipsmap.ui.widget.CompassVerifyPopup;
import com.quarovia.ipsmap.ui.widget.ConfirmDialog;
import com.quarovia.ipsmap.ui.widget.FindCarDialog;
import com.quarovia.ipsmap.ui.widget.LoadingDialog;
import com.quarovia.ipsmap.ui.widget.LocationShareDialog;
import com.quarovia.ipsmap.ui.widget.NameInputDialog;
import com.quarovia.ipsmap.ui.widget.NavigationBar;
import com.quarovia.ipsmap.ui.widget.NavigationControlBar;
import com.quarovia.ipsmap.ui.widget.NavigationInfoBar;
import com.quarovia.ipsmap.ui.widget.NavigationPanel;
import com.quarovia.ipsmap.ui.widget.PoiDetailCard;
import com.quarovia.ipsmap.ui.widget.RoutePlanPanel;
import com.quarovia.ipsmap.ui.widget.ShareDialog;
import com.quarovia.ipsmap.ui.widget.SimpleAlertDialog;
import com.quarovia.ipsmap.ui.widget.StopCarDialog;
import com.quarovia.ipsmap.ui.widget.TargetInfoBar;
import com.quarovia.ipsmap.ui.widget.TrackingPanel;
import com.quarovia.ipsmap.ui.widget.ar.ArPathView;
import com.quarovia.ipsmap.ui.widget.ar.CameraHelper;
import com.quarovia.ipsmap.ui.widget.ar.CameraSurfaceView;
import com.quarovia.ipsmap.ui.widget.wheelview.WheelPicker;
import com.quarovia.location.data.remote.model.GroupMember;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapBean;
import com.quarovia.location.ipsmap.model.bean.MapTextItem;
import com.quarovia.location.ipsmap.model.bean.PoiBean;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.n;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.overlay.d;
import com.fenrovia.engine.overlay.h;
import com.fenrovia.engine.overlay.o;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.f;
import com.fenrovia.engine.i;
import com.fenrovia.engine.j;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IpsMapActivity extends BaseIpsMapActivity<MappingPresenter> implements View.OnClickListener, PoiView,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Runs on the Timer thread, so it only posts message 0 to the handler instead of touching
     * views.
     */
    private static class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            // The handler field is static and may be null; the tick is then dropped.
            if (IpsMapActivity.timerHandler != null) {
                IpsMapActivity.timerHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Posts message 1 to the same handler, so the handler tells cycle ticks apart from refresh
     * ticks (message 0) by the message code.
     */
    private static class CycleTimerTask extends TimerTask {
        @Override
        public void run() {
            IpsMapActivity.timerHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Shared by both timer tasks. Being static, the static nested tasks can post to it without
     * holding a reference to the activity.
     */
    private static TimerHandler timerHandler;
    private TextView titleText;
    private ArrayList<d> markerOverlays;
    private ImageView backButton;
    private ArrayList<d> groupMarkerOverlays;
    private ImageView searchButton;
    private ImageView leftActionButton;
    private ImageView floorButton;
    private ImageView rightActionButton;
    private ImageView locateButton;
    private CompassVerifyPopup compassPopup;
    private ImageView compassButton;
    private int remainingDistance;
    private ItemAdapter itemAdapter;
    private ImageView eyeLocationButton;
    private int viewWidth;
    private NameInputDialog nameInputDialog;
    private ImageView shareButton;
    private int viewHeight;
    private boolean isNavigating;
    private ImageView arSwitchButton;
    private double lastZoomLevel;
    private SimpleAlertDialog alertDialog;
    private ImageView arCloseButton;
    private String targetId;
    private SimpleAlertDialog arGuidePrompt;
    private EditText searchInput;
    private com.fenrovia.engine.a0.b_2 pathOverlay;
    private ConfirmDialog guideDialog;
    private List<h> pathOverlayItems;
    private PoiDetailCard poiDetailCard;
    private NavigationPanel navigationPanel;
    private String currentGroupId;
    private int updateCounter;
    RoutePlanPanel routePlanPanel;
    SAILS sailsEngine;
    private RefreshTimerTask refreshTask;
    private NavigationBar routeHintPanel;
    private SAILSMapView mapView; // 定义sails地图view
    ConfirmDialog exitDialog;
    private TargetInfoBar targetInfoBar;
    private j routingManager;
    private ImageView arrowImage;
    private NavigationInfoBar navigationInfoBar;
    i activeOverlay;
    private TextView signalText;
    private NavigationControlBar navigationControlBar;
    f startPoint;
    private LinearLayout signalLayout;
    private TrackingPanel bottomSheet2;
    /**
     * 结束区域
     */
    f endPoint;
    private RelativeLayout guideLayout;
    private LocationShareDialog bottomSheet3;
    private LocationRegionData selectedLocationData;
    private ImageView guideImage;
    private BottomRegionSheet regionSheet;
    private com.fenrovia.engine.a0.b_2 locatorOverlay;
    ShareDialog shareDialog;
    List<h> mapOverlays;
    private TextView tipText;
    private StopCarDialog stopCarDialog;
    private LocationService service;
    private SAILS.SignalStatus signalStatus;
    private LoadingDialog loadingDialog;
    private FindCarDialog findCarDialog;
    private List<MapBean> mapBeans;
    WheelPicker floorPicker;
    private Timer timer;
    private LinearLayout bottomBar;
    private boolean isResumed;
    private TextView statusText;
    private GroupMember currentMember;
    private Timer refreshTimer;
    private TextView arrivalNameView;
    private com.fenrovia.engine.a0.b_2 routeOverlay;
    private ProgressBar progressBar;
    private List<h> routeMarkers;
    private Timer countdownTimer;
    private LinearLayout floorLayout;
    private Timer cycleTimer;
    private RelativeLayout topLayout;
    private int selectedIndex;
    ArrayList<LocationRegionData> regionDataList;
    private TextView floorText;
    private long lastScaleTime;
    int pageIndex;
    private TextView distanceText;
    private long watchDogStartTime;
    private FrameLayout arContainer;
    private ObjectAnimator fadeAnimator;
    private SwipeRefreshLayout refreshLayout;
    private String currentFloorName2;
    private RecyclerView recyclerView;
    private o selectedBuilding;
    private LinearLayout groupLayout;
    private com.fenrovia.engine.a0.b_2 highlightOverlay;
    private TextView groupTitleText;
    List<h> destinationOverlays;
    private EditText nameInput;
    private d hitRegionShape;
    private TextView groupIdText;
    private d startMarker;
    private RelativeLayout toolbarLayout;
    private SeekBar seekBar;
    private d targetMarker;
    private RelativeLayout mapLayout;
    private Button startButton;
    private boolean isArrived;
    private RelativeLayout arLayout;
    private Button confirmButton;
    private ArrayList<PoiBean> poiList;
    private LinearLayout bottomContainer;
    private List<SAILS.g> sailsFloors;
    private MapToolHelper toolHelper;
    FrameLayout mapContainer;
    private TextView startNameText;
    private CameraSurfaceView cameraSurfaceView;
    private TextView targetNameText;
    private ImageView arImage;
    private int floorCount;
    /**
     * AR路径展示
     */
    private ArPathView arPathView;            // 绘制AR路径
    private boolean isFirstLocate;
    private ImageView closeButton;
    private List<ServiceItem> enabledItems;
    private TextView subtitleText;
    private List<ServiceItem> disabledItems;
    private boolean isLocating = false;
    private boolean canUseMap = true;
    private boolean hasFloorShown = false;
    private boolean canSpeakArrival = true;
    private boolean isFirstLoad = true;
    private boolean isCarMode = false;
    private boolean debugMode = false;
    private boolean autoFollow = true;
    private boolean isGroupShareMode = false;
    private int lastValue = 1;
    int currentMode = 0;
    private String resultKey = "result_select_my_location";
    private String currentFloorName = "";
    private String targetFloorName = "";
    private LinkedHashMap<Integer, MapTextItem> floorLocationMapItems = new LinkedHashMap<>(); // 按照楼层存储数据
    private boolean isLoaded = false;
    private String lastNotifiedName = null;
    private boolean isTargetHidden = false;
    // 判断是否要重绘多地图的图标
    private boolean needsRefresh = true;
    List<LocationRegionData> onlineRegions = new ArrayList<>();
    List<LocationRegionData> offlineRegions = new ArrayList<>();
    private int remainingTime = 0;
    private int countdownSeconds = 5;
    private List<String> floorNames = new ArrayList<>();

    private void setSheetVisible(boolean isShow) {
        // Does nothing until the sheet exists. Showing it hides the toolbar; hiding it also hides
        // the share button.
        if (bottomSheet3 == null) return;
        if (isShow) {
            bottomSheet3.show(mapContainer);
            toolbarLayout.setVisibility(View.INVISIBLE);
        } else {
            bottomSheet3.dismiss();
            shareButton.setVisibility(View.GONE);
            toolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 地图上绘制其他成员的位置标记和文字标注
     *
     */
    private void showRegionOverlays(List<LocationRegionData> dataList, int position) {

        // Members are drawn only in mode 0 or 1 with group sharing on; a null list draws nothing.
        if ((currentMode == 0 || currentMode == 1) && isGroupShareMode && dataList != null && dataList.size() >= 0) {

            // 清除
            mapOverlays.clear();
            // Both overlay lists are cleared first so that repeated calls do not stack duplicate
            // markers.
            activeOverlay.b();

            // A negative position redraws without moving the camera. Otherwise, if the member is
            // on another floor, the picker and the map both switch to that floor and the zoom is
            // reset before the map animates to the member.
            if (position >= 0) {
                LocationRegionData locationData = dataList.get(position);
                mapView.setMode(SAILSMapView.a0);
                if (!locationData.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    floorPicker.setSelectedItemPosition(findRegionIdByName(locationData.getFloorName()));
                    mapView.v0(locationData.getFloorName());
                    // The value is turned into a Float by concatenating it to a string and parsing
                    // it, which works whatever numeric type it returns.
                    Float aFloat = Float.parseFloat("" + o.A1());
                    mapView.getMapViewPosition().n(aFloat);
                }
                mapView.setAnimationMoveMapTo(new GeoPoint(locationData.getLatitude(), locationData.getLongitude()));
            }

            for (int i = 0; i < dataList.size(); i++) {
                LocationRegionData locationData = dataList.get(i);
                // A latitude or longitude of exactly 0 counts as having no position, and that
                // member gets no marker.
                if (locationData.getLatitude() == 0 || locationData.getLongitude() == 0) {
                    continue;
                }
                // 设置属性
                Drawable markerDrawable = getResources().getDrawable(R.drawable.ipsmap_loc_point_other);
                int fontColor = this.getResources().getColor(R.color.ipsmap_tvOrg1);
                // Active on the browsed floor keeps the default icon and colour. Active elsewhere
                // is translucent, inactive on the browsed floor uses the offline icon, and
                // inactive elsewhere uses the offline translucent icon.
                if (locationData.isActive() && !locationData.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    markerDrawable = getResources().getDrawable(R.drawable.ipsmap_loc_point_other_translucent);
                    fontColor = this.getResources().getColor(R.color.ipsmap_tvOrgTranslucent);
                } else if (!locationData.isActive() && locationData.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    markerDrawable = getResources().getDrawable(R.drawable.ipsmap_loc_point_other_offline);
                    fontColor = this.getResources().getColor(R.color.ipsmap_tvGrey3);
                } else if (!locationData.isActive() && !locationData.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    markerDrawable = getResources().getDrawable(R.drawable.ipsmap_loc_point_other_offline_translucent);
                    fontColor = this.getResources().getColor(R.color.ipsmap_tvGreyTranslucent);
                }

                // 设置属性
                GeoPoint geoPoint = new GeoPoint(locationData.getLatitude(), locationData.getLongitude());
                d.c(markerDrawable);
                d markerOverlay = new d(geoPoint, markerDrawable);

                // 创建 TextPaint 对象
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(DisplayUtils.dpToPx(activity, 12));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(fontColor);

                // 创建文本内容
                String text = locationData.getName();
                // Names longer than four characters are cut to three characters plus "...". For
                // example, "abcdef" becomes "abc...", while "abcd" stays whole.
                if (text.length() > 4) {
                    text = text.substring(0, 3) + "...";
                }

                // The floor is appended in every case, so "abcdef" on floor "2" reads
                // "abc...(2F)".
                text += ("(" + locationData.getFloorName() + "F)");

                GeoPoint geoPoint2 = new GeoPoint(locationData.getLatitude(), locationData.getLongitude());
                // 创建文字标注
                o labelOverlay = new o(geoPoint2, text + " -  -  -  -  -  -  -  ", textPaint, textPaint);

                // Each member adds two entries, the marker first and then its label.
                mapOverlays.add(markerOverlay);
                mapOverlays.add(labelOverlay);
            }
            // The locator is removed before it is added again, so repeated redraws never hold it
            // twice.
            if (mapView.getDynamicOverlays().contains(locatorOverlay)) {
                mapView.getDynamicOverlays().remove(locatorOverlay);
            }
            mapView.getDynamicOverlays().add(locatorOverlay);
        }
    }

    /**
     * When a center is known, the current center, zoom and rotation are captured before the floor
     * switch and re-applied after it, so the view stays put. Otherwise the default zoom and
     * rotation are used and the map moves to the saved position.
     */
    private void moveToFloor(String floorName) {
        GeoPoint center = mapView.getMapViewPosition().i();
        double zoom = getMapZoom();
        float rotationAngle = mapView.getRotationAngle();

        // A center with a zero latitude or longitude is treated the same as no center.
        if (center != null && center.latitude != 0 && center.longitude != 0) {
            mapView.v0(floorName);
            mapView.getMapViewPosition().n((float) zoom);
            mapView.setRotationAngle(rotationAngle);
            mapView.getMapViewPosition().l(center);
        } else {
            mapView.v0(floorName);
            Float aFloat = Float.parseFloat("" + o.A1());
            mapView.getMapViewPosition().n(aFloat);
            mapView.setAnimatingToRotationAngle((float) o.m1());
            moveMapToSavedPosition();
        }
    }

    /**
     * 根据楼层更新起点和终点的位置信息
     */
    private void refreshStartTargetOverlays() {
        // The start marker is drawn only when the start's floor is the browsed floor. The end
        // marker is drawn only when the end is on the browsed floor and not hidden. Old route
        // overlays and the highlight are removed before refreshFloorRoutes redraws them.
        mapOverlays.clear();
        // 起点
        String startFloorId = getRegionId(startPoint);
        if (startFloorId != null && startFloorId.equals(mapView.getCurrentBrowseFloorName())) {
            GeoPoint startGeoPoint = new GeoPoint(startPoint.b(), startPoint.c());
            Drawable startIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_start);
            d.d(startIcon);
            d startOverlay = new d(startGeoPoint, startIcon);
            mapOverlays.add(startOverlay);
        }
        // 终点
        if (endPoint != null && endPoint.e().equals(mapView.getCurrentBrowseFloorName()) && !isTargetHidden) {
            GeoPoint endGeoPoint = new GeoPoint(endPoint.b(), endPoint.c());
            Drawable endIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
            d.d(endIcon);
            d endOverlay = new d(endGeoPoint, endIcon);
            mapOverlays.add(endOverlay);
        }
        // 清除旧的 routes 图层
        destinationOverlays.clear();
        if (mapView.getDynamicOverlays().contains(highlightOverlay)) {
            mapView.getDynamicOverlays().remove(highlightOverlay);
        }
        refreshFloorRoutes();
        if (mapView.getDynamicOverlays().contains(locatorOverlay)) {
            mapView.getDynamicOverlays().remove(locatorOverlay);
        }
        mapView.getDynamicOverlays().add(locatorOverlay);
    }

    /**
     * 显示/隐藏路径面板
     */
    private void setTrackingPanelVisible(boolean isShow) {
        // Without a location the panel is always hidden, even when isShow is true.
        if (bottomSheet2 == null) return;
        if (!isLocationAvailable()) {
            bottomSheet2.hide();
            return;
        }
        if (isShow) {
            bottomSheet2.show();
        } else {
            bottomSheet2.hide();
        }
    }

    /**
     * 更新位置信息面板
     */
    private void updateLocationInfo() {
        // 初始化状态
        bottomBar.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        arrivalNameView.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        // The previous "you are here" marker and its overlay are removed first, so browsing your
        // own floor leaves none drawn.
        routeMarkers.clear();
        if (mapView.getDynamicOverlays().contains(routeOverlay)) {
            mapView.getDynamicOverlays().remove(routeOverlay);
        }

        // On the user's own floor the title shows the current location. On any other floor it
        // shows the browsed floor and, if a location exists and lastValue is not 0, a translucent
        // marker with a label at the user's position.
        if (sailsEngine.U().equals(currentFloorName2)) {
            titleText.setText(getString(R.string.ipsmap_location_now) + AppUtils.lookupValue(sailsEngine, sailsEngine.U()));
            eyeLocationButton.setBackground(activity.getResources().getDrawable(R.drawable.ipsmap_mylocation_black));
        } else {
            titleText.setText(getString(R.string.ipsmap_look_over) + "  " + AppUtils.lookupValue(sailsEngine, currentFloorName2));
            if (isLocationAvailable() && lastValue != 0) {
                Drawable userDrawable = getResources().getDrawable(R.drawable.ipsmap_loc_point_translucent);
                GeoPoint userPoint = new GeoPoint(sailsEngine.a0(), sailsEngine.c0());
                d.c(userDrawable);
                hitRegionShape = new d(userPoint, userDrawable);
                // 创建 TextPaint 对象
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                // The size is 30 raw pixels, unlike the 12 dp used for member labels.
                textPaint.setTextSize(30);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(0xFF888888);
                GeoPoint geoPoint2 = new GeoPoint(sailsEngine.a0(), sailsEngine.c0());
                String text = "  -  - \u4f60\u5728" + AppUtils.lookupValue(sailsEngine, sailsEngine.U());
                selectedBuilding = new o(geoPoint2, text, textPaint, textPaint);
                routeMarkers.add(hitRegionShape);
                routeMarkers.add(selectedBuilding);
                mapView.getDynamicOverlays().add(routeOverlay);
            }
            eyeLocationButton.setBackground(activity.getResources().getDrawable(R.drawable.ipsmap_eyes));
        }
        // The bar stays VISIBLE and only fades to alpha 0 over 4 seconds; the next call sets it
        // visible again, but the alpha animation starts again from 1.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(bottomBar, "alpha", 1f, 0f);
        objectAnimator.setDuration(4000);
        objectAnimator.start();
    }

    /**
     * 显示/隐藏路径面板
     *
     */
    private void setRouteInfoVisible(boolean isShow) {
        if (isShow) {
            routeHintPanel.show(mapContainer);
            targetInfoBar.show(mapContainer);
            String areaName = "";
            // The area name is prefixed only when the lookup returns a result. The lookup takes
            // the end point's coordinates as (c, b), the reverse of the GeoPoint order, the same
            // as in setPoiDetailVisible.
            if (endPoint != null && sailsEngine.Z(endPoint.c(), endPoint.b()) != null) {
                areaName = "" + sailsEngine.Z(endPoint.c(), endPoint.b()).b;
            }
            // With no end point the text is only the area name, which is then empty.
            String targetText = endPoint != null ? areaName + endPoint.d() + "  " + endPoint.g() : areaName;
            targetInfoBar.setText(targetText);
            toolbarLayout.setVisibility(View.INVISIBLE);
        } else {
            routeHintPanel.dismiss();
            targetInfoBar.dismiss();
            toolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示/隐藏导航信息面板
     */
    private void setNavigationInfoVisible(boolean isShow) {
        if (isShow) {
            // Entering navigation hides the AR views, releases the camera, closes the route info
            // panel and hides the toolbar before showing the navigation bars.
            arLayout.setVisibility(View.INVISIBLE);
            routeHintPanel.setBackgroundRes(R.drawable.ipsmap_border_top_green3);
            arSwitchButton.setVisibility(View.INVISIBLE);
            arCloseButton.setVisibility(View.INVISIBLE);
            CameraHelper.release();
            setRouteInfoVisible(false);
            toolbarLayout.setVisibility(View.INVISIBLE);
            navigationInfoBar.show(mapContainer);
            navigationControlBar.show();
            compassButton.setVisibility(View.GONE);
            // The distance and time shown are the values held when the panel opens; this method
            // does not update them afterwards.
            navigationInfoBar.setText(getString(R.string.ipsmap_distance) + remainingDistance + "\t" + getString(R.string.ipsmap_left_mile)
                    + AppUtils.formatRemaining(remainingTime));
        } else {
            navigationInfoBar.dismiss();
            navigationControlBar.dismiss();
            compassButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示/隐藏路线规划面板
     */
    private void setRoutePlanVisible(boolean isShow) {
        if (isShow) {
            // When the start is j.V and a location exists, the panel shows "my location" with the
            // floor from the engine. Otherwise it shows the start's area, if there is a start.
            if (startPoint == j.V && isLocationAvailable()) {
                routePlanPanel.setMyLocation(true);
                routePlanPanel.setStartTitle(getString(R.string.ipsmap_my_location));
                routePlanPanel.setStartSubtitle(AppUtils.lookupValue(sailsEngine, sailsEngine.U()));
            } else {
                routePlanPanel.setMyLocation(false);
                if (startPoint != null) {
                    routePlanPanel.setStartArea(startPoint);
                }
            }
            routePlanPanel.setStartName(getLocationName(startPoint));
            routePlanPanel.setTargetArea(endPoint);
            routePlanPanel.setTargetName(getLocationName(endPoint));
            routePlanPanel.show(mapContainer);
            leftActionButton.setVisibility(View.GONE);
            rightActionButton.setVisibility(View.GONE);
        } else {
            routePlanPanel.dismiss();
        }
    }

    private void closeTimer() {
        // Copied to a local so the null check and cancel act on the same Timer. Only refreshTimer
        // is cancelled; the other timers keep running.
        Timer timerToCancel = refreshTimer;
        if (timerToCancel != null) {
            timerToCancel.cancel();
        }
    }

    /**
     * 根据路径的前 10 个点刷新 AR 路径
     */
    private void updateArPath() {
        // Only the first 10 path points are used, and each is projected relative to the first
        // point, so the first point always maps to the origin of the AR path. A null or empty path
        // passes an empty list, which clears the drawn AR path.
        List pathPoints = routingManager.D();
        List<Point> screenPoints = new ArrayList<>();
        if (pathPoints != null && !pathPoints.isEmpty()) {
            // subList gives a view over the first 10 points; the path list itself is not
            // shortened.
            if (pathPoints.size() > 10) {
                pathPoints = pathPoints.subList(0, 10);
            }
            for (GeoPoint point : (List<GeoPoint>) pathPoints) {
                screenPoints.add(toScreenPoint(point, (GeoPoint) pathPoints.get(0)));
            }
            arPathView.setPath(screenPoints);
            return;
        }
        arPathView.setPath(screenPoints);
    }

    private void createGroup() {
        // A group cannot be created without a position; the user gets a toast instead.
        if (!isLocationAvailable()) {
            ToastUtils.show(R.string.ipsmap_no_position_cannot_create_group);
            return;
        }
        n.m(o.U());
    }

    /**
     * 重绘好友、起点和终点标记并刷新路线
     */
    final void refreshRouteOverlays() {
        // Nothing is redrawn unless both a start and an end exist.
        if (startPoint != null && endPoint != null) {
            mapOverlays.clear();
            sailsEngine.F();
            // The selected friend is drawn only when on the browsed floor.
            if (selectedLocationData != null && mapView.getCurrentBrowseFloorName().equals(selectedLocationData.getFloorName())) {
                GeoPoint friendGeoPoint = new GeoPoint(selectedLocationData.getLatitude(), selectedLocationData.getLongitude());
                Drawable friendIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_friend);
                d.d(friendIcon);
                mapOverlays.add(new d(friendGeoPoint, friendIcon));
            }
            // 起点
            if (getRegionId(startPoint) != null && getRegionId(startPoint).equals(mapView.getCurrentBrowseFloorName())) {
                GeoPoint startGeoPoint = new GeoPoint(startPoint.b(), startPoint.c());
                Drawable startIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_start);
                d.d(startIcon);
                d startOverlay = new d(startGeoPoint, startIcon);
                mapOverlays.add(startOverlay);
            }
            // 终点
            if ((getRegionId(startPoint) != null && endPoint.e().equals(getRegionId(startPoint))
                    || startPoint == j.V && endPoint.e().equals(sailsEngine.U())) && !isTargetHidden) {
                GeoPoint endGeoPoint = new GeoPoint(endPoint.b(), endPoint.c());
                Drawable endIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
                d.d(endIcon);
                d endOverlay = new d(endGeoPoint, endIcon);
                mapOverlays.add(endOverlay);
            }
            routingManager.L(10);
            routingManager.y();
            if (mapView.getDynamicOverlays().contains(locatorOverlay)) {
                mapView.getDynamicOverlays().remove(locatorOverlay);
            }
            mapView.getDynamicOverlays().add(locatorOverlay);
        }
    }

    /**
     * 生成一个未被占用的群组编号
     */
    private String createGroupId() {
        String groupId;
        // There is no attempt limit; the loop returns only once containsFloor rejects a candidate.
        for (groupId = AppUtils.randomId(); containsFloor(groupId); groupId = AppUtils.randomId()) {}
        return groupId;
    }

    private void setPoiDetailVisible(boolean isShow) {
        if (isShow) {
            // Requires endPoint to be non-null when showing.
            poiDetailCard.setTitle(endPoint.g());
            String prefix = getString(R.string.ipsmap_key_at);
            f area = sailsEngine.Z(endPoint.c(), endPoint.b());
            String address = (area != null ? prefix + area.b : prefix) + endPoint.d();
            poiDetailCard.setAddress(address);
            poiDetailCard.show(mapContainer);
        } else {
            poiDetailCard.dismiss();
        }
    }

    /**
     * 上传自己的位置并加入群组
     */
    private void saveGroupMember(String groupId, String userName, boolean isOwner) {
        // createWithoutData makes a pointer to the project by id without fetching it.
        ParseObject project = ParseObject.createWithoutData("MappingProject", o.U());
        ParseObject member = new GroupMember();
        String floor;
        // Without a location, the member is saved with floor "1" and no location field.
        if (isLocationAvailable()) {
            ParseGeoPoint location = new ParseGeoPoint(sailsEngine.a0(), sailsEngine.c0());
            floor = sailsEngine.U();
            member.put("location", location);
        } else {
            floor = "1";
        }
        member.put("floor", floor);
        member.put("deviceId", AppUtils.getDeviceId());
        member.put("userName", userName);
        member.put("groupId", groupId);
        member.put("project", project);
        member.put("owner", isOwner);
        // The save is asynchronous; GroupSaveCallback receives the owner flag and group id to
        // handle the result.
        member.saveInBackground(new GroupSaveCallback(this, isOwner, groupId));
    }

    private void setNavigationPanelVisible(boolean isShow) {
        // Does nothing until the panel exists.
        if (navigationPanel == null) return;
        if (isShow) {
            navigationPanel.show();
        } else {
            navigationPanel.hide();
        }
    }
}
