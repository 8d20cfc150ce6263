package com.quarovia.ipsmap.ui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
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
import com.quarovia.ipsmap.carcheck.CarCheckData;
import com.quarovia.ipsmap.data.model.ShareListener;
import com.quarovia.ipsmap.presenter.MappingPresenter;
import com.quarovia.ipsmap.presenter.view.PoiView;
import com.quarovia.ipsmap.common.SettingsStore;
import com.quarovia.ipsmap.ui.utils.StatusBarUtils;
import com.quarovia.ipsmap.ui.widget.BottomRegionSheet;
import com.quarovia.ipsmap.ui.widget.HintDialog;
import com.quarovia.ipsmap.ui.widget.LoadingDialog;
import com.quarovia.ipsmap.ui.widget.LocationShareDialog;
import com.quarovia.ipsmap.ui.widget.NameInputDialog;
import com.quarovia.ipsmap.ui.widget.NavFinishBottomDialog;
import com.quarovia.ipsmap.ui.widget.NavPreBottomPopup;
import com.quarovia.ipsmap.ui.widget.RegionDialog;
import com.quarovia.ipsmap.ui.widget.ShareDialog;
import com.quarovia.ipsmap.ui.widget.ar.CameraSurfaceView;
import com.quarovia.ipsmap.ui.widget.wheelview.WheelPicker;
import com.quarovia.location.core.config.LocationConfig;
import com.quarovia.location.remote.model.LocationShareRecord;
import com.quarovia.location.remote.model.MappingProjectRecord;
import com.quarovia.location.remote.model.PoiRecord;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapFileInfo;
import com.quarovia.location.ipsmap.utils.AppNameUtils;
import com.quarovia.location.ipsmap.utils.AppPrefs;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.ipsmap.utils.DateUtils;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.JsonDataParser;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.parse.ParseException;
import com.parse.b2;
import com.parse.n;
import com.fenrovia.engine.Area;
import com.fenrovia.engine.OverlayLayer;
import com.fenrovia.engine.PositionCallback;
import com.fenrovia.engine.RoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.SampleSet;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.DrawableOverlay;
import com.fenrovia.engine.overlay.Layer;
import com.fenrovia.engine.overlay.OverlayGroup;
import com.fenrovia.engine.tile.util.MapProjection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * 定位与导航
 */
public class IpsMapActivity extends BaseIpsMapActivity<MappingPresenter> implements PoiView,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private boolean firstLoad = true;
    private boolean carDisabled = false;
    private CarCheckData carLocation;
    private TextView titleText2;
    // 0: normal, 1: finding a friend, 2: search result list, 3: POI result
    int currentMode = 0;
    private String resultKey = "result_select_my_location";
    private String lastNotifiedName = null;

    List<LocationRegionData> visibleRegions = new ArrayList<>();
    List<LocationRegionData> nearbyRegions = new ArrayList<>();
    private List<String> floorNames = new ArrayList<>();
    private ArrayList<MapFileInfo> locationList;

    private DrawableOverlay hitRegionShape;
    private OverlayGroup locatorOverlay;
    private OverlayGroup highlightOverlay;
    WheelPicker floorPicker;
    ArrayList<LocationRegionData> regionList;
    private RelativeLayout toolbarLayout;
    private SwipeRefreshLayout refreshLayout;
    private RegionDialog locationInfoPanel;
    private BottomRegionSheet cardPanel;
    NavPreBottomPopup cardPanel2;
    private NameInputDialog searchPopup;
    private ImageView shareButton;

    private ShareDialog sharePopup;
    private LoadingDialog loadingDialog;
    private LinearLayout floorLayout;
    private TextView floorLabel;
    FrameLayout mapContainer;
    private RelativeLayout bottomLayout2;
    private RelativeLayout bottomLayout;
    private SeekBar playProgressBar;
    private TextView otherText;
    private double defaultRotationAngle;
    private LocationShareDialog bottomSheet3;
    private NavFinishBottomDialog bottomSheet;
    private HintDialog bottomSheet2;
    private LocationShareRecord cloudRecord;
    private LocationRegionData selectedLocationData;
    private boolean arModeEnabled;
    private CameraSurfaceView cameraSurface;
    private EditText searchInput;
    private ImageView cameraCloseButton;

    private long lastUpdateTime;
    private LinearLayout floorSelectorLayout;

    SAILS sailsEngine;
    List<Layer> mapOverlays;
    Area startPoint;
    Area currentLocation;

    private RoutingManager locationService;
    OverlayLayer activeOverlay;
    private SAILSMapView mapView;
    private Timer pollTimer;
    private int lastFloor;
    private boolean floorChanged;

    /**
     * A failed stop still returns the screen to normal mode 0.
     */
    public void onStopShareError(ParseException ex) {
        ToastUtils.showShortRes(R.string.ipsmap_stop_loc_share);
        currentMode = 0;
        refreshViewState();
    }

    /**
     * Clears routes and overlays before listening. An empty recognition result leaves the map
     * cleared with the search field emptied.
     */
    public void startVoiceSearch() {
        currentMode = 0;
        mapOverlays.clear();
        activeOverlay.clearItems();
        setLocationTracking(false);
        setSearchEnabled(false);
        animateCardTranslation();
        startVoiceRecognition(speechText -> {
            // The search field is cleared before the empty check, so it is empty even when nothing
            // was recognized.
            searchInput.setText("");
            if (TextUtils.isEmpty(speechText)) {
                return;
            }
            presenter.searchSynonyms(locationSource.getObjectId(), speechText);
        });
    }

    @Override
    public void showSynonyms(List<String> synonyms) {
        this.floorNames = synonyms;
        final String poiName = getCurrentLocationName();
        ShareListener listener = IpsMapSdk.shareListener;
        if (listener != null) {
            listener.requestUserName();
            throw null;
        }
        searchPopup = new NameInputDialog(activity, "", new NameInputDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String senseContent) {
                renameLocation(poiName, senseContent, true);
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
        ToastUtils.showShortRes(R.string.ipsmap_data_loaded);
        // The bytes are decoded with the platform default charset before JSON parsing.
        String json = new String(mapData);
        ArrayList<SampleSet> index = new ArrayList<>();
        final JsonDataParser parser = new JsonDataParser(json, index);
        parser.parse();

        // Sample sets are handed to the engine only after parse() has filled the index list.
        sailsEngine.loadSampleSets(index);

        sailsEngine.setPositionCallback(new PositionCallback() {
            @Override
            public void onPosition(final float progress, final float used, final float total) {
                // The position callback's values are written to views only through the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is scaled to a percentage and truncated, so 0.375 becomes 37.
                        float percentage = progress * 100;
                        playProgressBar.setProgress((int) percentage);
                        playProgressBar.refreshDrawableState();

                        floorLabel.setText(getString(R.string.ipsmap_use) + (int) used + "s");
                        float seconds = used + total;

                        otherText.setText(getString(R.string.ipsmap_total_time) + (int) seconds + "s");
                    }
                });
            }
        });

        arModeEnabled = false;

        long now = System.currentTimeMillis();
    }

    /**
     * Returns destination minus origin in pixels at fixed zoom 22. The int cast drops the
     * fractions, so an offset of (12.9, -3.7) becomes (12, -3).
     */
    public Point projectedOffset(GeoPoint destination, GeoPoint origin) {
        double originX = MapProjection.lonToPixelX(origin.longitude, 22.0f);
        double originY = MapProjection.latToPixelY(origin.latitude, 22.0f);
        double destX = MapProjection.lonToPixelX(destination.longitude, 22.0f);
        double destY = MapProjection.latToPixelY(destination.latitude, 22.0f);
        return new Point((int) (destX - originX), (int) (destY - originY));
    }

    public void onGroupCheck(String userId, ParseException e) {
        if (e != null) {
            e.printStackTrace();
            ToastUtils.showShort(e.getMessage());
        } else {
            n.p(locationSource.getObjectId(), userId, true);
        }
    }

    @Override
    public void showHotItems(String userId, List<LocationShareRecord> locationList) {
        visibleRegions = new ArrayList<>();
        LocationRegionData myLocationData = null;
        for (LocationShareRecord record : locationList) {
            LocationRegionData region = new LocationRegionData();
            region.setObjectId(record.getObjectId());
            region.setName(record.getUserName());
            region.setDeviceId(record.getDeviceId());
            if (record.getLocation() != null) {
                GeoPoint company = new GeoPoint(record.getLocation().b(), record.getLocation().c());
                region.setLongitude(company.longitude);
                region.setLatitude(company.latitude);

                Area zoneLocation = sailsEngine.findZoneAt(company.longitude, company.latitude);
                if (zoneLocation != null) {
                    region.setBuildingName(zoneLocation.rawName);

                }
            }
            region.setFloorName(record.getFloor());
            region.setUpdatedAt(record.getUpdatedAt());
            region.setCreateAt(record.getCreateAt());
            region.setSelected(false);


            // 必须找到自己
            if (record.getDeviceId().equals(AppUtils.getDeviceId())) {
                region.setMe(true);
                cloudRecord = record;
                myLocationData = region;
            } else {
                // visibleRegions is rebuilt on every call, so the selection is re-pointed to the
                // new object with the same objectId. Otherwise it would keep referring to the
                // stale copy.
                if (selectedLocationData != null && selectedLocationData.getObjectId().equals(region.getObjectId())) {
                    selectedLocationData = region;
                }
                visibleRegions.add(region);
            }
        }
        if (visibleRegions.size() > 0) {//有朋友共享 隐藏
            shareButton.setVisibility(View.GONE);
        }
        for (int i = 0; i < visibleRegions.size(); i++) {

            LocationRegionData region = visibleRegions.get(i);
            // A friend with exactly 0.0 latitude or longitude counts as having no position. Any
            // friend whose last update is one minute old or more is marked inactive as well.
            if (region.getLatitude() == 0.0 || region.getLongitude() == 0.0) {
                region.setActive(false);

            } else {
                if (DateUtils.minutesBetween(new Date(), region.getUpdatedAt()) >= 1) {
                    region.setActive(false);

                }

            }

        }
        // The own entry goes first and friends follow in visibleRegions order, so picker position
        // p refers to visibleRegions index p - 1. If no record matched this device, index 0 holds
        // null.
        nearbyRegions = new ArrayList<>();
        nearbyRegions.addAll(visibleRegions);
        nearbyRegions.add(0, myLocationData);
        updateRegionList(visibleRegions, -1);
        // The share dialog is built only on the first call. Later calls just push the fresh list
        // into it and do not restart the refresh timer.
        if (bottomSheet3 == null) {
            // The mode is reset first so navigation is switched on only when a location fix is
            // available.
            mapView.setMode(SAILSMapView.MODE_NONE);
            if (isLocationAvailable()) {
                mapView.setMode(mapView.getMode() | SAILSMapView.MODE_NAVIGATION);
            }
            bottomSheet3 = new LocationShareDialog(activity, sailsEngine, nearbyRegions, view -> {

                onBackPressed();
            }, share -> {
                // A second tap while the share popup is showing must not stack another popup.
                if (sharePopup != null && sharePopup.isShowing()) {
                    return;
                }

                // Sharing needs this device's own record with a group id. Without one, the tap is
                // ignored.
                if (cloudRecord == null
                        || TextUtils.isEmpty(cloudRecord.getGroupId())) {
                    return;
                }
                String url = "https://maps.example/share?"
                        + "map_id="
                        + (locationSource.getObjectId())
                        + "&group_id="
                        + (cloudRecord.getGroupId())
                        + "&app_name="
                        + AppNameUtils.getAppName(activity)
                        + "&pkg_name=" + getPackageName()
                        + "&scheme=" + LocationConfig.getScheme();

                String content = locationSource.getName();

                sharePopup = new ShareDialog(activity, url,
                        "\u4f60\u7684\u597d\u53cb\u9080\u8bf7\u4f60\u52a0\u5165\u4f4d\u7f6e\u5171\u4eab", content, null, "locShare"
                        , popup -> {
                    animateCardTranslation();
                });
                sharePopup.show(mapContainer);
                // The bottom layout slides up by the share popup's height over 300 ms, so it stays
                // visible above the popup.
                ObjectAnimator.ofFloat(bottomLayout, "translationY",
                        bottomLayout.getTranslationY(), -sharePopup.getHeight())
                        .setDuration(300).start();
            }, selectedPosition -> {
                // Position 0 is the user's own entry and recenters on the current location. Higher
                // positions target a friend, who is labelled offline when inactive.
                if (selectedPosition > 0) {
                    LocationRegionData regionOne = nearbyRegions.get(selectedPosition);
                    updateRegionList(visibleRegions, selectedPosition - 1);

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
                    setLocationTracking(false);
                    currentMode = 0;
                    animateCardTranslation();
                    mapView.setMode(mapView.getMode() | SAILSMapView.MODE_NAVIGATION);
                }
            });
            setCardVisible(true);
            // carDisabled is set in both branches, so it holds for as long as the share list is
            // shown.
            carDisabled = true;
            if (bottomSheet2 != null) {
                bottomSheet2.show();
            }

            clearRouteOverlay();
            animateCardTranslation();
            startRefreshTimer();
        } else {
            carDisabled = true;
            bottomSheet3.updateRegions(nearbyRegions);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is shown here because this method may also be called directly, not only by a
        // swipe.
        refreshLayout.setRefreshing(true);
        presenter.loadBuildingFloors(locationList, locationSource.getIpsmapCloudBuildingId(), locationSource.getName());
    }

    public void onGroupQuitDone(boolean isQuit, String userId, ParseException ex) {
        if (ex != null) {
            ex.printStackTrace();

            ToastUtils.showShort(ex.toString());
        } else {

            // Both outcomes make the same call. Only a quit brings back the share button, and only
            // when an SDK listener is registered.
            if (isQuit) {
                n.p(locationSource.getObjectId(), userId, true);
                if (IpsMapSdk.getListener() != null) {
                    shareButton.setVisibility(View.VISIBLE);
                }

            } else {
                n.p(locationSource.getObjectId(), userId, true);
            }
        }
    }

    @Override
    public void showPoi(PoiRecord poiRecord) {
        if (poiRecord != null) {
            loadingDialog = new LoadingDialog(activity, getString(R.string.ipsmap_positioning), true);
            loadingDialog.showIfAlive();
            // The loading dialog is dismissed after 10000 ms (10 s) whether or not positioning has
            // finished.
            new Handler()
                    .postDelayed(
                            () -> loadingDialog.dismissIfShowing(), 10000);
            List<Area> pois = new ArrayList<>();
            pois.add(new Area(poiRecord.getDisplayName()
                    , poiRecord.getLon(), poiRecord.getLat()
                    , poiRecord.getFloor(), sailsEngine));
            showRouteResults(pois, false);
            // Mode 3 must be set before refreshViewState so the POI result layout is applied.
            currentMode = 3;
            refreshViewState();
            animateCardTranslation();
        }


    }


    public void onProjectsLoaded(String mapObjectId, List projects, ParseException e) {
        if (e != null) {
            e.printStackTrace();
            // On error, the activity closes only during the first load, and only when the error
            // code is not 120.
            if (e.getCode() != 120 && firstLoad) {
                finish();
            }
        } else {
            // Only the first successful project load proceeds, and later results are ignored.
            // firstLoad is cleared before the lookup, so a missing map still closes the activity.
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
            // If no project matched and none was set before, the user cannot open this map.
            if (locationSource == null) {
                ToastUtils.showShortRes(R.string.ipsmap_no_permission_read_this_map);
                finish();
                return;
            }
            titleText2.setText(locationSource.getName());
            DebugLog.debugArgs("ddddd", "getBuildingId : projectname: " + locationSource.getName());
            DebugLog.debugArgs("ddddd", "getBuildingId" + " " + locationSource.getIpsmapCloudBuildingId());

            if (locationSource.getBgCloudBuildingId() != null) {
                if ((AppPrefs.getGuideWhitelistFlag(activity) == 0)
                        ) {
                    StatusBarUtils.setStatusBarColor(this, activity.getResources()
                            .getColor(R.color.ipsmap_tvBlack9));
                }
            }

            // The activity stays open only when both the building id and the token are non-empty.
            if ((locationSource.getIpsmapCloudBuildingId().isEmpty())
                    || locationSource.getIpsmapCloudToken().isEmpty() ) {
                ToastUtils.showShortRes(R.string.ipsmap_info_lack);
                finish();
                return;
            }
            // onPermissionsGranted runs directly when both permissions are already held. Otherwise
            // the request uses code 1.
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
        // Only the first record for this device is taken. When none matches, cloudRecord keeps
        // whatever an earlier call set.
        for (LocationShareRecord record : locationList) {
            if (AppUtils.getDeviceId().equals(record.getDeviceId())) {
                cloudRecord = record;
                break;
            }
        }
        // With an existing record for this device, the name dialog is skipped. The name dialog
        // appears only when there is no record.
        b2 record = cloudRecord;
        if (record != null) {


            record.I0("isQuit", Boolean.FALSE);
            // Save in the background
            cloudRecord.V0(new NamedErrorCallback(this, userId));
        } else {
            ShareListener listener = IpsMapSdk.shareListener;
            if (listener != null) {
                listener.requestUserName();
                throw null;
            }
            searchPopup = new NameInputDialog(activity, "", new NameInputDialog.OnConfirmListener() {
                @Override
                public void onConfirm(String senseContent) {
                    renameLocation(userId, senseContent, false);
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
        initViews();
        initSails();
        // The settings store and car data are created before startLocating runs.
        settingsStore = SettingsStore.getInstance(activity);
        n.q(locationSource.getIpsmapCloudBuildingId());

        carLocation = new CarCheckData();
        startLocating();
        DebugLog.debugArgs("lll7", carLocation.getIsFinish() + "finish == false");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data == null) {
                ToastUtils.showShort(getString(R.string.ipsmap_no_query_result));
                return;//无查询结果
            }

            resultKey = data.getStringExtra("type");
            searchInput.setText(data.getStringExtra("result_search_content"));
            LocationRegionData selectedPoi = data.getParcelableExtra("result_select_region");
            regionList = data.getParcelableArrayListExtra("result_search_result");
            // Choosing "my location" as the start only acts when a fix exists. Either way, the
            // list handling below is skipped.
            if (resultKey.equals("result_select_my_location")) {
                if (isLocationAvailable()) {
                    //设置导航起点
                    mapOverlays.clear();
                    activeOverlay.clearItems();

                    setStartPoint(RoutingManager.MY_LOCATION);
                    resetNavigationState();
                    // The floor picker is moved to the start point's region so the shown floor
                    // matches the new start.
                    floorPicker.setSelectedItemPosition(findRegionIdByName(getRegionId(startPoint)));

                    cardPanel2.setNavigationEnabled(true);

                    cardPanel2.setStartName(getString(R.string.ipsmap_my_location));
                    cardPanel2.setStartFloor(AppUtils.lookupValue(sailsEngine, sailsEngine.getCurrentFloorName()));
                    cardPanel2.setStartBuilding(getLocationName(startPoint));

                }
                return;

            }
            // A directly picked place takes precedence over a result list in the same intent.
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

                // Results are bucketed as same zone and same floor, then same zone on another
                // floor, then everything else. The buckets are concatenated in that order below,
                // and each keeps the order returned by sortByProximity.
                List<LocationRegionData> hasNamePOIList = new ArrayList<>();
                List<LocationRegionData> floorNamePOIList = new ArrayList<>();
                List<LocationRegionData> otherPOIList = new ArrayList<>();
                LocationRegionData poi;
                int count = pois.size();
                if (isLocationAvailable()) {
                    List<Area> poiList = sailsEngine.sortByProximity(pois);
                    Area currentZone = sailsEngine.findZoneAt(sailsEngine.getLongitude()
                            , sailsEngine.getLatitude());
                    for (int i = 0; i < poiList.size(); i++) {
                        Area poiRecord = poiList.get(i);
                        poi = new LocationRegionData(poiRecord.getDisplayName()
                                , poiRecord.getFloorId()
                                , poiRecord.getLongitude()
                                , poiRecord.getLatitude());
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
                    // Without a location fix, every result lands in the last bucket in its
                    // original order, and no distance is set.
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
                regionList.clear();

                regionList.addAll(hasNamePOIList);
                regionList.addAll(floorNamePOIList);
                regionList.addAll(otherPOIList);

                // Only with a location fix is the first entry flagged as first, and as same-floor
                // when its floor matches the current one.
                if (regionList.size() > 0) {
                    if (isLocationAvailable()) {
                        regionList.get(0).setFirst(true);
                        if (regionList.get(0).getFloorName().equals(sailsEngine.getCurrentFloorName())) {
                            regionList.get(0).setSameFloor(true);
                        }
                    }
                }

                selectRegionPoint(0, resultKey, false);

                LinearLayout mapLayout = findViewById(R.id.ll_region_search);
                String type = getString(R.string.ipsmap_go_this);
                // The button label changes only for a "start" search. Every other type gets the
                // go-here label.
                if (resultKey.equals("start")) {
                    type = getString(R.string.ipsmap_start_go);
                }
                cardPanel = new BottomRegionSheet(activity, sailsEngine, mapLayout, regionList, type, position -> {
                    resultKey.equals("target");
                    selectRegionPoint(position, resultKey,false);

                }, position -> {
                    resultKey.equals("target");
                    selectRegionPoint(position, resultKey,true);
                });
                // panel states: 3 expanded, 4 collapsed, 5 hidden
                cardPanel.setStateListener(newState -> {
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
                                resetNavigationState();
                                cardPanel2.show(mapContainer);
                            }

                        } else {
                            currentMode = 0;
                            refreshViewState();
                        }
                    }
                });
                cardPanel.expand();
                // When the list opens over a single POI result (mode 3), the route card is
                // dismissed and the bottom layout is lifted by the sheet's height. Otherwise the
                // screen switches to list mode 2.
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
}
