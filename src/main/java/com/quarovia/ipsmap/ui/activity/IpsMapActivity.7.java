package com.quarovia.ipsmap.ui.activity;
import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.base.BaseIpsMapActivity;
import com.quarovia.ipsmap.carcheck.CarCheckData;
import com.quarovia.ipsmap.presenter.MappingPresenter;
import com.quarovia.ipsmap.presenter.view.PoiView;
import com.quarovia.ipsmap.adapter.RegionAdapter;
import com.quarovia.ipsmap.adapters.DownloadItemFactory;
import com.quarovia.ipsmap.service.NavStep;
import com.quarovia.ipsmap.service.RouteInstructor;
import com.quarovia.ipsmap.ui.utils.DrawableUtil;
import com.quarovia.ipsmap.ui.widget.ConfirmCenterDialog;
import com.quarovia.ipsmap.ui.widget.HintDialog;
import com.quarovia.ipsmap.ui.widget.LoadingDialog;
import com.quarovia.ipsmap.ui.widget.NavPreBottomPopup;
import com.quarovia.ipsmap.ui.widget.NavTopDialog;
import com.quarovia.ipsmap.ui.widget.RegionDialog;
import com.quarovia.ipsmap.ui.widget.SimpleAlertDialog;
import com.quarovia.ipsmap.ui.widget.ar.ArPathView;
import com.quarovia.ipsmap.ui.widget.wheelview.WheelPicker;
import com.quarovia.location.core.LocationSdk;
import com.quarovia.location.remote.model.LocationShareRecord;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapFileInfo;
import com.quarovia.location.ipsmap.model.bean.MapTextItem;
import com.quarovia.location.ipsmap.model.bean.NamedCountItem;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.r1;
import com.fenrovia.engine.Area;
import com.fenrovia.engine.OverlayLayer;
import com.fenrovia.engine.RoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.DrawableOverlay;
import com.fenrovia.engine.overlay.LabelOverlay;
import com.fenrovia.engine.overlay.Layer;
import com.fenrovia.engine.overlay.OverlayGroup;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimerTask;

public class IpsMapActivity extends BaseIpsMapActivity<MappingPresenter> implements View.OnClickListener, PoiView, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static so the static RefreshTask can reach it. Each initViews replaces it with a handler for
     * the newest activity.
     */
    private static TimerHandler timerHandler;
    private ArrayList<DrawableOverlay> lastMarkerShapes;
    private ArrayList<DrawableOverlay> altRouteCandidates;
    private CarCheckData carLocation;
    private ImageView cameraOpenButton;
    private ImageView shareButton;
    private boolean isCarParkedHint;
    private ImageView eyeLocationButton;
    private double navigationZoom;
    private ConfirmCenterDialog routeDialog;
    private OverlayGroup carOverlay;
    private LoadingDialog loadingDialog;
    private List<Layer> carOverlayItems;
    private RegionDialog locationInfoPanel;
    private String floorCode;
    NavPreBottomPopup cardPanel2;
    SAILS sailsEngine;
    private NavTopDialog floorSwitcher;
    private SAILSMapView mapView;
    private RoutingManager locationService;
    OverlayLayer activeOverlay;
    Area startPoint;
    private HintDialog bottomSheet2;
    Area currentLocation;
    List<Layer> mapOverlays;
    private RouteInstructor buildingInfoService;
    private List<NamedCountItem> floorList;
    WheelPicker floorPicker;
    private LinearLayout floorLayout;
    private boolean isRouteSet;
    private TextView statusText;
    private LocationShareRecord cloudRecord;
    private TextView arrivalNameView;
    private OverlayGroup routeOverlay;
    private List<Layer> routeMarkers;
    private int lastFloor;
    ArrayList<LocationRegionData> regionList;
    int currentFloorIndex;
    private TextView statusText2;
    private long lastUpdateTime;
    private SwipeRefreshLayout refreshLayout;
    private String currentFloorName2;
    private RecyclerView recyclerView;
    private LinearLayout floorSelectorLayout;
    private OverlayGroup highlightOverlay;
    private TextView routeNameView;
    List<Layer> destinationOverlays;
    private DrawableOverlay hitRegionShape;
    private DrawableOverlay mapMarker;
    private RelativeLayout toolbarLayout;
    private DrawableOverlay currentShape;
    private RelativeLayout cardPanelContainer;
    private boolean isResumed;
    private RelativeLayout bottomLayout2;
    private ArrayList<MapFileInfo> locationList;
    private LinearLayout bottomContainer;
    private List<SAILS.RoutePoint> routeSteps;
    private RegionAdapter listAdapter;
    FrameLayout mapContainer;
    private ArPathView arPathView;
    private List<NavStep> buildingList;
    private List<NavStep> floorList2;
    private boolean needsRefresh = true;
    private boolean carDisabled = false;
    private int routeMode = 1;
    int currentMode = 0;
    private String currentFloorName = "";
    private String targetFloorName = "";
    private LinkedHashMap<Integer, MapTextItem> floorLocationMap = new LinkedHashMap<>();
    private boolean floorChanged = false;
    private String lastNotifiedName = null;

    private static class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread, so it only sends message 1 to the handler and does no
            // work itself.
            IpsMapActivity.timerHandler.sendEmptyMessage(1);
        }
    }

    private  void refreshFloorRoutes(){
        // destinationOverlays is highlightOverlay's overlay list. The group is removed here and
        // always added back at the end, so it is on the map exactly once even when no steps are
        // found.
        destinationOverlays.clear();
        if (mapView.getDynamicOverlays().contains(highlightOverlay)) {
            mapView.getDynamicOverlays().remove(highlightOverlay);
        }
        // update destination overlays
        if (!TextUtils.isEmpty(currentFloorName2) && buildingInfoService != null) {
            // currentFloorName2 must hold an integer floor here; any other text makes parseInt
            // throw.
            buildingList = buildingInfoService.getStepsToFloor(sailsEngine, Integer.parseInt(currentFloorName2));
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
                    // Only the icons go into altRouteCandidates; destinationOverlays gets each
                    // icon and its label so both draw in the group.
                    altRouteCandidates.add(mapMarker);
                    destinationOverlays.add(mapMarker);
                    final TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setColor(getResources().getColor(R.color.ipsmap_tvGreen13));
                    textPaint.setTextSize(DisplayUtils.dpToPx(activity, 14.0F));
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    LabelOverlay labelDrawable = new LabelOverlay(new GeoPoint(initialPoint.latitude, initialPoint.longitude), goTo + "  -  -  -  -  -  -  -  ", textPaint, textPaint);
                    // Screens at or below 240 dpi get a shorter run of trailing dashes on the
                    // label.
                    if (DisplayUtils.getDensityDpi(this) <= 240) {
                        labelDrawable = new LabelOverlay(new GeoPoint(initialPoint.latitude, initialPoint.longitude), goTo + "  -  -  -  -  ", textPaint, textPaint);
                    }
                    destinationOverlays.add(labelDrawable);
                }
            }
            floorList2 = buildingInfoService.getStepsWithPointer(Integer.parseInt(currentFloorName2));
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
                    textPaint.setTextSize(DisplayUtils.dpToPx(activity, 14.0F));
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
            mapView.setNavigationModeYOffsetHeightRatio(0.22);
            mapView.getMapViewPosition().setZoomLevel(
                    Float.parseFloat(locationSource.getZoom() + ""));
            mapView.setAnimatingToRotationAngle((float) locationSource
                    .getAngle());
            navigationZoom = locationSource.getNavigationZoom();
            moveMapToSavedPosition();
            mapView.getMapViewPosition().refresh();

            setupFloorPicker();
            setupRoutingLayers();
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
            // A group invite takes precedence over a shared location. Both need map_id, and the
            // shared location also needs the name, floor, lat and lng extras.
            if (!TextUtils.isEmpty(mapId) && !TextUtils.isEmpty(groupId)) {
                // Confirming loads the group members, closes the bottom sheet and animates the
                // card; cancelling does nothing.
                new SimpleAlertDialog(activity,getString(R.string.ipsmap_join_group),(dialog, which) -> {
                    presenter.loadGroupMembers(locationSource.getObjectId(),groupId);
                    if (bottomSheet2!=null){
                        bottomSheet2.dismiss();
                    }
                    animateCardTranslation();
                },(dialog, which) -> {});
            } else if(!TextUtils.isEmpty(mapId) && !TextUtils.isEmpty(targetName) && !TextUtils.isEmpty(floorName) && !TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)){
                // The constructor takes longitude before latitude. Non-numeric lat or lng text
                // makes parseDouble throw.
                LocationRegionData mapFileInfo = new LocationRegionData(targetName, floorName, Double.parseDouble(lng), Double.parseDouble(lat));
                selectLocation(mapFileInfo,"target",true);
                locationInfoPanel.setBottomVisible(false);
            }
        }
    }

    private void moveMapToSavedPosition() {
        r1 cloudCoordinate = locationSource.getCenterPoint();
        // A zero in either coordinate counts as no saved centre, so the map is not moved. b() is
        // used as latitude and c() as longitude.
        if (cloudCoordinate == null || cloudCoordinate.c() == 0 ||cloudCoordinate.b()==0){
            return;
        }
        mapView.setAnimationMoveMapTo(new GeoPoint(cloudCoordinate.b(), cloudCoordinate.c()));
    }

    private void createRouteDialog(){
        this.routeDialog = new ConfirmCenterDialog(this.activity, getString(R.string.ipsmap_dialog_content_stop_ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parking needs a fix. isCarParkedHint is set before the nearest region is
                // submitted.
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
        // The markers are cleared on every call, even when the method returns early without a fix.
        routeMarkers.clear();
        if (!sailsEngine.isLocationAvailable()) {
            ToastUtils.showShortRes(R.string.ipsmap_not_in_this_building);
            // GENERAL replaces the whole mode, dropping every flag set before.
            mapView.setMode(SAILSMapView.GENERAL);
            return;
        }
        if (mapView.isNavigationMode()) {
            // In navigation mode FOLLOW_PHONE_HEADING is toggled, but it is never switched on
            // while currentMode is 2.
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
            // Outside navigation mode the centre lock is only added here, never removed.
            mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
        }
    }

    private void advanceTrackPoint() {
        // Feeds the next recorded route point to the engine as the current location
        if (isLocationAvailable() && currentMode == 4 &&  ( routeMode ==0 )) {
            if (routeSteps!= null && routeSteps.size()>0) {
                SAILS.RoutePoint currentRoutePoint = routeSteps.get(0);
                sailsEngine.setLocationFloor(currentRoutePoint.floor + "");
                sailsEngine.setLocationLongitude(currentRoutePoint.longitude);
                sailsEngine.setLocationLatitude(currentRoutePoint.latitude);
                SAILS.RoutePoint nextRoute = null;

                // The heading aims 14 points ahead: with 20 points left it points at index 14,
                // with 5 left at index 4. With a single point left the target is that point
                // itself.
                if (routeSteps.size() >= 15) {
                    nextRoute = routeSteps.get(14);
                } else {
                    nextRoute = routeSteps.get(routeSteps.size() - 1);
                }
                if (nextRoute != null && currentRoutePoint != null) {
                    // Bearing is only computed within one floor; across a floor change the
                    // previous heading is kept.
                    if (nextRoute.floor == currentRoutePoint.floor) {
                        double angle = SAILS.bearing(
                                currentRoutePoint.longitude, currentRoutePoint.latitude,
                                nextRoute.longitude, nextRoute.latitude);
                        sailsEngine.setLocationHeading(angle);

                    }
                }
                routeSteps.remove(0);
            }
        }
    }

    private void resetMapState() {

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


        // routeMode must be chosen before applyLocatorMode reads it: 2 for a wifi source,
        // otherwise 1. This reset never sets 0, which the track replay needs.
        routeMode = 1;

        if (locationSource != null
                && locationSource.isWifi()) {
            routeMode = 2;

        }
        applyLocatorMode();
        needsRefresh = true;
        // The picker is shown only when more than one floor is mapped; LinkedHashMap keeps the
        // floors in insertion order.
        if (floorLocationMap.size() > 1) {
            floorPicker.setVisibility(View.VISIBLE);
            floorPicker.setSelectedItemPosition(findRegionIdByName(locationSource
                    .getFloorName()));
        }
        // Without a fix the view returns to the source's saved floor, zoom, angle and centre.
        if (!isLocationAvailable()) {
            mapView.showFloor(locationSource.getFloorName());
            mapView.getMapViewPosition().setZoomLevel(
                    Float.parseFloat(locationSource.getZoom() + ""));
            mapView.setAnimatingToRotationAngle((float) locationSource
                    .getAngle());
            moveMapToSavedPosition();
        }
        updateControls(true);
    }

    final void setStartPoint(Area point) {
        startPoint = point;
        // Identity check against the sentinel. Only a start at the current location records the
        // floor name, and the zone name is updated only when the engine has one.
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

        currentLocation = point;
        locationService.setTarget(currentLocation);

        // With a start set the target uses the target icon. Without one, showShank picks the shank
        // icon, otherwise the plain mark.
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
        // is shown, its floor equals currentFloorName2 and both coordinates are non-zero.
        String carFloorName  = carLocation.getFloor();
        carOverlayItems.clear();
        if (mapView.getDynamicOverlays().contains(carOverlay)) {
            mapView.getDynamicOverlays().remove(carOverlay);
        }
        if (!carDisabled){  //车位不显示
            if (this.currentFloorName2!=null && this.currentFloorName2.equals(carFloorName) && carLocation.getLongitude()!=0 && carLocation.getLatitude()!=0) {//insure is in floor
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
        String name = AppUtils.lookupValue(sailsEngine,
                sailsEngine.getCurrentFloorName());
        // Without a floor name nothing changes and no fade starts.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        bottomContainer.setVisibility(View.GONE);
        floorLayout.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(name);
        if (sailsEngine.getCurrentZone() != null  && sailsEngine.getCurrentZone().name!=null) {
            // Speech fires when no zone was seen yet or the zone differs from floorCode. An empty
            // floorCode suppresses it, and lastNotifiedName stops the same zone being announced
            // twice in a row.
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
        // The fade always starts at alpha 1.0, so every call makes the layout fully opaque again
        // before fading it out over 4000 ms. Visibility stays VISIBLE afterwards.
        ObjectAnimator floorLayoutDismiss = ObjectAnimator.ofFloat(floorLayout,
                "alpha", 1.0f, 0f);
        floorLayoutDismiss.setDuration(4000).start();
    }

    private void handleFloorSwitch(NavStep fo){
        try {
            // A floor of 0 leaves the picture unchanged. If no list entry matches the floor, an
            // empty name is passed on, and a null caption changes nothing.
            int floor = buildingInfoService.getFloor(sailsEngine.getCurrentFloorId());
            String caption = fo.getDescription();
            if (caption != null && caption.contains(getString(R.string.ipsmap_floor)) && floor!=0) {
                String floorName = "";
                for (NamedCountItem namedCountItem : floorList) {
                    if (namedCountItem.getFloor() == floor) {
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
            // The toast goes through runOnUiThread so it shows on the main thread whichever thread
            // failed.
            runOnUiThread(() -> {
                ToastUtils.showShort(getString(R.string.ipsmap_locad_pic));
            });
        }
    }

    @Override
    public void onWritePermissionGranted() {
        handleWritePermissionGranted();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ipsmap_activity_map;
    }

    @Override
    protected void initViews() {
        locationList = new ArrayList<>();
        listAdapter = new RegionAdapter(locationList);
        DownloadItemFactory itemFactory = new DownloadItemFactory(activity, new DownloadItemFactory.DownloadListener() {
            @Override
            public void onDownload(MapFileInfo file) {
                floorSelectorLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
                // On a failed fetch nothing is loaded and the selector stays visible with the list
                // hidden.
                file.getFile().k(new GetDataCallback() {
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

        // The adapter and timerHandler are already set when this check finishes the activity; the
        // overlay groups are not created in that case.
        if (IpsMapSdk.appContext2 == null) {
            ToastUtils.showShortRes(R.string.ipsmap_init_ipsmap_fail);
            finish();
            return;
        }
        // The fields keep the lists from getOverlays; the rest of the class fills and clears each
        // group through them (routeMarkers, destinationOverlays, carOverlayItems).
        OverlayGroup group = new OverlayGroup();
        routeOverlay = group;
        routeMarkers = group.getOverlays();
        OverlayGroup group2 = new OverlayGroup();
        highlightOverlay = group2;
        destinationOverlays = group2.getOverlays();
        OverlayGroup group3 = new OverlayGroup();
        carOverlay = group3;
        this.carOverlayItems = group3.getOverlays();
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, so the screen stays on while the
        // map is shown.
        getWindow().addFlags(128);

        String mapId = getIntent().getStringExtra("map_id");
        DebugLog.debugArgs("ddd","objectId "+mapId);
        // No current building means the activity finishes without querying.
        if (LocationSdk.currentBuilding == null) {
            DebugLog.debugArgs(getPackageName(), getString(R.string.ipsmap_init_ipsmap_fail));
            finish();
        } else {
            ParseQuery query = LocationSdk.currentBuilding.getProject().getQuery();
            query.O("visible", Boolean.TRUE);
            if (!LocationSdk.debugMode) {
                query.O("isDebug", Boolean.FALSE);
            }
            // With CACHE_THEN_NETWORK, IpsMapListCallback can be called twice, first with cached
            // rows and then with network rows.
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.I(1000);
            query.q(new IpsMapListCallback(this,mapId));

            // Floors load only when the source has both a cloud building id and a name.
            if (locationSource!=null && !TextUtils.isEmpty( locationSource.getIpsmapCloudBuildingId()) && !TextUtils.isEmpty(locationSource.getName())){
                presenter.loadBuildingFloors(locationList,locationSource.getIpsmapCloudBuildingId(),locationSource.getName());
            }
        }
    }
}
