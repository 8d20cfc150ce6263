/*
 * Connects an indoor positioning engine and its map view to one mapping project chosen by mapId.
 * The constructor builds the engine and view, then queries the project list with a
 * cache-then-network policy. onMapListLoaded takes the project whose objectId equals mapId and
 * starts its download, and MapLoadListener then applies the view settings and starts locating.
 * searchTarget stores a POI as the target. getLocationResult compares the current fix and floor
 * with that target, and it restarts locating after more than 10 seconds of failed fixes. Errors
 * reach the ErrorListener as numbered ErrorInfo codes.
 */
package com.quarovia.location.mapdata;

import android.content.Context;
import android.os.Environment;

import com.quarovia.location.R;
import com.quarovia.location.ipsmap.model.bean.ErrorInfo;
import com.quarovia.location.ipsmap.model.bean.UserToTargetData;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.quarovia.location.remote.model.AppConfig;
import com.quarovia.location.remote.model.MappingProjectRecord;
import com.quarovia.location.remote.model.PoiRecord;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.fenrovia.engine.Area;
import com.fenrovia.engine.RoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.util.Date;
import java.util.List;

public class LocationMapController {

    /**
     * Created in initEngine and set to null by release.
     */
    private SAILSMapView mapView;

    // 设置的目的地
    private PoiRecord targetLink;

    /**
     * Package-private so that MapLoadListener can select floors on it; release sets it to null,
     * and toggleLocation, stopLocation, isPositionValid and nearestRoom check for null before
     * using it.
     */
    SAILS engine;

    /**
     * Set only by configureRouting, which applyMapViewState calls only when the engine reports
     * floors.
     */
    private RoutingManager routingManager;

    // 定位模式
    private int positioningMode;

    // 地图是否下载完成
    boolean mapLoaded;

    // 地图下载进度
    int loadProgress;

    /**
     * Receives codes 1, 2 and 11 from this class and code 3 from MapLoadListener; it may be null,
     * and every send checks for that first.
     */
    ErrorListener listener;

    /**
     * Stays null until onMapListLoaded finds a project matching mapId; toggleLocation's start
     * branch, applyMapViewState and MapLoadListener read it without a null check, which holds
     * because the download that leads to them starts only after it is set.
     */
    MappingProjectRecord currentMap;

    // 地图列表是否尚未返回结果
    private boolean awaitingMapResult = true;

    // CACHE_THEN_NETWORK answers first from the local cache (or with error 120), then from the server
    private boolean cacheAnswered;

    private Context context;

    private String mapId;

    // 上次定位时间
    private long lastLocateTime;

    // 上次复位时间
    private long lastRestartTime;

    /**
     * The restart clock starts at construction, so getLocationResult can restart locating no
     * sooner than 10 seconds after this; initEngine must run before loadMapInfo because a list
     * result starts a download on the engine.
     */
    public LocationMapController(Context context, String mapId) {
        lastRestartTime = new Date().getTime();
        this.mapId = mapId;
        this.context = context;
        positioningMode = 1;
        initEngine();
        loadMapInfo();
    }

    /**
     * 开启/停止定位
     */
    final void toggleLocation() {
        // The branch follows engine.isLocating(): a running engine is stopped and its marker
        // hidden, and an idle one is tuned from currentMap and started.
        if (engine != null) {
            if (engine.isLocating()) {
                // 关闭位置图标的显示
                mapView.setLocatorMarkerVisible(false);
                mapView.invalidate();
                // 停止定位
                engine.stopLocating();
                mapView.setMode(SAILSMapView.GENERAL);
            } else {
                // Device parameters and tuning are applied before the mode and before
                // startLocating, so they are in effect from the first fix.
                engine.setDeviceParams(currentMap.getInToOut(), currentMap.getOutToIn(), currentMap.getPowerThreshold());
                engine.applyTuning(true);
                // 应用设置的定位模式
                applyLocationMode();
                // 开始定位
                engine.startLocating();
                DebugLog.debugArgs("dddd","start location");
            }
        }
    }

    /**
     * Routes start from the engine's current location, with the mode and smoothing set on the
     * manager taken from the map view.
     */
    private void configureRouting() {
        routingManager = mapView.getRoutingManager();
        routingManager.setRouteMode(6);
        routingManager.setSmoothing(true);
        routingManager.setStart(RoutingManager.CURRENT_LOCATION);
    }

    private void initEngine() {
        engine = new SAILS(context);

        // 设置服务器地址
        engine.setServerUrl(context.getString(R.string.map_cloud_url));

        // Area.displayMode is static, so this assignment affects every Area in the process and not
        // only this controller.
        Area.displayMode = 0;

        mapView = new SAILSMapView(context);
        mapView.setSAILSEngine(engine);
        // 设置地图存储路径
        mapView.setOutsourcingPath(new File(Environment.getExternalStorageDirectory(), "mapstore").toString());

        // Calibration and heading callbacks are received but ignored.
        engine.setPositionListener(new SAILS.PositionListener() {
            @Override
            public void onCalibrated() {
            }

            @Override
            public void onHeadingSample(float lat, float lon, List<Integer> reginIds, int mode) {
            }

            @Override
            public void onCalibrationStart(int distance) {

            }

        });

        // Every floor-change event, whatever its code, is reported to the listener as error 11.
        engine.setFloorListener(new SAILS.FloorListener() {
            @Override
            public void onFloorChanged(int code) {
                ErrorInfo errorInfo = new ErrorInfo(11, "蓝牙需要重启");
                if (listener != null) {
                    listener.onError(errorInfo);
                }
            }
        });

        engine.setBuildingChangeListener(new SAILS.BuildingChangeListener() {
            @Override
            public void onBuildingChanged(String buildingInfo) {
                mapView.showUserFloor();
            }

        });
        engine.setCompletionListener(new SAILS.CompletionListener() {

            @Override
            public void onPositionUpdate() {

            }
        });
        engine.setBuildingChangeListener(new SAILS.BuildingChangeListener() {
            @Override
            public void onBuildingChanged(String buildingInfo) {
                mapView.showUserFloor();
            }
        });
        mapView.setOnModeChangedListener(new SAILSMapView.OnModeChangedListener() {
            @Override
            public void onModeChanged(int mode) {
            }
        });
        mapView.setOnFloorChangedListener(new SAILSMapView.OnFloorChangedListener() {
            @Override
            public void onFloorChanged(String floorName) {
            }

            @Override
            public void onFloorChanging(String floorName) {
            }
        });
    }

    /**
     * True only with an engine whose fix lies inside the map view. GeoPoint takes latitude first;
     * getLocationResult passes them to scaledDistance longitude first.
     */
    boolean isPositionValid() {
        return engine != null && engine.isLocationAvailable()
                && mapView.isInMap(new GeoPoint(engine.getLatitude(), engine.getLongitude()));
    }

    /**
     * CACHE_THEN_NETWORK can fire the callback twice: once from the local cache and once from the
     * server. awaitingMapResult lets only the first successful list that contains mapId be used.
     */
    private void loadMapInfo() {
        // Reset so that the first usable answer of this query is accepted.
        awaitingMapResult = true;
        // Without a current building, only a toast is shown: no query runs, currentMap stays null,
        // and the ErrorListener gets nothing.
        AppConfig appConfig = MapSdk.currentBuilding;
        if (appConfig != null) {
            ParseQuery<MappingProjectRecord> query = appConfig.getProject().getQuery();
            // Outside debug mode, only projects whose isDebug is false are returned.
            if (!MapSdk.debugMode) {
                query.whereEqualTo("isDebug", false);
            }
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground(new ListCallback(LocationMapController.this));
        } else
            ToastUtils.showShortRes(R.string.ips_location_init_ipsmap_fail);
    }

    /**
     * Does nothing while engine.getFloorIds() is empty. It needs currentMap to be set.
     */
    final void applyMapViewState() {

        // With no floors loaded, the view is left untouched and routing is not configured.
        if (!engine.getFloorIds().isEmpty()) {
            if (currentMap.getFloorName() != null) {
                mapView.showFloor(currentMap.getFloorName());
            }
            mapView.setNavigationModeYOffsetHeightRatio(0.22);
            // The zoom goes through its text form: a getZoom() of 17 becomes "17" and then 17.0f,
            // and text that is not a number throws NumberFormatException.
            mapView.getMapViewPosition().setZoomLevel(Float.parseFloat("" + currentMap.getZoom()));

            mapView.setAnimatingToRotationAngle((float) currentMap.getAngle());
            currentMap.getNavigationZoom();

            // Routing is configured last, after the floor, offset, zoom and rotation are set.
            configureRouting();
        }
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        // Does nothing if the engine is already stopped or has been released.
        if (engine != null && engine.isLocating()) {
            engine.stopLocating();
        }
    }


    /**
     * 应用设置的定位模式
     */
    private void applyLocationMode() {
        // positioningMode is set to 1 on every call, so the branch with the two applyMode calls is
        // the one taken.
        positioningMode = 1;
        if (engine != null && mapView != null) {
            if (positioningMode == 0) {
                engine.applyMode(10240);
            } else if (positioningMode == 1) {
                engine.applyMode(2592);
                engine.applyMode(2080);
            } else if (positioningMode == 2) {
                engine.applyMode(2050);
            }

            // With Bluetooth LE, the view centres on the locator and turns with the phone's
            // heading; without it, the view stays in general mode.
            if (engine.hasBluetoothLe()) {
                mapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
            } else {
                mapView.setMode(SAILSMapView.GENERAL);
            }
        }
    }

    /**
     * Example: the cache answers first with error 120, so fromCache is true and no error is sent;
     * the server then answers with a list containing mapId, so fromCache is false, the project is
     * chosen and its download starts.
     */
    public void onMapListLoaded(List objects, ParseException e) {
        // The first call counts as the cache answer and every later call as a server answer.
        boolean fromCache = !cacheAnswered;
        cacheAnswered = true;
        if (e != null) {
            // An error occurred while trying to get the map list.
            e.printStackTrace();
            // 120: 缓存中没有结果，不报错
            if (e.getCode() != 120 && awaitingMapResult) {
                ErrorInfo errorInfo = new ErrorInfo(1, "没有读取地图的权限");
                if (listener != null) {
                    listener.onError(errorInfo);
                }
            }
        } else {
            // Once a list has been accepted, later answers are ignored, so the download starts at
            // most once.
            if (!awaitingMapResult) {
                return;
            }
            awaitingMapResult = false;

            // The raw list is cast element by element, so any element that is not a
            // MappingProjectRecord throws ClassCastException.
            for (int i = 0; i < objects.size(); i++) {
                MappingProjectRecord mProject = (MappingProjectRecord) objects.get(i);
                // The first project whose objectId equals mapId wins. Later duplicates are skipped.
                if (mProject.getObjectId().equals(mapId)) {
                    currentMap = mProject;
                    DebugLog.debugArgs("dddd map name :  ", mProject.getName());
                    break;
                }
            }
            if (currentMap == null) {
                // A stale cached list may lack a map that the server lists now: the server's list decides.
                awaitingMapResult = true;
                // A miss in the cached list returns quietly and waits for the server; a miss in
                // the server's list reports code 1.
                if (fromCache) {
                    return;
                }
                ErrorInfo errorInfo = new ErrorInfo(1, "没有读取地图的权限");
                if (listener != null) {
                    listener.onError(errorInfo);
                }
                return;
            }
            // Both the cloud token and the building id must be non-empty to download; a null from
            // either getter throws NullPointerException here.
            if (!currentMap.getIpsmapCloudBuildingId().isEmpty() && !currentMap.getIpsmapCloudToken().isEmpty()) {
                engine.downloadMapInThread(currentMap.getIpsmapCloudToken(),
                        currentMap.getIpsmapCloudBuildingId(), new MapLoadListener(this));
            } else {
                // awaitingMapResult stays false here, so later answers do not retry the download.
                ErrorInfo errorInfo = new ErrorInfo(2, "地图信息不完整");
                if (listener != null) {
                    listener.onError(errorInfo);
                }
            }
        }
    }

    public void setListener(final ErrorListener errorListener) {
        this.listener = errorListener;
    }

    /**
     * Shared by searchTarget's callback and getLocationResult, which reads the target's
     * coordinates from it and then replaces it with a new result.
     */
    private UserToTargetData locationResult;

    /**
     * The callback runs exactly once per call: at once with code 10 if linkId or currentMap is
     * null, otherwise after the background query for a PoiRecord whose link matches and whose
     * project points to mapId.
     */
    public void searchTarget(String linkId, LocationCallback listener) {
        DebugLog.debugArgs("ddd","mapid "+ mapId);
        locationResult = new UserToTargetData();
        if (linkId == null || currentMap == null) {
            // 没有传递地图 id 或 poi link id
            locationResult = new UserToTargetData();
            locationResult.setErrorCode(10);
            locationResult.setErrorMessage("没有传递地图 id和poilinkid!");
            listener.onResult(locationResult);

        } else {
            // The project pointer is built from mapId alone, without fetching the project.
            ParseObject project = ParseObject.createWithoutData("MappingProject", mapId);
            ParseQuery<PoiRecord> query = ParseQuery.getQuery(PoiRecord.class);
            query.whereEqualTo("link", linkId);
            query.whereEqualTo("project", project);
            query.findInBackground(new FindCallback<PoiRecord>() {
                @Override
                public void done(List<PoiRecord> objects, ParseException e) {
                    // targetLink is cleared on a query error, so later getLocationResult calls
                    // report code 8 until a search succeeds.
                    if (e != null) {
                        // An error occurred while trying to get the target list.
                        e.printStackTrace();
                        locationResult = new UserToTargetData();
                        locationResult.setErrorCode(4);
                        locationResult.setErrorMessage("没有找到目的地,请检查id是否正确!");
                        targetLink = null;
                        listener.onResult(locationResult);

                    } else {
                        // 找到匹配的列表，可以进行下一步操作。
                        if (objects.size() > 0) {
                            // When several POIs share the link, the first one returned becomes the
                            // target.
                            targetLink = objects.get(0);
                            // 设置新的目的地
                            locationResult = new UserToTargetData();
                            locationResult.setLatitude(targetLink.getLat());
                            locationResult.setLongitude(targetLink.getLon());
                            locationResult.setNearLocationRegionName(targetLink.getDisplayName());
                            // The floor is stored as text; anything that is not an integer throws
                            // NumberFormatException after targetLink has already been set.
                            locationResult.setTargetFloor(Integer.parseInt(targetLink.getFloor()));

                        } else {
                            // An empty result is treated like a query error: code 4 and no target.
                            locationResult = new UserToTargetData();
                            locationResult.setErrorCode(4);
                            locationResult.setErrorMessage("没有找到目的地,请检查id是否正确!");
                            targetLink = null;
                        }
                        listener.onResult(locationResult);
                    }
                }
            });
        }
    }

    /**
     * 计算当前点位到目的地的距离
     */
    public UserToTargetData getLocationResult() {
        // Without a stored result or a target, the answer is code 8; otherwise it is code 4, 6, 9
        // or a success with code 0.
        if (locationResult != null && targetLink != null) {
            double targetLat = locationResult.getLatitude();
            double targetLon = locationResult.getLongitude();
            // The product is zero when either coordinate is zero: latitude 0.0 with longitude
            // 121.5 gives 0 and returns code 4.
            double sumxy = targetLat * targetLon;
            if (sumxy == 0) {
                locationResult = new UserToTargetData();
                locationResult.setErrorCode(4);
                locationResult.setErrorMessage("没有找到目的地,请检查id是否正确!");
                return locationResult;
            }
            // A floor of Integer.MAX_VALUE counts as no floor, the same as an invalid fix.
            if (isPositionValid() && engine.getCurrentFloorId() != Integer.MAX_VALUE) {
                DebugLog.debugArgs("dddd", " locationfloor " + engine.getCurrentFloorId() + "  targetLinkIdRegin =" + targetLink.getFloor());
                // The target's floor text is parsed and compared with the engine's floor id: "3"
                // matches floor id 3.
                if (engine.getCurrentFloorId() == Integer.parseInt(targetLink.getFloor())) {
                    // 设置新的目的地
                    locationResult = new UserToTargetData();
                    // scaledDistance takes longitude before latitude for both points.
                    double calculatedDistance = engine.scaledDistance(engine.getLongitude(), engine.getLatitude(),
                            targetLink.getLon(), targetLink.getLat());
                    locationResult.setToTargetDistance((float) calculatedDistance);
                    locationResult.setSuccess(true);
                    locationResult.setErrorCode(0);
                    locationResult.setLatitude(targetLink.getLat());
                    locationResult.setLongitude(targetLink.getLon());
                    locationResult.setNearLocationRegionName(targetLink.getDisplayName());
                    locationResult.setTargetFloor(Integer.parseInt(targetLink.getFloor()));
                    locationResult.setLocationFloor(engine.getCurrentFloorId());
                    locationResult.setBuildingName(engine.getSelectedMap());


                    // When a nearby room is found, its name replaces the POI's display name;
                    // otherwise the POI's name stays.
                    Area zone = nearestRoom();
                    if (zone != null) {
                        locationResult.setNearLocationRegionName(zone.getDisplayName());
                    }
                } else {
                    locationResult = new UserToTargetData();
                    locationResult.setErrorCode(9);
                    locationResult.setErrorMessage("目的地和当前定位楼层不一致,请导航前往!");
                }
            } else {
                locationResult = new UserToTargetData();
                locationResult.setErrorCode(6);
                locationResult.setErrorMessage("定位失败!");
                // lastLocateTime is written only here, on a failed fix.
                long currentTime = new Date().getTime();
                lastLocateTime = currentTime;
                // 定位失败超过10秒则重启定位
                if (currentTime - lastRestartTime > 10 * 1000) {
                    // Example: with the last restart at 0 s, a failure at 12 s gives 12000 >
                    // 10000, so locating restarts and the clock moves to 12 s; a failure at 15 s
                    // then gives 3000 and no restart.
                    lastRestartTime = new Date().getTime();
                    // Order matters: stopLocation runs first, then toggleLocation tests
                    // engine.isLocating() again and picks its branch from the state left behind.
                    stopLocation();
                    toggleLocation();
                    DebugLog.debugArgs("ddd", " 后台重启蓝牙中!!");
                }
            }
        } else {
            // 如果当前的目的地为空,请先设置目的地
            locationResult = new UserToTargetData();
            locationResult.setErrorCode(8);
            locationResult.setErrorMessage("没有设置目的地列表!");
        }
        // This log line reads the engine's floor on every path, including the early ones with no
        // target.
        DebugLog.debugArgs("dddd", " locationfloor " + engine.getCurrentFloorId() + "   " + locationResult.toString());
        return locationResult;
    }

    /**
     * The room around the current fix, or null.
     */
    Area nearestRoom() {
        // A zone whose alias or display name is null passes that test; only the aliases freedom,
        // boundary and lock are skipped.
        if (engine == null) {
            return null;
        }
        // 取第一个不是边界类或外框的区域名称
        List<Area> areas = engine.getNearbyZones();
        for (int i = 0; i < areas.size(); i++) {

            Area zone = areas.get(i);
            if (zone.alias == null || (!zone.alias.equals("freedom") && !zone.alias.equals("boundary") && !zone.alias.equals("lock"))) {
                if (zone.getDisplayName() == null || !zone.getDisplayName().contains("外框")) {
                    return zone;
                }
            }
        }
        return null;
    }

    /**
     * Locating is stopped before the engine reference is dropped; after this call, toggleLocation,
     * stopLocation and nearestRoom do nothing.
     */
    public void release() {
        context = null;
        listener = null;
        if (engine != null) {
            if (engine.isLocating()) {
                // 停止定位
                engine.stopLocating();
            }
            engine = null;
        }
        mapView = null;
    }

}
