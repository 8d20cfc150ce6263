package com.quarovia.ipsmap.ui.activity;

import android.animation.ObjectAnimator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.base.BaseIpsMapActivity;
import com.quarovia.ipsmap.carcheck.CarCheckData;
import com.quarovia.ipsmap.presenter.MappingPresenter;
import com.quarovia.ipsmap.presenter.view.PoiView;
import com.quarovia.ipsmap.service.RouteInstructor;
import com.quarovia.ipsmap.ui.widget.LocationShareDialog;
import com.quarovia.ipsmap.ui.widget.StopCarDialog;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapTextItem;
import com.quarovia.location.ipsmap.utils.AppPrefs;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.google.gson.Gson;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.overlay.o;
import com.fenrovia.engine.f;
import com.fenrovia.engine.j;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IpsMapActivity extends BaseIpsMapActivity<MappingPresenter>
        implements View.OnClickListener, PoiView, SwipeRefreshLayout.OnRefreshListener {

    private Timer pollTimer, countdownTimer, elapsedTimer, delayTimer;
    private GuardedHandlerTask pollTask;
    private ObjectAnimator arrowAnimator;

    private TextView routeNameView = null, statusText, signalStrengthText;
    // 0 while a route is being followed
    private int routeMode = 1;

    private StopCarDialog updateDialog;
    private LocationShareDialog overlayPanel;

    private RelativeLayout toolbarLayout, headerLayout, bottomPanel2;
    private List<SAILS.g> routeSteps;
    /**
     * Insertion order is kept, so findRegionIdByName returns the earliest inserted key whose text
     * matches.
     */
    private LinkedHashMap<Integer, MapTextItem> floorLocationMap = new LinkedHashMap<>();
    private String lastNotifiedName = null;
    private boolean isSignalBannerVisible = true;
    private int lastFloor;
    private long lastUpdateTime;
    SAILS sailsEngine;
    private SAILSMapView mapView;
    private RouteInstructor signalService;
    private LinearLayout loadingLayout, bottomBar;

    private int elapsedSeconds = 0, countdownSeconds = 5;
    private RelativeLayout remindLayout;
    private ProgressBar progressBar;
    private com.fenrovia.engine.a0.b_2 routeOverlay;


    // Sends message 1 (countdown tick) to the handler
    private static class CountdownTask extends TimerTask {
        @Override
        public void run() {
            timerHandler.sendEmptyMessage(1);
        }
    }

    // Sends message 2 (poll) to the handler
    private static class PollTask extends TimerTask {
        @Override
        public void run() {
            if (timerHandler != null) {
                timerHandler.sendEmptyMessage(2);
            }
        }
    }

    // Sends message 0 (state update) to the handler
    private static class GuardedHandlerTask extends TimerTask {

        @Override
        public void run() {
            if (timerHandler != null) {
                timerHandler.sendEmptyMessage(0);
            }
        }
    }

    // Counts seconds until the current mode becomes 6 or 0
    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            elapsedSeconds++;
            if (currentMode == 6 || currentMode == 0) {
                // Cancelling here stops later runs. The tick that sees mode 6 or 0 has already
                // been counted.
                elapsedTimer.cancel();
            }
        }
    }

    private void prepareRouteView() {
        elapsedSeconds = 0;
        elapsedTimer = new Timer();
        // First tick after 1 s, then one per second, so elapsedSeconds counts whole seconds since
        // this call.
        elapsedTimer.schedule(new ElapsedTimeTask(), 1000, 1000);
    }

    private void startRefreshTimer() {
        pollTimer = new Timer();
        pollTask = new GuardedHandlerTask();
        // First update after 5 s, then every 5 s.
        pollTimer.schedule(pollTask, 5000, 5000);
    }

    private void startPolling() {
        // Cancels the previous 100 ms poll timer before replacing it. Without this, each call
        // would add another timer sending message 2.
        if (delayTimer != null) delayTimer.cancel();
        delayTimer = new Timer();
        // Sends message 2 ten times a second, starting after 100 ms, until cancelled.
        delayTimer.schedule(new PollTask(), 100, 100);
    }

    private void startCountdown() {
        stopNavigation();
        // Counts down from 5, with the first tick after 100 ms and then one per second.
        countdownSeconds = 5;
        countdownTimer = new Timer();
        countdownTimer.schedule(new CountdownTask(), 100, 1000);
    }

    /**
     * Returns 0 when the map or name is null or no item text equals the name.
     */
    final int findRegionIdByName(String regionName) {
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

    final String getRegionDisplayName(f areaArea) {
        if (areaArea == null) return null;
        // j.V is compared by identity. For it the values come from the engine instead of the area
        // itself.
        if (areaArea == j.V) {
            return AppUtils.lookupValue(sailsEngine, sailsEngine.U());
        } else {
            return areaArea.d();
        }
    }

    final String getRegionId(f areaArea) {
        if (areaArea == null) return null;
        if (areaArea == j.V) {
            return sailsEngine.U();
        } else {
            return areaArea.e();
        }
    }

    private int getFloorIndex(f areaArea) {
        // A null area yields Integer.MAX_VALUE rather than a floor index.
        if (areaArea == null) return Integer.MAX_VALUE;
        if (areaArea == j.V) {
            return sailsEngine.Y();
        } else {
            return areaArea.f();
        }
    }

    private StopCarDialog createUpdateDialog(LocationRegionData mLocationRegionData) {
        // Also stores the dialog in updateDialog, which submitRegionUpdate uses right after. The
        // confirm action navigates only when a location is available and shows a toast otherwise.
        // The second action does nothing.
        updateDialog = new StopCarDialog(activity, mLocationRegionData.getName(), sailsEngine.U(), "", new View.OnClickListener() {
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
        float mapzoom = mapView.getMapViewPosition().k();
        // Locale.US forces '.' as the decimal separator so Double.valueOf can parse the result. In
        // a locale that uses ',' it would throw NumberFormatException.
        DecimalFormat df = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US));
        // Rounds to one decimal, e.g. 17.46 becomes "17.5" and then 17.5. The zoom checks in
        // adjustMapZoom therefore compare rounded values, not raw floats.
        double stringmapzoom = Double.valueOf(df.format(mapzoom));
        return stringmapzoom;
    }

    private void adjustMapZoom() {
        sailsEngine.c1();
        // Route steps are only refreshed while a route is followed. Otherwise the list from the
        // last refresh is kept.
        if (routeMode == 0)
            routeSteps = signalService.getRouteSteps(sailsEngine);
        // Only the first step is passed to the engine, and polling starts only when at least one
        // step exists.
        if (routeSteps != null && routeMode == 0) {
            if (routeSteps.size() > 0) {
                SAILS.g p = routeSteps.get(0);
                sailsEngine.W0("" + p.c);
                sailsEngine.Y0(p.a);
                sailsEngine.X0(p.b);
                startPolling();
            }
        }

        // With no S() the target zoom is one level below o.A1(), otherwise it is o.A1(). The
        // target is applied only when s0() holds and the rounded zoom differs, so an already
        // matching zoom is not re-animated.
        if (sailsEngine.S() == null && mapView.s0() && getMapZoom() != o.A1() - 1.0) {
            // Drops any running animation so the new zoom target replaces it.
            mapView.clearAnimation();
            mapView.setAnimationToZoom(Float.parseFloat("" + (o.A1() - 1.0)));
        } else {
            if (sailsEngine.S() != null && mapView.s0() && getMapZoom() != o.A1()) {
                mapView.clearAnimation();
                mapView.setAnimationToZoom(Float.parseFloat("" + o.A1()));
            }
        }
    }

    private void updateSignalStatus(SAILS.SignalStatus signalStatus) {
        // Banner changes happen only while isSignalBannerVisible is set.
        if (isSignalBannerVisible) {
            if (signalStatus == SAILS.SignalStatus.STRONG_BEACON_SIGNAL) {
                bottomPanel2.setVisibility(View.GONE);
                statusText.setText(R.string.ipsmap_signal_weak);

            } else if (signalStatus == SAILS.SignalStatus.WEAK_BEACON_SIGNAL && loadingLayout.getVisibility() == View.GONE) {
                bottomPanel2.setVisibility(View.VISIBLE);
                statusText.setText(R.string.ipsmap_signal_weak);
            } else if (signalStatus == SAILS.SignalStatus.NO_BEACON_GPS_IN_MAP && loadingLayout.getVisibility() == View.GONE) {
                bottomPanel2.setVisibility(View.VISIBLE);
                statusText.setText(R.string.ipsmap_signal_weak);
            } else if (signalStatus == SAILS.SignalStatus.NO_BEACON_GPS_OUT_MAP && loadingLayout.getVisibility() == View.GONE) {
                bottomPanel2.setVisibility(View.VISIBLE);
                statusText.setText(R.string.ipsmap_signal_no);
            } else if (signalStatus == SAILS.SignalStatus.STATUS_UNAVAILABLE && loadingLayout.getVisibility() == View.GONE) {
                bottomPanel2.setVisibility(View.VISIBLE);
                statusText.setText(R.string.ipsmap_signal_no);
            }
        }
    }

    /**
     * Returns the first area from T() whose j is null or not one of the excluded types. The name
     * and floor come from the area, and the coordinates come from the engine.
     */
    private LocationRegionData getNearRegionData() {
        LocationRegionData data = new LocationRegionData();
        List<f> mAreas = sailsEngine.T();
        for (int i = 0; i < mAreas.size(); i++) {
            f area = mAreas.get(i);
            if (area.j != null) {
                if (!area.j.equals("parking") && !area.j.equals("parking") &&
                        !area.j.equals("freedom") && !area.j.equals("boundary") && !area.j.equals("lock")) {
                    DebugLog.debugArgs("ssss", getString(R.string.ipsmap_near_regsion) + area.s + area.b);
                    data.setName(area.b);
                    data.setFloorName(area.e());
                    data.setLatitude(sailsEngine.a0());
                    data.setLongitude(sailsEngine.c0());
                    return data;
                }
            } else {
                DebugLog.debugArgs("ssss", getString(R.string.ipsmap_near_regsion) + area.s + area.b);
                data.setName(area.b);
                data.setFloorName(area.e());
                data.setLatitude(sailsEngine.a0());
                data.setLongitude(sailsEngine.c0());
                return data;
            }
        }

        // Nothing found near the location: fall back to the regions of the current floor
        if (TextUtils.isEmpty(data.getFloorName())) {
            return getCurrentRegionData();
        }

        return data;

    }

    /**
     * Same selection as getNearRegionData, over the areas of the current floor filtered through
     * b1. If none qualifies, it returns an empty LocationRegionData.
     */
    private LocationRegionData getCurrentRegionData() {
        LocationRegionData data = new LocationRegionData();

        List<f> mAreas = sailsEngine.b0(sailsEngine.U());
        List<f> areas = sailsEngine.b1(mAreas);
        for (int i = 0; i < areas.size(); i++) {
            f area = areas.get(i);
            if (area.j != null) {
                if (!area.j.equals("parking") && !area.j.equals("freedom") && !area.j.equals("boundary") && !area.j.equals("lock")) {
                    DebugLog.debugArgs("ssss", getString(R.string.ipsmap_near_regsion) + area.s + area.b);
                    data.setName(area.b);
                    data.setFloorName(area.e());
                    data.setLatitude(sailsEngine.a0());
                    data.setLongitude(sailsEngine.c0());
                    return data;
                }
            } else {
                DebugLog.debugArgs("ssss", getString(R.string.ipsmap_near_regsion) + area.s + area.b);
                data.setName(area.b);
                data.setFloorName(area.e());
                data.setLatitude(sailsEngine.a0());
                data.setLongitude(sailsEngine.c0());
                return data;
            }

        }
        return data;
    }

    private void uploadRegionRecord(LocationRegionData data) {
        // The record is marked stopped and not finished, and both timestamps are set to the moment
        // of the call.
        CarCheckData mCarLocate = new CarCheckData();
        mCarLocate.setProject(o.U());
        mCarLocate.setRegionName(data.getName());
        mCarLocate.setFloor(sailsEngine.U());
        mCarLocate.setIsFinish(false);
        mCarLocate.setHasStop(true);
        mCarLocate.setCreateAt(new Date());
        mCarLocate.setUpdatedAt(new Date());
        if (data != null) {
            mCarLocate.setLatitude(data.getLatitude());
            mCarLocate.setLongitude(data.getLongitude());
        } else {
            ToastUtils.showShort(getString(R.string.ipsmap_open_fial));
        }
        Gson mGson = new Gson();
        // The record is stored as JSON through AppPrefs together with o.U().
        String json = mGson.toJson(mCarLocate);
        AppPrefs.putPrefString(activity, json, o.U());
    }

    private void submitRegionUpdate(LocationRegionData data) {
        // Must run first because it assigns updateDialog, which the following calls use.
        createUpdateDialog(data);
        uploadRegionRecord(data);
        updateDialog.updateFloor(sailsEngine.U());
        updateDialog.updateRegion(data.getName());
        updateDialog.updateStopTime();
        updateDialog.updateTitle(getString(R.string.ipsmap_update_sucess));
        // Runs after the record has been saved by uploadRegionRecord.
        loadFindCarState();
        updateDialog.show();
    }
}
