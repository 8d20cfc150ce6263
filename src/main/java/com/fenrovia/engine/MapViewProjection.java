/*
 * Converts between pixel positions in the map view and geographic coordinates, using the view's
 * current center and zoom level. The two view-based methods find the world-pixel position of the
 * view's top-left corner (the center pixel minus half the view size), then add or subtract it.
 * Both return null while the view has no width or height. toScreenPointScaled does not use the
 * view and passes scaleFactor to MapProjection where a zoom level would go.
 */
package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.map.projection.MapProjection;

class MapViewProjection implements Projection {
	private final MapView mapView;

	MapViewProjection(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public GeoPoint toGeoPoint(int x, int y) {
		if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
			MapPosition mapPosition = mapView.getMapViewPosition().getMapPosition();
			double mapCenterX = MapProjection.longitudeToPixelX(mapPosition.geoPoint.longitude, mapPosition.zoomLevel);
			double mapCenterY = MapProjection.latitudeToPixelY(mapPosition.geoPoint.latitude, mapPosition.zoomLevel);
			// Shifting right by one halves the size. For example, a center at world pixel 1000 and
			// a width of 480 put the left edge at 760, so screen x = 100 maps to world x = 860.
			mapCenterX = mapCenterX - (mapView.getWidth() >> 1);
			mapCenterY = mapCenterY - (mapView.getHeight() >> 1);

			GeoPoint geoPoint = new GeoPoint(0, 0);
			// If the inverse projection throws, the exception is dropped and the GeoPoint (0,0)
			// from above is returned.
			try {
				geoPoint = new GeoPoint(MapProjection.pixelYToLatitude(mapCenterY + y, mapPosition.zoomLevel), MapProjection.pixelXToLongitude(mapCenterX + x, mapPosition.zoomLevel));
			} catch(Exception ignored) {}

			return geoPoint;
		}

		return null;
	}

	@Override
	public Point toScreenPoint(GeoPoint geoPoint, Point point) {
		if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
			MapPosition mapPosition = mapView.getMapViewPosition().getMapPosition();
			double mapCenterX = MapProjection.longitudeToPixelX(mapPosition.geoPoint.longitude, mapPosition.zoomLevel);
			double mapCenterY = MapProjection.latitudeToPixelY(mapPosition.geoPoint.latitude, mapPosition.zoomLevel);
			mapCenterX = mapCenterX - (mapView.getWidth() >> 1);
			mapCenterY = mapCenterY - (mapView.getHeight() >> 1);

			// A new Point is made when none is given. Otherwise the given one is filled in and
			// returned, so a caller can reuse one instance.
			if (point == null) {
				return new Point((int) (MapProjection.longitudeToPixelX(geoPoint.longitude, mapPosition.zoomLevel) - mapCenterX), (int) (MapProjection.latitudeToPixelY(geoPoint.latitude, mapPosition.zoomLevel) - mapCenterY));
			}

			point.x = (int) (MapProjection.longitudeToPixelX(geoPoint.longitude, mapPosition.zoomLevel) - mapCenterX);
			point.y = (int) (MapProjection.latitudeToPixelY(geoPoint.latitude, mapPosition.zoomLevel) - mapCenterY);

			return point;
		}

		return null;
	}

	@Override
	public Point toScreenPointScaled(GeoPoint geoPoint, Point point, float scaleFactor) {
		if (point == null) {
			return new Point((int) MapProjection.longitudeToPixelX(geoPoint.longitude, scaleFactor), (int) MapProjection.latitudeToPixelY(geoPoint.latitude, scaleFactor));
		}

		point.x = (int) MapProjection.longitudeToPixelX(geoPoint.longitude, scaleFactor);
		point.y = (int) MapProjection.latitudeToPixelY(geoPoint.latitude, scaleFactor);

		return point;
	}
}
