package com.quarovia.ipsmap.ui.activity;

import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.quarovia.ipsmap.service.RouteInstructor;
import com.quarovia.ipsmap.ui.widget.ConfirmDialog;
import com.quarovia.ipsmap.ui.widget.FindCarDialog;
import com.quarovia.ipsmap.ui.widget.LocationShareDialog;
import com.quarovia.ipsmap.ui.widget.NavFinishBottomDialog;
import com.quarovia.ipsmap.ui.widget.NavPreBottomPopup;
import com.quarovia.ipsmap.ui.widget.NavProgressPanel;
import com.quarovia.ipsmap.ui.widget.NavTopDialog;
import com.quarovia.ipsmap.ui.widget.SimpleAlertDialog;
import com.quarovia.ipsmap.ui.widget.ar.ArPathView;
import com.quarovia.ipsmap.ui.widget.wheelview.WheelPicker;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.NamedCountItem;
import com.quarovia.location.ipsmap.utils.AppPrefs;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.quarovia.location.mapdata.MapSdk;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.overlay.b_2;
import com.fenrovia.engine.overlay.d;
import com.fenrovia.engine.overlay.h;
import com.fenrovia.engine.overlay.m;
import com.fenrovia.engine.f;
import com.fenrovia.engine.i;
import com.fenrovia.engine.j;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Map screen that plans routes and gives turn-by-turn and AR guidance. currentMode drives it: 3
 * fits the new route and builds instructions, 4 and 5 get live guidance, 6 only refreshes the
 * floor title, and 0 stops floor route refreshes.
 */
public class IpsMapActivity extends BaseIpsMapActivity<MappingPresenter> implements View.OnClickListener,
        PoiView, SwipeRefreshLayout.OnRefreshListener {

    private TextView titleText;
    private ArrayList<d> lastMarkerShapes;//上次标记的marker集合
    private ImageView searchButton;
    private ImageView compassButton;
    private ImageView backIcon;
    private ImageView centerIcon;
    private int lastValue;
    private CarCheckData carLocation;
    private int remainingDistance;
    private FindCarDialog bottomPanel;
    /**
     * Counts distance callbacks so that only every fifth one is handled.
     */
    private int updateCounter;
    private double defaultRotationAngle;
    private ImageView cameraCloseButton;
    private String pendingKeyword;
    private EditText searchInput;
    private LocationShareDialog shareDialog;
    NavPreBottomPopup cardPanel2;
    SAILS sailsEngine;// 核心sdk
    private NavTopDialog floorSwitcher;
    private SAILSMapView mapView;
    private NavProgressPanel countdownPanel;
    private j locationService;
    i activeOverlay;
    private NavFinishBottomDialog bottomSheet;//导航结束弹窗
    f currentLocation;
    private ConfirmDialog confirmDialog;
    private b_2 routeOverlay;
    List<h> mapOverlays;
    private RouteInstructor buildingInfoService; // 导航引导服务
    private SimpleAlertDialog alertDialog;
    WheelPicker floorPicker;
    private TextView statusText;
    private b_2 locatorOverlay;
    private int lastFloor;
    ArrayList<LocationRegionData> regionList;
    private long lastUpdateTime;
    private d mapMarker;
    private RelativeLayout toolbarLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout bottomLayout2;
    private Button confirmButton;
    private ArrayList<NamedCountItem> locationList;
    private LinearLayout bottomContainer;
    private ImageView arArrow;
    private ArPathView arPathView;
    private ImageView arCameraView;
    private boolean isLocationLocked = false;
    private boolean autoFollow = true;
    private boolean onHandleMoving = false;
    private boolean canSpeakArrival = true;
    /**
     * Zero and non-zero select different arrival phrases, arrival distances and whether rerouting
     * runs.
     */
    private int routeMode = 1;
    int currentMode = 0;

    /**
     * Runs on the Timer's thread and only posts message 1 to timerHandler, so any view work
     * happens where that handler handles messages.
     */
    private static class CountdownTask extends TimerTask {
        @Override
        public void run() {
            IpsMapActivity.timerHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Styles the route line and its border, then registers the routing listener that drives all
     * navigation state changes.
     */
    private void setupRoutingLayers() {
        locationService = mapView.getRoutingManager();

        // 路线样式
        locationService.E().setColor(-11955998);
        locationService.E().setStyle(Paint.Style.STROKE);
        locationService.E().setAlpha(255);
        locationService.E().setStrokeWidth(m.a * 8.0F);
        locationService.E().setStrokeJoin(Paint.Join.ROUND);
        locationService.E().setStrokeCap(Paint.Cap.ROUND);
        locationService.E().setFilterBitmap(true);
        locationService.E().setAntiAlias(true);

        // 路线边框样式
        locationService.F().setColor(16777215);
        locationService.F().setStyle(Paint.Style.STROKE);
        locationService.F().setAlpha(200);
        // A width of 13 against the line's 8 leaves 2.5 scaled units on each side.
        locationService.F().setStrokeWidth(m.a * 13.0F);
        locationService.F().setStrokeJoin(Paint.Join.ROUND);
        locationService.F().setStrokeCap(Paint.Cap.ROUND);
        locationService.F().setFilterBitmap(true);
        locationService.F().setAntiAlias(true);

        int stepCount = 10;
        locationService.L(stepCount);
        locationService.J(true);
        activeOverlay = mapView.getMarkerManager();
        routeOverlay = new b_2();
        mapOverlays = routeOverlay.b();
        locationService.K(new j.i() {
            @Override
            public void a(f area) {//到达终点
                // Arrival counts only on the destination floor while in mode 4 or 5, and mode 6 is
                // set before the views refresh.
                if (routeMode != 0 && sailsEngine.Y() == currentLocation.f() && (currentMode == 4 || currentMode == 5)) {
                    if (autoFollow)
                        settingsStore.speak(MapSdk.appContext.getString(R.string.ipsmap_nav_reach_real), true);
                    currentMode = 6;
                    refreshViewState();
                }
                if (routeMode == 0 && sailsEngine.Y() == currentLocation.f() && (currentMode == 4 || currentMode == 5)) {
                    if (autoFollow)
                        settingsStore.speak(MapSdk.appContext.getString(R.string.ipsmap_nav_reach), true);
                    currentMode = 6;
                    refreshViewState();
                }
            }

            @Override
            public void c() {
                onHandleMoving = true;
                // Handler() binds to the calling thread's Looper. Both delayed tasks re-read
                // currentMode when they run, because it may have changed meanwhile.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    if (currentMode == 4 || currentMode == 5) {
                        // Mode 5 falls back to 4.
                        currentMode = 4;
                        refreshViewState();
                    } else if (currentMode == 3) {
                        mapView.setMode(SAILSMapView.a0);
                        // The route is fitted into the screen height minus 240dp. For example,
                        // 1920px minus 240dp at 3x density leaves 1200px.
                        int heightPixels = DisplayUtils.getScreenHeight(activity) - DisplayUtils.dp2px(activity, 240.0F);
                        mapView.r(locationService.D(), heightPixels);
                        updateRouteStats();

                        if (cardPanel2.isShowing()) {
                            animateCardTranslation();
                        }
                        // The old instructor is cleared first. If B() is null, the cleared
                        // instance stays in place.
                        if (buildingInfoService != null) {
                            buildingInfoService.clear();
                        }
                        List<SAILS.g> routeNodes = locationService.B();
                        if (routeNodes == null) {
                            return;
                        }
                        // Routes with 10000 or more nodes are refused, and the mode drops back to
                        // 0.
                        if (routeNodes.size() < 10000) {
                            buildingInfoService = new RouteInstructor(sailsEngine, routeNodes);
                        } else {
                            ToastUtils.showShort(getString(R.string.ipsmap_location_error));
                            currentMode = 0;
                            refreshViewState();
                        }
                    }
                }, 100L);
                // This runs after the 100ms task, so a route refused there (mode 0) skips the
                // floor refresh.
                handler.postDelayed(() -> {
                    if (currentMode != 0) {
                        refreshFloorRoutes();
                    }
                }, 500L);
            }

            @Override
            public void d() {//重新规划路线
                if (routeMode != 0) {
                    locationService.y();
                    String message = getString(R.string.ipsmap_rerange);
                    ToastUtils.showShort(message);
                    if (autoFollow) {
                        settingsStore.speak(message, true);
                    }
                }
            }

            @Override
            public void g() {
                onHandleMoving = false;
            }

            @Override
            public void h(int distance) {//剩余路程发生改变时，每5次处理一次
                // Calls 1 to 4 return early; the fifth is handled and resets the count.
                if (++updateCounter < 5) return;
                updateCounter = 0;
                if (currentMode == 3) {
                    lastValue = distance;
                    pendingKeyword = AppUtils.formatDuration(distance);
                } else if (currentMode == 4 || currentMode == 5) {
                    remainingDistance = distance;
                    // remainingDistance is stored before this cut-off, so it still updates beyond
                    // 10000.
                    if (distance > 10000) {
                        return;
                    }
                    // Only mode 4 shows the countdown; mode 5 still gets the status line and
                    // instructions.
                    if (currentMode == 4)
                        //剩余距离以及预计所需时间
                        countdownPanel.setTimedHint(getString(R.string.ipsmap_left) + "\t" + distance + "\t" + getString(R.string.ipsmap_need_time) + AppUtils.formatDuration(distance));
                    String title = "";
                    if (sailsEngine.S() != null) {
                        title = title + sailsEngine.S().b + AppUtils.lookupValue(sailsEngine, sailsEngine.U());
                    } else {
                        title = title + AppUtils.lookupValue(sailsEngine, sailsEngine.U());
                    }
                    countdownPanel.setStatusHint(title);//当前楼层数据

                    // Current position on the current floor, passed to the instructor.
                    SAILS.g current = new SAILS.g(sailsEngine.c0(), sailsEngine.a0());
                    current.c = sailsEngine.Y();

                    //计算当前步骤中应发布的指令
                    NavStep step = buildingInfoService.computeInstruction(current, sailsEngine, locationService.B(), activity, routeMode, (distance1, bearing1, angle) -> {
                        // AR updates are skipped while the path view is hidden.
                        if (!arPathView.isShown()) {
                            return;
                        }
                        updateArOverlay();
                        arPathView.setPathBear((float) -bearing1);//设置箭头指向
                        arPathView.invalidate();
                        // The arrow color is picked by |angle|: under 20 or above 340 is green, 20
                        // to 90 or 270 to 340 is yellow, and between 90 and 270 is red. Exactly 90
                        // or 270, or over 360, matches none and keeps the previous image.
                        if ((Math.abs(angle) >= 0.0 && Math.abs(angle) < 20.0) || (Math.abs(angle) > 340.0 && Math.abs(angle) <= 360.0)) {//直行
                            arArrow.setImageResource(R.drawable.ic_arrow_green);
                        } else if ((Math.abs(angle) >= 20.0 && Math.abs(angle) < 90.0) || (Math.abs(angle) > 270.0 && Math.abs(angle) <= 340.0)) {//左拐或者右拐
                            arArrow.setImageResource(R.drawable.ic_arrow_yellow);
                        } else if (Math.abs(angle) > 90.0 && Math.abs(angle) < 270.0) {//掉头
                            arArrow.setImageResource(R.drawable.ic_arrow_red);
                        }
                    });

                    // With no S(), zooming out to max-1 waits 500ms and rechecks the same
                    // conditions before animating. With S() present, it zooms to max at once.
                    if (sailsEngine.S() == null && mapView.s0() && defaultRotationAngle == locationSource.getMaxZoom()
                            && getMapZoom() != locationSource.getMaxZoom() - 1.0) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (sailsEngine.S() == null && mapView.s0() && defaultRotationAngle == locationSource.getMaxZoom()
                                        && getMapZoom() != locationSource.getMaxZoom() - 1.0) {
                                    mapView.clearAnimation();
                                    mapView.setAnimationToZoom(Float.parseFloat("" + (locationSource.getMaxZoom() - 1.0)));
                                }
                            }
                        }, 500L);
                    } else if (sailsEngine.S() != null && mapView.s0() && (defaultRotationAngle == locationSource.getMaxZoom() - 1.0 || defaultRotationAngle == locationSource.getMaxZoom())
                            && getMapZoom() != locationSource.getMaxZoom()) {
                        mapView.clearAnimation();
                        mapView.setAnimationToZoom(Float.parseFloat("" + locationSource.getMaxZoom()));
                    }

                    if (step != null) {
                        DebugLog.debug("ddd", step.toString());
                        // Steps whose instruction starts with the arrive text are not shown; steps
                        // with no instruction are shown.
                        if ((step.getInstruction() != null && !step.getInstruction().startsWith(getString(R.string.ipsmap_arrive))) || step.getInstruction() == null) {
                            //在导航提示面板处显示当前动作
                            floorSwitcher.showStep(step, sailsEngine);
                        }

                        handleFloorSwitch(step);
                        if (step.isFinal() && autoFollow) {
                            // Each final step is spoken only while its stage is READY. Marking it
                            // DONE and passing it to updateStep keeps it from repeating on later
                            // callbacks.
                            if (step.getType() == NavStep.TYPE_ELEVATOR && ((NavStep.Stage) step.getNavigationSteps().get(step.getType())).getState() == NavStep.STATE_READY) {
                                settingsStore.speakInstruction(step.getSpeechText(), true);
                                ((NavStep.Stage) step.getNavigationSteps().get(step.getType())).setState(NavStep.STATE_DONE);
                                buildingInfoService.updateStep(step);
                            }
                            if (step.getCode() == 10 && ((NavStep.Stage) step.getNavigationSteps().get(step.getType())).getState() == NavStep.STATE_READY) {
                                settingsStore.speak(step.getSpeechText(), true);
                                ((NavStep.Stage) step.getNavigationSteps().get(step.getType())).setState(NavStep.STATE_DONE);
                                buildingInfoService.updateStep(step);
                            }
                            if (step.getType() == NavStep.TYPE_FLOOR_CHANGE && ((NavStep.Stage) step.getNavigationSteps().get(NavStep.TYPE_FLOOR_CHANGE)).getState() == NavStep.STATE_READY) {
                                // A floor change also vibrates.
                                vibrate2();
                                settingsStore.speak(step.getSpeechText(), true);
                                ((NavStep.Stage) step.getNavigationSteps().get(step.getType())).setState(NavStep.STATE_DONE);
                                buildingInfoService.updateStep(step);
                            }
                        } else if (!step.isFinal() && autoFollow && step.getType() == NavStep.TYPE_FLOOR_WAIT && canSpeakArrival) {
                            // This blocks further waits from being scheduled. It returns to true
                            // only if, after 5s, location is unavailable or the user is on the
                            // step's floor.
                            canSpeakArrival = false;
                            // 5秒后再次确认步骤与楼层再播报
                            new Handler().postDelayed(() -> {
                                if (step.getType() != NavStep.TYPE_FLOOR_WAIT) {
                                    return;
                                }
                                SAILS.g end = step.getPoint();
                                if (!isLocationAvailable() || sailsEngine.Y() == end.c) {
                                    canSpeakArrival = true;
                                    floorSwitcher.showStep(step, sailsEngine);
                                    if (((NavStep.Stage) step.getNavigationSteps().get(step.getType())).getState() == NavStep.STATE_READY) {
                                        settingsStore.speakInstruction(step.getSpeechText(), false);
                                        ((NavStep.Stage) step.getNavigationSteps().get(step.getType())).setState(NavStep.STATE_DONE);
                                        buildingInfoService.updateStep(step);
                                    }
                                }
                            }, 5000L);
                        } else if (!step.isFinal() && autoFollow && step.getType() != NavStep.TYPE_FLOOR_WAIT && ((NavStep.Stage) step.getNavigationSteps().get(step.getType())).getState() == NavStep.STATE_READY) {
                            // A speak() that returns false marks the stage SKIPPED, so it is not
                            // retried either.
                            int state = settingsStore.speak(step.getSpeechText(), false) ? NavStep.STATE_DONE : NavStep.STATE_SKIPPED;
                            ((NavStep.Stage) step.getNavigationSteps().get(step.getType())).setState(state);
                            buildingInfoService.updateStep(step);
                        }
                    }
                    // Arrival for non-zero routeMode is under 6 units, or under 15 when u0() is
                    // true.
                    if (((distance < 6 && !sailsEngine.u0()) || (distance < 15 && sailsEngine.u0()))) {
                        if (routeMode != 0 && sailsEngine.Y() == currentLocation.f() && autoFollow) {
                            settingsStore.speak(MapSdk.appContext.getString(R.string.ipsmap_nav_reach_real), true);
                            currentMode = 6;
                            refreshViewState();
                        }
                    }
                    // routeMode 0 needs a tighter distance of under 2.
                    if (distance < 2) {
                        if (routeMode == 0 && sailsEngine.Y() == currentLocation.f() && autoFollow) {
                            settingsStore.speak(MapSdk.appContext.getString(R.string.ipsmap_nav_reach), true);
                            currentMode = 6;
                            refreshViewState();
                        }
                    }

                } else if (currentMode == 6) {
                    // After arrival, only the floor title keeps updating.
                    String title = "";
                    if (sailsEngine.S() != null) {
                        title = title + sailsEngine.S().b + AppUtils.lookupValue(sailsEngine, sailsEngine.U());
                    } else {
                        title = title + AppUtils.lookupValue(sailsEngine, sailsEngine.U());
                    }
                    countdownPanel.setStatusHint(title);
                }
            }

            // These callbacks are deliberately no-ops.
            @Override
            public void b() {
            }

            @Override
            public void e(int x, int y) {
            }

            @Override
            public void f(List<j.j_2> routePoints, int offset) {
            }
        });
    }

    /**
     * Clears the saved car record, writes the preference for this map id, closes the panel and
     * reloads the find-car state. With no record, only an error toast is shown.
     */
    private void resetLocationQuery() {
        if (carLocation != null) {
            carLocation.reset();
            AppPrefs.putPrefString(activity, "", locationSource.getMapId());
            bottomPanel.dismiss();
            loadFindCarState();
        } else {
            ToastUtils.showShort(getString(R.string.ipsmap_query_error));
        }
    }

}
