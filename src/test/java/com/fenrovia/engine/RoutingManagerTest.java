/*
 * Renders a planned route from the registration desk on floor "1" to surgery on floor "2" with
 * native graphics and checks that it is drawn on both floors. assertRouteDrawn projects the first
 * two route points of the shown floor to the screen and takes their midpoint. It then waits,
 * through MapViewRenderTest.screenshot, for a frame in which the caller's floor check passes and
 * the route colour appears near that midpoint. The test sets this distinctive route colour, and
 * uses the parking lot's label spot to tell the two floors apart.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.fenrovia.engine.core.model.GeoPoint;

import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutingManagerTest {
    /**
     * Route pixels are matched by exact equality with this colour, so only unblended pixels count.
     */
    static final int ROUTE = Color.rgb(0x3A, 0x82, 0xF7);

    /** Awaits the floor's map and, over it, the route's colour on the first segment of its part on that floor. */
    static Bitmap assertRouteDrawn(SAILSMapView view, Predicate<Bitmap> mapShown, String name) throws Exception {
        // At least two points on the shown floor are needed to form the first segment.
        List<GeoPoint> points = view.getRoutingManager().getFloorRoutePoints();
        assertTrue(points.size() > 1);
        Point a = view.getProjection().toScreenPoint(points.get(0), null);
        Point b = view.getProjection().toScreenPoint(points.get(1), null);
        // Integer midpoint: for a = (100, 200) and b = (141, 260) it gives (120, 230).
        Point middle = new Point((a.x + b.x) / 2, (a.y + b.y) / 2);
        return MapViewRenderTest.screenshot(view, shot -> mapShown.test(shot)
                && MapViewRenderTest.pixelsAround(shot, middle, 6, c -> c == ROUTE) > 0, name);
    }

    static Bitmap around(Bitmap shot, Point p) {
        // Cuts a 40 × 40 crop centred on p. Bitmap.createBitmap throws if p lies within 20 px of
        // an edge.
        return Bitmap.createBitmap(shot, p.x - 20, p.y - 20, 40, 40);
    }

    @Test
    public void plannedRouteFromARoomOnOneFloorToARoomOnTheOtherIsDrawnOnBoth() throws Exception {
        SAILSMapView view = SAILSMapViewTest.openSampleBuilding();
        view.showFloor("1");
        RoutingManager routing = view.getRoutingManager();
        routing.setRouteMode(10);
        routing.getRoutePaint().setColor(ROUTE);
        routing.getRoutePaint().setStrokeWidth(8);
        routing.getBorderPaint().setColor(Color.WHITE);
        // The border stroke is 13 px, wider than the route's 8 px.
        routing.getBorderPaint().setStrokeWidth(13);
        Area parking = SailsMapFileTest.find(view.sails.getZoneFeatures("1"), "停车场");
        routing.setStart(SailsMapFileTest.find(view.sails.getZoneFeatures("1"), "挂号处"));
        routing.setTarget(SailsMapFileTest.find(view.sails.getZoneFeatures("2"), "外科"));
        routing.planRoute();

        // The route passes by neither floor's label at the parking lot's place.
        Point label = SAILSMapViewTest.screenPoint(view, parking);
        // Floor 1 counts as shown once more than 10 dark pixels lie within 20 px of the label
        // spot.
        Bitmap f1 = assertRouteDrawn(view, shot -> MapViewRenderTest.pixelsAround(shot, label, 20, MapViewRenderTest::dark) > 10, "route-f1");
        view.showFloor("2");
        // Floor 2 counts as shown once the crop around the same spot differs from floor 1's
        // screenshot.
        assertRouteDrawn(view, shot -> !around(shot, label).sameAs(around(f1, label)), "route-f2");
    }
}
