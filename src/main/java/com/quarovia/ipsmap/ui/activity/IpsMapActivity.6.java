package com.quarovia.ipsmap.ui.activity;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.adapter.list.ItemAdapter;
import com.quarovia.ipsmap.base.BaseIpsMapActivity;
import com.quarovia.ipsmap.presenter.MappingPresenter;
import com.quarovia.ipsmap.presenter.view.PoiView;
import com.quarovia.ipsmap.service.NavStep;
import com.quarovia.ipsmap.service.RouteInstructor;
import com.quarovia.ipsmap.ui.widget.LoadingDialog;
import com.quarovia.ipsmap.ui.widget.LocationShareDialog;
import com.quarovia.ipsmap.ui.widget.NavFinishBottomDialog;
import com.quarovia.ipsmap.ui.widget.NavFinishTopPopup;
import com.quarovia.ipsmap.ui.widget.NavPreBottomPopup;
import com.quarovia.ipsmap.ui.widget.ShareDialog;
import com.quarovia.ipsmap.ui.widget.SimpleAlertDialog;
import com.quarovia.ipsmap.ui.widget.StopCarDialog;
import com.quarovia.ipsmap.ui.widget.ar.ArPathView;
import com.quarovia.ipsmap.ui.widget.wheelview.WheelPicker;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapFileInfo;
import com.quarovia.location.ipsmap.model.bean.MapTextItem;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.quarovia.location.remote.model.FeedbackRecord;
import com.quarovia.location.remote.model.LocationShareRecord;
import com.parse.ParseException;
import com.parse.b2;
import com.parse.r1;
import com.parse.t3;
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class IpsMapActivity extends BaseIpsMapActivity<MappingPresenter> implements PoiView, View.OnClickListener, SwipeRefreshLayout.j {
    private static final int MSG_PERIODIC_REFRESH = 2;
    private static final String EXTRA_REQUEST_TARGET_ID = "request_target_id";

    private ArrayList<d> lastMarkerShapes;
    private ArrayList<d> destLabelPOI2;
    private StopCarDialog updateDialog;
    private int lastValue;
    private ItemAdapter itemAdapter;
    private double defaultRotationAngle;
    private EditText searchInput;
    private LoadingDialog loadingDialog;
    NavPreBottomPopup cardPanel2;
    SAILS sailsEngine;
    private SAILSMapView mapView;
    private j locationService;
    private NavFinishTopPopup routeHintPanel;
    i activeOverlay;
    private NavFinishBottomDialog bottomSheet;
    f startPoint;
    f currentLocation;
    private LocationShareDialog bottomSheet3;
    private LocationRegionData selectedLocationData;
    private com.fenrovia.engine.a0.b_2 routeOverlay;
    List<h> mapOverlays;
    private RouteInstructor buildingInfoService;
    private SimpleAlertDialog arGuidePrompt;
    private ShareDialog sharePopup;
    WheelPicker floorPicker;
    private boolean floorChanged;
    private LocationShareRecord cloudRecord;
    private com.fenrovia.engine.a0.b_2 locatorOverlay;
    private ProgressBar progressBar;
    private List<h> routeMarkers;
    private int lastFloor;
    private TextView routeNameView;
    private long lastUpdateTime;
    private ObjectAnimator arrowAnimator;
    private String lastAreaId;
    private RecyclerView listView;
    private o selectedMarker;
    private LinearLayout floorSelectorLayout;
    private com.fenrovia.engine.a0.b_2 highlightOverlay;
    private TextView floorLabel;
    List<h> destinationOverlays;
    private d markerShape;
    private RelativeLayout toolbarLayout;
    private RelativeLayout bottomLayout;
    private boolean isResumed;
    private RelativeLayout bottomLayout2;
    private ArrayList<MapFileInfo> locationList;
    private LinearLayout bottomContainer;
    private TextView exitDebugText;
    private ArPathView arPathView;
    private boolean arModeEnabled;
    private List<NavStep> buildingList;
    private List<NavStep> floorList2;
    private boolean needsRefresh = true;
    private boolean isTrackingEnabled = false;
    private boolean carDisabled = false;
    private int routeMode = 1;
    int currentMode = 0;
    private String currentFloorName = "";
    private String targetFloorName = "";
    private LinkedHashMap<Integer, MapTextItem> floorLocationMap = new LinkedHashMap<>();
    private String lastNotifiedName = null;
    private boolean isCarMode = false;
    private int elapsedSeconds = 0;
    private List<String> floorNames = new ArrayList<>();

    /**
     * Runs on the timer thread, so it only posts a message. The null check makes a tick after
     * timerHandler is cleared do nothing.
     */
    private static class PollTask extends TimerTask {
        @Override
        public void run() {
            if (IpsMapActivity.timerHandler != null) {
                IpsMapActivity.timerHandler.sendEmptyMessage(MSG_PERIODIC_REFRESH);
            }
        }
    }

    // 更新停车位置
    private void navigateToCar(LocationRegionData parkingInfo) {
        // Nothing is uploaded without a location on the map. Both branches upload and reload the
        // find-car state, and the dialog branch refreshes its fields first.
        if (isLocationAvailable()) {
            if (updateDialog != null) {
                updateDialog.updateFloor(sailsEngine.U());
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
    /**
     * Only the first target is used. An empty list shows a toast and leaves overlays untouched.
     * Old overlays are cleared before the new target is set so they do not stay on the map.
     */
    final void showRouteResults(List<f> targets, boolean selectTargetFloor) {
        if (targets.size() > 0) {
            f target = targets.get(0);
            if (mapOverlays != null) {
                mapOverlays.clear();
            }
            if (activeOverlay != null) {
                activeOverlay.b();
            }

            setTargetPoint(target, selectTargetFloor);

            // without a start point, show the target's floor
            if (startPoint == null && !mapView.getCurrentBrowseFloorName().equals(target.e())) {
                mapView.v0(target.e());
                floorPicker.setSelectedItemPosition(
                        findRegionIdByName(target.e()));
            }

            if (startPoint == null) {
                GeoPoint centerMarker = new GeoPoint(target.b(), target.c());
                mapView.setAnimationMoveMapTo(centerMarker);
                // The zoom goes through a string so any numeric getter type works, e.g. 19 becomes
                // 19.0f.
                mapView.getMapViewPosition().n(Float.parseFloat("" + mappingProject.getNavigationZoom()));
            }
        } else {
            ToastUtils.showShortRes(R.string.ipsmap_cannot_find_target_region);
        }
    }

    /**
     * Needs bottomSheet and routeHintPanel to be non-null. isSimulation is true only for routeMode
     * 0. The save completes in the callback, and a result toast is shown only when isVisible is
     * false.
     */
    private void setExitConfirmed(boolean isVisible) {
        b2 feedback = new FeedbackRecord();
        feedback.I0("score", bottomSheet.getScore());
        feedback.I0("comments", bottomSheet.getSelectedComments());
        feedback.I0("content", bottomSheet.getComment());
        feedback.I0("startName", routeHintPanel.getStartRegion());
        feedback.I0("targetName", routeHintPanel.getTargetRegion());
        feedback.I0("isSimulation", routeMode == 0);
        feedback.I0("project", b2.t("MappingProject", mappingProject.getObjectId()));
        feedback.V0(new t3() {
            @Override
            public void a(ParseException e) {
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


    /**
     * Both lists are reversed together so index i still pairs a floor name with its id.
     * floorLocationMap is keyed by picker position. The picker and its listener are only set up
     * when both lists have more than one entry.
     */
    private void setupFloorPicker() {
        List<String> floorNames = sailsEngine.V();
        List<String> floorIds = sailsEngine.X();
        Collections.reverse(floorNames);
        Collections.reverse(floorIds);
        if (floorNames.size() > 1 && floorIds.size() > 1) {
            for (int i = 0; i < floorNames.size(); i++) {
                // A name with no matching id gets no entry in floorLocationMap.
                if (i < floorIds.size()) {
                    MapTextItem mapFloor = new MapTextItem();
                    mapFloor.setText(floorIds.get(i));
                    mapFloor.setNote(floorNames.get(i));
                    floorLocationMap.put(i, mapFloor);
                }
            }
            floorPicker.setVisibility(View.VISIBLE);
            floorPicker.setData(floorNames);
            floorPicker.setSelectedItemPosition(findRegionIdByName(mappingProject.getFloorName()));
            floorPicker.setOnItemSelectedListener((picker, selectedText, position) -> {
                String selectedId = floorLocationMap.get(position).getText();
                if (currentMode == 3 && locationService.I()) {
                    // The selected id is parsed as an int, so a non-numeric id throws
                    // NumberFormatException. If buildingInfoService lacks that floor, this falls
                    // back to a plain floor switch.
                    if (buildingInfoService.hasFloor(Integer.parseInt(selectedId))) {
                        mapView.v0(selectedId);
                        // Map mode, offset and rotation are applied 500 ms after the floor switch
                        // request.
                        new Handler().postDelayed(() -> {
                            mapView.setMode(SAILSMapView.a0);
                            // Screen width minus 240 dp. For example, a 1080 px wide screen at
                            // density 3 gives 1080 - 720 = 360.
                            int yOffset = DisplayUtils.getScreenWidth(activity) - DisplayUtils.dpToPx(activity, 240.0F);
                            mapView.r(locationService.D(), yOffset);
                            mapView.setRotationAngle((float) mappingProject.getAngle());
                        }, 500L);
                    } else {
                        switchToFloor(selectedId);
                    }
                } else if (currentMode == 2) {
                    highlightFloor(selectedText.toString());
                } else {
                    // default: switch floor directly
                    switchToFloor(selectedId);
                }
            });
        }
    }

    /**
     * Runs only while cloudRecord is set. Each upload writes floor and location and marks isQuit
     * false. Save errors are only printed.
     */
    private void uploadLocation() {
        if (cloudRecord != null) {

            if (sailsEngine.s0()&&isLocationAvailable()) {
                r1 geoPoint = new r1(sailsEngine.a0(), sailsEngine.c0());
                String floor = sailsEngine.U();
                cloudRecord.I0("floor", floor);
                cloudRecord.I0("location", geoPoint);
                cloudRecord.I0("isQuit", false);
                cloudRecord.V0(IpsMapActivity::printSaveError);
            }
        }
    }

    /**
     * Returns false until sailsEngine exists. Otherwise t0() must hold and mapView.K must accept
     * the engine's coordinates, so mapView must be non-null once sailsEngine is.
     */
    private boolean isLocationAvailable() {
        if (sailsEngine != null) {
            return sailsEngine.t0() && mapView.K(
                    new GeoPoint(sailsEngine.a0(), sailsEngine.c0()));
        }
        return false;
    }

    /**
     * routeMode 1 is the default, 0 is the simulated mode and 2 is set for wifi projects. Any
     * other value leaves the engine's previous flag value in place.
     */
    private void applyLocatorMode() {
        if (sailsEngine != null && mapView != null) {
            switch (routeMode) {
                case 1:
                    sailsEngine.Q0(2080);
                    break;
                case 0:
                    sailsEngine.Q0(10240);
                    break;
                case 2:
                    sailsEngine.Q0(2050);
                    break;
            }
            mapView.setLocatorMarkerVisible(true);
            if (sailsEngine.r0()) {
                mapView.setMode(SAILSMapView.b0 | SAILSMapView.c0);
            } else {
                mapView.setMode(SAILSMapView.a0);
            }
        }
    }


    private void updateRouteStats() {

        String elevatorSignId;
        floorChanged = false;
        List<SAILS.g> pathPoints;
        f departureFloor = startPoint;
        // floorChanged compares the start floor number with currentLocation's, so both startPoint
        // and currentLocation must be set before this runs. The path is only scanned when the
        // floors differ.
        if (getFloorNumber(departureFloor) != currentLocation.f()) {
            floorChanged = true;
        }
        boolean hasEscalator = false;
        if (floorChanged&&(pathPoints = locationService.B())!= null ){

            for (SAILS.g pro : pathPoints) {
                if (pro.f != null) {
                    String alias = pro.f.j;
                    elevatorSignId = pro.f.k;
                    // A path node counts toward the multi-floor option only with alias "transfer"
                    // and one of the four types. "stairs" is accepted here but not counted as
                    // sCount below.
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
        f start = startPoint;
        JSONArray escalatorArr = mappingProject.getEscalatorFirst();
        if (escalatorArr != null && escalatorArr.length() != 0) {
            for (int i = 0; i < escalatorArr.length(); i++) {
                try {
                    int elevatorFloorId = (Integer) escalatorArr.get(i);
                    // The escalator option needs two things: the start floor or the
                    // currentLocation floor appears in the project's escalator list, and the path
                    // has a transfer. Entries are cast to Integer.
                    if (!(currentLocation.f() != elevatorFloorId && getFloorNumber(start) != elevatorFloorId)) {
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

        int eCount=0,ecCount=0,sCount=0;
        if (floorChanged&&(pathPoints = locationService.B())!= null){
            for (SAILS.g pro: pathPoints) {
                if (pro.f != null) {
                    String vmType = pro.f.k;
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

        // Only when locationService.G() is 10, the transport used most often on the path is
        // highlighted. Ties go to escalator (7), then elevator (6). For example, 2 elevator, 2
        // escalator and 1 stair gives 7. With no floor change all counts stay 0, so 7 is chosen.
        if (locationService.G() == 10) {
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
     * currentMode selects the panel layout. Modes 0 to 4 and 6 are handled, and any other value
     * changes nothing.
     */
    private void refreshViewState() {
        switch (currentMode) {
            // Mode 0 resets route, search, car and sharing state. routeMode returns to 1, or 2 for
            // wifi projects.
            case 0:
                setStartCardVisible(false);
                cloudRecord = null;
                bottomSheet3 = null;
                carDisabled=false;
                searchInput.setText("");
                startPoint=null;
                currentLocation=null;
                selectedLocationData=null;
                buildingList=null;
                floorList2=null;
                destLabelPOI2=null;
                lastMarkerShapes=null;
                isCarMode=false;
                defaultRotationAngle=mappingProject.getNavigationZoom();
                mapView.setLocationMarker(R.drawable.ipsmap_loc_point_sector,R.drawable.ipsmap_loc_point_sector,null,75);

                if (locationService != null) {
                    locationService.v();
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
                    activeOverlay.b();
                }
                routeMode = 1;
                if(mappingProject!=null&&mappingProject.isWifi()){
                    routeMode = 2;
                }
                applyLocatorMode();
                needsRefresh = true;
                if (floorLocationMap.size() > 1) {
                    floorPicker.setVisibility(View.VISIBLE);
                    floorPicker.setSelectedItemPosition(findRegionIdByName(mappingProject.getFloorName()));
                }
                setNavigationPanelVisible(false);
                setSearchEnabled(false);
                setLocationPanelVisible(false);
                setFloorSelectorVisible(false);
                setRouteInfoVisible(false);
                loadFindCarState();
                // The map only jumps back to the project's saved floor, zoom, angle and position
                // when no location is available.
                if(!isLocationAvailable()){
                    mapView.v0(mappingProject.getFloorName());
                    mapView.getMapViewPosition().n(Float.parseFloat(""+mappingProject.getZoom()));
                    mapView.setAnimatingToRotationAngle((float) mappingProject.getAngle());
                    moveMapToSavedPosition();
                    animateCardTranslation();
                }
                break;
            case 4:
                floorPicker.setVisibility(View.GONE);
                animateCardTranslation();
                setLocationPanelVisible(false);
                setFloorSelectorVisible(true);
                mapView.setLocationMarker(R.drawable.ipsmap_loc_point_nav,R.drawable.ipsmap_loc_point_nav,null,75);
                // In the simulated mode the engine is seeded with startPoint's coordinates and
                // floor before locationService.M, so startPoint must be set here.
                if(routeMode==0){
                    sailsEngine.Y0(startPoint.c());
                    sailsEngine.X0(startPoint.b());
                    sailsEngine.W0(startPoint.e());
                    locationService.M(j.V);
                }
                applyLocatorMode();
                adjustMapZoom();
                break;
            case 3:
                // Mode 3 defaults the start to j.V only when a location is available and no start
                // was chosen.
                if(isLocationAvailable()&&startPoint==null){
                    setStartPoint(j.V);
                }
                clearRouteState();
                setStartCardVisible(false);
                setNavigationPanelVisible(false);
                setLocationPanelVisible(true);
                setConfirmVisible(false);
                animateCardTranslation();
                break;
            case 2:
                setSearchEnabled(true);
                setConfirmVisible(false);
                animateCardTranslation();
                clearRouteOverlay();
                break;
            case 1:
                ShareDialog mPop;
                if ((mPop = sharePopup) != null) {
                    mPop.dismiss();
                }
                if(currentLocation!=null){
                    mapView.setMode(SAILSMapView.a0);
                    setNavigationPanelVisible(true);
                    setConfirmVisible(false);
                    animateCardTranslation();
                }
                break;
            // Mode 6 needs locationService, mapOverlays, startPoint and currentLocation to be
            // non-null.
            case 6:

                if(arGuidePrompt!=null&&arGuidePrompt.isShowing()){
                    arGuidePrompt.dismiss();
                }
                animateCardTranslation();
                locationService.v();
                mapOverlays.clear();
                mapView.setLocationMarker(R.drawable.ipsmap_loc_point_arrow,R.drawable.ipsmap_loc_point_arrow,null,75);
                routeHintPanel.setDistanceTime(getString(R.string.ipsmap_distance)+lastValue+"\t"+getString(R.string.ipsmap_left_mile)+ AppUtils.formatDuration(elapsedSeconds));

                String sRegion;
                // The start label uses the my-location text only when startPoint is j.V and a
                // location is available. The result looks like "<my location>
                // <targetFloorName>(<currentFloorName>)", and the floor name part is skipped when
                // empty.
                if (startPoint ==  j.V&&isLocationAvailable()) {

                    sRegion= getString(R.string.ipsmap_my_location);
                    if(!TextUtils.isEmpty(targetFloorName)){
                        sRegion = sRegion+"    "+targetFloorName;
                    }
                    sRegion += "("+currentFloorName+")";
                }else {

                    sRegion=startPoint.g();
                    if(sailsEngine.Z(startPoint.c(), startPoint.b())!=null) {
                        sRegion = sRegion + "    " + sailsEngine.Z(startPoint.c(), startPoint.b()).b;
                    }
                    sRegion += "("+startPoint.d()+")";
                }
                routeHintPanel.setStartRegion(sRegion);
                // currentLocation provides the target label in the same "name    extra(floor)"
                // form.
                String tRegion = currentLocation.g();
                if(sailsEngine.Z(currentLocation.c(), currentLocation.b())!=null) {
                    tRegion = tRegion + "    " + sailsEngine.Z(currentLocation.c(), currentLocation.b()).b;
                }
                tRegion += "("+currentLocation.d()+")";
                routeHintPanel.setTargetRegion(tRegion);

                // 显示路径提示面板
                setRouteInfoVisible(true);
                // The location query is reset only in car mode with routeMode 1 and the car not
                // disabled.
                if(isCarMode&&routeMode == 1&&!carDisabled){
                    resetLocationQuery();
                }
                vibrate2();
                break;
        }
    }

    /**
     * Used as the save callback for location uploads. A null exception means success and is
     * ignored.
     */
    static void printSaveError(ParseException e) {
        if (e != null) {
            e.printStackTrace();
        }
    }

    /**
     * The loading dialog is built differently depending on l0()'s result for the building id.
     */
    private void loadBuilding() {
        boolean isDownloaded = sailsEngine.l0(mappingProject.getIpsmapCloudBuildingId());
        if (!isDownloaded) {
            loadingDialog = new LoadingDialog(activity, getString(R.string.ipsmap_loadCloudBuilding), 100);
            loadingDialog.showIfAlive();
        } else {
            loadingDialog = new LoadingDialog(activity, getString(R.string.ipsmap_loadCloudBuilding), false);
            loadingDialog.showIfAlive();
        }
        DebugLog.debug("ddddd", "getBuildingId" + mappingProject.getIpsmapCloudBuildingId());
        sailsEngine.z0(mappingProject.getIpsmapCloudToken(), mappingProject.getIpsmapCloudBuildingId(), new SAILS.o() {
            boolean mapLoaded = false;

            @Override
            public void a(String msg) {
                DebugLog.debug("sails", "load map fail");
                runOnUiThread(() -> {
                    ToastUtils.showShort(msg);
                    loadingDialog.dismissIfShowing();
                });
            }

            @Override
            public void b() {
                mapLoaded = true;
                sailsEngine.L0(""+mappingProject.getGpsFloorlayer());
                runOnUiThread(() -> {
                    loadingDialog.dismissIfShowing();
                    initFromIntent();
                    startLocating();

                });
            }

            @Override
            public void c(boolean isFinish, int p) {
                // Until b() sets mapLoaded, progress goes to the loading dialog. After that, it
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
                // If c() reports finish before b() has run, it does the same floor layer, init and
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
                        sailsEngine.L0(""+mappingProject.getGpsFloorlayer());
                        loadingDialog.dismissIfShowing();
                        runOnUiThread(() -> {
                            initFromIntent();
                            startLocating();
                        });
                    }
                }
            }

        });


    }

}
