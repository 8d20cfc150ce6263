package com.fenrovia.engine.map.projection;

/**
 * Spherical Web Mercator projection onto 256-pixel tiles, with a fractional zoom level: the world
 * is 256 × 2^zoom pixels wide, pixel x grows eastwards and pixel y southwards.
 */
public final class MapProjection {
    private static final int TILE_SIZE = 256;
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;

    private MapProjection() {
    }

    public static long getMapSize(float zoomLevel) {
        return (long) (TILE_SIZE * Math.pow(2, zoomLevel));
    }

    /**
     * Meters per pixel at the given latitude and zoom.
     */
    public static double calculateGroundResolution(double latitude, float zoomLevel) {
        return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / (TILE_SIZE * Math.pow(2, zoomLevel));
    }

    public static double longitudeToPixelX(double longitude, float zoomLevel) {
        return (longitude + 180) / 360 * TILE_SIZE * Math.pow(2, zoomLevel);
    }

    public static double latitudeToPixelY(double latitude, float zoomLevel) {
        double sinLatitude = Math.sin(Math.toRadians(latitude));
        double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
        return y * TILE_SIZE * Math.pow(2, zoomLevel);
    }

    public static double pixelXToLongitude(double pixelX, float zoomLevel) {
        return 360 * (pixelX / (TILE_SIZE * Math.pow(2, zoomLevel)) - 0.5);
    }

    public static double pixelYToLatitude(double pixelY, float zoomLevel) {
        double y = 0.5 - pixelY / (TILE_SIZE * Math.pow(2, zoomLevel));
        return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }
}
