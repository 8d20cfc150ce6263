/*
 * Runs the indoor map screen. It loads a project record, downloads the building map into the SAILS
 * engine and then handles locating, route planning, spoken turn-by-turn guidance with an AR arrow,
 * group location sharing stored through Parse, and a parked-car record kept in preferences. The
 * integer currentMode holds the screen state, and refreshViewState applies it; most handlers set
 * currentMode, call refreshViewState and then animateCardTranslation to move the bottom controls.
 * Startup runs in a fixed order: initViews queries projects, onProjectsLoaded picks locationSource
 * and checks permissions, onPermissionsGranted builds the engine and starts the download, and
 * completion calls setupLoadedMap and startLocating. Timers post numbered messages to the static
 * TimerHandler, and map overlay groups are redrawn by clearing their lists and re-adding the group
 * to the map's dynamic overlays.
 */
package com.quarovia.ipsmap.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.adapter.RegionAdapter;
import com.quarovia.ipsmap.adapters.DownloadItemFactory;
import com.quarovia.ipsmap.base.BaseIpsMapActivity;
import com.quarovia.ipsmap.carcheck.CarCheckData;
import com.quarovia.ipsmap.common.SettingsStore;
import com.quarovia.ipsmap.data.model.ShareListener;
import com.quarovia.ipsmap.presenter.MappingPresenter;
import com.quarovia.ipsmap.presenter.view.PoiView;
import com.quarovia.ipsmap.service.NavStep;
import com.quarovia.ipsmap.service.RouteInstructor;
import com.quarovia.ipsmap.ui.utils.DrawableUtil;
import com.quarovia.ipsmap.ui.utils.StatusBarUtils;
import com.quarovia.ipsmap.ui.widget.BluetoothScanDialog;
import com.quarovia.ipsmap.ui.widget.BottomRegionSheet;
import com.quarovia.ipsmap.ui.widget.CompassVerifyPopup;
import com.quarovia.ipsmap.ui.widget.ConfirmCenterDialog;
import com.quarovia.ipsmap.ui.widget.ConfirmDialog;
import com.quarovia.ipsmap.ui.widget.FindCarDialog;
import com.quarovia.ipsmap.ui.widget.HintDialog;
import com.quarovia.ipsmap.ui.widget.LoadingDialog;
import com.quarovia.ipsmap.ui.widget.LocationShareDialog;
import com.quarovia.ipsmap.ui.widget.NameInputDialog;
import com.quarovia.ipsmap.ui.widget.NavControlPanel;
import com.quarovia.ipsmap.ui.widget.NavFinishBottomDialog;
import com.quarovia.ipsmap.ui.widget.NavFinishTopPopup;
import com.quarovia.ipsmap.ui.widget.NavPreBottomPopup;
import com.quarovia.ipsmap.ui.widget.NavTopDialog;
import com.quarovia.ipsmap.ui.widget.RegionDialog;
import com.quarovia.ipsmap.ui.widget.ShareDialog;
import com.quarovia.ipsmap.ui.widget.SimpleAlertDialog;
import com.quarovia.ipsmap.ui.widget.StopCarDialog;
import com.quarovia.ipsmap.ui.widget.WheelDialog;
import com.quarovia.ipsmap.ui.widget.ar.ArPathView;
import com.quarovia.ipsmap.ui.widget.ar.CameraHelper;
import com.quarovia.ipsmap.ui.widget.ar.CameraSurfaceView;
import com.quarovia.ipsmap.ui.widget.wheelview.WheelPicker;
import com.quarovia.location.mapdata.MapSdk;
import com.quarovia.location.remote.model.FeedbackRecord;
import com.quarovia.location.remote.model.LocationShareRecord;
import com.quarovia.location.remote.model.MappingProjectRecord;
import com.quarovia.location.remote.model.PoiRecord;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.LocationRegionStore;
import com.quarovia.location.ipsmap.model.bean.MapFileInfo;
import com.quarovia.location.ipsmap.model.bean.MapTextItem;
import com.quarovia.location.ipsmap.model.bean.NamedCountItem;
import com.quarovia.location.ipsmap.utils.AppNameUtils;
import com.quarovia.location.ipsmap.utils.AppPrefs;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.ipsmap.utils.DateUtils;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.quarovia.location.ipsmap.utils.JsonDataParser;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.google.gson.Gson;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.fenrovia.engine.Area;
import com.fenrovia.engine.OverlayLayer;
import com.fenrovia.engine.PositionCallback;
import com.fenrovia.engine.RoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.SampleSet;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.map.projection.MapProjection;
import com.fenrovia.engine.overlay.DrawableOverlay;
import com.fenrovia.engine.overlay.LabelOverlay;
import com.fenrovia.engine.overlay.Layer;
import com.fenrovia.engine.overlay.MapScale;
import com.fenrovia.engine.overlay.OverlayGroup;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 地图主界面 Activity
 */
public class IpsMapActivity extends BaseIpsMapActivity<MappingPresenter> implements View.OnClickListener, PoiView,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Intent extra key for a landmark id to open on start. setupLoadedMap reads the same key
     * through the literal string, and while it is present loadBuilding does not show the progress
     * bar for later progress reports.
     */
    private static final String EXTRA_REQUEST_TARGET_ID = "request_target_id";

    /**
     * Static so the static TimerTask subclasses can reach it without an activity reference.
     * initViews creates it with a weak reference to the activity, and onDestroy clears its queue
     * and sets it to null; every task checks for null before posting.
     */
    private static TimerHandler timerHandler;
    /**
     * Created in initSailsMap after permissions are granted and set back to null in onDestroy.
     * isLocationAvailable and several click handlers test it for null, so code that runs before
     * the map exists must do the same.
     */
    SAILS sailsEngine;              //地图与定位引擎
    private SAILSMapView mapView; // 定义sails地图view
    /**
     * Taken from mapView in setupRoutingLayers, so it stays null until the building map has
     * loaded. Search, transport and the RegionDialog route action check it before use; the
     * route-drawing paths assume it exists.
     */
    private RoutingManager locationService;
    /**
     * The map view's marker manager, assigned in setupRoutingLayers. setStartPoint and
     * setTargetPoint add items keyed by Area, and clearItems removes those start and target icons.
     */
    OverlayLayer activeOverlay;
    /**
     * Route start. It may hold RoutingManager.CURRENT_LOCATION, which every helper compares by
     * reference and resolves through the engine's live position and floor instead of the area's
     * own fields.
     */
    Area startPoint;
    /**
     * 结束区域
     */
    Area currentLocation;
    /**
     * Group for start, target, friend and search-result markers; mapOverlays is its live list.
     * Drawing methods remove the group from the dynamic overlays and add it again so the new list
     * contents appear and the group sits at the end of the list.
     */
    private OverlayGroup locatorOverlay;
    /**
     * Live list of locatorOverlay, assigned in setupRoutingLayers. Clearing it removes the drawn
     * markers, but the group still has to be re-added to the map to refresh.
     */
    List<Layer> mapOverlays;
    /**
     * Group shown only while browsing a floor other than the user's own; updateLocationInfo fills
     * routeMarkers with a translucent position dot and a label.
     */
    private OverlayGroup routeOverlay;
    private List<Layer> routeMarkers;
    /**
     * Group for floor-switch markers and their labels, built by refreshFloorRoutes into
     * destinationOverlays.
     */
    private OverlayGroup highlightOverlay;
    List<Layer> destinationOverlays;
    /**
     * Group for the parked-car icon. updateCarMarker and refreshFindCarState clear carOverlayItems
     * and add the group back only when the car belongs on the browsed floor.
     */
    private OverlayGroup carOverlay;
    private List<Layer> carOverlayItems;
    /**
     * The translucent position dot from updateLocationInfo. onMapClick tests taps against it to
     * call toggleMapMode.
     */
    private DrawableOverlay hitRegionShape;
    private LabelOverlay selectedBuilding;
    /**
     * Last floor-switch markers created by refreshFloorRoutes. The region click handler ignores
     * taps at their exact positions, so tapping these markers does not select the area underneath.
     */
    private DrawableOverlay mapMarker;
    private DrawableOverlay currentShape;
    /**
     * Markers parallel to buildingList by index. onMapClick only tests them when both lists have
     * the same size, and uses the matching step's source floor.
     */
    private ArrayList<DrawableOverlay> altRouteCandidates;
    /**
     * Markers parallel to floorList2 by index. A tap on one shows that step's destination floor.
     */
    private ArrayList<DrawableOverlay> lastMarkerShapes;//上次标记的marker集合
    private List<NavStep> buildingList;
    private List<NavStep> floorList2;
    /**
     * Simulated route points. adjustMapZoom fills it in simulation mode, and advanceTrackPoint
     * consumes it from the front, one point per poll tick.
     */
    private List<SAILS.RoutePoint> routeSteps;
    /**
     * Instruction builder for the current route. onRoutePlanned replaces it only when the route
     * has fewer than 10000 points, and the distance listener calls it on every fifth update while
     * navigating.
     */
    private RouteInstructor buildingInfoService; // 导航引导服务

    private RelativeLayout toolbarLayout;
    private RelativeLayout bottomLayout;
    private TextView titleText2;
    FrameLayout mapContainer;
    private CameraSurfaceView cameraSurface;
    private ImageView arArrow;
    /**
     * AR路径展示
     */
    private ArPathView arPathView;            // 绘制AR路径
    private ImageView cameraOpenButton;
    private ImageView cameraCloseButton;
    private RelativeLayout bottomLayout2;
    private ImageView backIcon;
    private ImageView headerIcon;
    private ImageView startSplashImage;
    private ImageView centerIcon;
    private ImageView compassButton;
    /**
     * Floor wheel. Its positions map to floor ids through floorLocationMap, so positions and ids
     * must be read through findRegionIdByName.
     */
    WheelPicker floorPicker;
    private ImageView searchButton;
    private LinearLayout bottomBar;
    private EditText searchInput;
    private TextView arrivalNameView;
    private TextView statusText;
    private ImageView shareButton;
    private LinearLayout floorLayout;
    private LinearLayout bottomContainer;
    private TextView titleText;
    private RelativeLayout headerLayout;
    private TextView scaleText;
    private ImageView eyeLocationButton;
    private ImageView arToggleIcon;
    /**
     * Download progress bar, shown only for progress reports that arrive after the map has
     * finished loading.
     */
    private ProgressBar progressBar;
    /**
     * Debug panel for replaying recorded signal samples; visible only when MapSdk.debugMode is
     * set.
     */
    private FrameLayout lsrContainer;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout setParamLayout;
    private TextView routeNameView;
    private TextView debugHelperText;
    private EditText param1Edit;
    private TextView otherText;
    private TextView exitDebugText;
    private SeekBar playProgressBar;
    private Button startButton;
    private Button confirmButton;
    private TextView usedTimeText;
    private ImageView findCarIcon;
    private ImageView findCarBadge;
    private TextView signalNotificationText;
    private TextView signalStrengthText;
    /**
     * Loading row for the signal banner. updateSignalStatus shows the weak-signal banner only
     * while this row is gone, and the first-fix logic shows it for ten seconds when no location
     * arrives.
     */
    private LinearLayout loadingLayout;
    /**
     * Signal banner container, hidden when the signal is strong or when the user closes it.
     */
    private RelativeLayout bottomPanel2;
    private ImageView closeSignalButton;

    /**
     * POI detail panel, shown in mode 1. Its first action plans a route and moves to mode 3, and
     * its second builds a share link.
     */
    private RegionDialog locationInfoPanel;
    /**
     * Search results sheet, created in onActivityResult when a search returns a list. It stays
     * null until then, which setNavigationPanelVisible checks.
     */
    private BottomRegionSheet cardPanel;
    /**
     * Route plan popup for mode 3. It holds the start and target text and the transport choice
     * buttons, and its height drives animateCardTranslation in that mode.
     */
    NavPreBottomPopup cardPanel2;
    /**
     * Top navigation panel. It shows the current step, the signal state and the elevator picture
     * while guiding.
     */
    private NavTopDialog floorSwitcher;
    private NavFinishTopPopup routeHintPanel;
    private NavFinishBottomDialog bottomSheet;//导航结束弹窗
    /**
     * Navigation control panel for modes 4 and 5. It holds the voice switch, the exit action, the
     * re-plan action and the resume countdown text.
     */
    private NavControlPanel countdownPanel;
    /**
     * Created once in the first-fix block when a share listener exists and routeMode is not 0. It
     * offers sharing the user's location and creating a group, and its height lifts the bottom
     * controls in mode 0.
     */
    private HintDialog hintDialog;
    /**
     * Group sharing sheet. Created on the first members result, and refreshViewState mode 0 drops
     * it so the next members result builds a new one.
     */
    private LocationShareDialog locationShareDialog;
    private ShareDialog sharePopup;
    private NameInputDialog searchPopup;
    CompassVerifyPopup cardController;
    SimpleAlertDialog arGuidePrompt;
    LoadingDialog locationDialog;
    private LoadingDialog loadingDialog;
    private BluetoothScanDialog bleRestartPanel;
    private FindCarDialog bottomPanel;
    private StopCarDialog updateDialog;
    private ConfirmCenterDialog routeDialog;
    private ConfirmCenterDialog carDialog;
    private RegionAdapter listAdapter;
    /**
     * Backing list for listAdapter in the debug panel. presenter.loadBuildingFloors is given this
     * same list to fill.
     */
    private ArrayList<MapFileInfo> locationList;
    //候选楼层
    private List<NamedCountItem> floorList;

    /**
     * Parked-car state. onPermissionsGranted creates it, and loadFindCarState replaces it from
     * preferences; it must be non-null before updateCarMarker, refreshFindCarState or the position
     * listener's 29-update check runs.
     */
    private CarCheckData carLocation;
    /**
     * This device's own share record, found by device id in showHotItems or showGenreItems. It is
     * cleared on a mode 0 reset, and the poll timer uploads through it.
     */
    private LocationShareRecord cloudRecord;
    /**
     * A selected friend. refreshRouteOverlays draws it, and while it is set the start and target
     * pickers in the route popup do nothing.
     */
    private LocationRegionData selectedLocationData;
    /**
     * Search results returned through onActivityResult, reordered in place by distance group.
     * Several methods index it by position, and currentFloorId holds the picked index.
     */
    ArrayList<LocationRegionData> regionList;
    /**
     * Other group members from the latest showHotItems call, excluding this device.
     */
    List<LocationRegionData> visibleRegions = new ArrayList<>();
    /**
     * The device's own entry at index 0, then visibleRegions. A position p greater than 0 from the
     * sharing sheet therefore maps to visibleRegions index p - 1.
     */
    List<LocationRegionData> nearbyRegions = new ArrayList<>();
    /**
     * Replaced by the synonym list in showSynonyms. createGroupId and containsFloor check new
     * codes against it.
     */
    private List<String> floorNames = new ArrayList<>();
    /**
     * Picker position to MapTextItem, where the text is the floor id and the note is the floor
     * name. setupFloorPicker fills it in reversed engine order.
     */
    private LinkedHashMap<Integer, MapTextItem> floorLocationMap = new LinkedHashMap<>(); // 按照楼层存储数据
    /**
     * Last status from the engine, replayed into updateSignalStatus when the ten-second loading
     * wait ends.
     */
    private SAILS.SignalStatus lastSignalStatus;

    /**
     * pollTimer posts message 0 for sharing uploads, countdownTimer message 1 for the resume
     * countdown, elapsedTimer counts navigation seconds, and delayTimer posts message 2 for
     * simulated stepping.
     */
    private Timer pollTimer, countdownTimer, elapsedTimer, delayTimer;
    private GuardedHandlerTask pollTask;
    /**
     * Fade of the scale header. It is built once in showScaleBar and its listener is replaced on
     * every call.
     */
    private ObjectAnimator arrowAnimator;
    private long lastUpdateTime;
    private long lastScaleTime;
    /**
     * Seconds counted in navigation, and the resume countdown, which restarts from 5.
     */
    private int elapsedSeconds = 0, countdownSeconds = 5;
    /**
     * Guidance source: 0 is simulation fed from routeSteps, 1 is real locating, and 2 is real
     * locating for a wifi project. applyLocatorMode turns it into an engine mode, and several
     * speech and arrival branches test for 0.
     */
    private int routeMode = 1;
    /**
     * Current screen mode; drives {@code refreshViewState()}.
     */
    int currentMode = 0;
    /**
     * Holds the last mode flags from the map's mode listener, not a floor. The zoom and move
     * listeners pass it back to showScaleBar.
     */
    private int lastFloor;
    /**
     * Remaining distance recorded while in mode 3 and shown in the mode 6 summary.
     */
    private int lastValue;
    /**
     * Remaining distance recorded in modes 4 and 5 and shown by setNavigationInfoVisible.
     */
    private int remainingDistance;
    /**
     * Counts remaining-distance callbacks so only every fifth one is handled.
     */
    private int updateCounter;
    /**
     * Counts position updates with a location. Every 29th one rechecks the parked-car icons.
     */
    private int statusTickCount;
    /**
     * Despite the name, the index into regionList of the last picked search result. highlightFloor
     * reads it back to place the target icon.
     */
    int currentFloorId;
    /**
     * Holds a zoom level, not an angle. It is reset to the project's navigation zoom and, in modes
     * 4 and 5, set to the current rounded zoom on each zoom change; the distance handler compares
     * it with the navigation zoom before auto-zooming.
     */
    private double defaultRotationAngle;
    /**
     * Formatted duration for the last distance seen in mode 3.
     */
    private String pendingKeyword;
    /**
     * Last zone name shown by showArrivalInfo. It is appended to the "you are here" text and
     * compared to decide whether to announce an arrival.
     */
    private String floorCode;
    private String browseFloorName;
    /**
     * Set by setStartPoint for RoutingManager.CURRENT_LOCATION to the floor label; used in the
     * mode 6 start text.
     */
    private String currentFloorName = "";
    /**
     * Despite the name, holds the current zone's name when the start is
     * RoutingManager.CURRENT_LOCATION. It is kept from the last time a zone existed.
     */
    private String targetFloorName = "";
    /**
     * Last zone name spoken, so the same arrival is not announced twice in a row.
     */
    private String lastNotifiedName = null;
    /**
     * Type extra of the last search result: "target", "start" or "result_select_my_location". The
     * last value also lets the first-fix block reset routeMode.
     */
    private String resultKey = "result_select_my_location";
    /**
     * True until one project list has been accepted. onProjectsLoaded sets it back to true when a
     * cached list lacks the map, so the server answer is still handled.
     */
    private boolean firstLoad = true;
    // CACHE_THEN_NETWORK answers first from the local cache (or with error 120), then from the server
    private boolean projectsCacheAnswered;
    // 判断是否要重绘多地图的图标
    private boolean needsRefresh = true;
    private boolean hasFloorShown = false;
    private boolean hasCompletedLoad = false;
    /**
     * Set true while a sharing group is shown and cleared on a mode 0 reset. Many branches read it
     * as "sharing is active": the car icon is hidden, search is blocked and back-press offers
     * leaving the group.
     */
    private boolean carDisabled = false;
    /**
     * True while routing to the parked car. Region clicks are refused, and arrival in real mode
     * clears the saved car.
     */
    private boolean isCarMode = false;
    private boolean isCarParkedHint;
    /** Whether voice guidance is on. */
    private boolean autoFollow = true;
    /**
     * Set false while a five-second delayed straight-step announcement is pending. It is set back
     * to true only when the delayed check passes.
     */
    private boolean canSpeakArrival = true;
    /**
     * When true, the target icon is left out of the redrawn start and target markers.
     */
    private boolean isTargetHidden = false;
    /**
     * Whether the engine was locating at the last onPause that ran its full path. onResume
     * restarts locating only when it is set.
     */
    private boolean isLocationLocked = false;
    /**
     * Read by timer message 3 so the engine is stopped only if the screen is still in the
     * background after the 30-second delay.
     */
    private boolean isResumed;
    /** Whether a route has been planned successfully. */
    private boolean isRouteSet = false;
    /**
     * Set before opening the search screen. onPause then skips its stop logic, and onResume clears
     * it instead of restarting locating.
     */
    private boolean isSelectingPoint = false;
    private boolean pointSelectionLocked = false;
    /** Whether the signal banner is visible. */
    private boolean isSignalBannerVisible = true;
    /**
     * Despite the name, tracks whether the debug signal player is playing. The start button
     * toggles it, and stop and loadMapData reset it.
     */
    private boolean arModeEnabled;
    /**
     * Set by updateRouteStats when the start and target floor numbers differ.
     */
    private boolean floorChanged;
    /**
     * Background of the debug panel saved before it is turned white, so the exit action can
     * restore it.
     */
    private int savedBackgroundColor;

    private void setSheetVisible(boolean isShow) {
        // Nothing happens before the sharing sheet exists. Hiding also hides the share button and
        // brings back the toolbar that showing had hidden.
        if (locationShareDialog == null) return;
        if (isShow) {
            locationShareDialog.show(mapContainer);
            toolbarLayout.setVisibility(View.INVISIBLE);
        } else {
            locationShareDialog.dismiss();
            shareButton.setVisibility(View.GONE);
            toolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 地图上绘制其他成员的位置标记和文字标注
     *
     */
    private void showRegionOverlays(List<LocationRegionData> dataList, int position) {

        // Draws only in modes 0 and 1 while sharing is active. It wipes every marker in
        // locatorOverlay and the marker manager, then draws one dot and one label per member with
        // non-zero coordinates; a position of 0 or more also moves the camera to that member.
        if ((currentMode == 0 || currentMode == 1) && carDisabled && dataList != null && dataList.size() >= 0) {

            // 清除
            mapOverlays.clear();
            activeOverlay.clearItems();

            // showHotItems passes -1, so a routine refresh redraws members without moving the
            // camera. The sheet passes a real index when the user picks someone.
            if (position >= 0) {
                LocationRegionData locationData = dataList.get(position);
                mapView.setMode(SAILSMapView.GENERAL);
                if (!locationData.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    // The picker and the map floor change only when the member is on another
                    // floor, and the navigation zoom is applied on that switch.
                    floorPicker.setSelectedItemPosition(findRegionIdByName(locationData.getFloorName()));
                    mapView.showFloor(locationData.getFloorName());
                    // Concatenating with the empty string turns the project's navigation zoom into
                    // text, which parseFloat reads back as the float the map expects.
                    Float aFloat = Float.parseFloat("" + locationSource.getNavigationZoom());
                    mapView.getMapViewPosition().setZoomLevel(aFloat);
                }
                mapView.setAnimationMoveMapTo(new GeoPoint(locationData.getLatitude(), locationData.getLongitude()));
            }

            for (int i = 0; i < dataList.size(); i++) {
                LocationRegionData locationData = dataList.get(i);
                // A member with either coordinate equal to zero has no position, so no marker is
                // drawn.
                if (locationData.getLatitude() == 0 || locationData.getLongitude() == 0) {
                    continue;
                }
                // 设置属性
                Drawable markerDrawable = getResources().getDrawable(R.drawable.ipsmap_loc_point_other);
                int fontColor = this.getResources().getColor(R.color.ipsmap_tvOrg1);
                // Four styles: online on the browsed floor keeps the default orange dot, online
                // elsewhere is translucent, offline here uses the offline dot, and offline
                // elsewhere uses the translucent offline dot.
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
                DrawableOverlay.centerOn(markerDrawable);
                DrawableOverlay markerOverlay = new DrawableOverlay(geoPoint, markerDrawable);

                // 创建 TextPaint 对象
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(DisplayUtils.dp2px(activity, 12));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(fontColor);

                // 创建文本内容
                String text = locationData.getName();
                // Names longer than four characters keep their first three and gain "..."; a
                // six-character name becomes three characters plus "...", while a four-character
                // name is kept whole. The floor is then appended as "(<floor>F)".
                if (text.length() > 4) {
                    text = text.substring(0, 3) + "...";
                }

                text += ("(" + locationData.getFloorName() + "F)");

                GeoPoint geoPoint2 = new GeoPoint(locationData.getLatitude(), locationData.getLongitude());
                // 创建文字标注
                LabelOverlay labelOverlay = new LabelOverlay(geoPoint2, text + " -  -  -  -  -  -  -  ", textPaint, textPaint);

                mapOverlays.add(markerOverlay);
                mapOverlays.add(labelOverlay);
            }
            // Removing the group before adding it keeps a single copy in the dynamic overlays and
            // moves it to the end of that list.
            if (mapView.getDynamicOverlays().contains(locatorOverlay)) {
                mapView.getDynamicOverlays().remove(locatorOverlay);
            }
            mapView.getDynamicOverlays().add(locatorOverlay);
        }
    }

    private void moveToFloor(String floorName) {
        // Captures the centre, the zoom rounded by getMapZoom and the rotation before switching,
        // so the view stays put after showFloor.
        GeoPoint center = mapView.getMapViewPosition().getCenter();
        double zoom = getMapZoom();
        float rotationAngle = mapView.getRotationAngle();

        // A null centre, or a zero in either coordinate, counts as no usable view. The project's
        // navigation zoom, its angle and its saved centre are used instead.
        if (center != null && center.latitude != 0 && center.longitude != 0) {
            mapView.showFloor(floorName);
            mapView.getMapViewPosition().setZoomLevel((float) zoom);
            mapView.setRotationAngle(rotationAngle);
            mapView.getMapViewPosition().setCenter(center);
        } else {
            mapView.showFloor(floorName);
            Float aFloat = Float.parseFloat("" + locationSource.getNavigationZoom());
            mapView.getMapViewPosition().setZoomLevel(aFloat);
            mapView.setAnimatingToRotationAngle((float) locationSource.getAngle());
            moveMapToSavedPosition();
        }
    }

    /**
     * 根据楼层更新起点和终点的位置信息
     */
    private void refreshStartTargetOverlays() {
        // Redraws the start and target icons for the browsed floor and then rebuilds the
        // floor-switch markers. The floor-change listener calls it 500 ms after a switch in modes
        // 3 to 5.
        mapOverlays.clear();
        // 起点
        String startFloorId = getRegionId(startPoint);
        // getRegionId resolves RoutingManager.CURRENT_LOCATION to the engine's current floor, so a
        // live start is drawn only when the user's floor is the one being browsed.
        if (startFloorId != null && startFloorId.equals(mapView.getCurrentBrowseFloorName())) {
            GeoPoint startGeoPoint = new GeoPoint(startPoint.getLatitude(), startPoint.getLongitude());
            Drawable startIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_start);
            DrawableOverlay.anchorBottom(startIcon);
            DrawableOverlay startOverlay = new DrawableOverlay(startGeoPoint, startIcon);
            mapOverlays.add(startOverlay);
        }
        // 终点
        if (currentLocation != null && currentLocation.getFloorId().equals(mapView.getCurrentBrowseFloorName()) && !isTargetHidden) {
            GeoPoint endGeoPoint = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
            Drawable endIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
            DrawableOverlay.anchorBottom(endIcon);
            DrawableOverlay endOverlay = new DrawableOverlay(endGeoPoint, endIcon);
            mapOverlays.add(endOverlay);
        }
        // 清除旧的 routes 图层
        destinationOverlays.clear();
        // The highlight group is taken off the map here. refreshFindCarState is not involved;
        // refreshFloorRoutes rebuilds the group and adds it back.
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
        // hintDialog is created lazily in the first-fix block, so this does nothing until then.
        // Without a location inside the map the panel is dismissed even when showing was
        // requested.
        if (hintDialog == null) return;
        if (!isLocationAvailable()) {
            hintDialog.dismiss();
            return;
        }
        if (isShow) {
            hintDialog.show();
        } else {
            hintDialog.dismiss();
        }
    }

    /**
     * 更新位置信息面板
     */
    private void updateLocationInfo() {
        // 初始化状态
        floorLayout.setVisibility(View.VISIBLE);
        // Resets the floor banner to its plain state: the floor row and the eye button row are
        // shown, and the zone and floor texts are hidden until showArrivalInfo fills them.
        bottomContainer.setVisibility(View.VISIBLE);
        arrivalNameView.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        // The translucent marker is dropped and its group removed first, so it only comes back
        // when the else branch below rebuilds it.
        routeMarkers.clear();
        if (mapView.getDynamicOverlays().contains(routeOverlay)) {
            mapView.getDynamicOverlays().remove(routeOverlay);
        }

        // On the user's own floor the title shows the current location. On any other floor it
        // shows the browsed floor and, if a location exists and routeMode is not 0, a translucent
        // marker with a label at the user's position.
        if (sailsEngine.getCurrentFloorName().equals(browseFloorName)) {
            // On the user's own floor the title shows the current location text and the floor
            // label, and the eye button shows the location icon.
            titleText.setText(getString(R.string.ipsmap_location_now) + AppUtils.lookupValue(sailsEngine, sailsEngine.getCurrentFloorName()));
            eyeLocationButton.setBackground(activity.getResources().getDrawable(R.drawable.ipsmap_mylocation_black));
        } else {
            titleText.setText(getString(R.string.ipsmap_look_over) + "  " + AppUtils.lookupValue(sailsEngine, browseFloorName));
            if (isLocationAvailable() && routeMode != 0) {
                Drawable userDrawable = getResources().getDrawable(R.drawable.ipsmap_loc_point_translucent);
                GeoPoint userPoint = new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude());
                DrawableOverlay.centerOn(userDrawable);
                hitRegionShape = new DrawableOverlay(userPoint, userDrawable);
                // 创建 TextPaint 对象
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                // This label uses a raw pixel size of 30, unlike the member labels, which convert
                // 12 dp.
                textPaint.setTextSize(30);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(0xFF888888);
                GeoPoint geoPoint2 = new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude());
                String text = "  -  - \u4f60\u5728" + AppUtils.lookupValue(sailsEngine, sailsEngine.getCurrentFloorName());
                selectedBuilding = new LabelOverlay(geoPoint2, text, textPaint, textPaint);
                routeMarkers.add(hitRegionShape);
                routeMarkers.add(selectedBuilding);
                mapView.getDynamicOverlays().add(routeOverlay);
            }
            eyeLocationButton.setBackground(activity.getResources().getDrawable(R.drawable.ipsmap_eyes));
        }
        // The banner fades to fully transparent over four seconds. showArrivalInfo starts the same
        // fade.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(floorLayout, "alpha", 1f, 0f);
        objectAnimator.setDuration(4000);
        objectAnimator.start();
    }

    /**
     * 显示/隐藏路径面板
     *
     */
    private void setRouteInfoVisible(boolean isShow) {
        if (isShow) {
            // Both the top step panel and the control panel are shown. The control panel's text is
            // built from the target's zone name, building name and display name, for example
            // "<zone><building>  <name>".
            floorSwitcher.show(mapContainer);
            countdownPanel.show(mapContainer);
            String areaName = "";
            // findZoneAt takes longitude first, then latitude. The zone is looked up twice so that
            // a missing zone leaves areaName as an empty string.
            if (currentLocation != null && sailsEngine.findZoneAt(currentLocation.getLongitude(), currentLocation.getLatitude()) != null) {
                areaName = "" + sailsEngine.findZoneAt(currentLocation.getLongitude(), currentLocation.getLatitude()).name;
            }
            String targetText = currentLocation != null ? areaName + currentLocation.getBuildingName() + "  " + currentLocation.getDisplayName() : areaName;
            countdownPanel.setText(targetText);
            toolbarLayout.setVisibility(View.INVISIBLE);
        } else {
            floorSwitcher.reset();
            countdownPanel.dismiss();
            toolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示/隐藏导航信息面板
     */
    private void setNavigationInfoVisible(boolean isShow) {
        if (isShow) {
            // Arrival view: the camera preview is released and hidden, the route panels are
            // closed, and the finish panels open. The summary line uses remainingDistance and
            // elapsedSeconds formatted as a duration.
            bottomLayout2.setVisibility(View.INVISIBLE);
            floorSwitcher.setBackgroundRes(R.drawable.ipsmap_border_top_green3);
            cameraOpenButton.setVisibility(View.INVISIBLE);
            cameraCloseButton.setVisibility(View.INVISIBLE);
            CameraHelper.releaseCamera();
            setRouteInfoVisible(false);
            toolbarLayout.setVisibility(View.INVISIBLE);
            routeHintPanel.show(mapContainer);
            bottomSheet.show();
            compassButton.setVisibility(View.GONE);
            routeHintPanel.setDistanceTime(getString(R.string.ipsmap_distance) + remainingDistance + "\t" + getString(R.string.ipsmap_left_mile)
                    + AppUtils.formatSeconds(elapsedSeconds));
        } else {
            // Hiding only resets the finish panels and brings the compass back; the toolbar and
            // camera buttons are left as they are.
            routeHintPanel.reset();
            bottomSheet.reset();
            compassButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示/隐藏路线规划面板
     */
    private void setRoutePlanVisible(boolean isShow) {
        if (isShow) {
            // When the start is RoutingManager.CURRENT_LOCATION and a location exists, the panel shows "my location" with the
            // floor from the engine. Otherwise it shows the start's area, if there is a start.
            if (startPoint == RoutingManager.CURRENT_LOCATION && isLocationAvailable()) {
                // Navigation is enabled only for a live start, since only that start can be
                // followed by real guidance.
                cardPanel2.setNavigationEnabled(true);
                cardPanel2.setStartName(getString(R.string.ipsmap_my_location));
                cardPanel2.setStartFloor(AppUtils.lookupValue(sailsEngine, sailsEngine.getCurrentFloorName()));
            } else {
                cardPanel2.setNavigationEnabled(false);
                if (startPoint != null) {
                    cardPanel2.setStartInfo(startPoint);
                }
            }
            // Building and target fields are always refreshed, so a null start simply gets an
            // empty building name.
            cardPanel2.setStartBuilding(getLocationName(startPoint));
            cardPanel2.setTargetInfo(currentLocation);
            cardPanel2.setTargetBuilding(getLocationName(currentLocation));
            cardPanel2.show(mapContainer);
            // The car icons are hidden while the route plan is shown.
            findCarIcon.setVisibility(View.GONE);
            findCarBadge.setVisibility(View.GONE);
        } else {
            cardPanel2.dismiss();
        }
    }

    private void closeTimer() {
        // Copied to a local so the null check and cancel act on the same Timer. Only countdownTimer
        // is cancelled; the other timers keep running.
        Timer timerToCancel = countdownTimer;
        if (timerToCancel != null) {
            timerToCancel.cancel();
        }
    }

    /**
     * 根据路径的前 10 个点刷新 AR 路径
     */
    private void updateArPath() {
        // Converts the first route points on the current floor into screen offsets for the AR
        // view, relative to the first point.
        List pathPoints = locationService.getFloorRoutePoints();
        List<Point> screenPoints = new ArrayList<>();
        if (pathPoints != null && !pathPoints.isEmpty()) {
            // Only the first ten points are used. A 25-point route yields offsets for points 0 to
            // 9, and point 0 always maps to (0, 0).
            if (pathPoints.size() > 10) {
                pathPoints = pathPoints.subList(0, 10);
            }
            for (GeoPoint point : (List<GeoPoint>) pathPoints) {
                screenPoints.add(projectedOffset(point, (GeoPoint) pathPoints.get(0)));
            }
            arPathView.setPoints(screenPoints);
            return;
        }
        // With no points an empty list is still passed, which clears any earlier AR path.
        arPathView.setPoints(screenPoints);
    }

    private void createGroup() {
        // A group needs the user's position, so without a location inside the map only a toast is
        // shown.
        if (!isLocationAvailable()) {
            ToastUtils.showShortRes(R.string.ipsmap_no_position_cannot_create_group);
            return;
        }
        presenter.loadOwnedGroups(locationSource.getObjectId());
    }

    /**
     * 重绘好友、起点和终点标记并刷新路线
     */
    final void refreshRouteOverlays() {
        // Does nothing unless both a start and a target exist. It clears the old markers and
        // engine route state, draws the friend, start and target icons, then re-plans with
        // transport mode 10; the result arrives in the route listener's onRoutePlanned.
        if (startPoint != null && currentLocation != null) {
            mapOverlays.clear();
            sailsEngine.clearRouteState();
            // The friend icon is drawn only when the selected friend is on the floor being
            // browsed.
            if (selectedLocationData != null && mapView.getCurrentBrowseFloorName().equals(selectedLocationData.getFloorName())) {
                GeoPoint friendGeoPoint = new GeoPoint(selectedLocationData.getLatitude(), selectedLocationData.getLongitude());
                Drawable friendIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_friend);
                DrawableOverlay.anchorBottom(friendIcon);
                mapOverlays.add(new DrawableOverlay(friendGeoPoint, friendIcon));
            }
            // 起点
            if (getRegionId(startPoint) != null && getRegionId(startPoint).equals(mapView.getCurrentBrowseFloorName())) {
                GeoPoint startGeoPoint = new GeoPoint(startPoint.getLatitude(), startPoint.getLongitude());
                Drawable startIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_start);
                DrawableOverlay.anchorBottom(startIcon);
                DrawableOverlay startOverlay = new DrawableOverlay(startGeoPoint, startIcon);
                mapOverlays.add(startOverlay);
            }
            // 终点
            if ((getRegionId(startPoint) != null && currentLocation.getFloorId().equals(getRegionId(startPoint))
                    || startPoint == RoutingManager.CURRENT_LOCATION && currentLocation.getFloorId().equals(sailsEngine.getCurrentFloorName())) && !isTargetHidden) {
                // Here the target icon is drawn when the target shares the start's floor, not the
                // browsed floor; the browsed floor is not checked.
                GeoPoint endGeoPoint = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                Drawable endIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
                DrawableOverlay.anchorBottom(endIcon);
                DrawableOverlay endOverlay = new DrawableOverlay(endGeoPoint, endIcon);
                mapOverlays.add(endOverlay);
            }
            // Mode 10 is the value updateRouteStats checks before it highlights a transport, so
            // each re-plan from here brings that highlight back.
            locationService.setRouteMode(10);
            locationService.planRoute();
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
        // Draws random codes until one is not in floorNames, which showSynonyms has just replaced
        // with the synonym list.
        String groupId;
        for (groupId = AppUtils.randomCode(); containsFloor(groupId); groupId = AppUtils.randomCode()) {}
        return groupId;
    }

    private void setPoiDetailVisible(boolean isShow) {
        // Builds the address as the at-prefix, then the zone name when a zone contains the target,
        // then the building name. Without a zone it is the prefix followed directly by the
        // building name.
        if (isShow) {
            // Requires currentLocation to be non-null when showing.
            locationInfoPanel.setRegionName(currentLocation.getDisplayName());
            String prefix = getString(R.string.ipsmap_key_at);
            Area area = sailsEngine.findZoneAt(currentLocation.getLongitude(), currentLocation.getLatitude());
            String address = (area != null ? prefix + area.name : prefix) + currentLocation.getBuildingName();
            locationInfoPanel.setFloorName(address);
            locationInfoPanel.show(mapContainer);
        } else {
            locationInfoPanel.dismiss();
        }
    }

    /**
     * 上传自己的位置并加入群组
     */
    private void saveGroupMember(String groupId, String userName, boolean isOwner) {
        // The member row links to the project by id without fetching it. Device id, user name,
        // group id and owner flag are stored with the floor.
        ParseObject project = ParseObject.createWithoutData("MappingProject", locationSource.getObjectId());
        ParseObject member = new LocationShareRecord();
        String floor;
        // Without a usable location the row gets floor "1" and no location field, so the member
        // appears without coordinates until an update uploads one.
        if (isLocationAvailable()) {
            ParseGeoPoint location = new ParseGeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude());
            floor = sailsEngine.getCurrentFloorName();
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
        // The save is asynchronous; RetryCallback receives the owner flag and group id to
        // handle the result.
        member.saveInBackground(new RetryCallback(this, isOwner, groupId));
    }

    private void setNavigationPanelVisible(boolean isShow) {
        // The results sheet exists only after a list search, so this does nothing before then.
        if (cardPanel == null) return;
        if (isShow) {
            cardPanel.expand();
        } else {
            cardPanel.collapse();
        }
    }

    private void clearRouteOverlay() {
        // Removes the parked-car marker and hides both car icons. Mode 2 and the start of sharing
        // call it so the car does not overlap the results or member markers.
        carOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(carOverlay)) {
            mapView.getDynamicOverlays().remove(carOverlay);
        }
        findCarBadge.setVisibility(View.GONE);
        findCarIcon.setVisibility(View.GONE);
        carOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(carOverlay)) {
            mapView.getDynamicOverlays().remove(carOverlay);
        }
    }

    /**
     * 按当前模式移动底部面板
     */
    private void animateCardTranslation() {
        // Moves the bottom controls up by an amount set by the mode so they clear the active
        // panel, animating over 300 ms from the current offset. For example, mode 1 lifts by 150
        // dp, which is 450 px at density 3; modes 5 and any other unlisted modes leave the
        // controls where they are.
        float currentTranslationY = bottomLayout.getTranslationY();
        float targetTranslationY;

        switch (currentMode) {
            case 1:
                targetTranslationY = -DisplayUtils.dp2px(activity, 150.0F);
                ObjectAnimator.ofFloat(bottomLayout, "translationY", currentTranslationY, targetTranslationY)
                        .setDuration(300).

                        start();
                break;
            case 4:
                targetTranslationY = -DisplayUtils.dp2px(activity, 120.0F);
                ObjectAnimator.ofFloat(bottomLayout, "translationY", currentTranslationY, targetTranslationY)
                        .setDuration(300).

                        start();
                break;
            case 2:
                // Mode 2 reads the results sheet's height, so cardPanel must exist before mode 2
                // is entered; onActivityResult creates it first.
                targetTranslationY = -cardPanel.getCurrentHeight();
                ObjectAnimator.ofFloat(bottomLayout, "translationY", currentTranslationY, targetTranslationY)
                        .setDuration(300).

                        start();
                break;
            case 6:
                targetTranslationY = 0;
                ObjectAnimator.ofFloat(bottomLayout, "translationY", currentTranslationY, targetTranslationY)
                        .setDuration(300).

                        start();
                break;
            case 3:
                targetTranslationY = -cardPanel2.getPopupHeight();
                ObjectAnimator.ofFloat(bottomLayout, "translationY", currentTranslationY, targetTranslationY)
                        .setDuration(300).start();
                break;
            case 0:
                targetTranslationY = 0;
                // In mode 0 the panel rests at zero unless hintDialog exists; then it is lifted
                // by that sheet's height.
                if (hintDialog != null) {
                    targetTranslationY += -hintDialog.getPanelHeight();
                }
                ObjectAnimator.ofFloat(bottomLayout, "translationY", currentTranslationY, targetTranslationY)
                        .setDuration(300).start();
                break;
            default:
                break;
        }

    }

    //开启或关闭定位，并在后台缓存所有区域
    private void startLocating() {
        // Acts as a toggle. If the engine is locating it hides the marker, stops and drops to the
        // general mode; otherwise it applies the project's switching thresholds and tuning, sets
        // the locator mode and starts locating.
        if (sailsEngine != null) {
            if (sailsEngine.isLocating()) {
                mapView.setLocatorMarkerVisible(false);
                mapView.invalidate();
                sailsEngine.stopLocating();
                mapView.setMode(SAILSMapView.GENERAL);
            } else {
                sailsEngine.setDeviceParams(locationSource.getInToOut(), locationSource.getOutToIn(), locationSource.getPowerThreshold());
                sailsEngine.applyTuning(true);
                //定位
                applyLocatorMode();
                sailsEngine.startLocating();
                // After locating starts, the engine gets a user point built from the project's GPS
                // offset latitude and longitude.
                sailsEngine.setUserPoint(new GeoPoint(locationSource.getGpsOffsetLat(), locationSource.getGpsOffsetLon()));
            }
        }
        // Zones from every floor are collected on a background thread and stored in
        // LocationRegionStore. This runs on both toggle paths.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<LocationRegionData> list = collectCarLocations();
                LocationRegionStore.getInstance().setRegions(list);
            }
        }).

                start();
    }

    private void showScaleBar(int flags) {

        // Shows the scale header and hides the logo bar and the back-to-position icon until the
        // fade ends.
        arToggleIcon.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        headerLayout.setVisibility(View.VISIBLE);
        // Scale value: the zoom is rounded to one decimal, 2 is raised to 22 minus it, the result
        // is cut to an int and then times 2.5. Zoom 19 gives 8 × 2.5 = 20.0, shown as "20", while
        // zoom 22 gives 2.5 and keeps its decimal.
        int zoom = (int) Math.pow(2, 22 - this.getMapZoom());
        double q = zoom * 2.5;
        String value = q + "";

        if (value.lastIndexOf(".0") != -1) {
            value = value.substring(0, value.lastIndexOf(".0")) + getString(R.string.ipsmap_mile);
        } else {
            value += getString(R.string.ipsmap_mile);
        }
        scaleText.setText(value);

        // The fade animator is created once and reused. Its listeners are cleared and added again
        // so the end handler uses the flags from this call.
        if (arrowAnimator == null) {
            arrowAnimator = ObjectAnimator
                    .ofFloat(headerLayout, "alpha", 1.0F, 0.0F)
                    .setDuration(2000);
        }
        arrowAnimator.removeAllListeners();
        arrowAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                arToggleIcon.setVisibility(View.INVISIBLE);

                // After the fade, the flags decide what returns. With the centre lock set, an
                // available location shows bottomBar and an unavailable one arToggleIcon. Without
                // it, an available location shows arToggleIcon and an unavailable one shows bottomBar.
                if ((flags & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK
                        && (flags & SAILSMapView.FOLLOW_PHONE_HEADING) == SAILSMapView.FOLLOW_PHONE_HEADING
                        && IpsMapActivity.this.isLocationAvailable()
                        ) {

                    if (IpsMapActivity.this.isLocationAvailable()) {
                        IpsMapActivity.this.bottomBar.setVisibility(View.VISIBLE);
                        IpsMapActivity.this.arToggleIcon.setVisibility(View.INVISIBLE);
                    } else {
                        IpsMapActivity.this.bottomBar.setVisibility(View.INVISIBLE);
                        IpsMapActivity.this.arToggleIcon.setVisibility(View.VISIBLE);
                    }
                } else if ((flags & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK) {
                    if (IpsMapActivity.this.isLocationAvailable()) {
                        IpsMapActivity.this.bottomBar.setVisibility(View.VISIBLE);
                        IpsMapActivity.this.arToggleIcon.setVisibility(View.INVISIBLE);
                    } else {
                        IpsMapActivity.this.bottomBar.setVisibility(View.INVISIBLE);
                        IpsMapActivity.this.arToggleIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (IpsMapActivity.this.isLocationAvailable()) {
                        IpsMapActivity.this.bottomBar.setVisibility(View.INVISIBLE);
                        IpsMapActivity.this.arToggleIcon.setVisibility(View.VISIBLE);
                    } else {
                        IpsMapActivity.this.bottomBar.setVisibility(View.VISIBLE);
                        IpsMapActivity.this.arToggleIcon.setVisibility(View.INVISIBLE);
                    }
                }


            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        this.lastScaleTime = System.currentTimeMillis();
        this.lastUpdateTime = 0L;
        if (this.lastScaleTime - this.lastUpdateTime > 2500L) {
            this.lastUpdateTime = this.lastScaleTime;
            arrowAnimator.start();
        } else {
            this.lastUpdateTime = this.lastScaleTime;
        }


    }

    /**
     * Exact, case-sensitive match over floorNames; an empty list never matches.
     */
    private boolean containsFloor(String floorName) {
        for (String floor : floorNames) {
            if (floor.equals(floorName)) {
                return true;
            }
        }
        return false;
    }

    private void selectLocation(LocationRegionData point, String flag, boolean isFromCompare) {
        // Turns the picked item into an Area, which needs the engine for its floor data. Shared
        // links and single search results both come through here.
        String regionName = point.getName();
        double longitude = point.getLongitude();
        double latitude = point.getLatitude();
        String floorName = point.getFloorName();
        Area area = new Area(regionName, longitude, latitude, floorName, sailsEngine);

        // currentLocation is what the panel shows as the target (see setTargetInfo below), so a
        // start may not equal it and a target may not equal startPoint. Latitude and longitude
        // are compared by exact double equality, so a point a tiny distance away passes.
        if (flag.equals("start") && currentLocation != null &&
                point.getLatitude() == currentLocation.getLatitude() && point.getLongitude() == currentLocation.getLongitude()) {
            ToastUtils.showShortRes(R.string.ipsmap_cannot_same_target);
            return;
        }
        if (flag.equals("target") && startPoint != null &&
                point.getLatitude() == startPoint.getLatitude() && point.getLongitude() == startPoint.getLongitude()) {
            ToastUtils.showShortRes(R.string.ipsmap_cannot_same_target);
            return;
        }

        // Picking a target replaces the target through showRouteResults, which clears the marker
        // manager. The start is then set again to redraw its icon, and the route popup gets the
        // new target text.
        if (flag.equals("target")) {
            List<Area> results = new ArrayList<>();
            results.add(area);
            showRouteResults(results, isFromCompare);

            if (startPoint != null) {
                setStartPoint(startPoint);
            }
            cardPanel2.setTargetInfo(currentLocation);
            cardPanel2.setTargetBuilding(getLocationName(currentLocation));

            // From browse or detail the screen moves to detail mode 1. In plan mode 3 it stays in
            // 3 and refreshes, which re-plans the route; other modes only update the markers.
            if (currentMode == 0 || currentMode == 1) {
                currentMode = 1;
                refreshViewState();
                animateCardTranslation();
            } else if (currentMode == 3) {
                currentMode = 3;
                refreshViewState();
                animateCardTranslation();
            }
        } else if (flag.equals("start")) {
            // Picking a start clears every marker first and then redraws through
            // refreshRouteOverlays. The picker follows the start's floor.
            mapOverlays.clear();
            activeOverlay.clearItems();
            this.setStartPoint(area);
            refreshRouteOverlays();
            floorPicker.setSelectedItemPosition(findRegionIdByName(getRegionId(startPoint)));
            cardPanel2.setStartFloor(getRegionDisplayName(startPoint));

            // Navigation is allowed only when the start's display name equals the my-location
            // text. A searched area with that name would enable it too.
            if (startPoint.getDisplayName().equals(getString(R.string.ipsmap_my_location))) {
                cardPanel2.setNavigationEnabled(true);
            } else {
                cardPanel2.setNavigationEnabled(false);
            }
            cardPanel2.setStartName(startPoint.getDisplayName());
            cardPanel2.setStartBuilding(getLocationName(startPoint));
        }
    }

    private void showCarLocationDialog(CarCheckData car) {
        // Builds the car dialog. Its first action routes to the saved car, and its second clears
        // the saved record through resetLocationQuery.
        bottomPanel = new FindCarDialog(activity, car, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car != null) {
                    List<Area> results = new ArrayList<>();
                    // A zero coordinate leaves the list empty, so showRouteResults only shows its
                    // not-found toast; the mode still switches to 3 and car mode turns on.
                    if (car.getLongitude() != 0 && car.getLatitude() != 0) {
                        Area area = new Area(
                                getString(R.string.ipsmap_car_location),
                                car.getLongitude(),
                                car.getLatitude(),
                                car.getFloor(),
                                sailsEngine
                        );
                        results.add(area);
                    } else {
                        DebugLog.debugArgs("ddd", "location == null");
                    }
                    isCarMode = true;
                    showRouteResults(results, false);
                    currentMode = 3;
                    refreshViewState();
                    animateCardTranslation();
                    bottomPanel.dismiss();
                }
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetLocationQuery();
            }
        });
    }

    //高亮显示点
    private void highlightFloor(String floor) {
        // Redraws the search markers for one floor when the picker changes in list mode 2. With no
        // results it returns at once.
        if (regionList == null || regionList.size() == 0) return;
        // Picker texts may carry an "F" suffix; removing it gives the bare floor name stored on
        // the results, so "2F" matches "2".
        if (floor.contains("F")) {
            floor = floor.replace("F", "");
        }
        if (mapOverlays != null) {
            mapOverlays.clear();
        }
        if (activeOverlay != null) {
            activeOverlay.clearItems();
        }
        for (int index = 0; index < regionList.size(); index++) {
            LocationRegionData point = regionList.get(index);
            if (point.getFloorName().equals(floor)) {
                GeoPoint geoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
                Drawable icon = getResources().getDrawable(R.drawable.ipsmap_loc_point_search);
                DrawableOverlay.anchorBottom(icon);
                DrawableOverlay overlay = new DrawableOverlay(geoPoint, icon);
                mapOverlays.add(overlay);
            }
        }
        // The picked result, whose index is stored in currentFloorId, also gets the target icon
        // when it lies on that floor.
        LocationRegionData targetPoint = regionList.get(currentFloorId);

        if (targetPoint != null && targetPoint.getFloorName().equals(floor)) {
            GeoPoint targetPos = new GeoPoint(targetPoint.getLatitude(), targetPoint.getLongitude());
            Drawable targetIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
            DrawableOverlay.anchorBottom(targetIcon);
            DrawableOverlay targetOverlay = new DrawableOverlay(targetPos, targetIcon);
            mapOverlays.add(targetOverlay);
        }
        if (mapView.getDynamicOverlays().contains(locatorOverlay)) {
            mapView.getDynamicOverlays().remove(locatorOverlay);
        }
        mapView.getDynamicOverlays().add(locatorOverlay);
    }

    /**
     * 收集所有楼层中可选的区域，没有时返回本地缓存的区域。
     */
    private ArrayList<LocationRegionData> collectCarLocations() {

        // Lists every selectable zone on every floor as LocationRegionData, skipping freedom,
        // boundary and lock zones. When nothing is found the list last stored in
        // LocationRegionStore is used, so the caller never gets the empty list.
        ArrayList<LocationRegionData> namedLocations = new ArrayList<LocationRegionData>();
        //获取地图所有楼层
        List floorCodes = sailsEngine.getFloorIds();
        if (floorCodes != null) {
            for (int index = 0; index < floorCodes.size(); index++) {
                String floorCode = (String) floorCodes.get(index);
                //获取楼层中所有区域
                List<Area> zones = sailsEngine.getZoneFeatures(floorCode);
                if (zones == null) continue;
                for (Area zone : zones) {
                    // The lookup passes longitude then latitude, the same order as getLocationName; when it
                    // finds nothing the name is an empty string, not null.
                    String mapName = (sailsEngine.findZoneAt(zone.getLongitude(), zone.getLatitude()) != null) ? sailsEngine.findZoneAt(zone.getLongitude(), zone.getLatitude()).name : "";

                    //跳过 freedom、boundary、lock 类型的区域
                    if (zone.alias != null && (zone.alias.equals("freedom") ||
                            zone.alias.equals("boundary") || zone.alias.equals("lock"))) {
                        continue;
                    }
                    LocationRegionData location = new LocationRegionData(
                            zone.getDisplayName(), mapName,
                            zone.getFloorId(), zone.alias, zone.number,
                            zone.getLongitude(), zone.getLatitude()
                    );
                    namedLocations.add(location);
                }
            }
        }
        if (namedLocations.size() == 0) {
            //从本地加载
            namedLocations = LocationRegionStore.getInstance().getRegions();
        }
        return namedLocations;
    }

    private void selectRegionPoint(int position, String flag, boolean isFromCompare) {

        // Picks the search result at a position in regionList. Its effect depends on the mode and
        // on isFromCompare.
        if (regionList == null || regionList.size() == 0) {
            return;
        }
        // The picked index is stored before the same-point checks below, so a rejected pick still
        // changes currentFloorId.
        currentFloorId = position;
        LocationRegionData targetPoint = regionList.get(position);

        if (flag.equals("start") && currentLocation != null &&
                targetPoint.getLatitude() == currentLocation.getLatitude() && targetPoint.getLongitude() == currentLocation.getLongitude()) {
            ToastUtils.showShortRes(R.string.ipsmap_cannot_same_target);
            return;
        }
        if (flag.equals("target") && startPoint != null &&
                targetPoint.getLatitude() == startPoint.getLatitude() && targetPoint.getLongitude() == startPoint.getLongitude()) {
            ToastUtils.showShortRes(R.string.ipsmap_cannot_same_target);
            return;
        }

        // From here there are three paths. Outside compare in modes 0, 1 or 2, or in mode 3 while
        // locationService.isNavigating() is false, only markers and camera change and the method returns. In
        // mode 3 with isNavigating() true the start or target is replaced in place. With isFromCompare the
        // pick is applied and the mode becomes 3. Modes 4 and 6 without isFromCompare change
        // nothing past setMode.
        mapView.setMode(SAILSMapView.GENERAL);

        if (!isFromCompare) {
            if (currentMode == 0 || currentMode == 1
                    || currentMode == 2 || (currentMode == 3
                    && !locationService.isNavigating())) {
                //当前层和选择的层不同,则切换显示选择的层
                if (!targetPoint.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    // When the pick is on another floor, the picker, the map floor and the
                    // navigation zoom change before the markers are drawn.
                    floorPicker.setSelectedItemPosition(findRegionIdByName(targetPoint.getFloorName()));
                    mapView.showFloor(targetPoint.getFloorName());
                    mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + locationSource.getNavigationZoom()));
                }

                if (mapOverlays != null) {
                    mapOverlays.clear();
                }
                if (activeOverlay != null) {
                    activeOverlay.clearItems();
                }

                // First every result on the browsed floor gets a search dot. Then the start is
                // added when picking a target, or the target when picking a start, if it is on
                // this floor and not at the picked spot; finally the picked result is drawn again
                // with the start or target icon.
                for (int index = 0; index < regionList.size(); index++) {
                    LocationRegionData point = regionList.get(index);
                    if (point.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                        GeoPoint geoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
                        Drawable icon = getResources().getDrawable(R.drawable.ipsmap_loc_point_search);
                        DrawableOverlay.anchorBottom(icon);
                        DrawableOverlay overlay = new DrawableOverlay(geoPoint, icon);
                        mapOverlays.add(overlay);
                    }
                }

                if (startPoint != null && startPoint.getFloorId() != null && startPoint.getFloorId().equals(mapView.getCurrentBrowseFloorName())) {
                    if (startPoint.getLatitude() != targetPoint.getLatitude() || startPoint.getLongitude() != targetPoint.getLongitude()) {
                        if (flag.equals("target")) {
                            GeoPoint startPos = new GeoPoint(startPoint.getLatitude(), startPoint.getLongitude());
                            Drawable startIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_start);
                            DrawableOverlay.anchorBottom(startIcon);
                            DrawableOverlay startOverlay = new DrawableOverlay(startPos, startIcon);
                            mapOverlays.add(startOverlay);
                        }
                    }
                }

                if (currentLocation != null && currentLocation.getFloorId() != null && currentLocation.getFloorId().equals(mapView.getCurrentBrowseFloorName())) {
                    if (currentLocation.getLatitude() != targetPoint.getLatitude() || currentLocation.getLongitude() != targetPoint.getLongitude()) {
                        if (flag.equals("start")) {
                            GeoPoint targetPos = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                            Drawable targetIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
                            DrawableOverlay.anchorBottom(targetIcon);
                            DrawableOverlay targetOverlay = new DrawableOverlay(targetPos, targetIcon);
                            mapOverlays.add(targetOverlay);
                        }
                    }
                }

                for (int index = 0; index < regionList.size(); index++) {
                    LocationRegionData point = regionList.get(index);
                    if (point.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                        GeoPoint geoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
                        if (index == currentFloorId && flag.equals("start")) {
                            Drawable icon = getResources().getDrawable(R.drawable.ipsmap_loc_point_start);
                            DrawableOverlay.anchorBottom(icon);
                            DrawableOverlay startOverlay = new DrawableOverlay(geoPoint, icon);
                            mapOverlays.add(startOverlay);
                        } else if (index == currentFloorId && flag.equals("target")) {
                            Drawable icon = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
                            DrawableOverlay.anchorBottom(icon);
                            DrawableOverlay startOverlay = new DrawableOverlay(geoPoint, icon);
                            mapOverlays.add(startOverlay);
                        }
                    }
                }

                if (mapView.getDynamicOverlays().contains(locatorOverlay)) {
                    mapView.getDynamicOverlays().remove(locatorOverlay);
                }
                mapView.getDynamicOverlays().add(locatorOverlay);

                // Only the camera moves to the pick. Start and target are not changed on this
                // path.
                mapView.setAnimationMoveMapTo(new GeoPoint(targetPoint.getLatitude(), targetPoint.getLongitude()));
                return;
            }
        }

        if (!isFromCompare && currentMode == 3 && locationService.isNavigating()) {
            String regionName = targetPoint.getName();
            double longitude = targetPoint.getLongitude();
            double latitude = targetPoint.getLatitude();
            String floorName = targetPoint.getFloorName();
            // During active routing in mode 3 the pick replaces the start or the target in place.
            // Picking a start re-plans through refreshRouteOverlays; picking a target re-plans and
            // then shows the target's floor.
            Area area = new Area(regionName, longitude, latitude, floorName, sailsEngine);
            if (flag.equals("start")) {
                mapOverlays.clear();
                activeOverlay.clearItems();
                this.setStartPoint(area);
                this.refreshRouteOverlays();
                floorPicker.setSelectedItemPosition(findRegionIdByName(getRegionId(startPoint)));
                cardPanel2.setStartFloor(getRegionDisplayName(startPoint));
                if (startPoint.getDisplayName().equals(getString(R.string.ipsmap_my_location))) {
                    cardPanel2.setNavigationEnabled(true);
                } else {
                    cardPanel2.setNavigationEnabled(false);
                }
                cardPanel2.setStartName(startPoint.getDisplayName());
                cardPanel2.setStartBuilding(getLocationName(startPoint));
            } else if (flag.equals("target")) {
                List<Area> zones = new ArrayList<>();
                zones.add(area);
                showRouteResults(zones, false);
                cardPanel2.setTargetInfo(currentLocation);
                cardPanel2.setTargetBuilding(getLocationName(currentLocation));

                floorPicker.setSelectedItemPosition(findRegionIdByName(currentLocation.getFloorId()));

                mapView.showFloor(currentLocation.getFloorId());
                // new Handler() binds to the calling thread's Looper, so this path must run on a
                // thread that has one. The map adjustments run 500 ms later.
                Handler handler = new Handler();

                handler.postDelayed(() -> {

                    mapView.setMode(SAILSMapView.GENERAL);
                    int mapHeightPx = DisplayUtils.getScreenHeight(activity)
                            - DisplayUtils.dp2px(activity, 240.0F);
                    mapView.zoomToPoints(locationService.getFloorRoutePoints(), mapHeightPx);
                    mapView.setRotationAngle((float) locationSource.getAngle());
                }, 500);
                // refreshRouteOverlays runs immediately, before the delayed block.
                refreshRouteOverlays();
            }
        } else if (isFromCompare) {
            String regionName = targetPoint.getName();
            double longitude = targetPoint.getLongitude();
            double latitude = targetPoint.getLatitude();
            String floorName = targetPoint.getFloorName();
            // The compare action applies the pick the same way, and picking a target also moves
            // the screen to plan mode 3 and lifts the controls.
            Area area = new Area(regionName, longitude, latitude, floorName, sailsEngine);
            if (flag.equals("start")) {
                mapOverlays.clear();
                activeOverlay.clearItems();
                this.setStartPoint(area);
                this.refreshRouteOverlays();
                floorPicker.setSelectedItemPosition(findRegionIdByName(getRegionId(startPoint)));
                cardPanel2.setStartFloor(getRegionDisplayName(startPoint));
                if (startPoint.getDisplayName().equals(getString(R.string.ipsmap_my_location))) {
                    cardPanel2.setNavigationEnabled(true);
                } else {
                    cardPanel2.setNavigationEnabled(false);
                }
                cardPanel2.setStartName(startPoint.getDisplayName());
                cardPanel2.setStartBuilding(getLocationName(startPoint));
            } else if (flag.equals("target")) {
                List<Area> zones = new ArrayList<>();
                zones.add(area);
                showRouteResults(zones, false);

                cardPanel2.setTargetInfo(currentLocation);
                cardPanel2.setTargetBuilding(getLocationName(currentLocation));

                currentMode = 3;
                refreshViewState();
                animateCardTranslation();
            }
        }

    }

    final String getLocationName(Area coords) {
        String name = "";
        if (coords != null) {
            // RoutingManager.CURRENT_LOCATION is matched by reference, not equals. For RoutingManager.CURRENT_LOCATION the name comes from the engine's
            // getLongitude() and getLatitude(), and only while a location is available; otherwise the result is "".
            // Null or unmatched points also give "".
            if (coords == RoutingManager.CURRENT_LOCATION && isLocationAvailable()) {
                Area startCur = sailsEngine.findZoneAt(sailsEngine.getLongitude(), sailsEngine.getLatitude());
                if (startCur != null) {
                    name = startCur.name;
                }
            } else if (coords != RoutingManager.CURRENT_LOCATION) {
                Area zone = sailsEngine.findZoneAt(coords.getLongitude(), coords.getLatitude());
                if (zone != null) {
                    name = zone.name;
                }
            }
        }
        return name;
    }

    private void prepareRouteView() {
        // Restarts the navigation clock at zero. ElapsedTimeTask adds one each second after a
        // one-second delay and stops itself in mode 6 or 0.
        elapsedSeconds = 0;
        elapsedTimer = new Timer();
        elapsedTimer.schedule(new ElapsedTimeTask(), 1000, 1000);
    }

    private void startRefreshTimer() {
        // Every five seconds, after five seconds, message 0 is posted. While sharing in modes 0, 1
        // or 3 the handler uploads this device's position and reloads the members; otherwise it
        // cancels this timer.
        pollTimer = new Timer();
        pollTask = new GuardedHandlerTask();
        pollTimer.schedule(pollTask, 5000, 5000);
    }

    private void startPolling() {
        // Any earlier stepping timer is cancelled first so only one feeds the simulation. Message
        // 2 is then posted every 100 ms.
        if (delayTimer != null) delayTimer.cancel();
        delayTimer = new Timer();
        delayTimer.schedule(new PollTask(), 100, 100);
    }

    private void startCountdown() {
        // Restarts the resume countdown used in mode 5. Ticks at 0.1 s, 1.1 s and so on show 5, 4,
        // 3, 2 and 1; the tick at about 5.1 s finds zero and returns to mode 4.
        closeTimer();
        countdownSeconds = 5;
        countdownTimer = new Timer();
        countdownTimer.schedule(new CountdownTask(), 100, 1000);
    }

    final int findRegionIdByName(String regionName) {
        // Returns the picker position whose stored floor id equals the given text. A null or
        // unknown name gives position 0, which is the last floor in the engine's order because the
        // lists were reversed.
        if (floorLocationMap == null) return 0;
        int result = 0;
        if (regionName == null) return result;
        Iterator<Integer> it = floorLocationMap.keySet().iterator();
        while (it.hasNext()) {
            int i = it.next();
            MapTextItem item = floorLocationMap.get(i);
            if (item != null && item.getText() != null && regionName.equals(item.getText())) {
                return i;
            }
        }
        return result;
    }

    final String getRegionDisplayName(Area areaArea) {
        if (areaArea == null) return null;
        // RoutingManager.CURRENT_LOCATION is compared by identity. For it the values come from the engine instead of the area
        // itself.
        if (areaArea == RoutingManager.CURRENT_LOCATION) {
            return AppUtils.lookupValue(sailsEngine, sailsEngine.getCurrentFloorName());
        } else {
            return areaArea.getBuildingName();
        }
    }

    final String getRegionId(Area areaArea) {
        // Floor id of an area. RoutingManager.CURRENT_LOCATION resolves to the engine's current
        // floor name, which the map compares with its browsed floor name.
        if (areaArea == null) return null;
        if (areaArea == RoutingManager.CURRENT_LOCATION) {
            return sailsEngine.getCurrentFloorName();
        } else {
            return areaArea.getFloorId();
        }
    }

    private int getFloorIndex(Area areaArea) {
        // A null area gives Integer.MAX_VALUE, which is unlikely to match a real floor number, so
        // a missing start counts as a floor change in updateRouteStats.
        if (areaArea == null) return Integer.MAX_VALUE;
        if (areaArea == RoutingManager.CURRENT_LOCATION) {
            return sailsEngine.getCurrentFloorId();
        } else {
            return areaArea.getFloorNumber();
        }
    }

    private StopCarDialog createUpdateDialog(LocationRegionData mLocationRegionData) {
        // The dialog opens with the given region name and the engine's current floor. Its confirm
        // action saves the car at the nearest region when a location exists, and its second action
        // does nothing.
        updateDialog = new StopCarDialog(activity, mLocationRegionData.getName(), sailsEngine.getCurrentFloorName(), "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = isLocationAvailable();
                if (success) {
                    LocationRegionData regionData = getNearRegionData();
                    navigateToCar(regionData);
                } else {
                    ToastUtils.showShort(getString(R.string.ipsmap_update_car_error));
                }

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return updateDialog;
    }

    private double getMapZoom() {
        // Rounds the zoom to one decimal with US symbols, so the result parses back as a double
        // whatever the device locale; 18.46 becomes 18.5. The code compares zoom levels with ==
        // against navigation zoom values, and those checks rely on this rounding.
        float mapzoom = mapView.getMapViewPosition().getZoomLevel();
        DecimalFormat df = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US));
        double stringmapzoom = Double.valueOf(df.format(mapzoom));
        return stringmapzoom;
    }

    private void adjustMapZoom() {
        // Locating is started even if it is already running. In simulation the interpolated route
        // is built, the engine is placed at its first point, and 100 ms stepping starts.
        sailsEngine.startLocating();
        if (routeMode == 0)
            routeSteps = buildingInfoService.interpolateRoute(sailsEngine);
        if (routeSteps != null && routeMode == 0) {
            if (routeSteps.size() > 0) {
                SAILS.RoutePoint p = routeSteps.get(0);
                sailsEngine.setActiveFloor("" + p.floorNumber);
                sailsEngine.setSimLongitude(p.longitude);
                sailsEngine.setSimLatitude(p.latitude);
                startPolling();
            }
        }

        // With no current zone the target zoom is one level below locationSource.getNavigationZoom(), otherwise it is locationSource.getNavigationZoom(). The
        // target is applied only when isNavigationMode() holds and the rounded zoom differs, so an already
        // matching zoom is not re-animated.
        if (sailsEngine.getCurrentZone() == null && mapView.isNavigationMode() && getMapZoom() != locationSource.getNavigationZoom() - 1.0) {
            mapView.clearAnimation();
            mapView.setAnimationToZoom(Float.parseFloat("" + (locationSource.getNavigationZoom() - 1.0)));
        } else {
            if (sailsEngine.getCurrentZone() != null && mapView.isNavigationMode() && getMapZoom() != locationSource.getNavigationZoom()) {
                mapView.clearAnimation();
                mapView.setAnimationToZoom(Float.parseFloat("" + locationSource.getNavigationZoom()));
            }
        }
    }

    private void updateSignalStatus(SAILS.SignalStatus signalStatus) {
        // Strong signal hides the banner; weak signal and in-map GPS show the weak text, while
        // out-of-map GPS and unavailable show the no-signal text. The last four only act while the
        // loading row is hidden, and once the user closes the banner nothing changes.
        if (isSignalBannerVisible) {
            if (signalStatus == SAILS.SignalStatus.STRONG_BEACON_SIGNAL) {
                bottomPanel2.setVisibility(View.GONE);
                signalStrengthText.setText(R.string.ipsmap_signal_weak);

            } else if (signalStatus == SAILS.SignalStatus.WEAK_BEACON_SIGNAL && loadingLayout.getVisibility() == View.GONE) {
                bottomPanel2.setVisibility(View.VISIBLE);
                signalStrengthText.setText(R.string.ipsmap_signal_weak);
            } else if (signalStatus == SAILS.SignalStatus.NO_BEACON_GPS_IN_MAP && loadingLayout.getVisibility() == View.GONE) {
                bottomPanel2.setVisibility(View.VISIBLE);
                signalStrengthText.setText(R.string.ipsmap_signal_weak);
            } else if (signalStatus == SAILS.SignalStatus.NO_BEACON_GPS_OUT_MAP && loadingLayout.getVisibility() == View.GONE) {
                bottomPanel2.setVisibility(View.VISIBLE);
                signalStrengthText.setText(R.string.ipsmap_signal_no);
            } else if (signalStatus == SAILS.SignalStatus.STATUS_UNAVAILABLE && loadingLayout.getVisibility() == View.GONE) {
                bottomPanel2.setVisibility(View.VISIBLE);
                signalStrengthText.setText(R.string.ipsmap_signal_no);
            }
        }
    }

    /**
     * Returns the first area from getNearbyZones() whose alias is null or not one of the excluded types. The name
     * and floor come from the area, and the coordinates come from the engine.
     */
    private LocationRegionData getNearRegionData() {
        // Used to save the car position. The name and floor come from the first usable nearby
        // zone, and the coordinates from the engine.
        LocationRegionData data = new LocationRegionData();
        List<Area> mAreas = sailsEngine.getNearbyZones();
        for (int i = 0; i < mAreas.size(); i++) {
            Area area = mAreas.get(i);
            if (area.alias != null) {
                if (!area.alias.equals("parking") && !area.alias.equals("parking") &&
                        !area.alias.equals("freedom") && !area.alias.equals("boundary") && !area.alias.equals("lock")) {
                    DebugLog.debugArgs("ssss", getString(R.string.ipsmap_near_regsion) + area.rawName + area.name);
                    data.setName(area.name);
                    data.setFloorName(area.getFloorId());
                    data.setLatitude(sailsEngine.getLatitude());
                    data.setLongitude(sailsEngine.getLongitude());
                    return data;
                }
            } else {
                DebugLog.debugArgs("ssss", getString(R.string.ipsmap_near_regsion) + area.rawName + area.name);
                data.setName(area.name);
                data.setFloorName(area.getFloorId());
                data.setLatitude(sailsEngine.getLatitude());
                data.setLongitude(sailsEngine.getLongitude());
                return data;
            }
        }

        // Nothing found near the location: fall back to the regions of the current floor
        if (TextUtils.isEmpty(data.getFloorName())) {
            return getCurrentRegionData();
        }

        return data;

    }

    private LocationRegionData getCurrentRegionData() {
        LocationRegionData data = new LocationRegionData();

        // Sorts the current floor's zones by distance and returns the first that is not parking,
        // freedom, boundary or lock, with the engine's coordinates. If none qualifies, the empty
        // object is returned.
        List<Area> mAreas = sailsEngine.getZoneFeatures(sailsEngine.getCurrentFloorName());
        List<Area> areas = sailsEngine.sortZonesByDistance(mAreas);
        for (int i = 0; i < areas.size(); i++) {
            Area area = areas.get(i);
            if (area.alias != null) {
                if (!area.alias.equals("parking") && !area.alias.equals("freedom") && !area.alias.equals("boundary") && !area.alias.equals("lock")) {
                    DebugLog.debugArgs("ssss", getString(R.string.ipsmap_near_regsion) + area.rawName + area.name);
                    data.setName(area.name);
                    data.setFloorName(area.getFloorId());
                    data.setLatitude(sailsEngine.getLatitude());
                    data.setLongitude(sailsEngine.getLongitude());
                    return data;
                }
            } else {
                DebugLog.debugArgs("ssss", getString(R.string.ipsmap_near_regsion) + area.rawName + area.name);
                data.setName(area.name);
                data.setFloorName(area.getFloorId());
                data.setLatitude(sailsEngine.getLatitude());
                data.setLongitude(sailsEngine.getLongitude());
                return data;
            }

        }
        return data;
    }

    private void uploadRegionRecord(LocationRegionData data) {
        // Writes the parked-car record to local preferences only. It is marked as stopped and not
        // finished, so the next loadFindCarState shows the find-car icon and draws the car marker.
        CarCheckData mCarLocate = new CarCheckData();
        mCarLocate.setProject(locationSource.getObjectId());
        mCarLocate.setRegionName(data.getName());
        mCarLocate.setFloor(sailsEngine.getCurrentFloorName());
        mCarLocate.setIsFinish(false);
        mCarLocate.setHasStop(true);
        mCarLocate.setCreateAt(new Date());
        mCarLocate.setUpdatedAt(new Date());
        // The name above has already been read from data before this check, so the null path here
        // is reached only after that read.
        if (data != null) {
            mCarLocate.setLatitude(data.getLatitude());
            mCarLocate.setLongitude(data.getLongitude());
        } else {
            ToastUtils.showShort(getString(R.string.ipsmap_open_fial));
        }
        Gson mGson = new Gson();
        // The record is stored as JSON through AppPrefs together with locationSource.getObjectId().
        String json = mGson.toJson(mCarLocate);
        // loadFindCarState reads the record back by the same project id, and resetLocationQuery
        // clears it by writing an empty string.
        AppPrefs.putPrefString(activity, json, locationSource.getObjectId());
    }

    private void submitRegionUpdate(LocationRegionData data) {
        // Creates a new stop-car dialog, saves the record, fills the dialog with the current
        // floor, region and stop time, refreshes the car state, and then shows the dialog.
        createUpdateDialog(data);
        uploadRegionRecord(data);
        updateDialog.updateFloor(sailsEngine.getCurrentFloorName());
        updateDialog.updateRegion(data.getName());
        updateDialog.updateStopTime();
        updateDialog.updateTitle(getString(R.string.ipsmap_update_sucess));
        loadFindCarState();
        updateDialog.show();
    }

    private void setupRoutingLayers() {
        locationService = mapView.getRoutingManager();

        // 路线样式
        locationService.getRoutePaint().setColor(-11955998);
        locationService.getRoutePaint().setStyle(Paint.Style.STROKE);
        locationService.getRoutePaint().setAlpha(255);
        locationService.getRoutePaint().setStrokeWidth(MapScale.scale * 8.0F);
        locationService.getRoutePaint().setStrokeJoin(Paint.Join.ROUND);
        locationService.getRoutePaint().setStrokeCap(Paint.Cap.ROUND);
        locationService.getRoutePaint().setFilterBitmap(true);
        locationService.getRoutePaint().setAntiAlias(true);

        // 路线边框样式
        locationService.getBorderPaint().setColor(16777215);
        locationService.getBorderPaint().setStyle(Paint.Style.STROKE);
        locationService.getBorderPaint().setAlpha(200);
        locationService.getBorderPaint().setStrokeWidth(MapScale.scale * 13.0F);
        locationService.getBorderPaint().setStrokeJoin(Paint.Join.ROUND);
        locationService.getBorderPaint().setStrokeCap(Paint.Cap.ROUND);
        locationService.getBorderPaint().setFilterBitmap(true);
        locationService.getBorderPaint().setAntiAlias(true);

        // Sets the default transport mode and turns on route smoothing.
        int stepCount = 10;
        locationService.setRouteMode(stepCount);
        locationService.setSmoothing(true);
        // The marker manager and locatorOverlay are first created here. Drawing methods that use
        // mapOverlays or activeOverlay therefore need the map to have loaded first.
        activeOverlay = mapView.getMarkerManager();
        locatorOverlay = new OverlayGroup();
        mapOverlays = locatorOverlay.getOverlays();
        locationService.setRouteListener(new RoutingManager.RouteListener() {
            @Override
            public void onArrived(Area area) {//到达终点
                // Both branches end guidance in mode 6 when the user is on the target floor while
                // navigating; only the spoken phrase differs between real and simulated modes.
                if (routeMode != 0 && sailsEngine.getCurrentFloorId() == currentLocation.getFloorNumber() && (currentMode == 4 || currentMode == 5)) {
                    if (autoFollow)
                        settingsStore.speak(MapSdk.appContext.getString(R.string.ipsmap_nav_reach_real), true);
                    currentMode = 6;
                    refreshViewState();
                }
                if (routeMode == 0 && sailsEngine.getCurrentFloorId() == currentLocation.getFloorNumber() && (currentMode == 4 || currentMode == 5)) {
                    if (autoFollow)
                        settingsStore.speak(MapSdk.appContext.getString(R.string.ipsmap_nav_reach), true);
                    currentMode = 6;
                    refreshViewState();
                }
            }

            @Override
            public void onRoutePlanned() {
                // Marks the route as usable for the navigation buttons. The follow-up work is
                // posted to a Handler on the current thread's looper, after 100 ms and after 500
                // ms.
                isRouteSet = true;
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    // A re-plan while guiding returns the screen to mode 4. In plan mode the map
                    // fits the route on the current floor above a 240 dp bottom area, then updates
                    // the transport stats and the instructor.
                    if (currentMode == 4 || currentMode == 5) {
                        currentMode = 4;
                        refreshViewState();
                    } else if (currentMode == 3) {
                        mapView.setMode(SAILSMapView.GENERAL);
                        int heightPixels = DisplayUtils.getScreenHeight(activity) - DisplayUtils.dp2px(activity, 240.0F);
                        mapView.zoomToPoints(locationService.getFloorRoutePoints(), heightPixels);
                        updateRouteStats();

                        if (cardPanel2.isShowing()) {
                            animateCardTranslation();
                        }
                        // The old instructor is cleared first. If buildingInfoService is null, the cleared
                        // instance stays in place.
                        if (buildingInfoService != null) {
                            buildingInfoService.clear();
                        }
                        List<SAILS.RoutePoint> routeNodes = locationService.getRoutePoints();
                        if (routeNodes == null) {
                            return;
                        }
                        // Routes with 10000 or more points are rejected with a location error and
                        // the screen resets to mode 0; the instructor stays cleared.
                        if (routeNodes.size() < 10000) {
                            buildingInfoService = new RouteInstructor(sailsEngine, routeNodes);
                        } else {
                            ToastUtils.showShort(getString(R.string.ipsmap_location_error));
                            currentMode = 0;
                            refreshViewState();
                        }
                    }
                }, 100L);
                // After 500 ms, and only if the screen has not returned to mode 0, the
                // floor-switch markers are rebuilt for the new route.
                handler.postDelayed(() -> {
                    if (currentMode != 0) {
                        refreshFloorRoutes();
                    }
                }, 500L);
            }

            @Override
            public void onOffRoute() {//重新规划路线
                // Off-route only triggers a re-plan and a spoken notice in real guidance;
                // simulation ignores it.
                if (routeMode != 0) {
                    locationService.planRoute();
                    String message = getString(R.string.ipsmap_rerange);
                    ToastUtils.showShort(message);
                    if (autoFollow) {
                        settingsStore.speak(message, true);
                    }
                }
            }

            @Override
            public void onRouteCleared() {
                isRouteSet = false;
            }

            @Override
            public void onRemainingDistanceChanged(int distance) {//剩余路程发生改变时，每5次处理一次
                // Only every fifth report is handled: reports 1 to 4 return early, the 5th resets
                // the counter and goes on.
                if (++updateCounter < 5) return;
                updateCounter = 0;
                if (currentMode == 3) {
                    // In plan mode only the distance and its formatted duration are stored, for
                    // the later summary.
                    lastValue = distance;
                    pendingKeyword = AppUtils.formatDuration(distance);
                } else if (currentMode == 4 || currentMode == 5) {
                    remainingDistance = distance;
                    // The distance is stored before this check, but larger values skip the
                    // guidance updates below.
                    if (distance > 10000) {
                        return;
                    }
                    if (currentMode == 4)
                        //剩余距离以及预计所需时间
                        countdownPanel.setTimedHint(getString(R.string.ipsmap_left) + "\t" + distance + "\t" + getString(R.string.ipsmap_need_time) + AppUtils.formatDuration(distance));
                    String title = "";
                    if (sailsEngine.getCurrentZone() != null) {
                        title = title + sailsEngine.getCurrentZone().name + AppUtils.lookupValue(sailsEngine, sailsEngine.getCurrentFloorName());
                    } else {
                        title = title + AppUtils.lookupValue(sailsEngine, sailsEngine.getCurrentFloorName());
                    }
                    countdownPanel.setStatusHint(title);//当前楼层数据

                    // The instructor gets the current position, with its floor number, to pick the
                    // next step for this spot.
                    SAILS.RoutePoint current = new SAILS.RoutePoint(sailsEngine.getLongitude(), sailsEngine.getLatitude());
                    current.floorNumber = sailsEngine.getCurrentFloorId();

                    //计算当前步骤中应发布的指令
                    NavStep step = buildingInfoService.nextInstruction(current, sailsEngine, locationService.getRoutePoints(), activity, routeMode, (distance1, bearing1, angle) -> {
                        // Updates the AR view only while it is on screen. The path is redrawn, the
                        // arrow turns by the negative bearing, and its colour is picked from the
                        // turn angle.
                        if (!arPathView.isShown()) {
                            return;
                        }
                        updateArPath();
                        arPathView.setPathBear((float) -bearing1);//设置箭头指向
                        arPathView.invalidate();
                        // Angles under 20 or over 340 degrees count as straight (green), 20 to 90
                        // or 270 to 340 as a turn (yellow), and between 90 and 270 as a U-turn
                        // (red). For example, 45 gives yellow, while exactly 90 or 270 keeps the
                        // last colour.
                        if ((Math.abs(angle) >= 0.0 && Math.abs(angle) < 20.0) || (Math.abs(angle) > 340.0 && Math.abs(angle) <= 360.0)) {//直行
                            arArrow.setImageResource(R.drawable.ic_arrow_green);
                        } else if ((Math.abs(angle) >= 20.0 && Math.abs(angle) < 90.0) || (Math.abs(angle) > 270.0 && Math.abs(angle) <= 340.0)) {//左拐或者右拐
                            arArrow.setImageResource(R.drawable.ic_arrow_yellow);
                        } else if (Math.abs(angle) > 90.0 && Math.abs(angle) < 270.0) {//掉头
                            arArrow.setImageResource(R.drawable.ic_arrow_red);
                        }
                    });

                    // With no current zone, zooming out to max-1 waits 500ms and rechecks the same
                    // conditions before animating. With a current zone, it zooms to max at once.
                    if (sailsEngine.getCurrentZone() == null && mapView.isNavigationMode() && defaultRotationAngle == locationSource.getNavigationZoom()
                            && getMapZoom() != locationSource.getNavigationZoom() - 1.0) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (sailsEngine.getCurrentZone() == null && mapView.isNavigationMode() && defaultRotationAngle == locationSource.getNavigationZoom()
                                        && getMapZoom() != locationSource.getNavigationZoom() - 1.0) {
                                    mapView.clearAnimation();
                                    mapView.setAnimationToZoom(Float.parseFloat("" + (locationSource.getNavigationZoom() - 1.0)));
                                }
                            }
                        }, 500L);
                    } else if (sailsEngine.getCurrentZone() != null && mapView.isNavigationMode() && (defaultRotationAngle == locationSource.getNavigationZoom() - 1.0 || defaultRotationAngle == locationSource.getNavigationZoom())
                            && getMapZoom() != locationSource.getNavigationZoom()) {
                        mapView.clearAnimation();
                        mapView.setAnimationToZoom(Float.parseFloat("" + locationSource.getNavigationZoom()));
                    }

                    if (step != null) {
                        DebugLog.debug("ddd", step.toString());
                        // Arrival steps, whose instruction starts with the arrive text, are not
                        // shown on the top panel; steps without an instruction are shown.
                        if ((step.getInstruction() != null && !step.getInstruction().startsWith(getString(R.string.ipsmap_arrive))) || step.getInstruction() == null) {
                            //在导航提示面板处显示当前动作
                            floorSwitcher.showStep(step, sailsEngine);
                        }

                        // May load an elevator picture when the instruction mentions a floor.
                        handleFloorSwitch(step);
                        // Important steps are spoken only in their ready state and then marked
                        // done, and the instructor records the change, so each step is spoken
                        // once. Floor-change steps also vibrate.
                        if (step.isImportant() && autoFollow) {
                            if (step.getStepIndex() == NavStep.STEP_ROUND && ((NavStep.NavigationStep) step.getNavigationSteps().get(step.getStepIndex())).getState() == NavStep.STATE_READY) {
                                settingsStore.speakInstruction(step.getSpokenInstruction(), true);
                                ((NavStep.NavigationStep) step.getNavigationSteps().get(step.getStepIndex())).setState(NavStep.STATE_DONE);
                                buildingInfoService.updateStepState(step);
                            }
                            if (step.getDirection() == 10 && ((NavStep.NavigationStep) step.getNavigationSteps().get(step.getStepIndex())).getState() == NavStep.STATE_READY) {
                                settingsStore.speak(step.getSpokenInstruction(), true);
                                ((NavStep.NavigationStep) step.getNavigationSteps().get(step.getStepIndex())).setState(NavStep.STATE_DONE);
                                buildingInfoService.updateStepState(step);
                            }
                            if (step.getStepIndex() == NavStep.STEP_FLOOR && ((NavStep.NavigationStep) step.getNavigationSteps().get(NavStep.STEP_FLOOR)).getState() == NavStep.STATE_READY) {
                                vibrate2();
                                settingsStore.speak(step.getSpokenInstruction(), true);
                                ((NavStep.NavigationStep) step.getNavigationSteps().get(step.getStepIndex())).setState(NavStep.STATE_DONE);
                                buildingInfoService.updateStepState(step);
                            }
                        } else if (!step.isImportant() && autoFollow && step.getStepIndex() == NavStep.STEP_STRAIGHT && canSpeakArrival) {
                            canSpeakArrival = false;
                            // 5秒后再次确认步骤与楼层再播报
                            new Handler().postDelayed(() -> {
                                if (step.getStepIndex() != NavStep.STEP_STRAIGHT) {
                                    return;
                                }
                                SAILS.RoutePoint end = step.getPoint();
                                if (!isLocationAvailable() || sailsEngine.getCurrentFloorId() == end.floorNumber) {
                                    canSpeakArrival = true;
                                    floorSwitcher.showStep(step, sailsEngine);
                                    if (((NavStep.NavigationStep) step.getNavigationSteps().get(step.getStepIndex())).getState() == NavStep.STATE_READY) {
                                        settingsStore.speakInstruction(step.getSpokenInstruction(), false);
                                        ((NavStep.NavigationStep) step.getNavigationSteps().get(step.getStepIndex())).setState(NavStep.STATE_DONE);
                                        buildingInfoService.updateStepState(step);
                                    }
                                }
                            }, 5000L);
                        } else if (!step.isImportant() && autoFollow && step.getStepIndex() != NavStep.STEP_STRAIGHT && ((NavStep.NavigationStep) step.getNavigationSteps().get(step.getStepIndex())).getState() == NavStep.STATE_READY) {
                            // Other non-important steps are marked done when speech starts and
                            // skipped when it does not, so a failed step is not retried.
                            int state = settingsStore.speak(step.getSpokenInstruction(), false) ? NavStep.STATE_DONE : NavStep.STATE_SKIPPED;
                            ((NavStep.NavigationStep) step.getNavigationSteps().get(step.getStepIndex())).setState(state);
                            buildingInfoService.updateStepState(step);
                        }
                    }
                    // Arrival for non-zero routeMode is under 6 units, or under 15 when isNavigating()
                    // is true.
                    if (((distance < 6 && !sailsEngine.isNavigating()) || (distance < 15 && sailsEngine.isNavigating()))) {
                        if (routeMode != 0 && sailsEngine.getCurrentFloorId() == currentLocation.getFloorNumber() && autoFollow) {
                            settingsStore.speak(MapSdk.appContext.getString(R.string.ipsmap_nav_reach_real), true);
                            currentMode = 6;
                            refreshViewState();
                        }
                    }
                    // Simulation ends only under 2 units to the target, tighter than the real-mode
                    // thresholds above.
                    if (distance < 2) {
                        if (routeMode == 0 && sailsEngine.getCurrentFloorId() == currentLocation.getFloorNumber() && autoFollow) {
                            settingsStore.speak(MapSdk.appContext.getString(R.string.ipsmap_nav_reach), true);
                            currentMode = 6;
                            refreshViewState();
                        }
                    }

                } else if (currentMode == 6) {
                    // In mode 6 only the zone and floor status text keeps updating.
                    String title = "";
                    if (sailsEngine.getCurrentZone() != null) {
                        title = title + sailsEngine.getCurrentZone().name + AppUtils.lookupValue(sailsEngine, sailsEngine.getCurrentFloorName());
                    } else {
                        title = title + AppUtils.lookupValue(sailsEngine, sailsEngine.getCurrentFloorName());
                    }
                    countdownPanel.setStatusHint(title);
                }
            }

            @Override
            public void onRouteFailed() {
            }

            @Override
            public void onDistanceAndTime(int x, int y) {
            }

            @Override
            public void onRouteChanged(List<SAILS.RoutePoint> routePoints, int offset) {
            }
        });
    }

    private void resetLocationQuery() {
        // Clearing the car writes an empty string, so loadFindCarState keeps the object that reset
        // just changed. Without a car object only an error toast is shown.
        if (carLocation != null) {
            carLocation.reset();
            AppPrefs.putPrefString(activity, "", locationSource.getObjectId());
            bottomPanel.dismiss();
            loadFindCarState();
        } else {
            ToastUtils.showShort(getString(R.string.ipsmap_query_error));
        }
    }

    private void initSailsMap() {

        // Builds the engine and map view on the SDK's stored context rather than the activity, and
        // adds the view to mapContainer. Every map and engine listener is registered here, and
        // onDestroy removes them.
        sailsEngine = new SAILS(IpsMapSdk.appContext2);
        sailsEngine.setServerUrl(getString(R.string.map_cloud_url));
        // Sets a static display mode on Area, so it affects all areas created afterwards.
        Area.displayMode = 0;
        mapView = new SAILSMapView(IpsMapSdk.appContext2);
        mapView.setSAILSEngine(sailsEngine);
        // Map resources are looked up under a folder in external storage, which is why write
        // storage permission is requested before this runs.
        String path = new File(Environment.getExternalStorageDirectory(),
                "ecsgroup").toString();
        mapView.setOutsourcingPath(path);

        mapContainer.addView(mapView);

        sailsEngine.setSignalStatusListener(new SAILS.SignalStatusListener() {
            @Override
            public void onSignalStatusChanged(SAILS.SignalStatus status) {
                //刷新室内信号状态UI
                if ((currentMode == 4||currentMode == 5)&& floorSwitcher != null && routeMode == 1) {
                    floorSwitcher.updateSignal(status);
                }
                lastSignalStatus = status;
                DebugLog.debugArgs("ddd","---onStatusChange----");
                updateSignalStatus(status);
            }
        });
        mapView.setOnZoomChangedListener(zoomLevel -> {
            // In navigation modes the rounded zoom is stored so the distance handler can tell
            // whether the user has zoomed away from the navigation zoom levels.
            if (currentMode == 4|| currentMode == 5){
                defaultRotationAngle = getMapZoom();
            }
            showScaleBar(lastFloor);
            mapView.getMapViewPosition().getZoomLevel();
        });
        sailsEngine.setFloorListener(mode -> {
            if (currentMode == 0) {
                // In browse mode the engine's callback opens the Bluetooth restart dialog over the
                // map.
                bleRestartPanel.showIfFocused(mapContainer, currentMode);
            }
        });
        sailsEngine.setCompletionListener(new SAILS.CompletionListener() {
            Area previousArea;

            @Override
            public void onPositionUpdate() {
                // Shows the zone banner on the first fix and whenever the zone name changes.
                // previousArea is kept when the zone is null, so leaving a zone and coming back to
                // it is not announced again.
                if (isLocationAvailable()) {
                    Area zone = sailsEngine.getCurrentZone();
                    if (needsRefresh && zone != null) {
                        showArrivalInfo();
                    } else if ((previousArea != null && zone != null && !previousArea.name.equals(zone.name)) || (previousArea==null && zone!=null)){
                        showArrivalInfo();
                    }
                    if (zone != null){
                        previousArea  = zone;
                    }
                    // 每更新29次检查一次停车状态
                    statusTickCount++;
                    // On the 29th update with a location the counter resets and the car icons are
                    // checked against the saved record.
                    if (statusTickCount == 29){
                        statusTickCount = 0;
                        // If the car is not finished and not stopped, the stop icon appears only
                        // when findZoneByCode returns non-null. If it is stopped, the find-car icon and badge
                        // are shown and the marker is redrawn. Both branches need mode 0 and
                        // carDisabled false.
                        if (!carLocation.getIsFinish() && !carLocation.getHasStop() && currentMode == 0 && !carDisabled) {
                            if (sailsEngine.findZoneByCode(sailsEngine.getLongitude(), sailsEngine.getLatitude(), sailsEngine.getCurrentFloorName()) != null) {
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
                // In navigation mode the map follows the user's floor when it differs from the
                // browsed floor.
                if (mapView.isNavigationMode()){
                    // When isNavigationMode() holds and the engine floor differs from the browsed floor,
                    // showUserFloor() runs and the navigation zoom is reapplied.
                    if (isLocationAvailable() && !sailsEngine.getCurrentFloorName().equals(mapView.getCurrentBrowseFloorName())){//切换楼层（定位）
                        mapView.showUserFloor();
                        mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + locationSource.getNavigationZoom()));
                    }
                }
                if (isLocationAvailable()){
                    // getLatitude() goes in as latitude and getLongitude() as longitude, the same pairing the share link
                    // uses for lat and lng.
                    boolean isInside = mapView.isInMap(new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude()));
                    // Tracks whether the position lies inside the map.
                    if(isInside != hasCompletedLoad) {
                        hasCompletedLoad = isInside;
                    }
                    if (!hasFloorShown) {
                        hasFloorShown = true;
                    }
                    // First-fix setup: switch to lock and heading mode unless already in
                    // navigation mode, apply the navigation zoom, and move the picker to the
                    // user's floor when there is more than one floor. It then builds the location
                    // text for hintDialog.
                    if (needsRefresh) {
                        if (!mapView.isNavigationMode()){
                            //切换到定位模式
                            mapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
                        }
                        mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + locationSource.getNavigationZoom()));
                        if (floorLocationMap.size() > 1) {
                            floorPicker.setSelectedItemPosition(findRegionIdByName(sailsEngine.getCurrentFloorName()));
                        }
                        String loc = getString(R.string.ipsmap_you_location);
                        if (floorCode != null){
                            loc = loc + floorCode;
                        }
                        showArrivalInfo();
                        if (IpsMapSdk.getListener() != null) {
                            loc += AppUtils.lookupValue(sailsEngine,sailsEngine.getCurrentFloorName());
                            // hintDialog is built once. Its first action shares the user's
                            // location through a link carrying the project id, floor and
                            // coordinates, and its second creates a sharing group; both require a
                            // location inside the map.
                            if (hintDialog == null && routeMode !=0){
                            hintDialog = new HintDialog(activity, findViewById(R.id.ll_my_loc), loc, v -> {
                                    if (!isLocationAvailable()) {
                                        ToastUtils.showShortRes(R.string.ipsmap_not_in_this_building);
                                        return;
                                    }
                                    hintDialog.dismiss();
                                    animateCardTranslation();
                                    String locName = getString(R.string.ipsmap_firend_lcoation);
                                    String locFloor = locationSource.getName() + "(" + AppUtils.lookupValue(sailsEngine,sailsEngine.getCurrentFloorName()) + ")";
                                    String url = "https://share.indoornav.example/share?map_id=" + locationSource.getObjectId()
                                            + "&loc_name=" + locName
                                            + "&loc_floor=" + sailsEngine.getCurrentFloorName()
                                            + "&lat=" + sailsEngine.getLatitude()
                                            + "&lng=" + sailsEngine.getLongitude()
                                            + "&app_name=" + AppNameUtils.getAppName(activity)
                                            + "&pkg_name=" + getPackageName()
                                            + "&scheme=" + MapSdk.getScheme();
                                    sharePopup = new ShareDialog(activity,url, locName, locFloor, null,"myLocation",v1 -> {
                                        currentMode = 0;
                                        refreshViewState();
                                    });
                                    sharePopup.show(mapContainer);
                                    // The bottom controls rise by the share popup's height so they
                                    // stay above it.
                                    ObjectAnimator animator = ObjectAnimator.ofFloat(bottomLayout, "translationY", bottomLayout.getTranslationY(), -sharePopup.getHeight());
                                    animator.setDuration(300);animator.start();
                                },v -> {
                                if (!isLocationAvailable()) {
                                    ToastUtils.showShortRes(R.string.ipsmap_not_in_this_building);
                                    return;
                                }
                                hintDialog.dismiss();
                                animateCardTranslation();
                                createGroup();
                            });
                            hintDialog.setStateListener(state -> {
                                // 3：展开，4：收起
                                if (state == 3 || state == 4){
                                    animateCardTranslation();
                                }
                            });
                        }
                            if (currentMode == 0 && !carDisabled){
                                setTrackingPanelVisible(true);
                            }
                        }
                        // In plan mode a first fix fills an empty start with the live location. A
                        // different named start is kept, but the user is asked whether to switch
                        // to the live location.
                        if(currentMode == 3) {
                            String startLoc = cardPanel2.getStartName();
                            if(isLocationAvailable() && !TextUtils.isEmpty(startLoc) && !getString(R.string.ipsmap_my_location).equals(startLoc)) {
                                ConfirmDialog startDialog = new ConfirmDialog(activity, getString(R.string.ipsmap_yes), getString(R.string.ipsmap_no), getString(R.string.ipsmap_dialog_content_start));
                                startDialog.setStartRegionListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                loadingDialog.dismissIfShowing();
                                setStartPoint(RoutingManager.CURRENT_LOCATION);
                                refreshRouteOverlays();
                                cardPanel2.setNavigationEnabled(true);
                                cardPanel2.setStartName(getString(R.string.ipsmap_my_location));
                                cardPanel2.setStartFloor(AppUtils.lookupValue(sailsEngine,sailsEngine.getCurrentFloorName()));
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
                                setStartPoint(RoutingManager.CURRENT_LOCATION);
                                refreshRouteOverlays();
                                cardPanel2.setNavigationEnabled(true);
                                cardPanel2.setStartName(getString(R.string.ipsmap_my_location));
                                cardPanel2.setStartFloor(AppUtils.lookupValue(sailsEngine,sailsEngine.getCurrentFloorName()));
                                cardPanel2.setStartBuilding(getLocationName(startPoint));
                            } else {
                                cardPanel2.setNavigationEnabled(false);
                                cardPanel2.setStartName(startLoc);
                                cardPanel2.setStartBuilding(getLocationName(startPoint));
                            }
                        }
                        // In real guidance, if the user's floor differs from the browsed floor and
                        // the last search type is still the default my-location value, routeMode
                        // is recomputed from the project and the locator mode is applied again.
                        if (routeMode != 0 && !sailsEngine.getCurrentFloorName().equals(mapView.getCurrentBrowseFloorName()) && "result_select_my_location".equals(resultKey)){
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
        sailsEngine.setBuildingChangeListener(floorName -> {
            DebugLog.debugArgs("change", "sails.setOnFloorChangeListener");
            // The engine's callback is moved onto the UI thread because everything below changes
            // views.
            runOnUiThread(() -> {
                if (hintDialog != null) {
                    String loc = getString(R.string.ipsmap_you_location);
                    if (floorCode != null) {
                        loc = loc + floorCode;
                    }
                    loc += AppUtils.lookupValue(sailsEngine,sailsEngine.getCurrentFloorName());
                    hintDialog.setContent(loc);
                    updateLocationInfo();
                }
                if (currentMode == 0 || currentMode == 1) {
                    updateCarMarker();
                }
                if (currentMode == 4 || currentMode == 5) {
                    floorSwitcher.setHasPic(false);
                    // With routeMode 0 the zoom and planRoute call are skipped on a floor change.
                    if (routeMode != 0) {
                        if (locationService != null) {
                            locationService.planRoute();
                        }
                        mapView.setAnimationToZoom(Float.parseFloat("" + locationSource.getNavigationZoom()));
                    }
                }
                // The picker follows the engine floor only when isNavigationMode() holds and the first-fix block
                // has already run.
                if (mapView.isNavigationMode() &&!needsRefresh){
                    floorPicker.setSelectedItemPosition(findRegionIdByName(sailsEngine.getCurrentFloorName()));
                    showArrivalInfo();
                }
            });
        });
        mapView.setOnMapClickListener(new SAILSMapView.OnMapClickListener() {
            @Override
            public boolean onMapClick(int x, int y) {
                // Tap coordinates are turned into offsets from the view's centre, the form
                // containsPoint takes for marker hits.
                int dx = x - mapView.getWidth() / 2;
                int dy = y - mapView.getHeight() / 2;
                mapView.getCurrentBrowseFloorName();
                if(hitRegionShape != null &&hitRegionShape.containsPoint(dx, dy)){
                    toggleMapMode();
                    return true;
                }
                // A tap on a source floor marker switches to that step's floor. After 500 ms the
                // map fits the route on that floor above a 240 dp bottom area and restores the
                // project angle.
                if (buildingList != null && altRouteCandidates!= null&& buildingList.size() == altRouteCandidates.size()){
                    for (int index = 0;index < buildingList.size();index ++){
                        NavStep navPoint = buildingList.get(index);
                        if (navPoint != null && navPoint.getFromFloor() != null) {
                            DrawableOverlay marker = altRouteCandidates.get(index);
                            if (marker.containsPoint(dx, dy)) {
                                DebugLog.debugArgs("ddd", "marker First");
                                floorPicker.setSelectedItemPosition(findRegionIdByName(navPoint.getFromFloor()));
                                mapView.showFloor(navPoint.getFromFloor());
                                new Handler().postDelayed(()->{
                                    mapView.setMode(SAILSMapView.GENERAL);
                                    int paddingBottom = DisplayUtils.getScreenHeight(activity) - DisplayUtils.dp2px(activity, 240.0F);
                                    mapView.zoomToPoints(locationService.getFloorRoutePoints(), paddingBottom);
                                    mapView.setRotationAngle((float) locationSource.getAngle());
                                },500);
                                return true;
                            }
                        }
                    }
                }
                // A tap on a destination floor marker does the same for the floor the step leads
                // to.
                if (floorList2 != null && lastMarkerShapes!= null&& floorList2.size() == lastMarkerShapes.size()){
                    for (int index = 0;index < floorList2.size();index ++){
                        NavStep navPoint = floorList2.get(index);
                        if (navPoint != null && navPoint.getToFloor() != null) {
                            DrawableOverlay marker = lastMarkerShapes.get(index);
                            if (marker.containsPoint(dx, dy)) {
                                DebugLog.debugArgs("ddd", "marker last");
                                floorPicker.setSelectedItemPosition(findRegionIdByName(navPoint.getToFloor()));
                                mapView.showFloor(navPoint.getToFloor());
                                new Handler().postDelayed(()->{
                                    mapView.setMode(SAILSMapView.GENERAL);
                                    int paddingBottom = DisplayUtils.getScreenHeight(activity) - DisplayUtils.dp2px(activity, 240.0F);
                                    mapView.zoomToPoints(locationService.getFloorRoutePoints(), paddingBottom);
                                    mapView.setRotationAngle((float) locationSource.getAngle());
                                },500);
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

        });
        // Default locator marker before any mode change; the final argument of 75 is passed to
        // each of these setLocationMarker calls.
        mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);

        mapView.setOnModeChangedListener(mode -> {
            lastFloor = mode;
            showScaleBar(mode);
            // If both the centre lock and heading follow are set, the sector marker and icon 3 are
            // used. If only the centre lock is set, the arrow and icon 2 are used. If neither is
            // set, icon 1 is used. Marker images are left alone in modes 4 and 5.
            if (((mode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK) && (mode & SAILSMapView.FOLLOW_PHONE_HEADING) == SAILSMapView.FOLLOW_PHONE_HEADING){
                if (currentMode!= 4 && currentMode!= 5) {
                    mapView.setLocationMarker(R.drawable.ipsmap_loc_point_sector, R.drawable.ipsmap_loc_point_sector, null, 75);
                }
                backIcon.setImageResource(R.drawable.ipsmap_loc_lock_center3);
                if (isLocationAvailable() && floorLocationMap.size() > 1){
                    floorPicker.setSelectedItemPosition(findRegionIdByName(sailsEngine.getCurrentFloorName()));
                }
                // Re-centring while paused in mode 5 stops the countdown and resumes guidance in
                // mode 4.
                if (currentMode == 5){
                    closeTimer();
                    currentMode = 4;
                    refreshViewState();
                }
            }else if ((mode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK){
                if (currentMode!= 4 && currentMode!= 5) {
                    mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);
                }
                backIcon.setImageResource(R.drawable.ipsmap_loc_lock_center2);
                if(sailsEngine != null && isLocationAvailable() && floorLocationMap.size() > 1&&floorLocationMap!=null&&floorPicker!=null) {
                    floorPicker.setSelectedItemPosition(findRegionIdByName(sailsEngine.getCurrentFloorName()));
                }
                if (currentMode == 5){
                    closeTimer();
                    currentMode = 4;
                    refreshViewState();
                }
            }else {
                if (isLocationAvailable() && sailsEngine.getCurrentFloorName().equals(browseFloorName)){
                    if (currentMode!= 4 && currentMode!= 5) {
                        mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow, R.drawable.ipsmap_loc_point_arrow, null, 75);
                    }
                }
                backIcon.setImageResource(R.drawable.ipsmap_loc_lock_center1);
                // Leaving the lock while guiding in mode 4 pauses in mode 5. The move listener
                // then starts the countdown back to mode 4.
                if (currentMode == 4){
                    currentMode = 5;
                }
            }
        });

        mapView.setOnFloorChangedListener(new SAILSMapView.OnFloorChangedListener() {

            @Override
            public void onFloorChanged(String s) {
                // The picker and browseFloorName follow whichever floor the map now shows, and the
                // floor banner and car marker are refreshed.
                floorPicker.setSelectedItemPosition(findRegionIdByName(s));
                DebugLog.debugArgs("change", "sails.onFloorChangedAfter");
                browseFloorName = s;
                updateLocationInfo();
                if (currentMode == 0 || currentMode == 1) {
                    updateCarMarker();
                }

                // In plan and guide modes the start and target icons are redrawn for the new floor
                // after 500 ms.
                if ((currentMode == 3 || currentMode == 4 || currentMode == 5) && startPoint != null && currentLocation != null) {
                    new Handler().postDelayed(() -> refreshStartTargetOverlays(),500);
                }
            }

            @Override
            public void onFloorChanging(String s) {
                DebugLog.debugArgs("change", "s =" + s);
            }
        });

        mapView.setViewChangedCallback(() -> {
            float rotationAngle = mapView.getRotationAngle();
            // The compass image turns with the map's rotation.
            compassButton.setRotation(rotationAngle);
        });

        mapView.setOnClickNothingListener(() -> {
            // Tapping empty map first closes a share popup; otherwise it backs out of detail mode
            // 1 through onBackPressed.
            if (sharePopup !=null && sharePopup.isShowing()){
                sharePopup.dismiss();
            }else if (currentMode == 1) {
                onBackPressed();
            }
        });

        // 区域点击回调
        mapView.setOnRegionClickListener(regions -> {
                // A tap on the map's areas. The list comes from the map view, and the first area
                // left after filtering is used.
                if (isCarMode){
                    // 车库停车位查找模式不可被点击
                    ToastUtils.showShort(getString(R.string.ipsmap_toast_canot_click));
                    return ;
                }
                if (regions == null || regions.isEmpty()) return;
                // Areas whose name equals the filtered literal are removed through the iterator,
                // so the list can shrink while it is being walked.
                Iterator<Area> iterator = regions.iterator();
                while (iterator.hasNext()) {
                    Area next = iterator.next();
                    // 过滤建筑外框
                    if ("建筑外框".equals(next.name)) {
                        iterator.remove();
                    }
                }
                if (regions.isEmpty()) return;
                final Area region = regions.get(0);
                double lat = region.getLatitude();
                double lng = region.getLongitude();
                // Taps at the exact positions of the last floor-switch markers are ignored,
                // leaving those taps to the marker click logic.
                if (currentShape != null && mapMarker != null) {
                    GeoPoint shapeCenter = currentShape.getPosition();
                    GeoPoint staticCenter = mapMarker.getPosition();
                    if (shapeCenter.latitude == lat && shapeCenter.longitude == lng) return;
                    if (staticCenter.latitude == lat && staticCenter.longitude == lng) return;
                }
                if (regions != null && regions.size() >0) {
                    // In browse or detail mode the tapped area becomes the target and detail mode
                    // 1 opens.
                    if (!carDisabled && (currentMode == 0 || currentMode == 1)) {
                        mapView.setMode(SAILSMapView.GENERAL);
                        showRouteResults(regions,false);
                        currentMode = 1;
                        refreshViewState();
                        return;
                    }
                    if (!carDisabled && currentMode == 3) {
                        // In plan mode tapping the current start or target, compared by reference,
                        // does nothing. Any other area opens a dialog asking whether to use it as
                        // the start or the target.
                        if (regions.get(0) == currentLocation || (startPoint != null && regions.get(0) ==startPoint)) {
                            return;
                        }
                        String name = (region != null && !TextUtils.isEmpty(region.getDisplayName())) ? region.getDisplayName() : getString(R.string.ipsmap_this_location);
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
                            setPoiDetailVisible(false);
                            animateCardTranslation();
                        } else if(currentMode == 0) {
                            new SimpleAlertDialog(activity, getString(R.string.ipsmap_confirm_region_unclick), new DismissDialogListener(this));
                        }
                    }

                }
        });
        // The position listener is attached in a later UI-thread message, after the map view has
        // been added to its container.
        mapContainer.post(() -> sailsEngine.setPositionListener(new SailsEventListener(this)));

        mapView.setOnMoveListener((dx, dy) -> {
            showScaleBar(lastFloor);
            // Each pan during the mode 5 pause restarts the five-second countdown.
            if (currentMode == 5){
                startCountdown();
            }
        });
    }

    // 更新停车位置
    private void navigateToCar(LocationRegionData parkingInfo) {
        // Saves the car at the given region and refreshes the car icons. The stop dialog, if it
        // exists, is updated as well. Without a location only a debug log is written.
        if (isLocationAvailable()) {
            if (updateDialog != null) {
                updateDialog.updateFloor(sailsEngine.getCurrentFloorName());
                updateDialog.updateRegion(parkingInfo.getName());
                updateDialog.updateStopTime();
                updateDialog.updateTitle(getString(R.string.ipsmap_update_sucess));
                uploadRegionRecord(parkingInfo);
                ToastUtils.showLong(getString(R.string.ipsmap_update_car_sucess));
                loadFindCarState();
            }else {
                uploadRegionRecord(parkingInfo);
                ToastUtils.showLongRes(R.string.ipsmap_update_car_sucess);
                loadFindCarState();
            }
        } else {
            DebugLog.debug("lll",getString(R.string.ipsmap_no_location));
        }
    }

    final void showRouteResults(List<Area> targets, boolean selectTargetFloor) {
        // Only the first area is used as the new target. It clears every marker first, and an
        // empty list only shows a not-found toast.
        if (targets.size() > 0) {
            Area target = targets.get(0);
            if (mapOverlays != null) {
                mapOverlays.clear();
            }
            if (activeOverlay != null) {
                activeOverlay.clearItems();
            }

            setTargetPoint(target, selectTargetFloor);

            // without a start point, show the target's floor
            if (startPoint == null && !mapView.getCurrentBrowseFloorName().equals(target.getFloorId())) {
                mapView.showFloor(target.getFloorId());
                floorPicker.setSelectedItemPosition(
                        findRegionIdByName(target.getFloorId()));
            }

            if (startPoint == null) {
                GeoPoint centerMarker = new GeoPoint(target.getLatitude(), target.getLongitude());
                mapView.setAnimationMoveMapTo(centerMarker);
                mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + locationSource.getNavigationZoom()));
            }
        } else {
            ToastUtils.showShortRes(R.string.ipsmap_cannot_find_target_region);
        }
    }

    private void setExitConfirmed(boolean isVisible) {
        // Sends the rating, chosen comments, free text, start and target names and the simulation
        // flag to a FeedbackRecord. The parameter only decides the toast: true, from the first
        // finish button, saves silently.
        ParseObject feedback = new FeedbackRecord();
        feedback.put("score", bottomSheet.getScore());
        feedback.put("comments", bottomSheet.getSelectedComments());
        feedback.put("content", bottomSheet.getComment());
        feedback.put("startName", routeHintPanel.getStartRegion());
        feedback.put("targetName", routeHintPanel.getTargetRegion());
        feedback.put("isSimulation", routeMode == 0);
        feedback.put("project", ParseObject.createWithoutData("MappingProject", locationSource.getObjectId()));
        feedback.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (!isVisible) {
                    if (e == null) {
                        ToastUtils.showShort(IpsMapActivity.this.getString(R.string.ipsmap_upload_feedback_sucess));
                    } else {
                        ToastUtils.showShort(IpsMapActivity.this.getString(R.string.ipsmap_upload_feedback_error));
                    }
                }
            }
        });
    }

    private void setupFloorPicker() {
        // Builds the wheel from the engine's floors in reversed order. For ids [1, 2, 3], position
        // 0 holds id 3; with one floor or fewer, no picker is set up.
        List<String> floorNames = sailsEngine.getFloorNames();
        List<String> floorIds = sailsEngine.getFloorIds();
        Collections.reverse(floorNames);
        Collections.reverse(floorIds);
        if (floorNames.size() > 1 && floorIds.size() > 1) {
            for (int i = 0; i < floorNames.size(); i++) {
                if (i < floorIds.size()) {
                    MapTextItem mapFloor = new MapTextItem();
                    mapFloor.setText(floorIds.get(i));
                    mapFloor.setNote(floorNames.get(i));
                    floorLocationMap.put(i, mapFloor);
                }
            }
            floorPicker.setVisibility(View.VISIBLE);
            floorPicker.setData(floorNames);
            floorPicker.setSelectedItemPosition(findRegionIdByName(locationSource.getFloorName()));
            // The selected position gives the floor id. While routing in mode 3 a floor with route
            // steps is shown and fitted, and one without steps uses moveToFloor; list mode 2
            // redraws the results for that floor.
            floorPicker.setOnItemSelectedListener((picker, selectedText, position) -> {
                String selectedId = floorLocationMap.get(position).getText();
                if (currentMode == 3 && locationService.isNavigating()) {
                    // parseInt needs the floor id to be numeric text.
                    if (buildingInfoService.hasStepsOnFloor(Integer.parseInt(selectedId))) {
                        mapView.showFloor(selectedId);
                        new Handler().postDelayed(() -> {
                            mapView.setMode(SAILSMapView.GENERAL);
                            // Screen height minus 240 dp. For example, a 1920 px screen at
                            // density 3 gives 1920 - 720 = 1200.
                            int yOffset = DisplayUtils.getScreenHeight(activity) - DisplayUtils.dp2px(activity, 240.0F);
                            mapView.zoomToPoints(locationService.getFloorRoutePoints(), yOffset);
                            mapView.setRotationAngle((float) locationSource.getAngle());
                        }, 500L);
                    } else {
                        moveToFloor(selectedId);
                    }
                } else if (currentMode == 2) {
                    highlightFloor(selectedText.toString());
                } else {
                    // default: switch floor directly
                    moveToFloor(selectedId);
                }
            });
        }
    }

    private void uploadLocation() {
        // Uploads only while this device has a share record, the engine is locating and the
        // position is inside the map. isQuit is set back to false on each upload.
        if (cloudRecord != null) {

            if (sailsEngine.isLocating()&&isLocationAvailable()) {
                ParseGeoPoint geoPoint = new ParseGeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude());
                String floor = sailsEngine.getCurrentFloorName();
                cloudRecord.put("floor", floor);
                cloudRecord.put("location", geoPoint);
                cloudRecord.put("isQuit", false);
                cloudRecord.saveInBackground(IpsMapActivity::printSaveError);
            }
        }
    }

    /**
     * Returns false until sailsEngine exists. Otherwise isLocationAvailable() must hold and mapView.isInMap must accept
     * the engine's coordinates, so mapView must be non-null once sailsEngine is.
     */
    private boolean isLocationAvailable() {
        if (sailsEngine != null) {
            return sailsEngine.isLocationAvailable() && mapView.isInMap(
                    new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude()));
        }
        return false;
    }

    private void applyLocatorMode() {
        // Each routeMode picks one of three engine mode values; any other routeMode leaves the
        // engine's mode unchanged. The locator marker is then shown, and devices with Bluetooth LE
        // get lock and heading mode.
        if (sailsEngine != null && mapView != null) {
            switch (routeMode) {
                case 1:
                    sailsEngine.applyMode(2080);
                    break;
                case 0:
                    sailsEngine.applyMode(10240);
                    break;
                case 2:
                    sailsEngine.applyMode(2050);
                    break;
            }
            mapView.setLocatorMarkerVisible(true);
            if (sailsEngine.hasBluetoothLe()) {
                mapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
            } else {
                mapView.setMode(SAILSMapView.GENERAL);
            }
        }
    }

    private void updateRouteStats() {

        String elevatorSignId;
        // Sets the plan popup's transport options. Multi-floor options appear only for cross-floor
        // routes that pass a transfer area tagged stair, stairs, elevator or escalator.
        floorChanged = false;
        List<SAILS.RoutePoint> pathPoints;
        Area departureFloor = startPoint;
        // Needs a target. A null start gives Integer.MAX_VALUE from getFloorIndex, which counts as
        // a floor change.
        if (getFloorIndex(departureFloor) != currentLocation.getFloorNumber()) {
            floorChanged = true;
        }
        boolean hasEscalator = false;
        if (floorChanged&&(pathPoints = locationService.getRoutePoints())!= null ){

            for (SAILS.RoutePoint pro : pathPoints) {
                if (pro.area != null) {
                    String alias = pro.area.alias;
                    elevatorSignId = pro.area.number;
                    if ("transfer".equals(alias) &&
                            ("stair".equals(elevatorSignId) || "stairs".equals(elevatorSignId) || "elevator".equals(elevatorSignId)||"escalator".equals(elevatorSignId))) {
                        hasEscalator = true;
                    }
                }
            }
        }


        cardPanel2.setMultiFloorVisible(hasEscalator);
        // start or target floor is listed in the project's escalator floors
        boolean isAvailable = false;
        Area start = startPoint;
        JSONArray escalatorArr = locationSource.getEscalatorFirst();
        if (escalatorArr != null && escalatorArr.length() != 0) {
            for (int i = 0; i < escalatorArr.length(); i++) {
                try {
                    int elevatorFloorId = (Integer) escalatorArr.get(i);
                    // The negated pair means "the target floor or the start floor equals the
                    // listed floor". With floors [1] and a trip from 1 to 3 through a transfer,
                    // the escalator option shows.
                    if (!(currentLocation.getFloorNumber() != elevatorFloorId && getFloorIndex(start) != elevatorFloorId)) {
                        if (hasEscalator) {
                            isAvailable = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        cardPanel2.setEscalatorVisible(isAvailable);

        // Counts route points by their area's number tag, but only when the route changes floor.
        int eCount=0,ecCount=0,sCount=0;
        if (floorChanged&&(pathPoints = locationService.getRoutePoints())!= null){
            for (SAILS.RoutePoint pro: pathPoints) {
                if (pro.area != null) {
                    String vmType = pro.area.number;
                    if (vmType != null) {
                        switch (vmType) {
                            case "elevator":
                                ecCount++;
                                break;
                            case "escalator":
                                eCount++;
                                break;
                            case  "stair":
                                sCount++;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Only when locationService.getRouteMode() is 10, the transport used most often on the path is
        // highlighted. Ties go to escalator (7), then elevator (6). For example, 2 elevator, 2
        // escalator and 1 stair gives 7. With no floor change all counts stay 0, so 7 is chosen.
        if (locationService.getRouteMode() == 10) {
            if (eCount >= ecCount && eCount >= sCount){
                cardPanel2.highlightTransport(7);
            }else if (ecCount >= eCount && ecCount >= sCount){
                cardPanel2.highlightTransport(6);
            }else if (sCount >= ecCount&& sCount >= eCount){
                cardPanel2.highlightTransport(9);
            }
        }
    }

    /**
     * Applies currentMode to the whole screen. Callers set the mode first and usually call
     * animateCardTranslation afterwards.
     */
    private void refreshViewState() {
        switch (currentMode) {
            case 0:
                // Mode 0 is a full reset: sharing, the search text, the start, target and friend,
                // the floor-switch data and car mode are all cleared, and the route and every
                // marker are removed.
                setSheetVisible(false);
                cloudRecord = null;
                locationShareDialog = null;
                carDisabled=false;
                searchInput.setText("");
                startPoint=null;
                currentLocation=null;
                selectedLocationData=null;
                buildingList=null;
                floorList2=null;
                altRouteCandidates=null;
                lastMarkerShapes=null;
                isCarMode=false;
                // The stored zoom goes back to the navigation zoom, the value the distance handler
                // treats as not zoomed away.
                defaultRotationAngle=locationSource.getNavigationZoom();
                mapView.setLocationMarker(R.drawable.ipsmap_loc_point_sector,R.drawable.ipsmap_loc_point_sector,null,75);

                if (locationService != null) {
                    locationService.clearRoute();
                }
                if(mapOverlays!=null) {
                    mapOverlays.clear();
                }
                if(destinationOverlays!=null) {
                    destinationOverlays.clear();
                    if (mapView.getDynamicOverlays().contains(highlightOverlay)) {
                        mapView.getDynamicOverlays().remove(highlightOverlay);
                    }
                }

                if (activeOverlay != null) {
                    activeOverlay.clearItems();
                }
                // The guidance source returns to real locating, mode 2 for wifi projects, and
                // first-fix setup will run again.
                routeMode = 1;
                if(locationSource!=null&&locationSource.isWifi()){
                    routeMode = 2;
                }
                applyLocatorMode();
                needsRefresh = true;
                if (floorLocationMap.size() > 1) {
                    floorPicker.setVisibility(View.VISIBLE);
                    floorPicker.setSelectedItemPosition(findRegionIdByName(locationSource.getFloorName()));
                }
                setPoiDetailVisible(false);
                setNavigationPanelVisible(false);
                setRoutePlanVisible(false);
                setRouteInfoVisible(false);
                setNavigationInfoVisible(false);
                loadFindCarState();
                // Without a location the map returns to the project's default floor, zoom, angle
                // and centre.
                if(!isLocationAvailable()){
                    mapView.showFloor(locationSource.getFloorName());
                    mapView.getMapViewPosition().setZoomLevel(Float.parseFloat(""+locationSource.getZoom()));
                    mapView.setAnimatingToRotationAngle((float) locationSource.getAngle());
                    moveMapToSavedPosition();
                    animateCardTranslation();
                }
                break;
            case 4:
                // Mode 4 starts guidance: the picker hides, the top and control panels show, and
                // the navigation marker is used.
                floorPicker.setVisibility(View.GONE);
                animateCardTranslation();
                setRoutePlanVisible(false);
                setRouteInfoVisible(true);
                mapView.setLocationMarker(R.drawable.ipsmap_loc_point_nav,R.drawable.ipsmap_loc_point_nav,null,75);
                // In the simulated mode the engine is seeded with startPoint's coordinates and
                // floor before locationService.setStart, so startPoint must be set here.
                if(routeMode==0){
                    sailsEngine.setSimLongitude(startPoint.getLongitude());
                    sailsEngine.setSimLatitude(startPoint.getLatitude());
                    sailsEngine.setActiveFloor(startPoint.getFloorId());
                    locationService.setStart(RoutingManager.CURRENT_LOCATION);
                }
                applyLocatorMode();
                adjustMapZoom();
                break;
            case 3:
                // Mode 3 defaults the start to RoutingManager.CURRENT_LOCATION only when a location is available and no start
                // was chosen.
                if(isLocationAvailable()&&startPoint==null){
                    setStartPoint(RoutingManager.CURRENT_LOCATION);
                }
                refreshRouteOverlays();
                setSheetVisible(false);
                setPoiDetailVisible(false);
                setRoutePlanVisible(true);
                setTrackingPanelVisible(false);
                animateCardTranslation();
                break;
            case 2:
                // Mode 2 shows the results sheet, hides the tracking panel and removes the car
                // marker.
                setNavigationPanelVisible(true);
                setTrackingPanelVisible(false);
                animateCardTranslation();
                clearRouteOverlay();
                break;
            case 1:
                ShareDialog mPop;
                // Mode 1 closes any share popup, and shows the detail panel only when a target
                // exists.
                if ((mPop = sharePopup) != null) {
                    mPop.dismiss();
                }
                if(currentLocation!=null){
                    mapView.setMode(SAILSMapView.GENERAL);
                    setPoiDetailVisible(true);
                    setTrackingPanelVisible(false);
                    animateCardTranslation();
                }
                break;
            case 6:

                // Mode 6 closes a pending exit prompt, clears the route and markers, and fills the
                // finish panel.
                if(arGuidePrompt!=null&&arGuidePrompt.isShowing()){
                    arGuidePrompt.dismiss();
                }
                animateCardTranslation();
                locationService.clearRoute();
                mapOverlays.clear();
                mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow,R.drawable.ipsmap_loc_point_arrow,null,75);
                // The summary uses lastValue, the distance last recorded in plan mode, with
                // elapsedSeconds formatted as a duration.
                routeHintPanel.setDistanceTime(getString(R.string.ipsmap_distance)+lastValue+"\t"+getString(R.string.ipsmap_left_mile)+ AppUtils.formatDuration(elapsedSeconds));

                String sRegion;
                // The start label uses the my-location text only when startPoint is RoutingManager.CURRENT_LOCATION and a
                // location is available. The result looks like "<my location>
                // <targetFloorName>(<currentFloorName>)", and the floor name part is skipped when
                // empty.
                if (startPoint ==  RoutingManager.CURRENT_LOCATION&&isLocationAvailable()) {

                    sRegion= getString(R.string.ipsmap_my_location);
                    if(!TextUtils.isEmpty(targetFloorName)){
                        sRegion = sRegion+"    "+targetFloorName;
                    }
                    sRegion += "("+currentFloorName+")";
                }else {

                    // Any other start shows its name, its zone when one contains it, and its
                    // building in parentheses; the target text below is built the same way.
                    sRegion=startPoint.getDisplayName();
                    if(sailsEngine.findZoneAt(startPoint.getLongitude(), startPoint.getLatitude())!=null) {
                        sRegion = sRegion + "    " + sailsEngine.findZoneAt(startPoint.getLongitude(), startPoint.getLatitude()).name;
                    }
                    sRegion += "("+startPoint.getBuildingName()+")";
                }
                routeHintPanel.setStartRegion(sRegion);
                String tRegion = currentLocation.getDisplayName();
                if(sailsEngine.findZoneAt(currentLocation.getLongitude(), currentLocation.getLatitude())!=null) {
                    tRegion = tRegion + "    " + sailsEngine.findZoneAt(currentLocation.getLongitude(), currentLocation.getLatitude()).name;
                }
                tRegion += "("+currentLocation.getBuildingName()+")";
                routeHintPanel.setTargetRegion(tRegion);

                // 显示路径提示面板
                setNavigationInfoVisible(true);
                // Arriving at the car in real guidance, with sharing off, clears the saved car
                // record.
                if(isCarMode&&routeMode == 1&&!carDisabled){
                    resetLocationQuery();
                }
                vibrate2();
                break;
        }
    }

    static void printSaveError(ParseException e) {
        // Callback for background saves; a failed save is printed to the error stream.
        if (e != null) {
            e.printStackTrace();
        }
    }

    /**
     * The loading dialog is built differently depending on isMapCached's result for the building id.
     */
    private void loadBuilding() {
        // A map that is not cached gets a progress dialog with a maximum of 100; a cached one gets
        // the simple variant.
        boolean isDownloaded = sailsEngine.isMapCached(locationSource.getIpsmapCloudBuildingId());
        if (!isDownloaded) {
            loadingDialog = new LoadingDialog(activity, getString(R.string.ipsmap_loadCloudBuilding), 100);
            loadingDialog.showIfAlive();
        } else {
            loadingDialog = new LoadingDialog(activity, getString(R.string.ipsmap_loadCloudBuilding), false);
            loadingDialog.showIfAlive();
        }
        DebugLog.debug("ddddd", "getBuildingId" + locationSource.getIpsmapCloudBuildingId());
        sailsEngine.downloadMapInThread(locationSource.getIpsmapCloudToken(), locationSource.getIpsmapCloudBuildingId(), new SAILS.DownloadListener() {
            // Set once onFinished runs. It decides whether progress goes to the dialog or to the
            // small progress bar.
            boolean mapLoaded = false;

            @Override
            public void onError(String msg) {
                DebugLog.debug("sails", "load map fail");
                // Errors arrive off the UI thread, so the toast and dismissal are posted to it.
                runOnUiThread(() -> {
                    ToastUtils.showShort(msg);
                    loadingDialog.dismissIfShowing();
                });
            }

            @Override
            public void onFinished() {
                mapLoaded = true;
                // Selects the floor layer stored on the project before the map is set up on the UI
                // thread.
                sailsEngine.selectFloorByName(""+locationSource.getGpsFloorlayer());
                runOnUiThread(() -> {
                    loadingDialog.dismissIfShowing();
                    setupLoadedMap();
                    startLocating();

                });
            }

            @Override
            public void onResult(boolean isFinish, int p) {
                // Until onFinished sets mapLoaded, progress goes to the loading dialog. After that, it
                // drives the progress bar, and only when the screen was not opened with a request
                // target id.
                if (!mapLoaded) {
                    loadingDialog.setProgress(p);
                } else {
                    if (mapLoaded) {
                        if (getIntent().getStringExtra(EXTRA_REQUEST_TARGET_ID) == null) {
                            runOnUiThread(() ->
                            {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(p);
                            });
                        }
                    }
                }
                // If onResult reports finish before onFinished has run, it does the same floor layer, init and
                // locating steps itself. Once mapLoaded is set, a finish only hides and resets the
                // bar.
                if (isFinish) {
                    if (mapLoaded) {
                        if (getIntent().getStringExtra(EXTRA_REQUEST_TARGET_ID) == null)
                            runOnUiThread(() ->
                            {
                                progressBar.setVisibility(View.GONE);
                                progressBar.setProgress(0);
                            });
                    } else {
                        sailsEngine.selectFloorByName(""+locationSource.getGpsFloorlayer());
                        loadingDialog.dismissIfShowing();
                        runOnUiThread(() -> {
                            setupLoadedMap();
                            startLocating();
                        });
                    }
                }
            }

        });


    }

    private  void refreshFloorRoutes(){
        // Rebuilds the floor-switch markers for the browsed floor from the current instructor. The
        // highlight group is added back even when no instructor exists.
        destinationOverlays.clear();
        if (mapView.getDynamicOverlays().contains(highlightOverlay)) {
            mapView.getDynamicOverlays().remove(highlightOverlay);
        }
        // update destination overlays
        if (!TextUtils.isEmpty(browseFloorName) && buildingInfoService != null) {
            // browseFloorName must hold an integer floor here; any other text makes parseInt
            // throw.
            buildingList = buildingInfoService.getArrivalSteps(sailsEngine, Integer.parseInt(browseFloorName));
            // Source-floor markers and their labels are kept in altRouteCandidates in the same
            // order as buildingList, which onMapClick relies on.
            altRouteCandidates = new ArrayList<>();
            if (buildingList != null) {
                for (int i = 0; i < buildingList.size(); i++) {
                    NavStep fo = buildingList.get(i);
                    String goTo = getString(R.string.ipsmap_look) + AppUtils.lookupValue(sailsEngine, fo.getFromFloor()) + getString(R.string.route);
                    DebugLog.debugArgs("查看路线", "getPreFloor: " + goTo);
                    SAILS.RoutePoint initialPoint = fo.getPoint();
                    Drawable fromFloor = getResources().getDrawable(R.drawable.ipsmap_switch_floor_first);
                    DrawableOverlay.centerOn(fromFloor);
                    mapMarker = new DrawableOverlay(new GeoPoint(initialPoint.latitude, initialPoint.longitude), fromFloor);
                    altRouteCandidates.add(mapMarker);
                    destinationOverlays.add(mapMarker);
                    final TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setColor(getResources().getColor(R.color.ipsmap_tvGreen13));
                    textPaint.setTextSize(DisplayUtils.dp2px(activity, 14.0F));
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    LabelOverlay labelDrawable = new LabelOverlay(new GeoPoint(initialPoint.latitude, initialPoint.longitude), goTo + "  -  -  -  -  -  -  -  ", textPaint, textPaint);
                    // Screens at 240 dpi or less get a shorter run of dashes after the label.
                    if (DisplayUtils.getDensityDpi(this) <= 240) {
                        labelDrawable = new LabelOverlay(new GeoPoint(initialPoint.latitude, initialPoint.longitude), goTo + "  -  -  -  -  ", textPaint, textPaint);
                    }
                    destinationOverlays.add(labelDrawable);
                }
            }
            // Destination-floor markers are kept parallel to floorList2 in the same way.
            floorList2 = buildingInfoService.getFloorChangeSteps(Integer.parseInt(browseFloorName));
            lastMarkerShapes = new ArrayList<>();
            if (floorList2 != null) {
                for (int i = 0; i < floorList2.size(); i++) {
                    NavStep fo = floorList2.get(i);
                    String goTo = getString(R.string.ipsmap_look) + " " + AppUtils.lookupValue(sailsEngine, fo.getToFloor()) + " " + activity.getString(R.string.route);
                    DebugLog.debugArgs("查看路线", "toFloor: " + goTo);
                    SAILS.RoutePoint endPoint = fo.getPoint();
                    Drawable targetFloor = getResources().getDrawable(R.drawable.ipsmap_switch_floor_last);
                    DrawableOverlay.centerOn(targetFloor);
                    currentShape = new DrawableOverlay(new GeoPoint(endPoint.latitude, endPoint.longitude), targetFloor);
                    lastMarkerShapes.add(currentShape);
                    destinationOverlays.add(currentShape);
                    final TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setColor(getResources().getColor(R.color.ipsmap_tvGreen13));
                    textPaint.setTextSize(DisplayUtils.dp2px(activity, 14.0F));
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    LabelOverlay labelDrawable = new LabelOverlay(new GeoPoint(endPoint.latitude, endPoint.longitude), goTo + "  -  -  -  -  -  -  -  ", textPaint, textPaint);
                    if (DisplayUtils.getDensityDpi(this) <= 240) {
                        labelDrawable = new LabelOverlay(new GeoPoint(endPoint.latitude, endPoint.longitude), goTo + "  -  -  -  -  -  ", textPaint, textPaint);
                    }
                    destinationOverlays.add(labelDrawable);
                }
            }
        }
        mapView.getDynamicOverlays().add(highlightOverlay);
    }

    private void setupLoadedMap() {
        // Only once the building's floors are available
        if (!sailsEngine.getFloorIds().isEmpty()) {
            if (locationSource.getFloorName()!=null) {
                mapView.showFloor(locationSource.getFloorName());
            }
            // Navigation mode places the user marker at a Y offset ratio of 0.22 of the view
            // height.
            mapView.setNavigationModeYOffsetHeightRatio(0.22);
            mapView.getMapViewPosition().setZoomLevel(
                    Float.parseFloat(locationSource.getZoom() + ""));
            mapView.setAnimatingToRotationAngle((float) locationSource
                    .getAngle());
            defaultRotationAngle = locationSource.getNavigationZoom();
            moveMapToSavedPosition();
            mapView.refresh();

            setupFloorPicker();
            setupRoutingLayers();
            // A landmark id from the intent is looked up through the presenter, with a searching
            // dialog.
            String targetId = getIntent().getStringExtra("request_target_id");
            if (!TextUtils.isEmpty(targetId)) {
                presenter.loadLandmarkByLink(locationSource.getObjectId(), targetId, new LoadingDialog(activity, getString(R.string.ipsmap_searching),true));
            }
            String mapId = getIntent().getStringExtra("map_id");
            String groupId = getIntent().getStringExtra("group_id");
            String targetName = getIntent().getStringExtra("loc_name");
            String floorName = getIntent().getStringExtra("loc_floor");
            String lat = getIntent().getStringExtra("lat");
            String lng = getIntent().getStringExtra("lng");
            // A link with a group id asks whether to join, then loads that group's members.
            if (!TextUtils.isEmpty(mapId) && !TextUtils.isEmpty(groupId)) {
                new SimpleAlertDialog(activity,getString(R.string.ipsmap_join_group),(dialog, which) -> {
                    presenter.loadGroupMembers(locationSource.getObjectId(),groupId);
                    if (hintDialog!=null){
                        hintDialog.dismiss();
                    }
                    animateCardTranslation();
                },(dialog, which) -> {});
            } else if(!TextUtils.isEmpty(mapId) && !TextUtils.isEmpty(targetName) && !TextUtils.isEmpty(floorName) && !TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)){
                // A shared location link becomes the target through selectLocation, in the same
                // way as picking a result from a comparison. The lat and lng extras are parsed as
                // doubles.
                LocationRegionData mapFileInfo = new LocationRegionData(targetName, floorName, Double.parseDouble(lng), Double.parseDouble(lat));
                selectLocation(mapFileInfo,"target",true);
                locationInfoPanel.setBottomVisible(false);
            }
        }
    }

    private void moveMapToSavedPosition() {
        ParseGeoPoint cloudCoordinate = locationSource.getCenterPoint();
        // A zero in either coordinate counts as no saved centre, so the map is not moved.
        if (cloudCoordinate == null || cloudCoordinate.getLongitude() == 0 ||cloudCoordinate.getLatitude()==0){
            return;
        }
        mapView.setAnimationMoveMapTo(new GeoPoint(cloudCoordinate.getLatitude(), cloudCoordinate.getLongitude()));
    }

    private void createRouteDialog(){
        // The confirm action saves the car at the nearest region, which requires a location; the
        // other action closes the dialog.
        this.routeDialog = new ConfirmCenterDialog(this.activity, getString(R.string.ipsmap_dialog_content_stop_ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isLocationAvailable()) {
                    ToastUtils.showShortRes(R.string.ipsmap_toast_fail_location);
                    return;
                }
                LocationRegionData carInfo = getNearRegionData();
                isCarParkedHint = true;
                routeDialog.dismiss();
                submitRegionUpdate(carInfo);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                routeDialog.dismiss();
            }
        });
    }

    private void toggleMapMode() {
        // Cycles the lock mode. Outside navigation mode it adds the centre lock; in navigation
        // mode it removes heading follow, or adds it back except in list mode 2. A missing engine
        // location falls back to the general mode.
        routeMarkers.clear();
        if (!sailsEngine.isLocationAvailable()) {
            ToastUtils.showShortRes(R.string.ipsmap_not_in_this_building);
            mapView.setMode(SAILSMapView.GENERAL);
            return;
        }
        if (mapView.isNavigationMode()) {
            if ((mapView.getMode() & SAILSMapView.FOLLOW_PHONE_HEADING)
                    == SAILSMapView.FOLLOW_PHONE_HEADING) {
                mapView.setMode(mapView.getMode()
                        & ~SAILSMapView.FOLLOW_PHONE_HEADING);
            } else {
                if (currentMode != 2) {
                    mapView.setMode(mapView.getMode()
                            | SAILSMapView.FOLLOW_PHONE_HEADING);
                }
            }
        } else {
            mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
        }
    }

    /**
     * Sets the next simulated point for message 2 from the poll timer; only simulation in mode 4
     * with a location moves.
     */
    private void advanceTrackPoint() {
        // Feeds the next recorded route point to the engine as the current location
        if (isLocationAvailable() && currentMode == 4 &&  ( routeMode ==0 )) {
            if (routeSteps!= null && routeSteps.size()>0) {
                SAILS.RoutePoint currentRoutePoint = routeSteps.get(0);
                sailsEngine.setActiveFloor(currentRoutePoint.floorNumber + "");
                sailsEngine.setSimLongitude(currentRoutePoint.longitude);
                sailsEngine.setSimLatitude(currentRoutePoint.latitude);
                SAILS.RoutePoint nextRoute = null;

                // The heading aims 14 points ahead, or at the last point on short routes. With 20
                // points it runs from point 0 to point 14, and it is changed only when both points
                // are on the same floor.
                if (routeSteps.size() >= 15) {
                    nextRoute = routeSteps.get(14);
                } else {
                    nextRoute = routeSteps.get(routeSteps.size() - 1);
                }
                if (nextRoute != null && currentRoutePoint != null) {
                    if (nextRoute.floorNumber == currentRoutePoint.floorNumber) {
                        double angle = SAILS.bearing(
                                currentRoutePoint.longitude, currentRoutePoint.latitude,
                                nextRoute.longitude, nextRoute.latitude);
                        sailsEngine.setSimHeading(angle);

                    }
                }
                // The used point is removed, so each tick moves along by one point.
                routeSteps.remove(0);
            }
        }
    }

    private void resetMapState() {

        // Reset used while sharing: start, target, route and markers are cleared and locating is
        // set up again as in mode 0, but the sharing sheet is shown again instead of being
        // dropped.
        currentLocation = null;
        startPoint = null;
        if (locationService!=null) {
            locationService.clearRoute();
        }
        if (mapOverlays != null) {
            mapOverlays.clear();
        }
        if (activeOverlay != null) {
            activeOverlay.clearItems();
        }
        mapView.setLocationMarker(R.drawable.ipsmap_loc_point_sector,R.drawable.ipsmap_loc_point_sector,null,75);


        routeMode = 1;

        if (locationSource != null
                && locationSource.isWifi()) {
            routeMode = 2;

        }
        applyLocatorMode();
        needsRefresh = true;
        if (floorLocationMap.size() > 1) {
            floorPicker.setVisibility(View.VISIBLE);
            floorPicker.setSelectedItemPosition(findRegionIdByName(locationSource
                    .getFloorName()));
        }
        if (!isLocationAvailable()) {
            mapView.showFloor(locationSource.getFloorName());
            mapView.getMapViewPosition().setZoomLevel(
                    Float.parseFloat(locationSource.getZoom() + ""));
            mapView.setAnimatingToRotationAngle((float) locationSource
                    .getAngle());
            moveMapToSavedPosition();
        }
        setSheetVisible(true);
    }

    final void setStartPoint(Area point) {
        // For RoutingManager.CURRENT_LOCATION it first saves the floor label and the current zone
        // name for the mode 6 summary. It then passes the start to the routing manager and places
        // the start icon, keyed by the area.
        startPoint = point;
        if (point == RoutingManager.CURRENT_LOCATION) {
            this.currentFloorName = AppUtils.lookupValue(sailsEngine,
                    sailsEngine.getCurrentFloorName());
            if (sailsEngine.getCurrentZone() != null && sailsEngine.getCurrentZone().name!=null) {
                targetFloorName = sailsEngine.getCurrentZone().name;
            }
        }
        locationService.setStart(startPoint);

        OverlayLayer layer = activeOverlay;
        Area point2 = startPoint;
        Drawable outDrawable = getResources().getDrawable(
                R.drawable.ipsmap_loc_point_start);
        DrawableOverlay.anchorBottom(outDrawable);
        layer.addOrUpdateItem(point2,
                outDrawable);
    }

    private void setTargetPoint(Area point, boolean showShank) {

        // The target is stored and passed to the routing manager. The icon depends on the start:
        // with a start the target icon, without one the shank icon when requested, otherwise the
        // plain mark.
        currentLocation = point;
        locationService.setTarget(currentLocation);

        int drawableId = R.drawable.ipsmap_loc_point_mark;
        if (startPoint == null && showShank) {
            drawableId = R.drawable.ipsmap_loc_point_shank;
        } else if (startPoint != null) {
            drawableId = R.drawable.ipsmap_loc_point_target;
        }
        OverlayLayer layer = activeOverlay;
        Area point2 = currentLocation;
        Drawable outDrawable = getResources().getDrawable(
                drawableId);
        DrawableOverlay.anchorBottom(outDrawable);
        layer.addOrUpdateItem(point2,
                outDrawable);
    }

    private void updateCarMarker(){
        // carLocation must be set before this call. The car group stays off the map unless the car
        // is shown, its floor equals browseFloorName and both coordinates are non-zero.
        String carFloorName  = carLocation.getFloor();
        carOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(carOverlay)) {
            mapView.getDynamicOverlays().remove(carOverlay);
        }
        if (!carDisabled){  //车位不显示
            if (this.browseFloorName!=null && this.browseFloorName.equals(carFloorName) && carLocation.getLongitude()!=0 && carLocation.getLatitude()!=0) {//insure is in floor
                //car
                Drawable carDraw = getResources().getDrawable(R.drawable.ipsmap_ico_car);
                DrawableUtil.adjustSize(carDraw,activity);
                GeoPoint carPoint = new GeoPoint(carLocation.getLatitude(), carLocation.getLongitude());
                DrawableOverlay.anchorBottom(carDraw);
                DrawableOverlay carImg = new DrawableOverlay(carPoint, carDraw);
                carOverlayItems.add(carImg);
                mapView.getDynamicOverlays().add(carOverlay);
            }
        }
    }

    private void showArrivalInfo(){
        // Shows the floor label and the current zone on the floor banner, then fades it over four
        // seconds. Without a floor label nothing changes.
        String name = AppUtils.lookupValue(sailsEngine,
                sailsEngine.getCurrentFloorName());
        if (TextUtils.isEmpty(name)) {
            return;
        }
        bottomContainer.setVisibility(View.GONE);
        floorLayout.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(name);
        if (sailsEngine.getCurrentZone() != null  && sailsEngine.getCurrentZone().name!=null) {
            // Arrival is spoken when no zone was recorded, or when a recorded non-empty zone
            // differs from the current one, provided the settings store exists. lastNotifiedName
            // also blocks repeating the last spoken zone.
            if ((floorCode == null || !TextUtils.isEmpty(floorCode)
                    && !floorCode.equals(
                    sailsEngine.getCurrentZone().name)) && settingsStore!=null) {
                String routeName = sailsEngine.getCurrentZone().name;
                if (lastNotifiedName == null || !lastNotifiedName.equals(routeName)) {
                    lastNotifiedName = routeName;
                    settingsStore.speak(getString(R.string.ipsmap_arrive) + routeName,true);
                }
            }

            arrivalNameView.setVisibility(View.VISIBLE);
            arrivalNameView.setText(sailsEngine.getCurrentZone().name);
            floorCode = sailsEngine.getCurrentZone().name;
        }
        ObjectAnimator floorLayoutDismiss = ObjectAnimator.ofFloat(floorLayout,
                "alpha", 1.0f, 0f);
        floorLayoutDismiss.setDuration(4000).start();
    }

    private void handleFloorSwitch(NavStep fo){
        // When the step instruction mentions a floor and the instructor finds a linked floor for
        // the user's floor, the picture for that floor's name is loaded. Any exception is logged
        // and a toast is posted on the UI thread.
        try {
            int floor = buildingInfoService.findLinkedFloor(sailsEngine.getCurrentFloorId());
            String caption = fo.getInstruction();
            if (caption != null && caption.contains(getString(R.string.ipsmap_floor)) && floor!=0) {
                String floorName = "";
                // A floor number with no matching count leaves the name empty, and an empty name
                // is still passed to the panel.
                for (NamedCountItem namedCountItem : floorList) {
                    if (namedCountItem.getCount() == floor) {
                        floorName = namedCountItem.getName();
                        break;
                    }
                }
                floorSwitcher.loadElevatorPic(floorName);
            } else if (caption != null && !caption.contains(getString(R.string.ipsmap_floor))) {
                floorSwitcher.setHasPic(false);
            }
        } catch (Exception e) {
            DebugLog.debugArgs("ddd", e.toString());
            e.printStackTrace();
            runOnUiThread(() -> {
                ToastUtils.showShort(getString(R.string.ipsmap_locad_pic));
            });
        }
    }

    @Override
    public void onWritePermissionGranted() {
        startVoiceSearch();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ipsmap_activity_map;
    }

    @Override
    protected void initViews() {
        // Sets up the debug list, the timer handler, the overlay groups and the project query.
        // recyclerView and refreshLayout are found in initData, so that must run before this.
        locationList = new ArrayList<>();
        listAdapter = new RegionAdapter(locationList);
        DownloadItemFactory itemFactory = new DownloadItemFactory(activity, new DownloadItemFactory.DownloadListener() {
            @Override
            public void onDownload(MapFileInfo file) {
                setParamLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
                // Downloads a recorded sample file from the debug list and loads it for replay.
                file.getFile().getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] bytes, ParseException e) {
                        if (e == null) {
                            loadMapData(bytes);
                            routeNameView.setText(file.getName());
                        }
                    }
                });
            }
        });
        listAdapter.addItemFactory(itemFactory);
        recyclerView.setAdapter(listAdapter);
        refreshLayout.setRefreshing(true);

        timerHandler = new TimerHandler(activity);

        // Without the SDK context the engine cannot be built, so the screen closes.
        if (IpsMapSdk.appContext2 == null) {
            ToastUtils.showShortRes(R.string.ipsmap_init_ipsmap_fail);
            finish();
            return;
        }
        // These three groups are created here before the map exists; the locator group and the
        // marker manager come later in setupRoutingLayers.
        OverlayGroup group = new OverlayGroup();
        routeOverlay = group;
        routeMarkers = group.getOverlays();
        OverlayGroup group2 = new OverlayGroup();
        highlightOverlay = group2;
        destinationOverlays = group2.getOverlays();
        OverlayGroup group3 = new OverlayGroup();
        carOverlay = group3;
        this.carOverlayItems = group3.getOverlays();
        // The screen stays on while the map is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String mapId = getIntent().getStringExtra("map_id");
        DebugLog.debugArgs("ddd","objectId "+mapId);
        if (MapSdk.currentBuilding == null) {
            DebugLog.debugArgs(getPackageName(), getString(R.string.ipsmap_init_ipsmap_fail));
            finish();
        } else {
            // Asks for visible projects, leaving out debug ones unless debug mode is on, up to
            // 1000 records. With the cache-then-network policy the callback can run twice.
            ParseQuery query = MapSdk.currentBuilding.getProject().getQuery();
            query.whereEqualTo("visible", Boolean.TRUE);
            if (!MapSdk.debugMode) {
                query.whereEqualTo("isDebug", Boolean.FALSE);
            }
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.setLimit(1000);
            query.findInBackground(new IpsMapListCallback(this,mapId));

            // The debug floor list loads only when the project is already known here.
            if (locationSource!=null && !TextUtils.isEmpty( locationSource.getIpsmapCloudBuildingId()) && !TextUtils.isEmpty(locationSource.getName())){
                presenter.loadBuildingFloors(locationList,locationSource.getIpsmapCloudBuildingId(),locationSource.getName());
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Finds the views and wires the listeners, then builds the dialogs and panels used in the
        // modes.
        toolbarLayout = (RelativeLayout) findViewById(R.id.rl_top);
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
        bottomBar = (LinearLayout) findViewById(R.id.ll_logo);
        searchInput = (EditText) findViewById(R.id.et_search);
        arrivalNameView = (TextView) findViewById(R.id.tv_building);
        statusText = (TextView) findViewById(R.id.tv_floor);
        shareButton = (ImageView) findViewById(R.id.iv_share);
        floorLayout = (LinearLayout) findViewById(R.id.ll_floor);
        bottomContainer = (LinearLayout) findViewById(R.id.ll_eye_location_all);
        titleText = (TextView) findViewById(R.id.tv_watch_floor);
        headerLayout = (RelativeLayout) findViewById(R.id.rl_scale);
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
        CameraHelper.getDisplayOrientation(this);
        signalNotificationText = (TextView) findViewById(R.id.tv_signal_notification);
        signalStrengthText = (TextView) findViewById(R.id.tv_signal_strength);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_signal_strength);
        bottomPanel2 = (RelativeLayout) findViewById(R.id.rl_signal_strength);
        closeSignalButton = (ImageView) findViewById(R.id.iv_close_signal);
        closeSignalButton.setOnClickListener(new View.OnClickListener() {
            // Closing the banner also clears isSignalBannerVisible, so updateSignalStatus no
            // longer shows it.
            public void onClick(View unused) {
                bottomPanel2.setVisibility(View.GONE);
                isSignalBannerVisible = false;
            }
        });


        findCarBadge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View unused) {
                // In browse or detail mode, confirming saves the car at the closest region on the
                // current floor, using the live coordinates.
                if (currentMode == 0 || currentMode == 1) {
                    carDialog = new ConfirmCenterDialog(activity, getString(R.string.ipsmap_dialog_content_car), new View.OnClickListener() {
                        public void onClick(View unused) {
                            if (isLocationAvailable()) {
                                LocationRegionData locationRegionData = getCurrentRegionData();
                                carDialog.dismiss();
                                navigateToCar(locationRegionData);
                            } else {
                                ToastUtils.showShort(getString(R.string.ipsmap_toast_fail_location));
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
            // The saved record is reloaded first. A parked, unfinished car opens the find-car
            // dialog; an unparked one opens the parking confirmation, which needs a location; any
            // other state only shows a toast.
            public void onClick(View unused) {
                loadFindCarState();
                if (carLocation.getHasStop() && !carLocation.getIsFinish() && (currentMode == 0 || currentMode == 1)) {
                    if (bottomPanel == null) {
                        showCarLocationDialog(carLocation);
                    } else {
                        showCarLocationDialog(carLocation);
                    }
                    bottomPanel.show();
                } else if (!carLocation.getHasStop() && !carLocation.getIsFinish() && (currentMode == 0 || currentMode == 1)) {
                    if (isLocationAvailable()) {
                        if (routeDialog == null) {
                            createRouteDialog();
                        }
                        routeDialog.show();
                    } else {
                        ToastUtils.showShort(getString(R.string.ipsmap_toast_fail_location));
                    }
                } else {
                    ToastUtils.showShort(getString(R.string.ipsmap_toast_no_click));
                }
            }
        });
        lsrContainer.setVisibility(MapSdk.debugMode ? View.VISIBLE : View.GONE);
        playProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Replay jumps to the position where the user let go of the seek bar.
                sailsEngine.seekSignalPlayer(seekBar.getProgress());
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View unused) {
                // Toggles replay between playing and paused and switches the button text to match.
                if (!arModeEnabled) {
                    startButton.setText(R.string.ipsmap_pause);
                    sailsEngine.playSignalPlayer();
                    arModeEnabled = true;
                    return;
                }
                playProgressBar.getProgress();
                sailsEngine.pauseSignalPlayer();
                arModeEnabled = false;
                startButton.setText(R.string.ipsmap_start);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View unused) {
                // Stopping the replay also resets the seek bar and the button text.
                sailsEngine.stopSignalPlayer();
                playProgressBar.setProgress(0);
                startButton.setText(R.string.ipsmap_start);
                arModeEnabled = false;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        refreshLayout.setColorSchemeResources(R.color.ipsmap_colorAccent);
        refreshLayout.setProgressViewOffset(false, -20, 150);
        refreshLayout.setOnRefreshListener(this);
        exitDebugText.setOnClickListener(view -> {
            // Leaving the debug form restores the saved background and the helper text.
            lsrContainer.setBackgroundColor(savedBackgroundColor);
            debugHelperText.setVisibility(View.VISIBLE);
            setParamLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
        });
        debugHelperText.setOnClickListener(view -> {
            savedBackgroundColor = lsrContainer.getDrawingCacheBackgroundColor();
            lsrContainer.setBackgroundColor(activity.getResources().getColor(R.color.ipsmap_white));
            debugHelperText.setVisibility(View.GONE);
            setParamLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        });
        routeNameView.setOnClickListener(view -> {
            refreshLayout.setVisibility(View.VISIBLE);
            setParamLayout.setVisibility(View.GONE);
            routeNameView.setText(locationSource.getName());
            presenter.loadBuildingFloors(locationList, locationSource.getIpsmapCloudBuildingId(), locationSource.getName());
        });
        cameraOpenButton.setOnClickListener(view -> {
            // The open button hides the camera preview and the close button shows it, after the
            // camera permission (request code 666).
            cameraOpenButton.setVisibility(View.INVISIBLE);
            cameraCloseButton.setVisibility(View.VISIBLE);
            CameraHelper.stopPreview();
            bottomLayout2.setVisibility(View.GONE);
            floorSwitcher.setBackgroundRes(R.drawable.ipsmap_border_top_green3);
        });
        cameraCloseButton.setOnClickListener(view -> {
            if (hasPermissions("android.permission.CAMERA")) {
                bottomLayout2.setVisibility(View.VISIBLE);
                floorSwitcher.setBackgroundRes(R.drawable.ipsmap_border_top_black3);
                cameraOpenButton.setVisibility(View.VISIBLE);
                cameraCloseButton.setVisibility(View.INVISIBLE);
                CameraHelper.resumePreview();
            } else {
                requestRuntimePermissions(666, "android.permission.CAMERA");
            }
        });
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
        // The first action re-plans and opens plan mode 3. The second shares the target through a
        // link with its floor and coordinates, lifts the bottom controls and closes the panel.
        locationInfoPanel = new RegionDialog(activity, view -> {
            if (sailsEngine != null && locationService != null) {
                locationService.planRoute();
                currentMode = 3;
                refreshViewState();
            }
        }, view -> {
            String regionName = locationInfoPanel.getRegionName();
            String shareTitle = locationSource.getName() + "(" + locationInfoPanel.getFloorName() + ")";
            String shareUrl = "https://map.example/share?map_id=" + locationSource.getObjectId() + "&loc_name=" + regionName
                    + "&loc_floor=" + currentLocation.getFloorId() + "&lat=" + currentLocation.getLatitude() + "&lng=" + currentLocation.getLongitude()
                    + "&app_name=" + AppNameUtils.getAppName(activity) + "&pkg_name=" + getPackageName()
                    + "&scheme=" + MapSdk.getScheme();
            sharePopup = new ShareDialog(activity, shareUrl, regionName, shareTitle, null, "locRegion", shareView -> {
                currentMode = 0;
                refreshViewState();
            });
            sharePopup.show(mapContainer);
            RelativeLayout layout = bottomLayout;
            ObjectAnimator.ofFloat(layout, "translationY", new float[]{layout.getTranslationY(), -sharePopup.getHeight()})
                    .setDuration(300L).start();
            locationInfoPanel.dismiss();
        });
        cardPanel2 = new NavPreBottomPopup(activity, new NavPreBottomPopup.NavigationListener() {
            // Simulation needs a start and a planned route. It then enters mode 4 with routeMode
            // 0, starts the navigation clock and speaks the starting phrase.
            public void onSimulationClick() {
                if (startPoint == null) {
                    ToastUtils.showShortRes(R.string.ipsmap_no_start_region);
                    return;
                }
                if (!isRouteSet) {
                    ToastUtils.showShortRes(R.string.ipsmap_path_route_fail);
                    return;
                }
                // Guidance continues straight away either way; initSettingsStore runs
                // here only if the permission is already held.
                if (hasPermissions("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    initSettingsStore();
                } else {
                    requestRuntimePermissions(3, "android.permission.WRITE_EXTERNAL_STORAGE");
                }
                // Simulation uses routeMode 0, and it is set before refreshViewState() and
                // prepareRouteView() run.
                routeMode = 0;
                currentMode = 4;
                refreshViewState();
                prepareRouteView();
                // settingsStore is used here directly, so it must already exist;
                // onPermissionsGranted creates it.
                settingsStore.speak(MapSdk.appContext.getString(R.string.ipsmap_go_along), true);
                checkVolume();
            }

            public void onNavigationClick() {
                if (startPoint == null) {
                    ToastUtils.showShortRes(R.string.ipsmap_no_start_region);
                    return;
                }
                if (!isRouteSet) {
                    ToastUtils.showShortRes(R.string.ipsmap_path_route_fail);
                    return;
                }
                if (hasPermissions("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    initSettingsStore();
                } else {
                    requestRuntimePermissions(3, "android.permission.WRITE_EXTERNAL_STORAGE");
                }
                // Real guidance uses routeMode 1, or 2 for wifi projects, and also shows the
                // camera button.
                routeMode = 1;
                MappingProjectRecord record = locationSource;
                if (record != null && record.isWifi()) {
                    routeMode = 2;
                }
                currentMode = 4;
                refreshViewState();
                prepareRouteView();
                settingsStore.speak(MapSdk.appContext.getString(R.string.ipsmap_go_along), true);
                checkVolume();
                cameraCloseButton.setVisibility(View.VISIBLE);
            }
        }, new NavPreBottomPopup.TransportListener() {
            public void onStairClick() {
                // Each option passes its own value to the location service and then calls planRoute();
                // with no location service nothing happens.
                if (locationService != null) {
                    // Stair, escalator and elevator pass 9, 7 and 6. These are the same values
                    // updateRouteStats passes to highlightTransport.
                    locationService.setRouteMode(9);
                    locationService.planRoute();
                }
            }

            public void onEscalatorClick() {
                if (locationService != null) {
                    locationService.setRouteMode(7);
                    locationService.planRoute();
                }
            }

            public void onElevatorClick() {
                if (locationService != null) {
                    locationService.setRouteMode(6);
                    locationService.planRoute();
                }
            }
        }, new NavPreBottomPopup.StartTargetListener() {
            public void onTargetClick() {
                // The start and target fields open the search screen with request code 1, unless a
                // friend is selected or selection is locked.
                if (selectedLocationData == null && !pointSelectionLocked) {
                    isSelectingPoint = true;
                    setRoutePlanVisible(false);
                    startActivityForResult(IpsSearchActivity.createIntent(activity, locationSource.getObjectId(), "target"), 1);
                }
            }

            public void onStartClick() {
                if (selectedLocationData == null && !pointSelectionLocked) {
                    isSelectingPoint = true;
                    setRoutePlanVisible(false);
                    startActivityForResult(IpsSearchActivity.createIntent(activity, locationSource.getObjectId(), "start"), 1);
                }
            }
        });
        floorSwitcher = new NavTopDialog(activity);
        // The voice switch sets autoFollow and stops any current speech when turned off; the
        // re-plan action returns to mode 4.
        countdownPanel = new NavControlPanel(activity, enabled -> {
            autoFollow = enabled;
            if (!enabled) {
                stopVoice();
            }
        }, view -> onBackPressed(), view -> {
            locationService.planRoute();
            currentMode = 4;
            refreshViewState();
        });
        routeHintPanel = new NavFinishTopPopup(activity);
        // Both finish buttons send feedback and then leave through onBackPressed, which resets
        // from mode 6.
        bottomSheet = new NavFinishBottomDialog(activity, view -> {
            setExitConfirmed(true);
            onBackPressed();
        }, view -> {
            setExitConfirmed(false);
            onBackPressed();
        });
        cardController = new CompassVerifyPopup(activity);
        locationDialog = new LoadingDialog(activity, getString(R.string.ipsmap_restart_ble), true);
        // Hides the dialog, shows a waiting dialog, schedules BleRestartTask five seconds later,
        // and resumes locating once the engine reports the restart.
        bleRestartPanel = new BluetoothScanDialog(activity, view -> {
            bleRestartPanel.dismiss();
            locationDialog.showIfAlive();
            new Handler().postDelayed(new BleRestartTask(this), 5000L);
            // Restart Bluetooth scanning, then resume on the UI thread.
            sailsEngine.enableWithResult(() -> runOnUiThread(() -> {
                locationDialog.dismissIfShowing();
                sailsEngine.startLocating();
            }));
        });
    }

    public void onStopShareError(ParseException ex) {
        // A failed share save shows the stop-sharing notice and resets to browse mode.
        ToastUtils.showShortRes(R.string.ipsmap_stop_loc_share);
        currentMode = 0;
        refreshViewState();
    }

    public void startVoiceSearch() {
        // Clears the map and panels for a fresh search without calling refreshViewState, then
        // starts voice input. Recognised text is sent to the presenter for a synonym search, and
        // empty text is ignored.
        currentMode = 0;
        mapOverlays.clear();
        activeOverlay.clearItems();
        setPoiDetailVisible(false);
        setNavigationPanelVisible(false);
        animateCardTranslation();
        startVoiceRecognition(speechText -> {
            searchInput.setText("");
            if (TextUtils.isEmpty(speechText)) {
                return;
            }
            presenter.searchSynonyms(locationSource.getObjectId(), speechText);
        });
    }

    /**
     * Stores the synonyms as floorNames and draws a group code not among them. After asking the
     * share listener for a user name, it opens the name dialog and saves this device as the owner
     * of that group.
     */
    @Override
    public void showSynonyms(List<String> synonyms) {
        this.floorNames = synonyms;
        final String poiName = createGroupId();
        ShareListener listener = IpsMapSdk.shareListener;
        if (listener != null) {
            listener.requestUserName();
        }
        searchPopup = new NameInputDialog(activity, "", new NameInputDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String senseContent) {
                saveGroupMember(poiName, senseContent, true);
            }

            @Override
            public void cancel() {
                currentMode = 0;
                refreshViewState();
            }
        });
        searchPopup.show();
    }

    void loadMapData(byte[] mapData) {
        // Parses the recorded JSON into sample sets for the engine's replay. Progress callbacks
        // are moved to the UI thread to update the seek bar and the time labels.
        ToastUtils.showShortRes(R.string.ipsmap_data_loaded);
        String json = new String(mapData);
        ArrayList<SampleSet> index = new ArrayList<>();
        final JsonDataParser parser = new JsonDataParser(json, index);
        parser.parse();

        sailsEngine.setLocationSamples(index);

        sailsEngine.addPositionCallback(new PositionCallback() {
            @Override
            public void onPosition(final float progress, final float used, final float total) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is a fraction, so 0.42 becomes 42 on the seek bar. The total
                        // label shows the used and the remaining time added together.
                        float percentage = progress * 100;
                        playProgressBar.setProgress((int) percentage);
                        playProgressBar.refreshDrawableState();

                        usedTimeText.setText(getString(R.string.ipsmap_use) + (int) used + "s");
                        float seconds = used + total;

                        otherText.setText(getString(R.string.ipsmap_total_time) + (int) seconds + "s");
                    }
                });
            }
        });

        arModeEnabled = false;

        long now = System.currentTimeMillis();
    }

    public Point projectedOffset(GeoPoint destination, GeoPoint origin) {
        // Both points are projected to Mercator pixels at zoom 22 and the difference is cut to
        // whole pixels. The origin itself always maps to (0, 0).
        double originX = MapProjection.longitudeToPixelX(origin.longitude, 22.0f);
        double originY = MapProjection.latitudeToPixelY(origin.latitude, 22.0f);
        double destX = MapProjection.longitudeToPixelX(destination.longitude, 22.0f);
        double destY = MapProjection.latitudeToPixelY(destination.latitude, 22.0f);
        return new Point((int) (destX - originX), (int) (destY - originY));
    }

    public void onGroupCheck(String userId, ParseException e) {
        // On success the quitting members are loaded through the presenter with the flag true.
        if (e != null) {
            e.printStackTrace();
            ToastUtils.showShort(e.getMessage());
        } else {
            presenter.loadQuitMembers(locationSource.getObjectId(), userId, true);
        }
    }

    @Override
    public void showHotItems(String userId, List<LocationShareRecord> locationList) {
        // Builds the member list from the share records. This device's record, found by device id,
        // becomes cloudRecord and the own entry; the others go to visibleRegions, with the
        // selected friend refreshed to its new object.
        visibleRegions = new ArrayList<>();
        LocationRegionData myLocationData = null;
        for (LocationShareRecord record : locationList) {
            LocationRegionData region = new LocationRegionData();
            region.setObjectId(record.getObjectId());
            region.setName(record.getUserName());
            region.setDeviceId(record.getDeviceId());
            if (record.getLocation() != null) {
                GeoPoint company = new GeoPoint(record.getLocation().getLatitude(), record.getLocation().getLongitude());
                region.setLongitude(company.longitude);
                region.setLatitude(company.latitude);

                Area zoneLocation = sailsEngine.findZoneAt(company.longitude, company.latitude);
                if (zoneLocation != null) {
                    region.setBuildingName(zoneLocation.rawName);

                }
            }
            region.setFloorName(record.getFloor());
            region.setUpdatedAt(record.getUpdatedAt());
            region.setCreateAt(record.getCreatedAt());
            region.setSelected(false);


            // 必须找到自己
            if (record.getDeviceId().equals(AppUtils.getDeviceId())) {
                region.setMe(true);
                cloudRecord = record;
                myLocationData = region;
            } else {
                if (selectedLocationData != null && selectedLocationData.getObjectId().equals(region.getObjectId())) {
                    selectedLocationData = region;
                }
                visibleRegions.add(region);
            }
        }
        // Another member in the group hides the share button.
        if (visibleRegions.size() > 0) {//有朋友共享 隐藏
            shareButton.setVisibility(View.GONE);
        }
        for (int i = 0; i < visibleRegions.size(); i++) {

            LocationRegionData region = visibleRegions.get(i);
            // A member is marked offline when it has a zero coordinate, or when
            // DateUtils.minutesBetween for now and its update time is 1 or more.
            if (region.getLatitude() == 0.0 || region.getLongitude() == 0.0) {
                region.setActive(false);

            } else {
                if (DateUtils.minutesBetween(new Date(), region.getUpdatedAt()) >= 1) {
                    region.setActive(false);

                }

            }

        }
        nearbyRegions = new ArrayList<>();
        nearbyRegions.addAll(visibleRegions);
        // The own entry is put at index 0 even when no record matched this device, in which case
        // that entry is null.
        nearbyRegions.add(0, myLocationData);
        showRegionOverlays(visibleRegions, -1);
        // The first result builds the sharing sheet and turns sharing on; later results only
        // refresh its list.
        if (locationShareDialog == null) {
            mapView.setMode(SAILSMapView.GENERAL);
            if (isLocationAvailable()) {
                mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
            }
            locationShareDialog = new LocationShareDialog(activity, sailsEngine, nearbyRegions, view -> {

                onBackPressed();
            }, share -> {
                if (sharePopup != null && sharePopup.isShowing()) {
                    return;
                }

                if (cloudRecord == null
                        || TextUtils.isEmpty(cloudRecord.getGroupId())) {
                    return;
                }
                // The invite link carries the project id, the group id, the app name, the package
                // and the scheme; without a group id nothing is shared.
                String url = "https://maps.example/share?"
                        + "map_id="
                        + (locationSource.getObjectId())
                        + "&group_id="
                        + (cloudRecord.getGroupId())
                        + "&app_name="
                        + AppNameUtils.getAppName(activity)
                        + "&pkg_name=" + getPackageName()
                        + "&scheme=" + MapSdk.getScheme();

                String content = locationSource.getName();

                sharePopup = new ShareDialog(activity, url,
                        "\u4f60\u7684\u597d\u53cb\u9080\u8bf7\u4f60\u52a0\u5165\u4f4d\u7f6e\u5171\u4eab", content, null, "locShare"
                        , popup -> {
                    animateCardTranslation();
                });
                sharePopup.show(mapContainer);
                ObjectAnimator.ofFloat(bottomLayout, "translationY",
                        bottomLayout.getTranslationY(), -sharePopup.getHeight())
                        .setDuration(300).start();
            }, selectedPosition -> {
                // Picking a member draws them as the focused item and makes them the target in
                // detail mode 1, with "offline" added to the name when inactive. Picking the own
                // entry only re-centres on the user when a location exists.
                if (selectedPosition > 0) {
                    LocationRegionData regionOne = nearbyRegions.get(selectedPosition);
                    showRegionOverlays(visibleRegions, selectedPosition - 1);

                    String flName = regionOne.getName();

                    if (!regionOne.isActive()) {
                        flName = flName + getString(R.string.ipsmap_off_line);
                    }
                    currentLocation = new Area(flName,
                            regionOne.getLongitude(),
                            regionOne.getLatitude(),
                            regionOne.getFloorName(), sailsEngine);
                    locationService.setTarget(currentLocation);
                    locationInfoPanel.setBottomVisible(false);

                    currentMode = 1;

                    refreshViewState();

                } else if (isLocationAvailable()) {
                    setPoiDetailVisible(false);
                    currentMode = 0;
                    animateCardTranslation();
                    mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
                }
            });
            setSheetVisible(true);
            // Sharing is marked active, the car marker is removed, and polling starts every five
            // seconds for uploads and member refreshes.
            carDisabled = true;
            if (hintDialog != null) {
                hintDialog.show();
            }

            clearRouteOverlay();
            animateCardTranslation();
            startRefreshTimer();
        } else {
            carDisabled = true;
            locationShareDialog.updateRegions(nearbyRegions);
        }
    }

    @Override
    public void onRefresh() {
        // Pull to refresh reloads the debug floor list.
        refreshLayout.setRefreshing(true);
        presenter.loadBuildingFloors(locationList, locationSource.getIpsmapCloudBuildingId(), locationSource.getName());
    }

    public void onGroupQuitDone(boolean isQuit, String userId, ParseException ex) {
        // Either way the members are reloaded; after quitting, the share button also comes back
        // when the SDK has a listener.
        if (ex != null) {
            ex.printStackTrace();

            ToastUtils.showShort(ex.toString());
        } else {

            if (isQuit) {
                presenter.loadQuitMembers(locationSource.getObjectId(), userId, true);
                if (IpsMapSdk.getListener() != null) {
                    shareButton.setVisibility(View.VISIBLE);
                }

            } else {
                presenter.loadQuitMembers(locationSource.getObjectId(), userId, true);
            }
        }
    }

    @Override
    public void showPoi(PoiRecord poiRecord) {
        // A found POI becomes the target in plan mode 3. The positioning dialog closes itself
        // after ten seconds.
        if (poiRecord != null) {
            loadingDialog = new LoadingDialog(activity, getString(R.string.ipsmap_positioning), true);
            loadingDialog.showIfAlive();
            new Handler()
                    .postDelayed(
                            () -> loadingDialog.dismissIfShowing(), 10000);
            List<Area> pois = new ArrayList<>();
            pois.add(new Area(poiRecord.getDisplayName()
                    , poiRecord.getLon(), poiRecord.getLat()
                    , poiRecord.getFloor(), sailsEngine));
            showRouteResults(pois, false);
            currentMode = 3;
            refreshViewState();
            animateCardTranslation();
        }


    }

    /**
     * Handles each project-list callback. Error code 120 passes without closing the screen, while
     * other errors close it only before a list has been accepted.
     */
    public void onProjectsLoaded(String mapObjectId, List projects, ParseException e) {
        boolean fromCache = !projectsCacheAnswered;
        projectsCacheAnswered = true;
        if (e != null) {
            e.printStackTrace();
            if (e.getCode() != 120 && firstLoad) {
                finish();
            }
        } else {
            // Only the first successful project load proceeds, and later results are ignored.
            // firstLoad is cleared before the lookup, so a map missing from the server's list
            // closes the activity.
            if (!firstLoad) {
                return;
            }
            firstLoad = false;
            for (int i = 0; i < projects.size(); i++) {
                MappingProjectRecord project1 = (MappingProjectRecord) projects.get(i);
                if (project1.getObjectId().equals(mapObjectId)) {
                    locationSource = project1;
                    break;
                }
            }
            if (locationSource == null) {
                // A stale cached list may lack a map that the server lists now: the server's list decides.
                if (fromCache) {
                    firstLoad = true;
                    return;
                }
                ToastUtils.showShortRes(R.string.ipsmap_no_permission_read_this_map);
                finish();
                return;
            }
            titleText2.setText(locationSource.getName());
            // As after each reset: locating starts in routeMode 2 for a wifi project, 1 otherwise.
            routeMode = locationSource.isWifi() ? 2 : 1;
            DebugLog.debugArgs("ddddd", "getBuildingId : projectname: " + locationSource.getName());
            DebugLog.debugArgs("ddddd", "getBuildingId" + " " + locationSource.getIpsmapCloudBuildingId());

            // On projects with a background building id, the status bar colour is set only when
            // the guide whitelist flag is 0.
            if (locationSource.getBgCloudBuildingId() != null) {
                if ((AppPrefs.getGuideWhitelistFlag(activity) == 0)
                        ) {
                    StatusBarUtils.setStatusBarColor(this, activity.getResources()
                            .getColor(R.color.ipsmap_tvBlack9));
                }
            }

            // A project without a building id or token cannot load a map, so the screen closes.
            if ((locationSource.getIpsmapCloudBuildingId().isEmpty())
                    || locationSource.getIpsmapCloudToken().isEmpty() ) {
                ToastUtils.showShortRes(R.string.ipsmap_info_lack);
                finish();
                return;
            }
            // Location and storage permissions are needed before the engine and map are created.
            // onPermissionsGranted continues once both are held.
            if (hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                onPermissionsGranted();
            } else {
                requestRuntimePermissions(1, Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

    }

    @Override
    public void showGenreItems(String userId, List<LocationShareRecord> locationList) {
        for (LocationShareRecord record : locationList) {
            if (AppUtils.getDeviceId().equals(record.getDeviceId())) {
                cloudRecord = record;
                break;
            }
        }
        ParseObject record = cloudRecord;
        if (record != null) {


            record.put("isQuit", Boolean.FALSE);
            // Save in the background
            cloudRecord.saveInBackground(new NamedErrorCallback(this, userId));
        } else {
            ShareListener listener = IpsMapSdk.shareListener;
            if (listener != null) {
                listener.requestUserName();
            }
            searchPopup = new NameInputDialog(activity, "", new NameInputDialog.OnConfirmListener() {
                @Override
                public void onConfirm(String senseContent) {
                    saveGroupMember(userId, senseContent, false);
                }

                @Override
                public void cancel() {
                    currentMode = 0;
                    refreshViewState();
                }
            });
            searchPopup.show();
        }
    }

    @Override
    public void onPermissionsGranted() {
        super.onPermissionsGranted();
        // initSailsMap has to come before loadBuilding because the download callbacks use the map
        // view and its listeners.
        initSailsMap();
        loadBuilding();
        // The settings store and car data are created before loadFindCarState runs.
        settingsStore = SettingsStore.getInstance(activity);
        presenter.loadBuildingRecords(locationSource.getIpsmapCloudBuildingId());

        carLocation = new CarCheckData();
        loadFindCarState();
        DebugLog.debugArgs("lll7", carLocation.getIsFinish() + "finish == false");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles search results (request code 1). One result type sets the start to the live
        // location, a single region goes through selectLocation, and a list fills regionList and
        // opens the results sheet.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data == null) {
                ToastUtils.showShort(getString(R.string.ipsmap_no_query_result));
                return;//无查询结果
            }

            resultKey = data.getStringExtra("type");
            searchInput.setText(data.getStringExtra("result_search_content"));
            LocationRegionData selectedPoi = data.getParcelableExtra("result_select_region");
            regionList = data.getParcelableArrayListExtra("result_search_result");
            if (resultKey.equals("result_select_my_location")) {
                // Without a location inside the map this result does nothing.
                if (isLocationAvailable()) {
                    //设置导航起点
                    mapOverlays.clear();
                    activeOverlay.clearItems();

                    setStartPoint(RoutingManager.CURRENT_LOCATION);
                    refreshRouteOverlays();
                    floorPicker.setSelectedItemPosition(findRegionIdByName(getRegionId(startPoint)));

                    cardPanel2.setNavigationEnabled(true);

                    cardPanel2.setStartName(getString(R.string.ipsmap_my_location));
                    cardPanel2.setStartFloor(AppUtils.lookupValue(sailsEngine, sailsEngine.getCurrentFloorName()));
                    cardPanel2.setStartBuilding(getLocationName(startPoint));

                }
                return;

            }
            if (selectedPoi != null) {
                resultKey.equals("target");
                selectLocation(selectedPoi, resultKey, false);
            } else if (regionList != null && regionList.size() > 0) {
                List<Area> pois = new ArrayList<>();
                for (LocationRegionData record : regionList) {
                    pois.add(new Area(record.getName()
                            , record.getLongitude(), record.getLatitude()
                            , record.getFloorName(), sailsEngine));
                }

                List<LocationRegionData> hasNamePOIList = new ArrayList<>();
                List<LocationRegionData> floorNamePOIList = new ArrayList<>();
                List<LocationRegionData> otherPOIList = new ArrayList<>();
                LocationRegionData poi;
                int count = pois.size();
                // With a location, results are sorted by distance and grouped: same zone and same
                // floor first, then same zone on another floor, then the rest. For example, a
                // result in the user's zone one floor up lands in the second group.
                if (isLocationAvailable()) {
                    List<Area> poiList = sailsEngine.sortZonesByDistance(pois);
                    Area currentZone = sailsEngine.findZoneAt(sailsEngine.getLongitude()
                            , sailsEngine.getLatitude());
                    for (int i = 0; i < poiList.size(); i++) {
                        Area poiRecord = poiList.get(i);
                        poi = new LocationRegionData(poiRecord.getDisplayName()
                                , poiRecord.getFloorId()
                                , poiRecord.getLongitude()
                                , poiRecord.getLatitude());
                        // The sorted area's bestScore is copied into the item's distance field.
                        poi.setDistanceTemp(poiRecord.bestScore);
                        Area zoneRecord = sailsEngine.findZoneAt(poiRecord.getLongitude()
                                , poiRecord.getLatitude());

                        if (zoneRecord != null
                                && zoneRecord.rawName != null) {
                            poi.setBuildingName(zoneRecord.rawName);
                        }
                        if (zoneRecord != null
                                && zoneRecord.rawName != null
                                && currentZone != null
                                && currentZone.rawName != null
                                && currentZone.rawName.equals(zoneRecord.rawName)
                                && sailsEngine.getCurrentFloorName().equals(poi.getFloorName())
                                ) {
                            hasNamePOIList.add(poi);//同一楼区，同层
                        } else if (zoneRecord != null
                                && zoneRecord.rawName != null
                                && currentZone != null
                                && currentZone.rawName != null
                                && currentZone.rawName.equals(zoneRecord.rawName)
                                && ! sailsEngine.getCurrentFloorName().equals(poi.getFloorName())
                                     ) {
                            floorNamePOIList.add(poi);//同一楼区跨层
                        } else {
                            otherPOIList.add(poi);//其他楼
                        }
                    }
                } else {
                    // Without a location the original order is kept and every result goes into the
                    // last group.
                    for (int i = 0; i < count; i++) {
                        Area cityRecord = pois.get(i);
                        poi = new LocationRegionData(cityRecord.getDisplayName()
                                , cityRecord.getFloorId()
                                , cityRecord.getLongitude()
                                , cityRecord.getLatitude());

                        Area zoneRecord = sailsEngine.findZoneAt(cityRecord.getLongitude()
                                , cityRecord.getLatitude());
                        if (zoneRecord != null
                                && zoneRecord.rawName != null) {
                            poi.setBuildingName(zoneRecord.rawName);
                        }
                        otherPOIList.add(poi);
                    }
                }
                // regionList is rebuilt in place in group order, so positions from the sheet index
                // the sorted list.
                regionList.clear();

                regionList.addAll(hasNamePOIList);
                regionList.addAll(floorNamePOIList);
                regionList.addAll(otherPOIList);

                if (regionList.size() > 0) {
                    if (isLocationAvailable()) {
                        // When located, the first result is flagged as first, and also as same
                        // floor when it is on the user's floor.
                        regionList.get(0).setFirst(true);
                        if (regionList.get(0).getFloorName().equals(sailsEngine.getCurrentFloorName())) {
                            regionList.get(0).setSameFloor(true);
                        }
                    }
                }

                // The first result is picked straight away, so the map shows it before the sheet
                // opens.
                selectRegionPoint(0, resultKey, false);

                LinearLayout mapLayout = findViewById(R.id.ll_region_search);
                // The sheet's action label depends on whether the search was for a start.
                String type = getString(R.string.ipsmap_go_this);
                if (resultKey.equals("start")) {
                    type = getString(R.string.ipsmap_start_go);
                }
                // The sheet's two callbacks pick a result by position, the second as a comparison,
                // which applies it and opens plan mode.
                cardPanel = new BottomRegionSheet(activity, sailsEngine, mapLayout, regionList, type, position -> {
                    resultKey.equals("target");
                    selectRegionPoint(position, resultKey,false);

                }, position -> {
                    resultKey.equals("target");
                    selectRegionPoint(position, resultKey,true);
                });
                // panel states: 3 expanded, 4 collapsed, 5 hidden
                cardPanel.setStateListener(newState -> {
                    // Expanding or collapsing moves the controls. Hiding the sheet in plan mode
                    // restores the route view; hiding it in modes 0, 1 or 2 resets to browse mode.
                    if (newState == 3
                            || newState == 4) {
                        animateCardTranslation();

                    } else if (newState == 5) {
                        if (currentMode != 0
                                && currentMode != 2
                                && currentMode != 1) {
                            if (currentMode == 3) {
                                animateCardTranslation();

                                mapOverlays.clear();
                                activeOverlay.clearItems();
                                if (currentLocation != null) {
                                    List<Area> pois1 = new ArrayList<>();
                                    pois1.add(currentLocation);
                                    showRouteResults(pois1,false);
                                }
                                if (startPoint != null) {
                                    setStartPoint(startPoint);
                                }
                                refreshRouteOverlays();
                                cardPanel2.show(mapContainer);
                            }

                        } else {
                            currentMode = 0;
                            refreshViewState();
                        }
                    }
                });
                cardPanel.expand();
                // In plan mode the sheet replaces the route popup; any other mode becomes list
                // mode 2.
                if (currentMode == 3) {
                    ObjectAnimator.ofFloat(bottomLayout, "translationY",
                            bottomLayout.getTranslationY(), -cardPanel.getCurrentHeight())
                            .setDuration(300).start();
                    cardPanel2.dismiss();
                } else {
                    currentMode = 2;
                    refreshViewState();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps down by mode. List and plan modes reset, and a plan-mode reset during sharing
        // keeps the group.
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
                if (carDisabled) {
                    setRoutePlanVisible(false);
                    resetMapState();
                    animateCardTranslation();
                } else {
                    refreshViewState();
                }
                break;
            case 4://导航中
            case 5:
                // In simulation, back first pauses stepping by stopping the countdown and moving
                // to mode 5. Guidance then asks for confirmation: yes resets to mode 0, and no
                // resumes in mode 4.
                if (routeMode == 0) {
                    closeTimer();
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
                                CameraHelper.stopPreview();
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
                // From arrival or detail, back resets, using the sharing variant while a group is
                // active.
                currentMode = 0;
                if (carDisabled) {
                    floorPicker.setVisibility(View.VISIBLE);
                    setNavigationInfoVisible(false);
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
                    setPoiDetailVisible(false);
                    resetMapState();
                    animateCardTranslation();
                } else {
                    refreshViewState();
                }
            }
            break;
            default: {
                // In browse mode back closes a share popup first. Otherwise it offers leaving the
                // group while sharing, or closing the map.
                if (sharePopup != null && sharePopup.isShowing()) {
                    sharePopup.dismiss();
                } else {
                    if (carDisabled) {
                        new SimpleAlertDialog(activity,
                                getString(R.string.ipsmap_confirm_exit_group),
                                (dialog1, which) -> {
                                    // Leaving the group saves isQuit true; without a record only
                                    // the notice is shown and the screen resets.
                                    if (cloudRecord != null) {
                                        cloudRecord.put("isQuit", Boolean.TRUE);
                                        cloudRecord.saveInBackground(new ParseErrorCallback(this));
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
        // The back button works before the map exists. Every other control below needs the
        // project, the engine and the map view.
        if (view.getId() == R.id.iv_back) {
            onBackPressed();
            return;
        }
        if (locationSource == null || sailsEngine == null || mapView == null) {
            return;
        }
        if (view.getId() == R.id.iv_compass) {
            // The compass resets the rotation to north and leaves the lock mode.
            mapView.setAnimatingToRotationAngle(0);
            mapView.setMode(SAILSMapView.GENERAL);
        } else if (view.getId() == R.id.iv_zoom_in) {
            mapView.zoomIn();
        } else if (view.getId() == R.id.iv_zoom_out) {
            mapView.zoomOut();
        } else if (view.getId() == R.id.et_search) {
            // 点击搜索框跳转
            if (carDisabled || locationService == null) {
                return;
            }
            // Entering search clears the current overlays and panels. isSelectingPoint keeps onPause
            // from scheduling the background engine stop while the search screen is in front.
            // Request code 1 is the same one showRegionPois feeds back in.
            searchInput.setText("");
            currentMode = 0;
            if (mapOverlays != null) {
                mapOverlays.clear();
            }
            if (activeOverlay != null) {
                activeOverlay.clearItems();
            }
            setPoiDetailVisible(false);
            setNavigationPanelVisible(false);
            animateCardTranslation();
            isSelectingPoint = true;
            startActivityForResult(IpsSearchActivity.createIntent(activity,
                    locationSource.getObjectId(), "target"), 1);
        } else if (view.getId() == R.id.iv_search) {
            // 单击搜索按钮
            if (carDisabled || locationService == null) {
                return;
            }
            // Voice search needs storage and audio permissions, requested with code 2 when
            // missing.
            if (hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)) {
                startVoiceSearch();
            } else {
                requestRuntimePermissions(2, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
            }
        } else if (view.getId() == R.id.iv_lock_center || view.getId() == R.id.iv_back_position) {
            toggleMapMode();
        } else if (view.getId() == R.id.iv_share) {   // 分享
            // Sharing a group link needs an active group with a record of this device.
            if (carDisabled && cloudRecord != null) {
                String link = "https://share.example/share?map_id="
                        + locationSource.getObjectId() + "&group_id="
                        + cloudRecord.getGroupId() + "&app_name="
                        + AppNameUtils.getAppName(activity)
                        + "&pkg_name=" + getPackageName()
                        + "&scheme=" + MapSdk.getScheme();
                String name = locationSource.getName();
                sharePopup = new ShareDialog(activity, link, "你的好友邀请你加入位置共享", name, null, "locShare", view1 -> animateCardTranslation());
                sharePopup.show(mapContainer);
                ObjectAnimator animator = ObjectAnimator.ofFloat(bottomLayout, "translationY", bottomLayout.getTranslationY(), -sharePopup.getHeight());
                animator.setDuration(300L);
                animator.start();
            }
        } else if (view.getId() == R.id.iv_footprint) {
            // 足迹
            if (locationSource != null) {
                IpsFootprintActivity.start(activity, locationSource.getObjectId());
            }
        } else if (view.getId() == R.id.iv_loc_share) {
            // 位置共享
            if (currentMode == 0) {
                new WheelDialog(activity, id -> {
                    ((MappingPresenter) presenter).loadGroupMembers(locationSource.getObjectId(), id);
                    if (hintDialog != null) {
                        hintDialog.dismiss();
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

        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismissIfShowing();
            locationDialog = null;
        }
        if (timerHandler != null) {
            // Pending messages, including the delayed stop, are removed before the handler is
            // dropped.
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
        if (sailsEngine != null) {
            sailsEngine.stopLocating();
            sailsEngine.cancelDownload();
            // 清理回调，避免内存泄漏
            sailsEngine.setCompletionListener(null);
            sailsEngine.setBuildingChangeListener(null);
            sailsEngine.setFloorListener(null);
            sailsEngine.setPositionListener(null);
            sailsEngine.setSignalStatusListener(null);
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
            locationService.setRouteListener(null);
        }
        // The zones stored in LocationRegionStore are dropped along with the map view.
        LocationRegionStore.getInstance().clearRegions();
        mapContainer.removeAllViews();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (loadingDialog != null) {
            loadingDialog.dismissIfShowing();
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }
        if (delayTimer != null) {
            delayTimer.cancel();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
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
        // These calls run after sailsEngine was set to null, so isLocationAvailable returns false
        // and the tracking panel is dismissed.
        setTrackingPanelVisible(false);
        setSheetVisible(false);
        setNavigationPanelVisible(false);
        cardController.dismissPopup();
        bleRestartPanel.dismiss();
        routeHintPanel.reset();
        bottomSheet.reset();
        floorSwitcher.reset();
        countdownPanel.reset();
        cardPanel2.clear();
        locationInfoPanel.dismiss();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Records whether locating was running and schedules message 3, which stops the engine if
        // the screen is still in the background 30 seconds later.
        super.onPause();
        isResumed = false;
        // isSelectingPoint is true while the search screen is open, so leaving for it neither snapshots
        // the lock state nor schedules the engine stop.
        if (sailsEngine == null || isSelectingPoint) {
            return;
        }
        // Remembers the isLocating() state so that onResume restarts with startLocating() only when
        // it was set before pausing.
        if (sailsEngine.isLocating()) {
            isLocationLocked = true;
        } else {
            isLocationLocked = false;
        }
        // First-fix setup runs again after the next fix, which resets the zoom and lock mode.
        needsRefresh = true;
        // 在后台超过 30 秒后由 handler 处理
        if (timerHandler != null) {
            timerHandler.sendEmptyMessageDelayed(3, 30 * 1000);
        }
    }

    @Override
    protected void onResume() {
        // Restarts locating only when it was running at pause. Returning from the search screen
        // only clears the selection flag, since onPause had left the engine running.
        super.onResume();
        isResumed = true;
        if (sailsEngine != null && isLocationLocked) {
            if (isSelectingPoint) {
                isSelectingPoint = false;
            } else {
                sailsEngine.startLocating();
                // 更新导航状态
                if (isLocationAvailable() && cardPanel2 != null && cardPanel2.isShowing()) {
                    cardPanel2.setNavigationEnabled(true);
                }
            }
        }
    }

    @Override
    public void showAllPois(ArrayList<MapFileInfo> list) {
        // Stops the refresh spinner and redraws the debug list from locationList.
        refreshLayout.setRefreshing(false);
        listAdapter.refresh();
    }

    @Override
    public void showPoiGroups(List<NamedCountItem> list) {
        // Stores the floor groups that handleFloorSwitch uses to name floors by number.
        floorList = list;
    }

    /**
     * 刷新找车状态
     */
    public void refreshFindCarState() {
        // Removes the car marker, then shows the find-car icon with its badge and marker for a
        // parked car, or the stop-car icon for an unparked one. A finished record leaves the icons
        // as they are.
        carOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(carOverlay)) {
            mapView.getDynamicOverlays().remove(carOverlay);
        }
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

    public void loadFindCarState() {
        // 同步找车信息
        String json = AppPrefs.getPrefString(activity, locationSource.getObjectId());
        if (!TextUtils.isEmpty(json)) {
            carLocation = new Gson().fromJson(json, CarCheckData.class);
        }
        refreshFindCarState();
    }

    @Override
    public void showRegionPois(String keyword, ArrayList<LocationRegionData> list) {
        // An empty result shows a toast with the keyword. Otherwise the list is passed to
        // onActivityResult as a target search with request code 1.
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
     * Handles the timer messages on the thread that created it. A weak reference lets the activity
     * be collected, and messages arriving after that are dropped.
     */
    private static class TimerHandler extends Handler {

        private WeakReference<Context> activityRef;

        public TimerHandler(Context context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            IpsMapActivity activity = (IpsMapActivity) activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                // Message 0, every five seconds: while sharing with a record in modes 0, 1 or 3,
                // upload the position and reload the members; without sharing in those modes the
                // poll timer is cancelled, and other modes do nothing.
                case 0:
                    if (activity.currentMode == 0 || activity.currentMode == 1 || activity.currentMode == 3) {
                        if (activity.carDisabled && activity.cloudRecord != null) {
                            activity.uploadLocation();
                            activity.presenter.loadQuitMembers(activity.locationSource.getObjectId(), activity.cloudRecord.getGroupId(), false);
                        } else {
                            if (activity.pollTimer != null) {
                                activity.pollTimer.cancel();
                            }
                        }
                    }
                    break;
                // Message 1, every second: counts down the mode 5 pause and shows each number; at
                // zero it resets to 5 and resumes mode 4.
                case 1:
                    // The countdown stops as soon as the map reports isNavigationMode() or the mode has left 5.
                    if (activity.mapView.isNavigationMode() || activity.currentMode != 5) {
                        if (activity.countdownTimer != null) {
                            activity.countdownTimer.cancel();
                        }
                    } else {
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
                // Message 2, every 100 ms: steps the simulation in mode 4. When the next two
                // points are on different floors the step waits three seconds; outside modes 4 and
                // 5 the timer is cancelled.
                case 2:
                    if (activity.currentMode == 4) {
                        // 前两个路径点不在同一楼层时延迟推进
                        if (activity.routeSteps != null && activity.routeSteps.size() > 1 && activity.routeSteps.get(0).floorNumber != activity.routeSteps.get(1).floorNumber) {
                            new Handler().postDelayed(() -> activity.advanceTrackPoint(), 3000L);
                        }else {
                            activity.advanceTrackPoint();
                        }
                    }else {
                        if (activity.currentMode != 5 && activity.delayTimer != null) {
                            activity.delayTimer.cancel();
                        }
                    }
                    break;
                // Message 3, 30 seconds after pause: stops locating if the screen has not come
                // back.
                case 3:
                    if (!activity.isResumed) {
                        if (activity.sailsEngine != null) {
                            activity.sailsEngine.stopLocating();
                        }
                    }
            }
        }
    }

    /**
     * Runs on the Timer thread and counts navigation seconds until the mode is 6 or 0, then
     * cancels its own timer.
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
     * The three tasks only post a message number to the static handler, so all the work runs on
     * the handler's thread; each skips posting once the handler is gone.
     */
    private static class PollTask extends TimerTask {

        @Override
        public void run() {
            if (timerHandler != null) {
                timerHandler.sendEmptyMessage(2);
            }
        }
    }

    private static class CountdownTask extends TimerTask {

        @Override
        public void run() {
            if (timerHandler != null) {
                timerHandler.sendEmptyMessage(1);
            }
        }
    }

    private static class GuardedHandlerTask extends TimerTask {

        @Override
        public void run() {
            if (timerHandler != null) {
                timerHandler.sendEmptyMessage(0);
            }
        }
    }
}
