/*
 * Extends the map view so that each time a map is set, the map's regions are rebuilt as Area
 * objects and the location points lying inside each area are linked to it. Every map-setting
 * override calls the superclass first and then rebuildRegions. That method reads regionList,
 * copies geometry and non-null names into a fresh list, and finally calls assignPointsToRegions.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.util.AttributeSet;

import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class RegionMapView extends MapView {
    static char emptyChars[] = {};

    static char emptyCharBuffer[] = {};
    ArrayList<LocationPoint> points = new ArrayList();
    ArrayList<Area> regions = new ArrayList();

    public RegionMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new ArrayList<>();
    }


    // Converts every map region into an Area and links the known points to it.
    private void rebuildRegions() {
        // A fresh list replaces the old one, so an empty region list leaves no areas from an
        // earlier map.
        regions = new ArrayList<>();
        if (regionList.size() == 0) {
            return;
        }

        for (Region p : regionList) {
            // Only regions named #ZONE that are not hidden are skipped; a hidden #ZONE region is
            // still converted.
            if (!p.hidden)
                if ("#ZONE".equals(p.name)) continue;

            Area r = new Area();

            // Each point is passed longitude first and latitude second, and setPoints then runs on
            // the collected points.
            for (GeoPoint gp : p.getPoints()) {
                SAILS.RoutePoint pp = new SAILS.RoutePoint(gp.longitude, gp.latitude);
                r.points.add(pp);
            }
            r.setPoints(r.points);

            String meta = p.title;
            String shape = p.url;
            long sortKey = p.id;
            int sortSign = sortKey < 0L ? -1 : (sortKey == 0L ? 0 : 1);

            // Each text field is copied only when set, so the Area keeps its own value for any
            // null field.
            if (p.uuid != null) {
                r.altName = p.uuid;
            }

            if (p.chineseT != null) {
                r.name = p.chineseT;
            }

            if (p.chineseS != null) {
                r.code = p.chineseS;
            }

            if (p.english != null) {
                r.shortName = p.english;
            }

            if (p.japanese != null) {
                r.englishName = p.japanese;
            }

            if (p.typeName != null) {
                r.alias = p.typeName;
            }

            if (p.subtype != null) {
                r.number = p.subtype;
            }

            if (p.selfId != Integer.MAX_VALUE) {
                r.id = p.selfId;
            }

            if (!p.ids.isEmpty()) {
                r.neighborIds.addAll(p.ids);
            }

            r.weight = p.errorDistance;

            r.rawName = p.getName();
            r.order = p.type;


            List<GeoPoint> points2 = p.mPoints;
            Region.Style style2 = p.style;
            boolean enabled2 = p.showLabel;
            boolean editable2 = p.iconCenter;
            boolean hidden2 = p.hidden;
            boolean locked2 = p.frame;
            boolean collapsed2 = p.wall;
            boolean selected2 = p.gateway;
            String extra2 = p.iconSails;

            regions.add(r);

        }
        assignPointsToRegions();
    }


    /**
     * Links every location point that the area contains to that area. A point inside overlapping
     * areas is linked to each of them, and the links list is created only on the first match.
     */
    void assignPointsToRegions() {
        for (Area a : regions) {
            for (LocationPoint p : points) {
                if (a.contains(p.getLongitude(), p.getLatitude())) {
                    if (a.links == null) {
                        a.links = new ArrayList<LocationPoint>();
                    }
                    a.links.add(p);
                }
            }
        }
    }


    @Override
    public void fitBoundary() {
        super.fitBoundary();
    }


    @Override
    public void setAnimationMoveMapTo(GeoPoint geoPoint) {
        super.setAnimationMoveMapTo(geoPoint);
    }


    @Override
    public void setAnimationToZoom(float zoom) {
        super.setAnimationToZoom(zoom);
    }


    @Override
    public void setMapAndRenderFile(int resId, int resId2) {
        // Regions are rebuilt after the superclass call so they reflect the newly set map.
        super.setMapAndRenderFile(resId, resId2);
        rebuildRegions();

    }


    @Override
    public void setMapAndRenderFile(File mapFile, File renderThemeFile) {
        super.setMapAndRenderFile(mapFile, renderThemeFile);
        rebuildRegions();
    }


    @Override
    public void setMapAndRenderFileWithoutRedraw(File mapFile, File renderThemeFile) {
        super.setMapAndRenderFileWithoutRedraw(mapFile, renderThemeFile);
        rebuildRegions();
    }


    @Override
    public void setMapFile(File mapFile) {
        super.setMapFile(mapFile);
        rebuildRegions();
    }
}
