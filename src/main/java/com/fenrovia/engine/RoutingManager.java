package com.fenrovia.engine;

import android.graphics.Paint;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ArrowPathOverlay;
import com.fenrovia.engine.overlay.Layer;
import com.fenrovia.engine.overlay.OverlayGroup;
import com.fenrovia.engine.overlay.PathOverlay;
import com.fenrovia.engine.overlay.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans the route of a map view through its SAILS engine, draws the part on the browsed floor,
 * and, for a route from the user's position, follows the user along it.
 */
public class RoutingManager {
    /** Stands for the user's own position as a route start. */
    public static final Area CURRENT_LOCATION = new Area();
    /** The mode of a route that starts at the user and follows the user's position. */
    static final int followMode = 1;
    /** Transfer preference read by PathPlanner: 6 elevator, 7 escalator, 9 stairs, 10 any, 0 wheelchair. */
    static int routeMode = 10;
    /** Changes with every plan, so that SAILS routes from scratch. */
    static int routeVersion = 0;
    /** Off the route by more than this many meters, the listener is asked to re-plan. */
    private static final int OFF_ROUTE_DISTANCE = 10;
    /** Closer to the target than this many meters of route, the user has arrived. */
    private static final int ARRIVAL_DISTANCE = 3;

    /** Whether SAILS smooths the user's position while following the route. */
    boolean smoothing = false;
    /** 0 for a route between two places, followMode for one from the user's position. */
    int mode = 0;
    private final SAILSMapView mapView;
    private final OverlayGroup routeOverlay = new OverlayGroup();
    private final Paint routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Area start, target;
    private List<SAILS.RoutePoint> route;
    private int remainingLength = 0;
    private RouteListener listener;

    RoutingManager(SAILSMapView mapView) {
        this.mapView = mapView;
        routePaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStyle(Paint.Style.STROKE);
        mapView.getDynamicOverlays().add(routeOverlay);
    }

    public Paint getRoutePaint() {
        return routePaint;
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    public void setRouteMode(int mode) {
        routeMode = mode;
    }

    public int getRouteMode() {
        return routeMode;
    }

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    public void setRouteListener(RouteListener listener) {
        this.listener = listener;
    }

    public void setStart(Area start) {
        this.start = start;
        mode = start == CURRENT_LOCATION ? followMode : 0;
    }

    public void setTarget(Area target) {
        this.target = target;
    }

    /**
     * Plans the route from the start to the target anew and draws it.
     */
    public void planRoute() {
        SAILS sails = mapView.sails;
        if (start == null || target == null) {
            return;
        }
        sails.clearRouteState();
        routeVersion++;
        SAILS.RouteResult result = null;
        if (mode == 0) {
            result = sails.routeBetween(start, target);
        } else if (sails.isLocationAvailable()) {
            result = sails.routeTo(target);
        }
        if (result == null || !result.success) {
            clearRoute();
            if (listener != null) {
                listener.onRouteFailed();
            }
            return;
        }
        setRoute(result);
        if (listener != null) {
            listener.onRoutePlanned();
        }
    }

    /**
     * Moves a route from the user's position along with the user: called on each position update.
     */
    void update() {
        if (route == null || mode != followMode) {
            return;
        }
        SAILS.RouteResult result = mapView.sails.routeAlongPath(route, target);
        if (!result.success) {
            return;
        }
        if (result.offRouteDistance > OFF_ROUTE_DISTANCE) {
            if (listener != null) {
                listener.onOffRoute();
            }
            return;
        }
        setRoute(result);
        if (listener != null) {
            listener.onRemainingDistanceChanged(remainingLength);
            if (remainingLength < ARRIVAL_DISTANCE) {
                listener.onArrived(target);
            }
        }
    }

    private void setRoute(SAILS.RouteResult result) {
        route = result.getRoute();
        remainingLength = result.getDistance();
        mapView.sails.setPathPoints(route);
        drawRoute();
        if (listener != null) {
            listener.onRouteChanged(route, result.offRouteDistance);
            listener.onDistanceAndTime(result.getDistance(), result.time);
        }
    }

    public void clearRoute() {
        route = null;
        remainingLength = 0;
        mapView.sails.setPathPoints(null);
        drawRoute();
        if (listener != null) {
            listener.onRouteCleared();
        }
    }

    public boolean isNavigating() {
        return route != null;
    }

    public int getRemainingLength() {
        return remainingLength;
    }

    public List<SAILS.RoutePoint> getRoutePoints() {
        return route;
    }

    /**
     * The route's points on the browsed floor.
     */
    public List<GeoPoint> getFloorRoutePoints() {
        List<GeoPoint> points = new ArrayList<>();
        if (route != null) {
            for (SAILS.RoutePoint p : route) {
                if (p.floorId != null && p.floorId.equals(mapView.getCurrentBrowseFloorName())) {
                    points.add(new GeoPoint(p.latitude, p.longitude));
                }
            }
        }
        return points;
    }

    /**
     * Draws the route's part on the browsed floor: the border under the line with arrows.
     */
    void drawRoute() {
        List<Layer> layers = routeOverlay.getOverlays();
        layers.clear();
        List<GeoPoint> points = getFloorRoutePoints();
        if (points.size() > 1) {
            layers.add(new PathOverlay(new Polyline(points), borderPaint));
            layers.add(new ArrowPathOverlay(new Polyline(points), routePaint, (int) routePaint.getStrokeWidth()));
        }
        mapView.refreshView();
    }

    public interface RouteListener {
        void onArrived(Area target);

        void onRouteFailed();

        void onRoutePlanned();

        /** The user left the route; the listener may plan again. */
        void onOffRoute();

        void onDistanceAndTime(int distance, int time);

        void onRouteChanged(List<SAILS.RoutePoint> routePoints, int offRouteDistance);

        void onRouteCleared();

        void onRemainingDistanceChanged(int distance);
    }
}
