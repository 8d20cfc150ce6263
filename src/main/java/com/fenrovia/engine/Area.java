/*
 * Represents a named place on one floor, located by latitude and longitude and optionally outlined
 * by a polygon of route points. The two-argument setup runs bindFloor before resolveAnchor,
 * because resolveAnchor returns early while floor is null. setPoints turns a polygon into its
 * centroid; contains tests a coordinate against the same polygon. resolveAnchor ties the area to a
 * path node from the floor manager. The static displayMode is shared by every Area and picks which
 * name getDisplayName returns.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.map.projection.MapProjection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Area {

    /**
     * Returns 1 when map1.order is smaller, so sorting puts higher order first: orders 3 and 5
     * sort as 5, 3.
     */
    public static class OrderComparator implements Comparator<Area> {
        @Override
        public int compare(Area map1, Area map2) {
            return map1.order < map2.order ? 1 : (map1.order == map2.order ? 0 : -1);
        }
    }


    /**
     * 0 = Raw map name (without " - ")
     * 1 = Short name
     * 2 = Long name
     * 3 = Code
     * 4 = English name
     */
    public static int displayMode = 2;

    /**
     * Polygon vertices read by contains. setPoints replaces this list only when it gets more than
     * one point.
     */
    public List<SAILS.RoutePoint> points = new ArrayList<SAILS.RoutePoint>();

    public FloorMap floor;
    public int order;
    public String name = null;
    public String code = null;
    public String shortName = null;
    public String englishName = null;
    public String alias = null;
    public String number = null;
    public String altName = null;
    /**
     * Integer.MAX_VALUE marks an unset id. equals treats it and 0 as having no identity.
     */
    public int id = Integer.MAX_VALUE;
    public ArrayList<Integer> neighborIds = new ArrayList<Integer>();

    public double  weight = 0;
    boolean visited= false;
    public int stage;
    public Beacon building;

    public  double bestScore = -1;
    boolean resolved;
    PathPlanner.PathNode anchor;

    public double latitude ;
    public double longitude;
    public String rawName;
    /**
     * A non-empty list makes resolveAnchor return without searching.
     */
    List<LocationPoint> links;

    public Area(){

        bestScore = -1;
        stage = 0;
        resolved = false;
        anchor = null;
        links = null;

    }

    public Area(String name, double longitude, double latitude, String mapId, SAILS sails) {

        bestScore = -1;
        stage = 0;
        resolved = false;
        anchor = null;
        links = null;

        bindFloor(sails,mapId);
        this.latitude = latitude;
        this.longitude = longitude;
        this.rawName = name;
        resolveAnchor(sails);
    }


    /**
     * Centroid of a closed ring from signed cross products; the last vertex must repeat the first,
     * as setPoints arranges. The negated sign cancels because it also appears in sum. A unit
     * square (0,0),(1,0),(1,1),(0,1),(0,0) gives sum 2 and xsum = ysum = 3, so the centroid is
     * (0.5, 0.5). A zero-area ring makes sum 0, giving NaN or infinite coordinates.
     */
    public Vec2 computeCentroid(Vec2 v[]) {
        double sum = 0;
        double xsum = 0;
        double ysum = 0;
        for (int i=0; i<v.length-1; i++) {
            double d = -(v[i].y * v[i+1].x - v[i].x * v[i+1].y);
            xsum += (v[i].x + v[i+1].x) * d;
            ysum += (v[i].y + v[i+1].y) * d;
            sum += d;
        }
        double centroidx = xsum / (3.0 * sum);
        double centroidy = ysum / (3.0 * sum);
        return new Vec2(centroidx, centroidy);
    }

    public double getLatitude() {
        return  latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getBuildingName() {
        return  floor != null ? floor.label : null;
    }

    public String getFloorId () {
        return  floor != null ? floor.folder : null;
    }


    /**
     * Equality is by id alone. Ids 0 and Integer.MAX_VALUE match nothing, not even the same
     * object.
     */
    @Override public boolean equals (Object o){
        Area loc2= (Area)o;
        return (this.id == loc2.id && this.id != 0 && this.id != Integer.MAX_VALUE);
    }

    /**
     * Inner, non-static class: each instance needs an enclosing Area. Holds projected pixel
     * offsets.
     */
    public class Vec2 {
        final double x, y;
        Vec2(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public int getFloorNumber () {

        return floor != null ? floor.floorLevel : 0;
    }


    /**
     * Mode 0 strips every " - " from rawName, so "A - B" becomes "AB". Modes 1 to 4 return the
     * chosen field, which may be null. Any other mode returns rawName.
     */
    public String getDisplayName(){

        String localizedName = rawName;

        switch (displayMode) {
            case 0:
                if (rawName  == null ) return  null;
                else  return  rawName.replace(" - ", "");
            case 1: localizedName = shortName ;
                break;
            case 2: localizedName = name ;
                break;
            case 3: localizedName = code;
                break;
            case 4: localizedName = englishName;
                break;
        }
        return  localizedName;
    }

    @Override
    public int hashCode() {
        // Hashes the decimal text of id, consistent with equals comparing only id.
        return ("" + id).hashCode();
    }

    public boolean hasLinks() {

        return links != null && links.size() != 0;
    }



    /**
     * x is a longitude and y a latitude. A horizontal edge divides by zero in yBorder2, but
     * yBorder1 is false for it, so it never toggles c.
     */
    public boolean contains(double x, double y) {
        // Ray casting: count crossings of the polygon edges
        if (points.size() < 3) return false;
        boolean c = false;
        for (int i=0, j=points.size()-1; i<points.size(); j=i++) {
            boolean yBorder1 = ((points.get(i).latitude > y)) != (points.get(j).latitude > y);
            boolean yBorder2 = x < (points.get(j).longitude - points.get(i).longitude) * (y - points.get(i).latitude) / (points.get(j).latitude - points.get(i).latitude) + points.get(i).longitude;
            if (yBorder1 && yBorder2) {
                c = !c;
            }
        }
        return c;
    }

    /**
     * Scans every floor, so the last floor whose folder matches wins. With no match, floor keeps
     * its previous value.
     */
    public void bindFloor(SAILS sails, String mapId){
        FloorManager fp = sails.locationManager.floorManager;
        for (FloorMap floor: fp.floors)
            if (floor.folder.equals(mapId))
                this.floor = floor;
    }

    /**
     * Anchors to the node before the nearest segment. resolved becomes true only then, so a call
     * that finds no previous node can be retried later.
     */
    public void resolveAnchor (SAILS sails) {
        if (hasLinks() || resolved) return;
        if (floor == null || sails == null) return;

        FloorManager fp = sails.locationManager.floorManager;
        if (fp == null || fp.pathNodes == null) return;
        // find the nearest segment of the location
        anchor  = fp.nearestSegment(longitude, latitude, floor.floorLevel);
        if (anchor != null && anchor.previous != null){
            anchor = anchor.previous;
            resolved = true;
        }

    }

    /**
     * One point only moves latitude and longitude, leaving points unchanged. Otherwise vertices
     * are projected to zoom-22 pixels relative to the first vertex, which keeps the numbers small.
     * An empty list reaches the else branch with origin still null and throws a
     * NullPointerException.
     */
    public void setPoints(List<SAILS.RoutePoint> pois) {
        if (pois.size() == 1) {
            latitude = pois.get(0).latitude;
            longitude = pois.get(0).longitude;
        } else {

            this.points = pois;
            int i = 0;
            double[] base = new double[2];
            Vec2 origin = null;
            Vec2[] p = new Vec2[pois.size() + 1];
            for (SAILS.RoutePoint poi : pois) {
                base[0] = MapProjection.longitudeToPixelX(poi.longitude, 22.0F);
                base[1] = MapProjection.latitudeToPixelY(poi.latitude, 22.0F);
                if (i == 0) {
                    origin = new Vec2(base[0], base[1]);
                }
                Vec2 base2 = new Vec2(base[0] - origin.x, base[1] - origin.y);
                if (i == 0) {
                    // Copies the first vertex into the extra last slot to close the ring for
                    // computeCentroid.
                    p[pois.size()] = base2;
                }
                p[i] = base2;
                i++;
            }

            Vec2 centroid = computeCentroid(p);


            double lon = MapProjection.pixelXToLongitude(centroid.x + origin.x, 22.0F);
            latitude = MapProjection.pixelYToLatitude(centroid.y + origin.y, 22.0F);
            longitude = lon;
        }
    }
}
