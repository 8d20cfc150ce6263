/*
 * Keeps the SDK's global state in static fields. init stores the application context and debug
 * flag, registers the Parse record classes, starts Parse and begins loading the App row into
 * currentBuilding. That load runs in the background, so currentBuilding stays null until it
 * answers. loadMapInfo first loads the row itself when it is still missing, then queries the App's
 * projects and turns them into MapData2 JSON. getScheme needs the row to be loaded already.
 */
package com.quarovia.location.mapdata;

import android.content.Context;

import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarovia.location.R;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.remote.model.*;

import java.util.ArrayList;
import java.util.List;

/**
 * Map data over the Parse backend: init connects to the server named by R.string.parse_server_url
 * with the app key as application id and loads the App row of this package; loadMapInfo lists its
 * hospitals.
 */
public class MapSdk {
    public static Context appContext;
    public static AppConfig currentBuilding;
    public static boolean debugMode;
    /**
     * Guards only init; loadBuilding and loadMapInfo run without it.
     */
    protected static final Object lock = new Object();

    public static String getScheme() {
        // Call only after the App row has loaded; before that, currentBuilding is null.
        return currentBuilding.getScheme();
    }

    /**
     * Safe to call more than once: Parse keeps its first initialization.
     */
    public static void init(Config config) {
        synchronized (lock) {
            appContext = config.context.getApplicationContext();
            debugMode = config.debug;
            DebugLog.setEnabled(config.debug);
            // Subclasses are registered before Parse.initialize, so queries return these record
            // types rather than plain ParseObject.
            Class[] records = {AppConfig.class, MappingProjectRecord.class, PoiRecord.class, PoiGenreRecord.class,
                    SynonymRecord.class, LocationShareRecord.class, BackgroundRecord.class, AndroidLsrConfig.class,
                    NavigationPhotoRecord.class, FeedbackRecord.class, BaiduKeyConfig.class, BeaconMapRecord.class,
                    DistrictRecord.class, IpsUserRecord.class, PartnerRecord.class, PunchRecord.class};
            for (Class record : records) {
                ParseObject.registerSubclass(record);
            }
            Parse.initialize(new Parse.Configuration.Builder(appContext).applicationId(config.appKey)
                    .server(appContext.getString(R.string.parse_server_url)).build());
            // Starts loading the App row without a callback, so a failure here is only logged, and
            // a later loadMapInfo loads the row again.
            loadBuilding(null);
        }
    }

    /**
     * Finds the App row whose pkgName is this package; then runs loadMapInfo(callback) if one is given.
     */
    private static void loadBuilding(final MapLoadCallback callback) {
        // The row is matched by package name, and getFirstInBackground takes the first match.
        ParseQuery.getQuery(AppConfig.class).whereEqualTo("pkgName", appContext.getPackageName())
                .getFirstInBackground(new GetCallback<AppConfig>() {
                    @Override
                    public void done(AppConfig app, ParseException e) {
                        // On failure currentBuilding keeps its old value, which is null on the
                        // first load.
                        if (e != null) {
                            DebugLog.debugArgs("MapSdk", "load app fail " + e.getCode());
                            if (callback != null) {
                                callback.onError(e);
                            }
                            return;
                        }
                        // Set before loadMapInfo runs, so the nested call goes straight to the
                        // project query instead of loading the row again.
                        currentBuilding = app;
                        if (callback != null) {
                            loadMapInfo(callback);
                        }
                    }
                });
    }

    /**
     * The visible hospitals of the current App (debug ones only in debug mode), as a JSON list of MapData2.
     */
    public static void loadMapInfo(final MapLoadCallback callback) {
        // A call can come before init's load answers; it then loads the row itself, which can put
        // two App queries in flight.
        if (currentBuilding == null) {
            loadBuilding(callback);
            return;
        }
        // Starts from the query the App row gives for its projects.
        ParseQuery<MappingProjectRecord> query = currentBuilding.getProject().getQuery();
        query.whereEqualTo("visible", true);
        // Debug projects are left out unless init was given debug true.
        if (!debugMode) {
            query.whereEqualTo("isDebug", false);
        }
        // include fetches the district pointer with the same query, so
        // getDistrict().getString("name") below needs no separate fetch.
        query.include("district");
        // Parse returns 100 rows by default; 1000 raises that cap, and projects past it are not
        // listed.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<MappingProjectRecord>() {
            @Override
            public void done(List<MappingProjectRecord> projects, ParseException e) {
                if (e != null) {
                    callback.onError(e);
                    return;
                }
                List<MapData2> list = new ArrayList<>();
                // Copies the fields one by one; the center point and district are optional, and
                // when they are absent lat, lng and district name stay unset.
                for (MappingProjectRecord project : projects) {
                    MapData2 data = new MapData2();
                    data.setObjectId(project.getObjectId());
                    data.setName(project.getName());
                    data.setTitle(project.getTitle());
                    data.setPicture(project.getPicture());
                    data.setBuildingId(project.getIpsmapCloudBuildingId());
                    data.setToken(project.getIpsmapCloudToken());
                    data.setFloorNumber(project.getFloorNumber());
                    data.setFloorName(project.getFloorName());
                    data.setZoom(project.getZoom());
                    data.setAngle(project.getAngle());
                    data.setPowerThreshold(project.getPowerThreshold());
                    data.setInToOut(project.getInToOut());
                    data.setOutToIn(project.getOutToIn());
                    data.setGpsFloorlayer(project.getGpsFloorlayer());
                    data.setNavigationZoom(project.getNavigationZoom());
                    ParseGeoPoint center = project.getCenterPoint();
                    if (center != null) {
                        data.setLat(center.getLatitude());
                        data.setLng(center.getLongitude());
                    }
                    if (project.getDistrict() != null) {
                        data.setDistrictName(project.getDistrict().getString("name"));
                    }
                    list.add(data);
                }
                // Gson serializes the whole list, so an empty result gives "[]".
                callback.onSuccess(new Gson().toJson(list));
            }
        });
    }

    /**
     * Filled through its Builder, whose setters return the builder so calls can be chained.
     */
    public static class Config {
        private Context context;
        private String appKey;
        private boolean debug;
        private boolean voiceEnabled;

        public static final class Builder {
            private Config config = new Config();

            public Builder(Context context) {
                config.context = context;
            }

            public Builder setAppKey(String appKey) {
                config.appKey = appKey;
                return this;
            }

            public Builder setDebug(boolean debug) {
                config.debug = debug;
                return this;
            }

            public Builder setVoiceEnabled(boolean voiceEnabled) {
                config.voiceEnabled = voiceEnabled;
                return this;
            }

            /**
             * Returns the same Config object on every call, so setter calls made after build still
             * change a config already built.
             */
            public Config build() {
                return config;
            }
        }
    }
}
