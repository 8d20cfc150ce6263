/*
 * Tests guidance over the sample building with a map view and simulated locating. The first test
 * plans a route from the current position at the registration desk to surgery on floor "2" and
 * densifies it with interpolateRoute. It then walks every tenth point while a remaining-distance
 * listener asks the instructor for the step at each position. Each new instruction text is
 * recorded, and a ready stage is spoken through SettingsStore and marked done or skipped. The test
 * then compares the spoken texts and the shown texts. The second test plans a short route to the
 * parking lot and checks the first instruction and the arrow NavTopDialog shows.
 */
package com.quarovia.ipsmap.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;

import com.fenrovia.engine.Area;
import com.fenrovia.engine.RoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.common.SettingsStore;
import com.quarovia.ipsmap.ui.widget.NavTopDialog;
import com.quarovia.location.mapdata.MapSdk;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Job: guidance. A simulated walk along the route that the engine plans from 挂号处 on 1F to 外科 on
 * 2F by the stairs; at each position the engine re-plans, and the instructor's step is shown and,
 * when due, spoken through SettingsStore, as the map screen does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class RouteInstructorGuidanceTest {

    /**
     * Same lookup as in the engine tests, but it throws the AssertionError itself.
     */
    static Area find(List<Area> areas, String name) {
        for (Area area : areas) {
            if (name.equals(area.rawName)) return area;
        }
        throw new AssertionError("no area " + name);
    }

    @Test
    public void walkingToTheOtherFloorGivesEachStepInOrderAndSpeaksItOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK's static context is set before the engine and view are created.
        MapSdk.appContext = activity.getApplicationContext();
        SAILS sails = new SAILS(activity);
        sails.loadMapFile(new File("stubs/building"));
        SAILSMapView view = new SAILSMapView(activity);
        view.setSAILSEngine(sails);
        activity.setContentView(view);
        sails.applyMode(10240);
        Area start = find(sails.getZoneFeatures("1"), "挂号处");
        sails.setActiveFloor("1");
        sails.setSimLatitude(start.getLatitude());
        sails.setSimLongitude(start.getLongitude());

        RoutingManager routing = view.getRoutingManager();
        routing.setRouteMode(9);
        // CURRENT_LOCATION starts the route at the simulated position, which is why latitude and
        // longitude are set before planRoute.
        routing.setStart(RoutingManager.CURRENT_LOCATION);
        routing.setTarget(find(sails.getZoneFeatures("2"), "外科"));
        routing.planRoute();
        RouteInstructor instructor = new RouteInstructor(sails, new ArrayList<>(routing.getRoutePoints()));
        List<SAILS.RoutePoint> walk = instructor.interpolateRoute(sails);

        // Getting the store again after the release makes its speech engine the last one created,
        // which the next line picks up.
        SettingsStore.getInstance(activity).release(); // a speech engine an earlier test left behind
        SettingsStore store = SettingsStore.getInstance(activity);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Delivers a successful init by hand, so the store sees a ready engine before the walk.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<String> shown = new ArrayList<>();
        routing.setRouteListener(new RoutingManager.RouteListener() {
            public void onRemainingDistanceChanged(int distance) {
                // The position the instructor is asked about is the engine's current position and
                // int floor id.
                SAILS.RoutePoint here = new SAILS.RoutePoint(sails.getLongitude(), sails.getLatitude());
                here.floorNumber = sails.getCurrentFloorId();
                NavStep step = instructor.nextInstruction(here, sails, new ArrayList<>(routing.getRoutePoints()),
                        activity, 1, null);
                // A text is recorded only when it differs from the last one recorded. A countdown
                // reported twice in a row appears once, but it can appear again after a different
                // text.
                if (step.getInstruction() != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(step.getInstruction()))) {
                    shown.add(step.getInstruction());
                }
                // Only a READY stage is spoken. Setting it to DONE or SKIPPED and passing the step
                // to updateStepState keeps later callbacks at that stage from speaking it again.
                NavStep.NavigationStep stage = step.getNavigationSteps().get(step.getStepIndex());
                if (stage.getState() == NavStep.STATE_READY) {
                    stage.setState(store.speak(step.getSpokenInstruction(), step.isImportant())
                            ? NavStep.STATE_DONE : NavStep.STATE_SKIPPED);
                    instructor.updateStepState(step);
                }
            }

            public void onArrived(Area target) {
            }

            public void onRouteFailed() {
            }

            public void onRoutePlanned() {
            }

            public void onOffRoute() {
            }

            public void onDistanceAndTime(int distance, int time) {
            }

            public void onRouteChanged(List<SAILS.RoutePoint> routePoints, int offRouteDistance) {
            }

            public void onRouteCleared() {
            }
        });
        // Locating starts after the listener is set, so the first reports reach it.
        sails.startLocating();
        // A step a metre, facing the way to the next one.
        for (int i = 0; i < walk.size(); i += 10) {
            SAILS.RoutePoint p = walk.get(i);
            // Ten points on, clamped to the last point, so at the end next is p itself.
            SAILS.RoutePoint next = walk.get(Math.min(i + 10, walk.size() - 1));
            sails.setActiveFloor(p.floorId);
            sails.setSimLatitude(p.latitude);
            sails.setSimLongitude(p.longitude);
            // Heading is set only toward a distinct point on the same floor. At a floor change or
            // at the last point, the previous heading stays.
            if (next.floorNumber == p.floorNumber && next != p) {
                sails.setSimHeading(SAILS.bearing(p.longitude, p.latitude, next.longitude, next.latitude));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The whole list must match, so any text spoken twice fails the test.
        assertEquals(Arrays.asList("前方左转", "左转", "继续直行", "沿路线前行", "走楼梯上二楼后右转", "前方右转", "右转",
                "20米后到达目的地"), tts.getSpokenTextList());
        // The turn 9 m ahead, counted down; the floor change with the turn after it; arrival.
        assertEquals("8米后左转", shown.get(0));
        // The floor-change text must be followed directly by the turn that comes after it.
        int floorChange = shown.indexOf("请上2楼后右转");
        assertEquals(Arrays.asList("请上2楼后右转", "8米后右转"), shown.subList(floorChange, floorChange + 2));
        assertEquals("1米后到达目的地", shown.get(shown.size() - 1));
    }

    @Test
    public void twoCloseLeftTurnsBeforeALongLegAreShownAsLeftBackWithItsArrow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapSdk.appContext = activity.getApplicationContext();
        SAILS sails = new SAILS(activity);
        sails.loadMapFile(new File("stubs/building"));
        SAILSMapView view = new SAILSMapView(activity);
        view.setSAILSEngine(sails);
        activity.setContentView(view);
        sails.applyMode(10240);
        // In the west of the 1F cashier, going to the car park: 5 m east, left, 7 m to the
        // corridor, left again and 17 m along it.
        sails.setActiveFloor("1");
        sails.setSimLatitude(31.23007);
        sails.setSimLongitude(121.47021);
        RoutingManager routing = view.getRoutingManager();
        routing.setRouteMode(9);
        routing.setStart(RoutingManager.CURRENT_LOCATION);
        routing.setTarget(find(sails.getZoneFeatures("1"), "停车场"));
        routing.planRoute();
        RouteInstructor instructor = new RouteInstructor(sails, new ArrayList<>(routing.getRoutePoints()));
        // The position is built the same way the listener builds it.
        SAILS.RoutePoint here = new SAILS.RoutePoint(sails.getLongitude(), sails.getLatitude());
        here.floorNumber = sails.getCurrentFloorId();
        NavStep step = instructor.nextInstruction(here, sails, new ArrayList<>(routing.getRoutePoints()), activity, 1, null);
        // Two close left turns come out as a single left-behind instruction 5 m ahead.
        assertEquals("5米后向左后方", step.getInstruction());

        // The map screen's top bar shows the step with the left-behind arrow.
        NavTopDialog top = new NavTopDialog(activity);
        // The dialog is shown over the view before the step is passed to it. The arrow is then
        // read from the application's latest popup window.
        top.show(view);
        top.showStep(step, sails);
        ImageView arrow = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_hint);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        // Compares the resource id the arrow's drawable was created from.
        assertEquals(R.drawable.ipsmap_ico_direction_left_behind, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }
}
