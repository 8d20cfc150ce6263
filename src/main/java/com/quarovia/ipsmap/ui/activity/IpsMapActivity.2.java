package com.quarovia.ipsmap.ui.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.base.BaseIpsMapActivity;
import com.quarovia.ipsmap.carcheck.CarCheckData;
import com.quarovia.ipsmap.presenter.MappingPresenter;
import com.quarovia.ipsmap.presenter.view.PoiView;
import com.quarovia.ipsmap.service.NavStep;
import com.quarovia.ipsmap.ui.widget.BottomRegionSheet;
import com.quarovia.ipsmap.ui.widget.FindCarDialog;
import com.quarovia.ipsmap.ui.widget.HintDialog;
import com.quarovia.ipsmap.ui.widget.NavPreBottomPopup;
import com.quarovia.ipsmap.ui.widget.wheelview.WheelPicker;
import com.quarovia.location.remote.model.LocationShareRecord;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.LocationRegionStore;
import com.quarovia.location.ipsmap.model.bean.MapFileInfo;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.overlay.b_2;
import com.fenrovia.engine.overlay.d;
import com.fenrovia.engine.overlay.h;
import com.fenrovia.engine.overlay.o;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.f;
import com.fenrovia.engine.i;
import com.fenrovia.engine.j;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map screen for picking start and target regions, routing to a saved car position and toggling
 * locating. currentMode selects how far the bottom panel is lifted.
 */
public class IpsMapActivity extends BaseIpsMapActivity<MappingPresenter> implements View.OnClickListener, PoiView, SwipeRefreshLayout.j {

    WheelPicker floorPicker;
    private LinearLayout floorLayout;

    private RelativeLayout headerLayout;

    private RelativeLayout toolbarLayout;

    private BottomRegionSheet cardPanel;
    private RelativeLayout bottomLayout;

    private HintDialog bottomSheet2;
    private RelativeLayout bottomLayout2;


    private TextView scaleText;
    private ImageView arToggleIcon;
    NavPreBottomPopup cardPanel2;
    private TextView statusText;
    private ImageView findCarIcon;
    private ImageView findCarBadge;
    private SAILSMapView mapView;
    /**
     * The values used in this file are 0, 1, 2, 3, 4 and 6. animateCardTranslation maps each to a
     * panel offset, and ElapsedTimeTask stops at 0 or 6.
     */
    int currentMode = 0;
    f startPoint;
    f currentLocation;
    private boolean isCarMode = false;

    ArrayList<LocationRegionData> regionList;

    private Button confirmButton;
    private String resultKey = "result_select_my_location";

    SAILS sailsEngine;
    private String lastNotifiedName = null;
    private ObjectAnimator arrowAnimator;
    private List<NavStep> buildingList;
    List<h> mapOverlays;
    i locationOverlay;
    private List<String> floorNames = new ArrayList<String>();
    private long lastUpdateTime;
    private long lastScaleTime;
    private b_2 carOverlay;
    private List<h> carOverlayItems;
    private FindCarDialog bottomPanel;
    private boolean floorChanged;
    private boolean arModeEnabled;
    private Timer pollTimer;
    private b_2 routeOverlay;
    private ArrayList<MapFileInfo> locationList;
    private String floorCode;
    /**
     * Holds a position in regionList, written by selectRegionPoint and read by highlightFloor.
     */
    int currentFloorId;
    private LocationShareRecord cloudRecord;
    private j locationService;
    private b_2 locatorOverlay;
    private LinearLayout bottomBar;
    private ArrayList<d> searchMarkers;
    private int floorIndex;
    private int listIndex;

    /**
     * Works whether or not carOverlay is attached; it also hides the find-car icon and badge.
     */
    private void clearRouteOverlay() {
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
     * Runs on the Timer thread. The count is raised before the mode check, so the run that sees
     * mode 0 or 6 still adds one before cancelling elapsedTimer.
     */
    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            elapsedSeconds++;
            if (currentMode == 6 || currentMode == 0) {
                elapsedTimer.cancel();
            }
        }
    }

    /**
     * 按当前模式移动底部面板
     */
    private void animateCardTranslation() {
        // Starting from the current translation lets a mode change during a running slide continue
        // from where the panel is. Negative targets lift the panel; modes other than 0, 1, 2, 3, 4
        // and 6 leave it in place.
        float currentTranslationY = bottomLayout.getTranslationY();
        float targetTranslationY;

        switch (currentMode) {
            case 1:
                targetTranslationY = -DisplayUtils.dpToPx(activity, 150.0F);
                ObjectAnimator.ofFloat(bottomLayout, "translationY", currentTranslationY, targetTranslationY)
                        .setDuration(300).

                        start();
                break;
            case 4:
                targetTranslationY = -DisplayUtils.dpToPx(activity, 120.0F);
                ObjectAnimator.ofFloat(bottomLayout, "translationY", currentTranslationY, targetTranslationY)
                        .setDuration(300).

                        start();
                break;
            case 2:
                targetTranslationY = -cardPanel.getPanelHeight();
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
                targetTranslationY = -cardPanel2.getPanelHeight();
                ObjectAnimator.ofFloat(bottomLayout, "translationY", currentTranslationY, targetTranslationY)
                        .setDuration(300).start();
                break;
            case 0:
                targetTranslationY = 0;
                // In mode 0 the panel rests at zero unless bottomSheet2 exists; then it is lifted
                // by that sheet's height.
                if (bottomSheet2 != null) {
                    targetTranslationY += -bottomSheet2.getPanelHeight();
                }
                ObjectAnimator.ofFloat(bottomLayout, "translationY", currentTranslationY, targetTranslationY)
                        .setDuration(300).start();
                break;
            default:
                break;
        }

    }

    /**
     * Sends message 0 only while timerHandler is set, so a run after the handler is gone does
     * nothing.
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
     * There is no null check here, so this task may only be scheduled while timerHandler is set;
     * otherwise run() throws on the Timer thread, which ends that Timer.
     */
    private static class CountdownTask extends TimerTask {
        @Override
        public void run() {
            timerHandler.sendEmptyMessage(1);
        }
    }

    //开启或关闭定位，并在后台缓存所有区域
    private void startLocating() {
        if (sailsEngine != null) {
            if (sailsEngine.s0()) {
                mapView.setLocatorMarkerVisible(false);
                mapView.invalidate();
                sailsEngine.d1();
                mapView.setMode(SAILSMapView.a0);
            } else {
                sailsEngine.O0(o.y1(), o.B1(), o.D1());
                sailsEngine.K0(true);
                //定位
                applyLocatorMode();
                sailsEngine.c1();
                sailsEngine.N0(new GeoPoint(o.w1(), o.x1()));
            }
        }
        // The scan of all floors and zones runs off the UI thread whichever branch ran above. Its
        // result replaces the list in LocationRegionStore, which collectCarLocations itself falls
        // back to when the engine yields nothing.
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

        arToggleIcon.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        headerLayout.setVisibility(View.VISIBLE);
        // The scale doubles per zoom level below 22: zoom 20 gives 2^2 = 4, times 2.5 is 10.0,
        // shown as "10" plus the unit; zoom 22 gives 2.5. Above 22 the int cast yields 0.
        int zoom = (int) Math.pow(2, 22 - this.getMapZoom());
        double q = zoom * 2.5;
        String value = q + "";

        // Double.toString prints whole values as "10.0"; the ".0" is cut before the unit string is
        // appended, while a half such as "2.5" keeps its decimal.
        if (value.lastIndexOf(".0") != -1) {
            value = value.substring(0, value.lastIndexOf(".0")) + getString(R.string.ipsmap_mile);
        } else {
            value += getString(R.string.ipsmap_mile);
        }
        scaleText.setText(value);

        // Built once and reused; it fades the header from opaque to transparent over 2 s.
        if (arrowAnimator == null) {
            arrowAnimator = ObjectAnimator
                    .ofFloat(headerLayout, "alpha", 1.0F, 0.0F)
                    .setDuration(2000);
        }
        arrowAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                arToggleIcon.setVisibility(View.INVISIBLE);

                // After the fade, the flags decide what returns. With b0 set and a location
                // available, bottomBar shows. Without b0, an available location shows arToggleIcon
                // and an unavailable one shows bottomBar.
                if ((flags & SAILSMapView.b0) == SAILSMapView.b0
                        && (flags & SAILSMapView.c0) == SAILSMapView.c0
                        && IpsMapActivity.this.isLocationAvailable()
                        ) {

                    if (IpsMapActivity.this.isLocationAvailable()) {
                        IpsMapActivity.this.bottomBar.setVisibility(View.VISIBLE);
                        IpsMapActivity.this.arToggleIcon.setVisibility(View.INVISIBLE);
                    } else {
                        IpsMapActivity.this.bottomBar.setVisibility(View.INVISIBLE);
                        IpsMapActivity.this.arToggleIcon.setVisibility(View.VISIBLE);
                    }
                } else if ((flags & SAILSMapView.b0) == SAILSMapView.b0) {
                    if (IpsMapActivity.this.isLocationAvailable()) {
                        IpsMapActivity.this.bottomBar.setVisibility(View.VISIBLE);
                        IpsMapActivity.this.arToggleIcon.setVisibility(View.INVISIBLE);
                    } else if (IpsMapActivity.this.isLocationAvailable()) {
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
     * Exact, case-sensitive match against floorNames; a null argument never matches.
     */
    private boolean containsFloor(String floorName) {
        for (String floor : floorNames) {
            if (floor.equals(floorName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * flag must be non-null and is either "start" or "target"; any other value builds the f and
     * then does nothing.
     */
    private void selectLocation(LocationRegionData point, String flag, boolean isFromCompare) {
        String regionName = point.getName();
        double longitude = point.getLongitude();
        double latitude = point.getLatitude();
        String floorName = point.getFloorName();
        f area = new f(regionName, longitude, latitude, floorName, sailsEngine);

        // currentLocation is what the panel shows as the target (see setTargetInfo below), so a
        // start may not equal it and a target may not equal startPoint. Latitude is compared with
        // b() and longitude with c(), by exact double equality, so a point a tiny distance away
        // passes.
        if (flag.equals("start") && currentLocation != null &&
                point.getLatitude() == currentLocation.b() && point.getLongitude() == currentLocation.c()) {
            ToastUtils.showShortRes(R.string.ipsmap_cannot_same_target);
            return;
        }
        if (flag.equals("target") && startPoint != null &&
                point.getLatitude() == startPoint.b() && point.getLongitude() == startPoint.c()) {
            ToastUtils.showShortRes(R.string.ipsmap_cannot_same_target);
            return;
        }

        if (flag.equals("target")) {
            List<f> results = new ArrayList<>();
            results.add(area);
            showRouteResults(results, isFromCompare);

            if (startPoint != null) {
                setStartPoint(startPoint);
            }
            cardPanel2.setTargetInfo(currentLocation);
            cardPanel2.setTargetBuilding(getLocationName(currentLocation));

            // Modes 0 and 1 both move to 1. Mode 3 keeps its value but still refreshes the view
            // and the panel position. Any other mode leaves both untouched.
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
            mapOverlays.clear();
            locationOverlay.b();
            this.setStartPoint(area);
            refreshStartView();
            floorPicker.setSelectedItemPosition(findRegionIdByName(getRegionId(startPoint)));
            cardPanel2.setStartFloor(getRegionDisplayName(startPoint));

            // Navigation is enabled only when the start's name equals the localized "my location"
            // string, so the test follows the current locale's resource.
            if (startPoint.g().equals(getString(R.string.ipsmap_my_location))) {
                cardPanel2.setNavigationEnabled(true);
            } else {
                cardPanel2.setNavigationEnabled(false);
            }
            cardPanel2.setStartName(startPoint.g());
            cardPanel2.setStartBuilding(getLocationName(startPoint));
        }
    }

    private void showCarLocationDialog(CarCheckData car) {
        // The dialog is only built here; this method does not show it.
        bottomPanel = new FindCarDialog(activity, car, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null car makes the button do nothing and leaves the dialog open.
                if (car != null) {
                    List<f> results = new ArrayList<>();
                    // A zero latitude or longitude counts as no known car position. results then
                    // stays empty, but the dialog still switches to car mode and mode 3.
                    if (car.getLongitude() != 0 && car.getLatitude() != 0) {
                        f area = new f(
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
        if (regionList == null || regionList.size() == 0) return;
        // Every "F" is removed, so a floor label such as "3F" compares equal to a region whose
        // floor name is "3". A null floor throws here.
        if (floor.contains("F")) {
            floor = floor.replace("F", "");
        }
        if (mapOverlays != null) {
            mapOverlays.clear();
        }
        if (locationOverlay != null) {
            locationOverlay.b();
        }
        for (int index = 0; index < regionList.size(); index++) {
            LocationRegionData point = regionList.get(index);
            if (point.getFloorName().equals(floor)) {
                GeoPoint geoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
                Drawable icon = getResources().getDrawable(R.drawable.ipsmap_loc_point_search);
                d.d(icon);
                d overlay = new d(geoPoint, icon);
                mapOverlays.add(overlay);
            }
        }
        // currentFloorId must still be a valid index into regionList; if regionList was replaced
        // by a shorter list after selectRegionPoint set it, this throws IndexOutOfBoundsException.
        LocationRegionData targetPoint = regionList.get(currentFloorId);

        if (targetPoint != null && targetPoint.getFloorName().equals(floor)) {
            GeoPoint targetPos = new GeoPoint(targetPoint.getLatitude(), targetPoint.getLongitude());
            Drawable targetIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
            d.d(targetIcon);
            d targetOverlay = new d(targetPos, targetIcon);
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

        ArrayList<LocationRegionData> namedLocations = new ArrayList<LocationRegionData>();
        //获取地图所有楼层
        List floorCodes = sailsEngine.X();
        if (floorCodes != null) {
            for (int index = 0; index < floorCodes.size(); index++) {
                String floorCode = (String) floorCodes.get(index);
                //获取楼层中所有区域
                List<f> zones = sailsEngine.b0(floorCode);
                if (zones == null) continue;
                for (f zone : zones) {
                    // The lookup passes c() then b(), the same order as getLocationName; when it
                    // finds nothing the name is an empty string, not null.
                    String mapName = (sailsEngine.Z(zone.c(), zone.b()) != null) ? sailsEngine.Z(zone.c(), zone.b()).b : "";

                    //跳过 freedom、boundary、lock 类型的区域
                    if (zone.j != null && (zone.j.equals("freedom") ||
                            zone.j.equals("boundary") || zone.j.equals("lock"))) {
                        continue;
                    }
                    LocationRegionData location = new LocationRegionData(
                            zone.g(), mapName,
                            zone.e(), zone.j, zone.k,
                            zone.c(), zone.b()
                    );
                    namedLocations.add(location);
                }
            }
        }
        // When no floor produced a usable zone, the list last saved to LocationRegionStore is
        // returned instead, so callers may get regions from an earlier scan.
        if (namedLocations.size() == 0) {
            //从本地加载
            namedLocations = LocationRegionStore.getInstance().getRegions();
        }
        return namedLocations;
    }

    private void selectRegionPoint(int position, String flag, boolean isFromCompare) {

        if (regionList == null || regionList.size() == 0) {
            return;
        }
        // The position is stored in currentFloorId before the same-point check, so a pick rejected
        // with a toast still changes which entry highlightFloor later treats as the chosen one.
        currentFloorId = position;
        LocationRegionData targetPoint = regionList.get(position);

        if (flag.equals("start") && currentLocation != null &&
                targetPoint.getLatitude() == currentLocation.b() && targetPoint.getLongitude() == currentLocation.c()) {
            ToastUtils.showShortRes(R.string.ipsmap_cannot_same_target);
            return;
        }
        if (flag.equals("target") && startPoint != null &&
                targetPoint.getLatitude() == startPoint.b() && targetPoint.getLongitude() == startPoint.c()) {
            ToastUtils.showShortRes(R.string.ipsmap_cannot_same_target);
            return;
        }

        // From here there are three paths. Outside compare in modes 0, 1 or 2, or in mode 3 while
        // locationService.I() is false, only markers and camera change and the method returns. In
        // mode 3 with I() true the start or target is replaced in place. With isFromCompare the
        // pick is applied and the mode becomes 3. Modes 4 and 6 without isFromCompare change
        // nothing past setMode.
        mapView.setMode(SAILSMapView.a0);

        if (!isFromCompare) {
            if (currentMode == 0 || currentMode == 1
                    || currentMode == 2 || (currentMode == 3
                    && !locationService.I())) {
                //当前层和选择的层不同,则切换显示选择的层
                if (!targetPoint.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                    floorPicker.setSelectedItemPosition(findRegionIdByName(targetPoint.getFloorName()));
                    mapView.v0(targetPoint.getFloorName());
                    mapView.getMapViewPosition().n(Float.parseFloat("" + o.A1()));
                }

                if (mapOverlays != null) {
                    mapOverlays.clear();
                }
                if (locationOverlay != null) {
                    locationOverlay.b();
                }

                for (int index = 0; index < regionList.size(); index++) {
                    LocationRegionData point = regionList.get(index);
                    if (point.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                        GeoPoint geoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
                        Drawable icon = getResources().getDrawable(R.drawable.ipsmap_loc_point_search);
                        d.d(icon);
                        d overlay = new d(geoPoint, icon);
                        mapOverlays.add(overlay);
                    }
                }

                // The start marker is added only while picking a target, only when the start is on
                // the browsed floor, and only when it is not the picked point itself.
                if (startPoint != null && startPoint.e() != null && startPoint.e().equals(mapView.getCurrentBrowseFloorName())) {
                    if (startPoint.b() != targetPoint.getLatitude() || startPoint.c() != targetPoint.getLongitude()) {
                        if (flag.equals("target")) {
                            GeoPoint startPos = new GeoPoint(startPoint.b(), startPoint.c());
                            Drawable startIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_start);
                            d.d(startIcon);
                            d startOverlay = new d(startPos, startIcon);
                            mapOverlays.add(startOverlay);
                        }
                    }
                }

                // This mirrors the start case: the target marker is shown while picking a start,
                // on the browsed floor, unless it is the picked point.
                if (currentLocation != null && currentLocation.e() != null && currentLocation.e().equals(mapView.getCurrentBrowseFloorName())) {
                    if (currentLocation.b() != targetPoint.getLatitude() || currentLocation.c() != targetPoint.getLongitude()) {
                        if (flag.equals("start")) {
                            GeoPoint targetPos = new GeoPoint(currentLocation.b(), currentLocation.c());
                            Drawable targetIcon = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
                            d.d(targetIcon);
                            d targetOverlay = new d(targetPos, targetIcon);
                            mapOverlays.add(targetOverlay);
                        }
                    }
                }

                // This second pass adds the start or target icon only at the picked index. That
                // icon is in addition to the search icon the first pass placed at the same spot.
                for (int index = 0; index < regionList.size(); index++) {
                    LocationRegionData point = regionList.get(index);
                    if (point.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                        GeoPoint geoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
                        if (index == currentFloorId && flag.equals("start")) {
                            Drawable icon = getResources().getDrawable(R.drawable.ipsmap_loc_point_start);
                            d.d(icon);
                            d startOverlay = new d(geoPoint, icon);
                            mapOverlays.add(startOverlay);
                        } else if (index == currentFloorId && flag.equals("target")) {
                            Drawable icon = getResources().getDrawable(R.drawable.ipsmap_loc_point_target);
                            d.d(icon);
                            d startOverlay = new d(geoPoint, icon);
                            mapOverlays.add(startOverlay);
                        }
                    }
                }

                // Removing before adding keeps locatorOverlay in the dynamic overlays exactly
                // once, at the end of the list.
                if (mapView.getDynamicOverlays().contains(locatorOverlay)) {
                    mapView.getDynamicOverlays().remove(locatorOverlay);
                }
                mapView.getDynamicOverlays().add(locatorOverlay);

                mapView.setAnimationMoveMapTo(new GeoPoint(targetPoint.getLatitude(), targetPoint.getLongitude()));
                // The return keeps the replace-in-place branches below from also running for the
                // same pick.
                return;
            }
        }

        if (!isFromCompare && currentMode == 3 && locationService.I()) {
            String regionName = targetPoint.getName();
            double longitude = targetPoint.getLongitude();
            double latitude = targetPoint.getLatitude();
            String floorName = targetPoint.getFloorName();
            f area = new f(regionName, longitude, latitude, floorName, sailsEngine);
            if (flag.equals("start")) {
                mapOverlays.clear();
                locationOverlay.b();
                this.setStartPoint(area);
                this.refreshStartView();
                floorPicker.setSelectedItemPosition(findRegionIdByName(getRegionId(startPoint)));
                cardPanel2.setStartFloor(getRegionDisplayName(startPoint));
                if (startPoint.g().equals(getString(R.string.ipsmap_my_location))) {
                    cardPanel2.setNavigationEnabled(true);
                } else {
                    cardPanel2.setNavigationEnabled(false);
                }
                cardPanel2.setStartName(startPoint.g());
                cardPanel2.setStartBuilding(getLocationName(startPoint));
            } else if (flag.equals("target")) {
                List<f> zones = new ArrayList<>();
                zones.add(area);
                showRouteResults(zones, false);
                cardPanel2.setTargetInfo(currentLocation);
                cardPanel2.setTargetBuilding(getLocationName(currentLocation));

                floorPicker.setSelectedItemPosition(findRegionIdByName(currentLocation.e()));

                mapView.v0(currentLocation.e());
                // new Handler() binds to the calling thread's Looper, so this path must run on a
                // thread that has one. The map adjustments run 500 ms after v0 is called.
                Handler handler = new Handler();

                handler.postDelayed(() -> {

                    mapView.setMode(SAILSMapView.a0);
                    // This is the screen height less 240 dp; for example, a 1920 px screen at
                    // density 3 gives 1920 - 720 = 1200 px.
                    int mapHeightPx = DisplayUtils.getScreenHeight(activity)
                            - DisplayUtils.dpToPx(activity, 240.0F);
                    mapView.r(locationService.D(), mapHeightPx);
                    mapView.setRotationAngle((float) o.m1());
                }, 500);
                // resetRouteState runs immediately, before the delayed block.
                resetRouteState();
            }
        } else if (isFromCompare) {
            String regionName = targetPoint.getName();
            double longitude = targetPoint.getLongitude();
            double latitude = targetPoint.getLatitude();
            String floorName = targetPoint.getFloorName();
            f area = new f(regionName, longitude, latitude, floorName, sailsEngine);
            if (flag.equals("start")) {
                mapOverlays.clear();
                locationOverlay.b();
                this.setStartPoint(area);
                this.refreshStartView();
                floorPicker.setSelectedItemPosition(findRegionIdByName(getRegionId(startPoint)));
                cardPanel2.setStartFloor(getRegionDisplayName(startPoint));
                if (startPoint.g().equals(getString(R.string.ipsmap_my_location))) {
                    cardPanel2.setNavigationEnabled(true);
                } else {
                    cardPanel2.setNavigationEnabled(false);
                }
                cardPanel2.setStartName(startPoint.g());
                cardPanel2.setStartBuilding(getLocationName(startPoint));
            } else if (flag.equals("target")) {
                List<f> zones = new ArrayList<>();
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

    final String getLocationName(f coords) {
        String name = "";
        if (coords != null) {
            // j.V is matched by reference, not equals. For j.V the name comes from the engine's
            // c0() and a0(), and only while a location is available; otherwise the result is "".
            // Null or unmatched points also give "".
            if (coords == j.V && isLocationAvailable()) {
                f startCur = sailsEngine.Z(sailsEngine.c0(), sailsEngine.a0());
                if (startCur != null) {
                    name = startCur.b;
                }
            } else if (coords != j.V) {
                f zone = sailsEngine.Z(coords.c(), coords.b());
                if (zone != null) {
                    name = zone.b;
                }
            }
        }
        return name;
    }


}
