/*
 * Drives indoor positioning and navigation: it loads maps from a cache folder, picks the source of
 * each position, builds routes, and runs a periodic tick that smooths the shown position and
 * reports signal quality. Archives go through unzipMap to loadMapFile, which fills locationManager
 * and sorts zones by alias; downloadMapAsync and MapDownloader feed that path. Position getters
 * use the sim fields under flag 8192. Otherwise they use the GPS tracker while gpsActive is set
 * and no beacon or manual position holds, and locationManager in every other case. getLongitude
 * also runs updateGpsState, so polling the position is what switches GPS on and off.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.MapScale;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * SAILS Indoor Localization Engine.
 *
 * <p>Main entry point of the indoor positioning engine. It loads and caches maps,
 * runs location tracking and computes routes.</p>
 *
 * @see SAILSMapView
 */
public class SAILS implements Serializable {
    static final String VERSION_TAG = Float.toString(5.3f);
    /**
     * Returned by getLatitude and getLongitude in place of any measured position while flag 8192
     * is set.
     */
    private double simLatitude;
    private double simLongitude;
    /**
     * Set by selectFloorByName even when no floor matches its argument; getSelectedMap reports the
     * floor manager's name, not this field.
     */
    String selectedMap = "";
    /**
     * Context
     */
    static Context appContext;
    /**
     * Smoothing for rendering
     */
    private double smoothedLat = 0.0;
    /**
     * The raw fields hold the latest position passed to setRawValues. UpdateHandler pulls
     * smoothedLat and smoothedLng toward them, and 0.0 in a smoothed field means it is not seeded
     * yet.
     */
    private double rawLat = 0.0;
    private double smoothedLng = 0.0;
    private double rawLng = 0.0;
    /**
     * Returned by getHeading and getSensorHeading while flag 8192 is set.
     */
    private double simHeading = 0.0;
    /**
     * Copied into every floor's mapScale and into locationManager by setDisplayScale; loadMapFile
     * reapplies it under flag 2048 so newly read floors get it too.
     */
    private double displayScale = 1.0;
    /**
     * Lock state of getHeading's snap to the route bearing; once locked, a wider angle is allowed
     * before the snap is released.
     */
    private boolean headingLocked = false;
    /**
     * Time of the last GPS state check
     */
    private long lastUpdateTime = 0;
    /**
     * Busy flag
     */
    boolean busy = false;
    /**
     * Last reported signal status
     */
    private SignalStatus signalStatus = SignalStatus.STRONG_BEACON_SIGNAL;
    /**
     * Internal GPS tracker
     */
    private LocationTracker gpsLocator = null;
    /**
     * Base path for external storage
     */
    String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Cache directory for downloaded maps
     */
    String mapCacheDir = externalDir + "/SAILSMap";
    /**
     * Flag indicating if a map is currently loaded
     */
    private boolean mapLoaded = false;
    /**
     * GPS positioning active
     */
    private boolean gpsActive = false;
    /**
     * When true, getFloorNames and getFloorIds reverse their lists together, so their indexes
     * still match.
     */
    private boolean reverseOrder = false;
    /**
     * Show accuracy circle
     */
    public boolean showAccuracy = false;
    /**
     * Cloud downloader for map retrieval
     */
    final MapApiClient cloudDownloader;
    /**
     * Preference namespace for map state
     */
    String prefsName = "sails_cloud";
    /**
     * Location manager instance
     */
    SAILSLocationManager locationManager;
    /**
     * Main map view
     */
    SAILSMapView mapView = null;
    /**
     * Together with lastRouteVersion, remembers the target and the RoutingManager.routeVersion of
     * the last routeAlongPath call; a change in either drops the path passed in.
     */
    private Area lastRouteTarget = null;
    private int lastRouteVersion = 0;
    /**
     * Set when the route longitude was taken from the start of the route
     */
    boolean snappedToRoute = false;
    /**
     * Counts consecutive accurate GPS checks inside the building, at most one check per 500 ms.
     * updateGpsState resets it on any inaccurate check and on leaving the building.
     */
    int gpsCounter = 0;
    /**
     * Callback asked to enable Bluetooth
     */
    private EnableRequestListener enableListener = null;
    /**
     * Internal listener for signal player events
     */
    private LocationSignalPlayer.Listener locationListener = new LocationSignalPlayer.Listener() {
        // Feeds replayed events into the live pipeline: resets go to the motion tracker, headings
        // to heading fusion, and sample batches to the BLE scan path.
        @Override
        public void onReset() {
            locationManager.motionTracker.resetPosition();
        }

        @Override
        public void onHeading(double d) {
            locationManager.headingFusion.onHeadingUpdate(d);
        }

        @Override
        public void onSamples(List<SmoothedSample> recordedSamples) {
            locationManager.forwardBleScan(recordedSamples);
        }

        @Override
        public void onLocation(Location location) {
            // In this class locationManager.listener is assigned together with gpsLocator and
            // cleared with it, so this check guards the gpsLocator call.
            if (locationManager.listener != null) {
                gpsLocator.handleLocation(location);
            }
        }
    };
    /**
     * Flag indicating if a recording is in progress
     */
    boolean recording = false;
    /**
     * Signal player for recorded samples
     */
    LocationSignalPlayer signalPlayer = new LocationSignalPlayer();
    /**
     * Handler for position updates
     */
    UpdateHandler updateHandler;

    /**
     * Initializes the SAILS engine with the given context.
     *
     * @param context Android context (Activity or Application)
     */
    public SAILS(Context context) {
        // The update handler is built before anything else, and appContext is stored before the
        // helpers are made. appContext is static, so the most recently constructed engine's
        // context is the one every instance and MapDownloader use.
        this.updateHandler = new UpdateHandler(this);
        appContext = context;
        FloorResolver.setSails(this);
        locationManager = new SAILSLocationManager(context);
        cloudDownloader = new MapApiClient(context);
        MapScale.scale = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sorts zones into lists by their category (lock, plaza, boundary, freedom, parking)
     * for efficient lookup and location processing.
     */
    private void categorizeZones() {
        // All five lists are cleared first because loadMapFile calls this on every load; without
        // that, zones of an earlier map would remain.
        locationManager.candidateFloors.clear();
        locationManager.trackedFloors.clear();
        locationManager.pendingFloors.clear();
        locationManager.beaconFloors.clear();
        locationManager.gridFloors.clear();
        for (Iterator<FloorMap> floorIt = locationManager.floorManager.floors.iterator(); floorIt.hasNext(); ) {
            for (Area zone : ((FloorMap) floorIt.next()).features) {
                // "lock" and "lock_gps" both go to candidateFloors, with "lock_gps" marked
                // visited. "plaza", "boundary", "freedom" and "parking" go to trackedFloors,
                // beaconFloors, pendingFloors and gridFloors. Any other alias, or a null alias, is
                // not listed.
                if (zone.alias == null || !"lock".equals(zone.alias)) {
                    if (zone.alias == null || !"lock_gps".equals(zone.alias)) {
                        if (zone.alias != null && "plaza".equals(zone.alias)) {
                            locationManager.trackedFloors.add(zone);
                        } else if (zone.alias != null && "boundary".equals(zone.alias)) {
                            locationManager.beaconFloors.add(zone);
                        } else if (zone.alias != null && "freedom".equals(zone.alias)) {
                            locationManager.pendingFloors.add(zone);
                        } else if (zone.alias != null && "parking".equals(zone.alias)) {
                            locationManager.gridFloors.add(zone);
                        }
                    } else {
                        zone.visited = true;
                        locationManager.candidateFloors.add(zone);
                    }
                } else {
                    locationManager.candidateFloors.add(zone);
                }
            }
        }
    }

    /**
     * Starts or stops GPS based on building presence.
     */
    private void updateGpsState() {
        if (hasFlag(2048)) // Auto mode: start/stop GPS based on building presence
        {
            // The tracker is created on first use and registered as locationManager.listener,
            // which onLocation, setUserPoint and the tracking methods rely on.
            if (gpsLocator == null) {
                gpsLocator = new LocationTracker(appContext);
                locationManager.listener = gpsLocator;
            }
            // Runs at most once per 500 ms however often getLongitude is called; the timestamp is
            // taken before any of the work below.
            if (System.currentTimeMillis() - lastUpdateTime < 500) {
                return;
            }
            lastUpdateTime = System.currentTimeMillis();
            if ((hasFlag(32) || hasFlag(16)) && hasFlag(2048)) {
                // While the user is inside the building and GPS is not yet in use, the tracker is
                // started on every check and accurate readings are counted.
                if (FloorResolver.isInBuilding() && !gpsActive) {
                    gpsLocator.start();
                    // Count consecutive accurate GPS fixes
                    if ((gpsLocator.isAccurate() && gpsLocator.getAccuracy() <= gpsLocator.accuracyThreshold)) {
                        gpsCounter++;
                    } else {
                        gpsCounter = 0;
                    }
                    // When locationManager.beaconFix is set, GPS takes over after more than 5
                    // accurate checks, otherwise after more than 3. For example, with beaconFix it
                    // needs 6 checks in a row, so at least 2.5 s at the 500 ms spacing. A NaN
                    // latitude switches at once.
                    boolean flag = false;
                    if (locationManager.beaconFix) {
                        flag = gpsCounter > 5 || Double.isNaN(getLatitude());
                    } else {
                        flag = gpsCounter > 3 || Double.isNaN(getLatitude());
                    }

                    if (flag) {
                        // Setting keepLastFloor makes updateSignalStatus and isLocationAvailable
                        // take their GPS branches; the motion tracker's timestamps are cleared at
                        // both hand-overs.
                        gpsActive = true;
                        locationManager.keepLastFloor = true;
                        locationManager.motionTracker.clearTimestamps();
                    }
                } else if (!FloorResolver.isInBuilding()) // Deactivate GPS
                {
                    // Outside the building the tracker is stopped on every check, but the
                    // hand-back to indoor positioning runs only when gpsActive was set.
                    gpsCounter = 0;
                    gpsLocator.stop();
                    if (gpsActive)
                    {
                        stopLocationUpdates();
                        gpsActive = false;
                        locationManager.keepLastFloor = false;
                        locationManager.motionTracker.clearTimestamps();
                    }
                }
            }
        }
    }

    /**
     * Checks if network connectivity is available.
     */
    final boolean isNetworkAvailable() {
        // Returns false without a context; a network that is still connecting counts as available.
        if (appContext == null) return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Updates beacon signal status for UI feedback.
     */
    private void updateSignalStatus() {
        // Scan lists may be null before any scan; they are replaced by empty lists, which yield
        // STATUS_UNAVAILABLE below.
        List<Beacon> list = (List) locationManager.motionTracker.scanList;
        if (list == null) {
            list = new ArrayList();
        }
        List<Double> list2 = locationManager.motionTracker.scanLevels;
        if (list2 == null) {
            list2 = new ArrayList();
        }
        double longitude = getLongitude();
        double latitude = getLatitude();
        // While GPS holds the floor, the status depends only on whether the GPS position lies on
        // the map view; having no view counts as outside.
        if (locationManager.keepLastFloor) {
            if (Double.isNaN(longitude) || Double.isNaN(latitude)) {
                locationManager.signalStatus = SignalStatus.NO_BEACON_GPS_IN_MAP;
            } else if (mapView == null || !mapView.isInMap(new GeoPoint(latitude, longitude))) {
                locationManager.signalStatus = SignalStatus.NO_BEACON_GPS_OUT_MAP;
            } else {
                locationManager.signalStatus = SignalStatus.NO_BEACON_GPS_IN_MAP;
            }
        } else if (list.size() <= 0) {
            locationManager.signalStatus = SignalStatus.STATUS_UNAVAILABLE;
        } else if (list2.get(0).doubleValue() < -85.0d || list.size() < 3 || (list.size() > 1 && list2.get(1).doubleValue() < -90.0d)) {
            locationManager.signalStatus = SignalStatus.WEAK_BEACON_SIGNAL;
        } else if (list.size() < 3 || !(list2.get(0).doubleValue() > -80.0d)) {
            if (list.size() > 1) {
                SignalStatus status = locationManager.signalStatus;
                if (!(status == SignalStatus.WEAK_BEACON_SIGNAL || status == SignalStatus.STRONG_BEACON_SIGNAL)) {
                    locationManager.signalStatus = SignalStatus.WEAK_BEACON_SIGNAL;
                }
            }
        } else {
            // STRONG needs at least 3 beacons, a first level above -80 and a second level not
            // below -90.
            locationManager.signalStatus = SignalStatus.STRONG_BEACON_SIGNAL;
        }
        // The listener is called only when the status differs from the last one reported, which is
        // kept in signalStatus.
        SignalStatusListener statusListener = locationManager.lastSnapshot;
        if (statusListener != null && signalStatus != locationManager.signalStatus) {
            statusListener.onSignalStatusChanged(locationManager.signalStatus);
            signalStatus = locationManager.signalStatus;
        }
    }

    /**
     * Calculates the bearing from point 1 to point 2.
     *
     * @param lng  decimal degrees
     * @param lat  decimal degrees
     * @param lng2 decimal degrees
     * @param lat2 decimal degrees
     * @return bearing in degrees
     */
    public static double bearing(double lng, double lat, double lng2, double lat2) {
        // Flat-earth approximation: the east offset is scaled by the cosine of lat2, and
        // atan2(east, north) gives degrees from north, positive toward east, in -180..180. For
        // example, going from (0,0) to (1,0) in (lng, lat) gives 90.
        double cos = (lng2 - lng) * Math.cos(Math.toRadians(lat2));
        double lat3 = lat2 - lat;
        return Math.toDegrees(Math.atan2(cos, lat3));
    }

    /**
     * Reads an InputStream into a String.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        // Every line, the last one included, gets a "\n", so a file holding "abc" reads back as
        // "abc\n"; the .ver comparisons rely on this.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        while (true) {
            String line = bufferedReader.readLine();
            if (line == null) {
                break;
            }
            sb.append(line);
            sb.append("\n");
        }
        bufferedReader.close();
        return sb.toString();
    }

    private void loadCachedMap(final String cacheName, final LoadCallback callback) {
        // Runs on a new thread, so the callback methods are called off the caller's thread;
        // callback may be null.
        new Thread(new Runnable() {
            public void run() {
                try {
                    File file = new File(mapCacheDir, cacheName);
                    // Only the folder's existence is checked here; a folder that exists but fails
                    // to load reports the exception text instead.
                    if (!file.exists()) {
                        if (callback != null) {
                            callback.onError("no internet and no cache file!");
                        }
                        return;
                    }
                    loadMapFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e.toString());
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess("cache file loaded");
                }
            }
        }).start();
    }

    /**
     * Reads a text file and returns its contents.
     */
    static String readFileText(File file) {
        // Any failure, such as a missing file, returns "", which never equals a timestamp followed
        // by "\n".
        try {
            FileInputStream fis = new FileInputStream(file);
            String content = readStream(fis);
            fis.close();
            return content;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Triggers a refresh of the map view.
     */
    final void refreshMapView() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * Writes a string to a text file.
     */
    static boolean writeFileText(String text, File file) {
        // Writes the text with no trailing newline and returns false on failure; readFileText adds
        // the "\n" back when reading.
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(text);
            writer.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds a floor by its identifier name.
     */
    private FloorMap findFloorByName(String name) {
        // Matches on folder, not on the display label; returns null when nothing is loaded or
        // nothing matches.
        if (this.locationManager != null && this.locationManager.floorManager != null) {
            for (FloorMap floor : this.locationManager.floorManager.floors) {
                if (floor.folder.equals(name)) {
                    return floor;
                }
            }
        }
        return null;
    }

    /**
     * Downloads a map asynchronously from the cloud server.
     * <p>
     * This method fetches building metadata, checks if an update is available,
     * and downloads/caches the map files. Without network the cached map is loaded.
     * The result is reported via the callback.
     * </p>
     *
     * @param token       the authentication token for the API
     * @param mapName     the building map to download
     * @param forceUpdate if true, re-downloads even if up-to-date version exists
     * @param callback    receives download results (success/error)
     */
    public void downloadMapAsync(String token, final String mapName, final boolean forceUpdate, final LoadCallback callback) {
        // Unlike downloadMapInThread, this does not wait for or set busy.
        initGpsState();
        refreshMapView();
        // Without network the cache is loaded on a background thread and the server is not asked.
        if (!isNetworkAvailable()) {
            loadCachedMap(mapName, callback);
            return;
        }
        final SharedPreferences prefs = SAILS.appContext.getSharedPreferences(this.prefsName, 0);
        this.cloudDownloader.setAuthHeaders(token);
        // A map fetched before gets setTimeouts(5000, 5000) and falls back to the cache if the
        // lookup fails; a first fetch reports the error instead.
        final boolean wasDownloaded = prefs.getBoolean(mapName, false);
        if (wasDownloaded) {
            this.cloudDownloader.setTimeouts(5000, 5000);
        }
        this.cloudDownloader.fetchBuilding(mapName, new LoadCallback() {
            @Override
            public void onError(String error) {
                if (wasDownloaded) {
                    loadCachedMap(mapName, callback);
                } else if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(String result) {
                // The archive is skipped when forceUpdate is false and .ver equals the server time
                // plus "\n"; a missing .ver always triggers a download.
                if (!forceUpdate && SAILS.readFileText(new File(mapCacheDir, mapName + ".ver")).equals(cloudDownloader.building.mapZipUpdateTime + "\n")) {
                    loadCachedMap(mapName, callback);
                } else {
                    cloudDownloader.downloadMapFile(new LoadCallback() {
                        @Override
                        public void onError(String error) {
                            if (callback != null) {
                                callback.onError(error);
                            }
                        }

                        @Override
                        public void onSuccess(String result) {
                            // unzipMap only prints its own errors, so a bad archive shows up as a
                            // load failure on the next step.
                            unzipMap(cloudDownloader.mapFile, mapName);
                            try {
                                loadMapFile(new File(mapCacheDir, mapName + "/"));
                            } catch (IOException io) {
                                io.printStackTrace();
                                if (callback != null) {
                                    callback.onError(io.toString());
                                }
                                return;
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.onError(e.toString());
                                }
                                return;
                            }
                            // .ver and the mapName preference are written only after a successful
                            // load; commit writes the preference synchronously.
                            writeFileText(cloudDownloader.building.mapZipUpdateTime, new File(mapCacheDir, mapName + ".ver"));
                            prefs.edit().putBoolean(mapName, true).commit();
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Stops GPS/indoor location updates.
     */
    public void stopLocationUpdates() {
        // Only the heading fusion is reset here; stopLocating is what stops the monitor and the
        // GPS tracker.
        this.locationManager.headingFusion.reset();
    }

    /**
     * Cancels an ongoing map download.
     */
    public void cancelDownload() {
        // MapDownloader.run clears this flag at the start of each load.
        cloudDownloader.cancelled = true;
    }

    /**
     * Asks the Bluetooth scanner to enable itself.
     *
     * @param listener callback invoked when enabling is complete
     * @return the scanner's result, or false if there is no scanner
     */
    public boolean enableWithResult(ResultListener listener) {
        // Returns false without a scanner. Otherwise a running session is stopped first, and the
        // result of wifiScanner.disableBluetooth is returned.
        if (locationManager.wifiScanner == null) {
            return false;
        }
        if (isLocating()) {
            stopLocating();
        }
        return locationManager.wifiScanner.disableBluetooth(listener);
    }

    /**
     * Checks if a flag is set.
     */
    public boolean hasFlag(int flag) {
        // Every bit of flag must be set in locationManager.mode; for example, hasFlag(48) is true
        // only when both 16 and 32 are set.
        return (this.locationManager.mode & flag) == flag;
    }

    /**
     * Finds route to an area.
     */
    public RouteResult routeTo(Area targetArea) {
        return routeFrom(targetArea, false);
    }

    /**
     * Resets the floor resolver state.
     */
    public void initGpsState() {
        // Called at the start of each map load by downloadMapAsync and MapDownloader.
        FloorResolver.resetScores(this);
    }

    /**
     * Calculates route between two zones.
     *
     * @param source      the source zone
     * @param destination the destination zone
     * @return route result
     */
    public RouteResult routeBetween(Area source, Area destination) {
        return buildRoute(source, destination, false);
    }

    public void clearRouteState() {
        // sortZonesByDistance calls this before its batch of path searches, so no search starts
        // from another search's remembered node.
        FloorManager floorManager = this.locationManager.floorManager;
        floorManager.lastNode = null;
        floorManager.lastEnd = null;
    }

    public RouteResult buildRoute(Area source, Area destination, boolean sync) {
        // A missing zone or no path gives a failed result with distance 0; the length is truncated
        // to int, and no time is set.
        if (source == null || destination == null) {
            return new RouteResult(false, 0);
        }
        List<RoutePoint> pathFinder = locationManager.floorManager.findPath(source.getLongitude(), source.getLatitude(), source.floor, destination, sync);
        if (pathFinder == null) {
            return new RouteResult(false, 0);
        }
        double b = locationManager.floorManager.pathLength(pathFinder);
        RouteResult result = new RouteResult(true, (int) b);
        result.route = pathFinder;
        return result;
    }

    public RouteResult routeFrom(Area area, boolean sync) {
        List<RoutePoint> pathFinder;
        // The start floor is the simulated floor under flag 8192. With GPS active an outdoor
        // search from fallbackFloor is used; otherwise the search starts from the current floor.
        if (hasFlag(8192)) {
            pathFinder = locationManager.floorManager.findPath(getLongitude(), getLatitude(), FloorResolver.simulatedFloor, area, sync);
        } else if (isNavigating()) {
            pathFinder = locationManager.floorManager.findOutdoorPath(getLongitude(), getLatitude(), locationManager.fallbackFloor, area, sync, true);
        } else {
            pathFinder = locationManager.floorManager.findPath(getLongitude(), getLatitude(), locationManager.currentFloor, area, sync);
        }
        if (pathFinder == null) {
            return new RouteResult(false, 0);
        }
        double b = locationManager.floorManager.pathLength(pathFinder);
        RouteResult result = new RouteResult(true, (int) b);
        result.route = pathFinder;
        // Unlike buildRoute, this also fills time from pathTime, truncated to int.
        result.time = (int) locationManager.floorManager.pathTime(pathFinder);
        return result;
    }

    public RouteResult routeAlongPath(List<RoutePoint> path, Area area) {
        // A new target or a RoutingManager.routeVersion change discards the given path, so routeTo
        // computes a fresh route.
        if (lastRouteTarget != area || RoutingManager.routeVersion != lastRouteVersion) {
            lastRouteVersion = RoutingManager.routeVersion;
            lastRouteTarget = area;
            path = null;
        }
        // A null or empty path, including one discarded above, falls back to a full route.
        if (path == null || path.size() == 0) {
            return routeTo(area);
        }
        FloorMap floor;
        if (hasFlag(8192)) {
            floor = FloorResolver.simulatedFloor;
        } else if (isNavigating()) {
            floor = locationManager.fallbackFloor;
        } else {
            floor = locationManager.currentFloor;
        }
        double longitude = getLongitude();
        double latitude = getLatitude();
        // These are the defaults when path has a single point: the projected point is the position
        // itself, the path is appended from index 0, and the off-route distance is zero.
        double currentX = longitude;
        double currentY = latitude;
        int indexToAppend = 0;
        double distanceToExit = 0;
        if (path.size() > 1) {
            // Without any route point on the current floor only the first segments are considered
            boolean firstPointReached = true;
            for (RoutePoint point : path) {
                if (point.floorNumber == floor.floorLevel) {
                    firstPointReached = false;
                    break;
                }
            }
            double minDistance = Double.MAX_VALUE;
            double minCurX = longitude;
            double minCurY = latitude;
            int minIndex = 0;
            // Each segment whose start is on the current floor is tested, plus segments 0 and 1
            // when no point is on this floor. The nearest segment wins, and minIndex records the
            // index of its end point.
            for (int lastPoint = 0; lastPoint < path.size() - 1; lastPoint++) {
                RoutePoint start = path.get(lastPoint);
                int index = lastPoint + 1;
                RoutePoint end = path.get(index);
                if ((firstPointReached && lastPoint <= 1) || floor.floorLevel == start.floorNumber) {
                    double startY = start.latitude;
                    double endY = end.latitude;
                    double startX = start.longitude;
                    double endX = end.longitude;
                    double dy = endY - startY;
                    double dx = endX - startX;
                    // Project the current position onto the segment's line: the intersection of
                    // the line with its perpendicular through the position. Example: segment
                    // (0,0)-(2,2) and position (2,0) give closest point (1,1).
                    double t = ((longitude - startX) * dx + (latitude - startY) * dy) / (dx * dx + dy * dy);
                    double closestY = startY + t * dy;
                    double closestX = startX + t * dx;
                    // A segment that changes floor is reduced to its start point. With end equal
                    // to start, any projection off that point counts as outside, so the distance
                    // is measured to the start.
                    if (start.floorNumber != end.floorNumber) {
                        endX = startX;
                        endY = startY;
                    }
                    double startDistance = SAILSLocationManager.distance(longitude, latitude, startX, startY);
                    double segmentDistance = SAILSLocationManager.distance(longitude, latitude, endX, endY);
                    double minPointX;
                    double minPointY;
                    // The nearer endpoint, with ties going to start, is the fallback point, and
                    // its distance is the default segment distance.
                    if (startDistance > segmentDistance) {
                        minPointX = endX;
                        minPointY = endY;
                    } else {
                        minPointX = startX;
                        minPointY = startY;
                        segmentDistance = startDistance;
                    }
                    // A projection outside the segment falls back to its nearest end
                    if ((closestX > startX && closestX > endX) || (closestX < startX && closestX < endX)
                            || (closestY > startY && closestY > endY) || (closestY < startY && closestY < endY)) {
                        closestX = minPointX;
                        closestY = minPointY;
                    } else {
                        segmentDistance = SAILSLocationManager.distance(longitude, latitude, closestX, closestY);
                    }
                    // The strict comparison keeps the earliest of equally near segments.
                    if (segmentDistance < minDistance) {
                        minIndex = index;
                        minDistance = segmentDistance;
                        minCurY = closestY;
                        minCurX = closestX;
                    }
                }
            }
            // If no segment qualified, minDistance stays Double.MAX_VALUE, and the int cast below
            // gives Integer.MAX_VALUE as offRouteDistance, with the whole path appended.
            distanceToExit = minDistance;
            indexToAppend = minIndex;
            currentX = minCurX;
            currentY = minCurY;
        }
        List<RoutePoint> fullPath = new ArrayList();
        List<RoutePoint> lastPathSegment = new ArrayList();
        RoutePoint p = new RoutePoint(currentX, currentY);
        p.floorNumber = floor.floorLevel;
        p.floorId = floor.folder;
        p.floorLabel = floor.label;
        fullPath.add(p);
        // fullPath is the projected point followed by the points from the nearest segment's end;
        // trail is the points before that end plus the projected point. For example, path A, B, C
        // with nearest segment B–C (minIndex 2) gives fullPath P, C and trail A, B, P.
        for (int i = indexToAppend; i < path.size(); i++) {
            fullPath.add(path.get(i));
        }
        for (int i = 0; i < indexToAppend; i++) {
            lastPathSegment.add(path.get(i));
        }
        lastPathSegment.add(p);
        // The length and the time are computed over the new route that starts at the projected
        // point, not over the path passed in.
        double b = locationManager.floorManager.pathLength(fullPath);
        RouteResult result = new RouteResult(true, (int) b);
        result.route = fullPath;
        result.trail = lastPathSegment;
        result.offRouteDistance = (int) distanceToExit;
        List<RoutePoint> pathTo = new ArrayList(result.route);
        result.time = (int) locationManager.floorManager.pathTime(pathTo);
        return result;
    }

    public RouteResult routeWithTrail(List<RoutePoint> pathPoints, List<RoutePoint> pathTo, Area area) {
        RouteResult routeAlongPath = routeAlongPath(pathTo, area);
        // With a non-empty pathPoints and a trail of two or more points, the trail becomes
        // pathPoints up to and including the first point whose latitude, longitude and floorNumber
        // exactly equal trail[1]. trail[1] is path[1] when the nearest end index is at least 2,
        // and the projected point when it is 1. With no match, all of pathPoints is kept.
        if (!(pathPoints == null || pathPoints.size() == 0)) {
            List<RoutePoint> pathUpTo = new ArrayList();
            if (routeAlongPath.trail != null && routeAlongPath.trail.size() > 1) {
                for (int i = 0; i < pathPoints.size(); i++) {
                    RoutePoint point = (RoutePoint) pathPoints.get(i);
                    pathUpTo.add(point);
                    if (point.latitude == ((RoutePoint) routeAlongPath.trail.get(1)).latitude && point.longitude == ((RoutePoint) routeAlongPath.trail.get(1)).longitude && point.floorNumber == ((RoutePoint) routeAlongPath.trail.get(1)).floorNumber) {
                        break;
                    }
                }
                routeAlongPath.trail = pathUpTo;
            }
        }
        return routeAlongPath;
    }

    /**
     * Sets a listener for floor change events.
     *
     * @param listener callback to receive floor change events
     */
    public void setFloorListener(FloorListener listener) {
        locationManager.trackingTarget = listener;
    }

    /**
     * Applies tuning parameters for position smoothing.
     *
     * @param smooth true to apply the tuning
     */
    public void applyTuning(boolean smooth) {
        // Sets static fields, so the values apply to every engine instance; passing false changes
        // nothing and does not restore earlier values.
        if (smooth) {
            LocationResults.distanceThreshold = 3.0d;
            LocationResults.rangeLimit = 40.0d;
            // Flag 512 sets the sample window values and a heading boost of 2.0; without it, only
            // a heading boost of 10.0 and a step size of 1.5 are set.
            if (hasFlag(512)) {
                MotionTracker.setHeadingBoost(2.0d);
                LocationResults.minSamples = 5;
                LocationResults.windowSize = 25;
                LocationResults.maxSamples = 30;
                LocationResults.minBeacons = 5;
                LocationResults.distanceThreshold = 3.0d;
                LocationResults.rangeLimit = 40.0d;
            } else {
                MotionTracker.setHeadingBoost(10.0d);
                MotionTracker.setStepSize(1.5d);
            }
        }
    }

    /**
     * Unzips a map file into a cache directory.
     *
     * @param zipFile ZIP file to unzip
     * @param mapId   map identifier
     */
    public void unzipMap(File zipFile, String mapId) {
        // extractZip deletes mapCacheDir/mapId before extracting, so a readable archive replaces
        // the old map folder; if the zip file cannot be opened, the old folder is left as it is.
        // Errors are only printed.
        File destDir = new File(mapCacheDir, mapId);
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            new ZipExtractor().extractZip(zis, destDir, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Selects a floor by its identifier name.
     *
     * @param floorId identifier
     */
    public void selectFloorByName(String floorId) {
        if (floorId == null) {
            return;
        }
        // selectedMap is recorded before the search, even if no floor matches; a match sets
        // fallbackFloor, which routing uses while GPS is active.
        selectedMap = floorId;
        for (FloorMap selectedName : locationManager.floorManager.floors) {
            if (selectedName.folder.equals(floorId)) {
                locationManager.fallbackFloor = selectedName;
                return;
            }
        }
    }

    /**
     * Selects a floor by its identifier name.
     *
     * @param floorName floor name
     */
    public void selectFloor(String floorName) {
        if (floorName == null) {
            return;
        }
        // Same search as selectFloorByName but without recording selectedMap; no match leaves
        // fallbackFloor unchanged.
        for (FloorMap ction : locationManager.floorManager.floors) {
            if (ction.folder.equals(floorName)) {
                locationManager.fallbackFloor = ction;
                return;
            }
        }
    }

    /**
     * Sets a user-defined offset for location calculations.
     *
     * @param offset the geo point offset
     */
    public void setUserPoint(GeoPoint offset) {
        // Needs locationManager.listener, which in this class is the GPS tracker created under
        // flag 2048.
        locationManager.listener.setOffset(offset);
    }

    /**
     * Passes tuning parameters to the floor resolver.
     */
    public void setDeviceParams(int minRssi, int maxRssi, int k) {
        FloorResolver.setParameters(minRssi, maxRssi, k);
    }

    /**
     * Returns the current position accuracy.
     *
     * @return accuracy value (outdoor or indoor)
     */
    public double getAccuracy() {
        // 0.01 is returned when the accuracy display is off or under flag 8192. Otherwise the GPS
        // tracker's value is returned while GPS is active, and the motion tracker's value in every
        // other case.
        if (!this.showAccuracy) {
            return 0.01d;
        }
        if (hasFlag(8192)) {
            return 0.01d;
        }
        if (this.gpsActive && this.gpsLocator != null) {
            return this.gpsLocator.getAccuracy();
        }
        return this.locationManager.motionTracker.getAccuracy();
    }

    /**
     * Sets a listener for position callback responses.
     *
     * @param listener callback instance
     */
    public void setPositionListener(PositionListener listener) {
        locationManager.headingListener = listener;
    }

    /**
     * Returns the engine context.
     *
     * @return Android context
     */
    public Context getContext() {
        return appContext;
    }

    /**
     * Sets the engine mode.
     *
     * @param mode combination of mode flags
     */
    public void applyMode(int mode) {
        // hasFlag still reads the old mode inside this method, because setMode runs last. Without
        // bit 2048, the GPS tracker reference and the GPS state are dropped, and the filter
        // threshold becomes 200 instead of 2000.
        if ((mode & 2048) == 2048) {
            setDisplayScale(1.0d);
            locationManager.headingFusion.filter.threshold = 2000.0d;
        } else {
            locationManager.headingFusion.filter.threshold = 200.0d;
            gpsLocator = null;
            locationManager.listener = null;
            gpsActive = false;
            locationManager.keepLastFloor = false;
        }
        locationManager.setMode(mode);
    }

    /**
     * Returns the name of the loaded map.
     *
     * @return selected map name
     */
    public String getSelectedMap() {
        // Reports the floor manager's name, which may differ from selectedMap.
        if (locationManager.floorManager != null) {
            return locationManager.floorManager.name;
        }
        return null;
    }

    /**
     * Sets a listener for building change events.
     *
     * @param listener callback to receive building change events
     */
    public void setBuildingChangeListener(BuildingChangeListener listener) {
        locationManager.floorChangeListener = listener;
    }

    /**
     * Returns the zone at the current position.
     *
     * @return current zone, or null
     */
    public Area getCurrentZone() {
        // The lookup uses the route-adjusted position, so near the end of a route it can use the
        // route's first point.
        if (!isPositionValid()) {
            return null;
        }
        return findZoneAt(getRouteLongitude(), getRouteLatitude());
    }

    /**
     * Sets a listener for operation completion events.
     *
     * @param listener callback to receive completion events
     */
    public void setCompletionListener(CompletionListener listener) {
        locationManager.updateListener = listener;
    }

    /**
     * Returns zones near the current position.
     *
     * @return list of nearby zones
     */
    public List<Area> getNearbyZones() {
        List<Area> result = new ArrayList();
        // Returns a new empty list, never null, when there is no location or no current floor.
        if (!isLocationAvailable() || this.locationManager.currentFloor == null) {
            return result;
        }
        return this.locationManager.currentFloor.featuresAt(getLongitude(), getLatitude());
    }

    public void setPathPoints(List<RoutePoint> pathPoints) {
        if (pathPoints != null) {
            // The synchronized view wraps the caller's list without copying it, so that list stays
            // the backing store.
            locationManager.pathPoints = Collections.synchronizedList(pathPoints);
        } else {
            locationManager.pathPoints = null;
        }
    }

    public String getCurrentFloorName() {
        FloorMap floorMap;
        // Under flag 8192 the simulated floor wins. Bits 1, 2, 4 and 8 take the Wi-Fi result and
        // are checked before bits 16, 32, 64, 128 and 256, so with both groups set the Wi-Fi
        // result decides.
        if (hasFlag(8192) && FloorResolver.simulatedFloor != null) {
            return FloorResolver.simulatedFloor.folder;
        }
        if (locationManager.hasMode(8) ||
                locationManager.hasMode(4) ||
                locationManager.hasMode(2) ||
                locationManager.hasMode(1)) {
            // A missing Wi-Fi result, one that was not found, or one without a floor gives "",
            // meaning no known floor.
            if (locationManager.getWifiResult() == null || !locationManager.getWifiResult().found || locationManager.getWifiResult().floor == null) {
                return "";
            }
            floorMap = locationManager.getWifiResult().floor;
        } else if (locationManager.hasMode(256) ||
                locationManager.hasMode(32) ||
                locationManager.hasMode(16) ||
                locationManager.hasMode(128) ||
                locationManager.hasMode(64)) {
            // While GPS is active and accurate, fallbackFloor is reported instead of the BLE
            // floor.
            if (gpsActive && gpsLocator != null && gpsLocator.isAccurate() && locationManager.fallbackFloor != null) {
                return locationManager.fallbackFloor.folder;
            }
            if (locationManager.getBleResult() == null || !locationManager.getBleResult().valid || locationManager.getBleResult().floor == null) {
                return "";
            }
            floorMap = locationManager.getBleResult().floor;
        } else {
            return "";
        }
        return floorMap.folder;
    }


    public void setServerUrl(String url) {
        // serverUrl is static, so this changes the server for every MapApiClient.
        MapApiClient.serverUrl = url;
    }

    /**
     * Returns the list of floor display names.
     *
     * @return list of floor names
     */
    public ArrayList<String> getFloorNames() {
        if (locationManager == null || locationManager.floorManager == null) {
            return null;
        }
        ArrayList<String> names = new ArrayList();
        for (FloorMap floor : locationManager.floorManager.floors) {
            // Floors whose folder is "-20" are left out here and in getFloorIds, so the two lists
            // line up index by index.
            if (!"-20".equals(floor.folder)) {
                names.add(floor.label);
            }
        }
        if (reverseOrder) {
            Collections.reverse(names);
        }
        return names;
    }

    /**
     * Sets a listener for signal status updates.
     *
     * @param listener callback to receive signal status updates
     */
    public void setSignalStatusListener(SignalStatusListener listener) {
        locationManager.lastSnapshot = listener;
    }

    /**
     * Returns the display name for a floor identifier.
     *
     * @param floorId floor identifier
     * @return floor display name, or null
     */
    public String getFloorLabel(String floorId) {
        // Under flag 8192 the simulated floor's label is returned, whatever floorId is given.
        if (hasFlag(8192) && FloorResolver.simulatedFloor != null) {
            return FloorResolver.simulatedFloor.label;
        }
        FloorMap floor = findFloorByName(floorId);
        if (floor != null) {
            return floor.label;
        }
        return null;
    }

    /**
     * Sets the active floor by identifier name.
     *
     * @param floorId floor identifier
     */
    public void setActiveFloor(String floorId) {
        // The previous simulated floor is kept to detect a change. A matching floor becomes both
        // the simulated and the current floor, and no match changes nothing.
        FloorMap floorMap = FloorResolver.simulatedFloor;
        for (FloorMap floor2 : locationManager.floorManager.floors) {
            if (floor2.folder.equals(floorId)) {
                FloorResolver.simulatedFloor = floor2;
                locationManager.currentFloor = floor2;
                break;
            }
        }
        if (!hasFlag(8192)) {
            return;
        }
        // The listener is told only under flag 8192, when there was a previous floor and the floor
        // changed; it receives the new floor's folder.
        if (floorMap != null && floorMap != FloorResolver.simulatedFloor && locationManager.floorChangeListener != null) {
            locationManager.floorChangeListener.onBuildingChanged(locationManager.currentFloor.folder);
        }
    }

    /**
     * Returns the floor identifiers.
     *
     * @return list of floor identifiers
     */
    public ArrayList<String> getFloorIds() {
        if (locationManager == null || locationManager.floorManager == null) {
            return null;
        }
        ArrayList<String> ids = new ArrayList();
        for (FloorMap floor : locationManager.floorManager.floors) {
            if (!"-20".equals(floor.folder)) {
                ids.add(floor.folder);
            }
        }
        if (reverseOrder) {
            Collections.reverse(ids);
        }
        return ids;
    }

    /**
     * Sets the simulated latitude (simulation mode only).
     *
     * @param lat latitude value
     */
    public void setSimLatitude(double lat) {
        this.simLatitude = lat;
    }

    /**
     * Returns the current floor number.
     *
     * @return floor number, or Integer.MAX_VALUE if unavailable
     */
    public int getCurrentFloorId() {
        FloorMap floor;
        // Integer.MAX_VALUE means no floor is known; the branch order matches getCurrentFloorName.
        if (hasFlag(8192)) {
            return FloorResolver.simulatedFloor != null ? FloorResolver.simulatedFloor.floorLevel : Integer.MAX_VALUE;
        }
        if (locationManager.hasMode(8) ||
                locationManager.hasMode(4) ||
                locationManager.hasMode(2) ||
                locationManager.hasMode(1)) {
            if (locationManager.getWifiResult() == null || !locationManager.getWifiResult().found || locationManager.getWifiResult().floor == null) {
                return Integer.MAX_VALUE;
            }
            floor = locationManager.getWifiResult().floor;
        } else if (locationManager.hasMode(256) ||
                locationManager.hasMode(32) ||
                locationManager.hasMode(16) ||
                locationManager.hasMode(128) ||
                locationManager.hasMode(64)) {
            if (gpsActive && gpsLocator != null && gpsLocator.isAccurate() && locationManager.fallbackFloor != null) {
                return locationManager.fallbackFloor.floorLevel;
            }
            if (locationManager.getBleResult() == null || !locationManager.getBleResult().valid || locationManager.getBleResult().floor == null) {
                return Integer.MAX_VALUE;
            }
            floor = locationManager.getBleResult().floor;
        } else {
            return Integer.MAX_VALUE;
        }
        return floor.floorLevel;
    }

    /**
     * Sets the simulated longitude (simulation mode only).
     *
     * @param lng longitude value
     */
    public void setSimLongitude(double lng) {
        this.simLongitude = lng;
    }

    /**
     * Finds the named boundary zone containing the given point.
     *
     * @param lng decimal degrees
     * @param lat decimal degrees
     * @return the zone at that point, or null
     */
    public Area findZoneAt(double lng, double lat) {
        // Searches beaconFloors, the "boundary" zones from every floor, and returns the first zone
        // that contains the point and has a non-empty name; the floor itself is not checked.
        List<Area> zones = locationManager.beaconFloors;
        for (Area zone : zones) {
            if (zone.contains(lng, lat)) {
                if (zone.name != null && zone.name.length() != 0) {
                    return zone;
                }
            }
        }
        return null;
    }

    /**
     * Sets the simulated heading (simulation mode only).
     *
     * @param heading heading in degrees
     */
    public void setSimHeading(double heading) {
        this.simHeading = heading;
    }

    public double getLatitude() {
        // GPS is used only while gpsActive is set, with no beacon position and no manual position.
        // gpsActive is refreshed through getLongitude, not here.
        if (hasFlag(8192)) {
            return this.simLatitude;
        }
        if (this.gpsActive && !locationManager.beaconFix && !locationManager.manualPosition) {
            return this.gpsLocator.getSmoothedLatitude();
        }
        Log.d("SAILS", "mSailsLocManager.getLatitude()");
        return locationManager.getCurrentY();
    }

    /**
     * Sets the display scale for the map view.
     *
     * @param scale scale value (1.0 = normal)
     */
    public void setDisplayScale(double scale) {
        this.displayScale = scale;
        if (locationManager.floorManager != null) {
            for (FloorMap iArea : locationManager.floorManager.floors) {
                iArea.mapScale = this.displayScale;
            }
        }
        locationManager.scale = this.displayScale;
    }

    public void setLocationSamples(List<SampleSet> samples) {
        // Setting the listener here routes the replayed events into locationListener.
        this.signalPlayer.setSamples(samples);
        this.signalPlayer.setListener(this.locationListener);
    }

    /**
     * Returns the zones of a floor.
     *
     * @param floorId floor identifier
     * @return list of zones
     */
    public List<Area> getZoneFeatures(String floorId) {
        FloorMap floor = findFloorByName(floorId);
        if (floor != null) {
            return floor.features;
        }
        return null;
    }

    /**
     * Sorts zones by distance and floor crossings.
     *
     * @param featuresList zones to sort
     * @return sorted list
     */
    public List<Area> sortZonesByDistance(List<Area> featuresList) {
        // Returns null without a valid position. Each zone gets bestScore (the path length, or -1
        // if unreachable) and stage (the floor changes along the path); a sorted copy is returned,
        // and the input list keeps its order.
        if (!isPositionValid()) {
            return null;
        }
        clearRouteState();
        for (Area zone : featuresList) {
            int floorCrossings;
            List<RoutePoint> pathFinder;
            // The start floor is chosen as in routeFrom, but findPathTo is used for each zone.
            if (hasFlag(8192)) {
                pathFinder = locationManager.floorManager.findPathTo(getLongitude(), getLatitude(), FloorResolver.simulatedFloor, zone);
            } else if (isNavigating()) {
                pathFinder = locationManager.floorManager.findPathTo(getLongitude(), getLatitude(), locationManager.fallbackFloor, zone);
            } else {
                pathFinder = locationManager.floorManager.findPathTo(getLongitude(), getLatitude(), locationManager.currentFloor, zone);
            }
            if (pathFinder == null) {
                zone.bestScore = -1.0d;
                floorCrossings = 0;
            } else {
                zone.bestScore = locationManager.floorManager.pathLength(pathFinder);
                floorCrossings = 0;
                String str = null;
                // Counts changes between consecutive non-null floorIds; once one id has been seen,
                // null ids are skipped. For example, F1, F1, null, F2 counts 1.
                for (RoutePoint route : pathFinder) {
                    if (str != null) {
                        if (route.floorId == null || route.floorId.equals(str)) {
                            continue;
                        }
                        floorCrossings++;
                    }
                    str = route.floorId;
                }
            }
            zone.stage = floorCrossings;
        }
        List<Area> sortedZones = new ArrayList<>(featuresList);
        Collections.sort(sortedZones, new Comparator<Area>() {
            public int compareByDistance(Area f1, Area f2) {
                // Each floor change counts as 15 length units: a path of 40 with one change scores
                // 55 and sorts after a path of 50 with none. Unreachable zones go last.
                if (f1.bestScore != -1.0d && f2.bestScore != -1.0d) {
                    if ((f1.stage * 15.0d) + f1.bestScore == (f2.stage * 15.0d) + f2.bestScore) {
                        return 0;
                    }
                    if ((f1.stage * 15.0d) + f1.bestScore > (f2.stage * 15.0d) + f2.bestScore) {
                        return 1;
                    }
                    return -1;
                } else if (f1.bestScore == -1.0d && f2.bestScore == -1.0d) {
                    return 0;
                } else {
                    if (f1.bestScore == -1.0d) {
                        return 1;
                    }
                    return -1;
                }
            }

            @Override
            public int compare(Area f1, Area f2) {
                return compareByDistance(f1, f2);
            }
        });
        return sortedZones;
    }

    public void stopSignalPlayer() {
        this.signalPlayer.stop();
        // Clearing stopped lets live scans and steps through again; isSimulated reads the same
        // flag.
        locationManager.stopped = false;
    }

    /**
     * Plays the samples given to setLocationSamples. Live scans and steps are ignored until
     * stopSignalPlayer.
     */
    public void playSignalPlayer() {
        locationManager.stopped = true;
        this.signalPlayer.play();
    }

    public void pauseSignalPlayer() {
        this.signalPlayer.pause();
    }

    /**
     * Moves the replay to the given percentage of its recorded time.
     */
    public void seekSignalPlayer(int percent) {
        this.signalPlayer.seek(percent);
    }

    public double getLongitude() {
        if (hasFlag(8192)) {
            return this.simLongitude;
        }
        // Each call runs updateGpsState, so polling the position is what switches GPS on and off.
        updateGpsState();
        if (this.gpsActive && !locationManager.beaconFix && !locationManager.manualPosition) {
            return this.gpsLocator.getSmoothedLongitude();
        }
        return locationManager.getCurrentX();
    }

    /**
     * Starts location tracking.
     */
    public void startLocating() {
        // Ticks start here, every 10 ms, before the checks below, and stop only in stopLocating.
        this.updateHandler.startUpdates(10L);
        if (hasFlag(8192)) {
            Log.d("startLocatingEngine", "SIMULATION");
            // Under flag 8192 the monitor starts without any radio checks.
            locationManager.startMonitor();
            locationManager.started = true;
            if (mapView != null) {
                mapView.onLocatingStarted();
            }
            return;
        } else if (((hasFlag(2) || hasFlag(1) || hasFlag(8) || hasFlag(4)) && !isWifiEnabled())) {
            ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        }
        if (hasFlag(256) || hasFlag(32) || hasFlag(16) || hasFlag(128) || hasFlag(64)) {
            // BLE bits need at least JELLY_BEAN_MR2 and Bluetooth LE hardware; otherwise a toast
            // is shown and locating does not start.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Toast.makeText(appContext, "Android Version < 4.3", Toast.LENGTH_SHORT).show();
                return;
            } else if (!hasBluetoothLe()) {
                Toast.makeText(appContext, "No Bluetooth 4.0", Toast.LENGTH_SHORT).show();
                return;
            } else if (!isBluetoothEnabled()) {
                // With Bluetooth off and an enableListener set, auto-enable is turned off, the
                // listener is asked, and this call returns; without a listener, locating
                // continues.
                if (enableListener != null) {
                    locationManager.wifiScanner.autoEnable = false;
                    this.enableListener.onRequest();
                    return;
                }
            }
        }
        // Under bit 2048 a GPS tracker is made if there is none and registered as
        // locationManager.listener.
        if (hasFlag(2048) && this.gpsLocator == null) {
            Log.d("startLocatingEngine", "GPSLocation");
            this.gpsLocator = new LocationTracker(appContext);
            locationManager.listener = gpsLocator;
        }
        // Beacons sorted in an earlier session are cleared before monitoring restarts.
        locationManager.wifiScanner.sortedBeacons.clear();
        locationManager.startMonitor();
        locationManager.started = true;
        if (mapView != null) {
            mapView.onLocatingStarted();
        }
    }

    /**
     * Starts recording movement for path tracking.
     *
     * @return true if the start of tracking was successful.
     */
    public boolean startTracking() {
        // Needs locationManager.listener to be set, since it also receives the recording flag; the
        // flag is copied to three places so all holders agree.
        if (this.signalPlayer.startRecording()) {
            this.recording = true;
            locationManager.recording = this.recording;
            locationManager.listener.recording = this.recording;
            return true;
        }
        return false;
    }

    /**
     * Returns the distance between two points as computed by the location manager.
     */
    public double scaledDistance(double x1, double y1, double x2, double y2) {
        return locationManager.scaledDistance(x1, y1, x2, y2);
    }

    /**
     * Stops all location tracking and release resources.
     */
    public void stopLocating() {
        this.updateHandler.stopUpdates();
        if (this.mapView != null) {
            this.mapView.onLocatingStopped();
        }
        locationManager.stopMonitor();
        // The GPS tracker is stopped and dropped only under bit 2048, which also hands the floor
        // back to indoor positioning.
        if (hasFlag(2048) && this.gpsLocator != null) {
            this.gpsLocator.stop();
            gpsLocator = null;
            locationManager.listener = null;

            gpsActive = false;
            locationManager.keepLastFloor = false;
        }
    }

    /**
     * Adds a callback to the signal player.
     *
     * @param listener callback instance
     */
    public void addPositionCallback(PositionCallback listener) {
        signalPlayer.addCallback(listener);
    }

    public SAILSMapView.SAILSMapFormat getMapFormat(String zoneId) {
        if (locationManager == null || locationManager.floorManager == null) {
            return SAILSMapView.SAILSMapFormat.VOID;
        }
        FloorMap floor = null;
        // The first floor whose folder matches is used; a vector file takes precedence over a JPG.
        for (FloorMap tmp5 : locationManager.floorManager.floors) {
            if (tmp5.folder.equals(zoneId)) {
                floor = tmp5;
                break;
            }
        }
        if (floor == null) {
            return SAILSMapView.SAILSMapFormat.VOID;
        }
        if (floor.vectorMapFile != null) {
            return SAILSMapView.SAILSMapFormat.Vector;
        }
        if (floor.jpgMapFile != null) {
            return SAILSMapView.SAILSMapFormat.JPG;
        }
        return SAILSMapView.SAILSMapFormat.VOID;
    }

    /**
     * Sets the playback speed for signal replay.
     *
     * @param speed playback speed
     */
    public void setPlayerSpeed(float speed) {
        this.signalPlayer.setSpeed(speed);
    }

    /**
     * Returns the current display scale.
     *
     * @return display scale value
     */
    public double getDisplayScale() {
        return locationManager.scale;
    }

    /**
     * Stops recording movement.
     */
    public void stopTracking() {
        // Needs locationManager.listener like startTracking; the motion tracker's position is
        // reset once recording ends.
        this.signalPlayer.stopRecording();
        this.recording = false;
        locationManager.recording = this.recording;
        locationManager.listener.recording = this.recording;
        locationManager.motionTracker.resetPosition();
    }

    public double getHeading() {
        if (hasFlag(8192)) {
            return this.simHeading;
        }
        // While navigating with a known route bearing in locationManager.minDistance, the heading
        // snaps to that bearing. It locks when the sensor bearing is within 0.436 rad (25 degrees)
        // of it and stays locked up to 0.873 rad (50 degrees). Comparing cosines handles
        // wrap-around: 350 against 10 degrees differs by -340, whose cosine equals that of 20, so
        // it snaps.
        if (this.mapView != null && this.mapView.getRoutingManager().isNavigating() && locationManager.minDistance != Float.MAX_VALUE) {
            if (!headingLocked && Math.cos((locationManager.headingFusion.filter.rawBearing - (double) locationManager.minDistance) * 3.141592653589793d / 180.0d) > Math.cos(0.4363323129985824d)) {
                headingLocked = true;
                return (double) locationManager.minDistance;
            }
            if (headingLocked && Math.cos((locationManager.headingFusion.filter.rawBearing - (double) locationManager.minDistance) * 3.141592653589793d / 180.0d) > Math.cos(0.8726646259971648d)) {
                return (double) locationManager.minDistance;
            }
            // Beyond the band the lock is cleared and the sensor heading is used.
            headingLocked = false;
        }
        return getSensorHeading();
    }

    /**
     * Returns the latitude with route smoothing applied.
     *
     * @return smoothed latitude
     */
    public double getRouteLatitude() {
        if (this.mapView == null) {
            return getLatitude();
        }
        // In follow mode with smoothing, the smoothed value is used once UpdateHandler has seeded
        // it; 0.0 means not yet seeded.
        if (this.mapView.getRoutingManager().smoothing && this.mapView.getRoutingManager().isNavigating() && this.mapView.getRoutingManager().mode == RoutingManager.followMode) {
            if (this.smoothedLat == 0.0d) {
                return getLatitude();
            }
            return this.smoothedLat;
        } else if (locationManager.smoothFloorChange) {
            return getLatitude();
        } else if (this.mapView.getRoutingManager().getRemainingLength() < 3 && this.mapView.getRoutingManager().getRoutePoints() != null && this.mapView.getRoutingManager().getRoutePoints().size() > 1) {
            return ((RoutePoint) this.mapView.getRoutingManager().getRoutePoints().get(0)).latitude;
        } else {
            Log.d("999", "getLatitude");
            return getLatitude();
        }
    }

    /**
     * Returns the longitude with route smoothing applied.
     *
     * @return smoothed longitude
     */
    public double getRouteLongitude() {
        if (this.mapView == null) {
            return getLongitude();
        }
        if (this.mapView.getRoutingManager().smoothing && this.mapView.getRoutingManager().isNavigating() && this.mapView.getRoutingManager().mode == RoutingManager.followMode) {
            if (this.smoothedLng == 0.0d) {
                return getLongitude();
            }
            return this.smoothedLng;
        } else {
            // snappedToRoute is set false here and true only when the first route point is
            // returned; the follow-mode branch above leaves it as it was.
            this.snappedToRoute = false;
            if (locationManager.smoothFloorChange) {
                Log.d("999", "smoothChangeFloor");
                return getLongitude();
            } else if (this.mapView.getRoutingManager().getRemainingLength() < 3 && this.mapView.getRoutingManager().getRoutePoints() != null && this.mapView.getRoutingManager().getRoutePoints().size() > 1) {
                Log.d("999", "length < 3");
                this.snappedToRoute = true;
                return ((RoutePoint) this.mapView.getRoutingManager().getRoutePoints().get(0)).longitude;
            } else {
                Log.d("999", "getLongitude");
                return getLongitude();
            }
        }
    }

    /**
     * Returns the raw sensor heading.
     *
     * @return heading in degrees
     */
    public double getSensorHeading() {
        if (hasFlag(8192)) {
            return this.simHeading;
        }
        return locationManager.headingFusion.heading;
    }

    File getVectorFile(String str) {
        // Returns the vector file of the first floor whose folder matches, or null.
        if (locationManager == null || locationManager.floorManager == null) {
            return null;
        }
        FloorMap cVar = null;
        for (FloorMap cVar2 : locationManager.floorManager.floors) {
            if (cVar2.folder.equals(str)) {
                cVar = cVar2;
                break;
            }
        }
        if (cVar == null) {
            return null;
        }
        return cVar.vectorMapFile;
    }

    /**
     * Checks if a map is cached locally.
     *
     * @param floorId identifier
     * @return true if the map is cached
     */
    public boolean isMapCached(String floorId) {
        try {
            // Checks only that the folder exists, not that it loads or is current.
            return new File(mapCacheDir, floorId).exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    void setRawValues(double lng, double lat) {
        this.rawLng = lng;
        this.rawLat = lat;
        // A zero in either coordinate resets both smoothed values, so the next tick seeds them
        // from the raw ones.
        if (this.rawLng == 0.0d || this.rawLat == 0.0d) {
            this.smoothedLat = 0.0d;
            this.smoothedLng = 0.0d;
        }
    }

    @TargetApi(18)
    public boolean hasBluetoothLe() {
        // True only if the package manager reports the Bluetooth LE system feature.
        if (locationManager.context.getPackageManager() != null) {
            return locationManager.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
        }
        return false;
    }

    @TargetApi(18)
    public boolean isBluetoothEnabled() {
        return ((BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled();
    }

    /**
     * Checks if location simulation is active.
     *
     * @return true if simulation is active
     */
    public boolean isSimulated() {
        // Also true while the signal player replays, through locationManager.stopped.
        if (hasFlag(8192)) {
            return true;
        }
        return locationManager.stopped;
    }

    /**
     * Finds a parking zone at given coordinates on a specific floor.
     *
     * @param lng  decimal degrees
     * @param lat  decimal degrees
     * @param code floor identifier
     * @return matching zone feature, or null
     */
    public Area findZoneByCode(double lng, double lat, String code) {
        // Searches gridFloors, the "parking" zones, for the first zone that contains the point and
        // whose floor folder equals code.
        if (locationManager.gridFloors.size() == 0) {
            return null;
        }
        Area target = null;
        for (Area zone : locationManager.gridFloors) {
            if (zone.contains(lng, lat) && zone.floor.folder.equals(code)) {
                target = zone;
                break;
            }
        }
        return target;
    }

    /**
     * Checks if current location is available.
     *
     * @return true if location is available
     */
    public boolean isLocationAvailable() {
        if (hasFlag(8192)) {
            return true;
        }
        if (locationManager.hasMode(8) ||
                locationManager.hasMode(4) ||
                locationManager.hasMode(2) ||
                locationManager.hasMode(1)) {
            // The Wi-Fi modes rely only on the Wi-Fi result's found flag.
            if (locationManager.getWifiResult() != null) {
                return locationManager.getWifiResult().found;
            }
            return false;
        } else if (locationManager.hasMode(256) ||
                locationManager.hasMode(32) ||
                locationManager.hasMode(16) ||
                locationManager.hasMode(128) ||
                locationManager.hasMode(64)) {
            // While GPS holds the floor, a position counts only if both coordinates are numbers
            // and the point lies on the map view.
            if (locationManager.keepLastFloor) {
                double longitude = getLongitude();
                double latitude = getLatitude();
                if (!(Double.isNaN(longitude) || Double.isNaN(latitude))) {
                    if (mapView != null && mapView.isInMap(new GeoPoint(latitude, longitude))) {
                        return true;
                    }
                }
                return false;
            }
            // Otherwise the BLE result's valid flag decides.
            if (locationManager.getBleResult() != null) {
                return locationManager.getBleResult().valid;
            }
            return false;
        } else {
            return false;
        }
    }

    File getMapFormatFile(String z) {
        if (locationManager == null || locationManager.floorManager == null) {
            return null;
        }
        FloorMap cVar = null;
        for (FloorMap cVar2 : locationManager.floorManager.floors) {
            if (cVar2.folder.equals(z)) {
                cVar = cVar2;
                break;
            }
        }
        if (cVar == null) {
            return null;
        }
        return cVar.jpgMapFile;
    }

    /**
     * Checks if location tracking is running.
     *
     * @return true between startLocating and stopLocating
     */
    public boolean isLocating() {
        return locationManager.started;
    }

    /**
     * Checks whether a usable position on a known floor is available.
     *
     * @return true if the position is valid
     */
    public boolean isPositionValid() {
        if (hasFlag(8192)) {
            return true;
        }
        // An active GPS accepts a position without a known floor name; otherwise an empty floor
        // name makes it invalid. Both coordinate getters run, so this check also drives
        // updateGpsState.
        if (getCurrentFloorName() == null) {
            return false;
        }
        if (Double.isNaN(getLongitude()) || Double.isNaN(getLatitude())) {
            return false;
        }
        if (this.gpsActive) {
            return true;
        }
        return !"".equals(getCurrentFloorName());
    }

    /**
     * Checks if GPS positioning is active.
     *
     * @return true if GPS positioning is active
     */
    public boolean isNavigating() {
        // True only while GPS has taken over from the indoor sources.
        return this.gpsActive;
    }

    public boolean isWifiEnabled() {
        return ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * Loads a map from the given directory and indexes its beacons and zones.
     *
     * @param drawableList map directory
     */
    public void loadMapFile(File drawableList) throws IOException, XmlPullParserException {
        // mapLoaded stays false if a loader throws; the exceptions go to the caller.
        mapLoaded = false;
        locationManager.loadBuildingIndex(drawableList);
        locationManager.loadBeaconList(drawableList);
        if (hasFlag(2048)) {
            setDisplayScale(displayScale);
        }
        // Both merged lists are cleared, so a reload starts from scratch, and are rebuilt in
        // sorted order without duplicates. binarySearch returns -(insertion point)-1 when an entry
        // is absent, so -3 inserts at index 2.
        this.locationManager.floorManager.codecs.clear();
        this.locationManager.floorManager.beacons.clear();
        for (FloorMap floor : locationManager.floorManager.floors) {
            for (AddressCodec address : floor.wifiAps) {
                int index = Collections.binarySearch(this.locationManager.floorManager.codecs, address);
                if (index < 0) {
                    this.locationManager.floorManager.codecs.add((-index) - 1, address);
                }
                // On a duplicate access point, the one with the higher bestScore is kept in place.
                if (index >= 0 && ((AddressCodec) this.locationManager.floorManager.codecs.get(index)).bestScore < address.bestScore) {
                    this.locationManager.floorManager.codecs.remove(index);
                    this.locationManager.floorManager.codecs.add(index, address);
                }
            }
        }
        for (FloorMap floor : locationManager.floorManager.floors) {
            for (Beacon beacon : floor.btAps) {
                // Beacons are ordered by BeaconAddressComparator; on an equal address, the one
                // with the larger maxHoldPower is kept.
                int index = Collections.binarySearch(this.locationManager.floorManager.beacons, beacon, new Beacon.BeaconAddressComparator());
                if (index < 0) {
                    this.locationManager.floorManager.beacons.add((-index) - 1, beacon);
                }
                if (index >= 0 && ((Beacon) this.locationManager.floorManager.beacons.get(index)).maxHoldPower < beacon.maxHoldPower) {
                    this.locationManager.floorManager.beacons.remove(index);
                    this.locationManager.floorManager.beacons.add(index, beacon);
                }
            }
        }
        if (!this.locationManager.floorManager.floors.isEmpty()) {
            // The first floor in the list becomes the default.
            this.locationManager.floorManager.defaultFloor = (FloorMap) this.locationManager.floorManager.floors.get(0);
        }
        // restoreState and categorizeZones run after the lists are built, and mapLoaded turns true
        // only after both.
        this.locationManager.restoreState();
        this.categorizeZones();
        mapLoaded = true;
    }

    /**
     * Downloads a map in a background thread.
     *
     * @param token    API token
     * @param floorId  map name
     * @param listener callback listener
     */
    public void downloadMapInThread(String token, String floorId, DownloadListener listener) {
        // MapDownloader waits on busy, so concurrent calls on one engine run in turn.
        Thread downloadThread = new Thread(new MapDownloader(this, floorId, listener, token));
        downloadThread.setPriority(Thread.MAX_PRIORITY);
        downloadThread.start();
    }

    static class BoundingBox2 {
        BoundingBox2(double s, double d, double e, double w) {
        }
    }

    public interface BuildingChangeListener {
        void onBuildingChanged(String colorName);
    }

    public interface CompletionListener {
        void onPositionUpdate();
    }

    public interface FloorListener {
        void onFloorChanged(int newFloor);
    }

    public interface DownloadListener {
        void onError(String message);
        void onFinished();
        void onResult(boolean success, int progress);
    }

    public interface LoadCallback {
        void onError(String error);
        void onSuccess(String result);
    }

    public interface StateListener {
        void onRestart();
        void onTimeout();
        void onFixAcquired();
    }

    public interface NavigationListener {
        void onClusterLost();
        void onClusterMatched(Beacon beacon);
    }

    public interface RssiListener {
        void onRssi(BluetoothDevice device, int rssi);
    }

    public interface EnableRequestListener {
        void onRequest();
    }

    public interface ResultListener {
        void onResult();
    }

    public interface PositionListener {
        void onCalibrated();
        void onHeadingSample(float heading, float tilt, List<Integer> bins, int accuracy);
        void onCalibrationStart(int accuracy);
    }

    public interface SignalStatusListener {
        void onSignalStatusChanged(SignalStatus status);
    }

    public static class RoutePoint {
        public final double latitude;
        public final double longitude;
        public int floorNumber;
        public String floorId;
        public String floorLabel;
        public Area area;

        /**
         * x is the longitude and y is the latitude; a floorNumber of -1 means no floor has been
         * assigned.
         */
        public RoutePoint(double x, double y) {
            this.floorNumber = -1;
            this.floorId = null;
            this.floorLabel = null;
            this.area = null;
            this.latitude = y;
            this.longitude = x;
        }
    }

    /**
     * success and distance are fixed at construction; route, trail, time and offRouteDistance are
     * filled by the routing methods.
     */
    public static class RouteResult {
        List<RoutePoint> route;
        public final boolean success;
        final int distance;
        int time = 0;
        public int offRouteDistance = 0;
        List<RoutePoint> trail;

        RouteResult(boolean success, int distance) {
            this.success = success;
            this.distance = distance;
        }

        /**
         * Returns the distance of the route.
         *
         * @return route distance
         */
        public int getDistance() {
            return this.distance;
        }

        /**
         * Returns the complete route path.
         *
         * @return list of path points
         */
        public List<RoutePoint> getRoute() {
            return this.route;
        }
    }

    /**
     * Keeps the model id and the x and y offsets.
     */
    static class DeviceModel {
        final int modelId;
        final double offsetX;
        final double offsetY;

        DeviceModel(int mid, String model, double x, double y, String n4, double n5, double n6) {
            modelId = mid;
            if (!"MN-S01".equalsIgnoreCase(model)) {
                "MN-P01".equalsIgnoreCase(model);
            }
            offsetX = x;
            offsetY = y;
        }
    }

    static class UpdateHandler extends Handler {
        /**
         * Held weakly so pending messages do not keep the engine alive; each tick checks that the
         * engine is still there.
         */
        WeakReference<SAILS> sailsRef;
        private boolean running = false;
        private int tickCount = 0;
        /**
         * Static, so the interval from the latest startUpdates applies to every handler.
         */
        static long interval;

        UpdateHandler(SAILS engine) {
            this.sailsRef = new WeakReference(engine);
        }

        private void smoothPosition(SAILS sails2) {
            // An unseeded value (0.0) is set to the raw value first. Each tick then moves 5%
            // toward the raw value, so smoothed 10 and raw 20 give 10.5.
            if (sails2.smoothedLat == 0.0d || sails2.smoothedLng == 0.0d) {
                sails2.smoothedLat = sails2.rawLat;
                sails2.smoothedLng = sails2.rawLng;
            }
            sails2.smoothedLat = (sails2.smoothedLat * 0.95d) + (sails2.rawLat * 0.050000000000000044d);
            sails2.smoothedLng = (0.95d * sails2.smoothedLng) + (sails2.rawLng * 0.050000000000000044d);
        }

        public void stopUpdates() {
            this.running = false;
        }

        public void startUpdates(long delayMs) {
            // Resets the smoothing and raw values so a new session does not start from the old
            // position, then ticks at once.
            this.running = true;
            interval = delayMs;
            SAILS sails = sailsRef.get();
            if (sails != null) {
                sails.smoothedLat = 0.0d;
                sails.smoothedLng = 0.0d;
                sails.rawLat = 0.0d;
                sails.rawLng = 0.0d;
            }
            scheduleUpdate(0);
        }

        public void scheduleUpdate(long delayMs) {
            // Removing pending messages first keeps a single tick scheduled.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMs);
        }

        @Override
        public void handleMessage(Message message) {
            SAILS sails = sailsRef.get();
            if (sails != null) {
                // The signal status is updated when the counter passes 100: first on tick 102,
                // then every 100 ticks, about once a second at 10 ms.
                if (this.tickCount > 100) {
                    this.tickCount = 0;
                    sails.updateSignalStatus();
                }
                this.tickCount++;
                // When running is false the tick is not rescheduled, which ends the loop.
                if (running) {
                    if (sails.mapView != null && sails.mapView.getRoutingManager().isNavigating()
                            && sails.mapView.getRoutingManager().smoothing) {
                        smoothPosition(sails);
                    }
                    scheduleUpdate(interval);
                }
            }
        }
    }

    public enum SignalStatus {
        STRONG_BEACON_SIGNAL,
        WEAK_BEACON_SIGNAL,
        NO_BEACON_GPS_IN_MAP,
        NO_BEACON_GPS_OUT_MAP,
        STATUS_UNAVAILABLE
    }

    /**
     * Extracts a map archive; the outer pass also unpacks nested map.zip and btle.zip entries.
     */
    private static class ZipExtractor {
        private String lastName;
        private File outputDir;
        private ZipInputStream zipStream;

        private void deleteRecursively(File file) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                int len = files.length;
                for (int i = 0; i < len; i++) {
                    deleteRecursively(files[i]);
                }
            }
            file.delete();
        }

        private void checkEntryName(String name) throws IOException {
            // Canonical paths resolve "..", so "a/../b" passes and "../x" throws, which ends
            // extraction of that archive.
            String basePath = this.outputDir.getCanonicalPath();
            String entryPath = new File(this.outputDir, name).getCanonicalPath();
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                throw new IOException("zip entry outside of target directory: " + name);
            }
        }

        /**
         * Creates the folder and any missing parents under outputDir; "" means outputDir itself.
         */
        private void ensureDirectory(String name) {
            File f = new File(this.outputDir, name);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }

        public String extractZip(ZipInputStream inputStream, File destDir, boolean overwrite) throws IOException {
            this.outputDir = destDir;
            this.zipStream = inputStream;
            // The whole destination folder is deleted first, so files of an older map never mix
            // with the new ones. Returns the last entry name.
            deleteRecursively(destDir);
            ensureDirectory("");
            extractEntries(overwrite);
            return this.lastName;
        }

        public void extractEntries(boolean overwrite) throws IOException {
            while (true) {
                ZipEntry zi = this.zipStream.getNextEntry();
                if (zi == null) {
                    // The zip stream is closed when the entries run out; unzipMap closes it again
                    // in its finally block.
                    this.zipStream.close();
                    return;
                }
                this.lastName = zi.getName();
                checkEntryName(this.lastName);
                // Parent folders are made for every entry; "f1/img/a.png" ensures "/f1/img", which
                // File resolves under outputDir.
                String[] nameParts = this.lastName.split("/");
                if (nameParts.length > 1) {
                    String newName = "";
                    for (int i = 0; i < nameParts.length - 1; i++) {
                        newName = (newName + "/") + nameParts[i];
                    }
                    ensureDirectory(newName);
                }
                if (zi.isDirectory()) {
                    // With overwrite, an existing folder of that name is emptied before it is
                    // recreated.
                    if (overwrite) {
                        deleteRecursively(new File(this.outputDir, this.lastName));
                    }
                    ensureDirectory(this.lastName);
                } else {
                    BufferedInputStream ipr = new BufferedInputStream(this.zipStream);
                    File targetFile = new File(this.outputDir, this.lastName);
                    // Without overwrite an existing file is kept, and closeEntry skips the entry's
                    // unread bytes.
                    if (overwrite || !targetFile.exists()) {
                        FileOutputStream fos = new FileOutputStream(targetFile);
                        BufferedOutputStream bfo = new BufferedOutputStream(fos);
                        byte[] buffer = new byte[1024];
                        try {
                            while (true) {
                                // Each chunk is up to 1024 bytes; read returns -1 at the end of
                                // the current entry.
                                int sz = ipr.read(buffer, 0, 1024);
                                if (sz < 0) {
                                    break;
                                }
                                bfo.write(buffer, 0, sz);
                            }
                        } finally {
                            bfo.close();
                            fos.close();
                        }
                    }
                    this.zipStream.closeEntry();
                    // Nested map and beacon archives are unpacked next to themselves
                    if ("map.zip".equals(this.lastName.substring(this.lastName.lastIndexOf("/") + 1)) || "btle.zip".equals(this.lastName.substring(this.lastName.lastIndexOf("/") + 1))) {
                        if (targetFile.length() != 0) {
                            ZipInputStream nestedStream = null;
                            try {
                                nestedStream = new ZipInputStream(new FileInputStream(targetFile));
                                new ZipExtractor().extractNestedZip(nestedStream, targetFile.getParentFile(), overwrite);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (nestedStream != null) {
                                    try {
                                        nestedStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        public String extractNestedZip(ZipInputStream inputStream, File destDir, boolean overwrite) throws IOException {
            this.outputDir = destDir;
            this.zipStream = inputStream;
            // Unlike extractZip, this does not clear destDir, which holds the nested archive and
            // other entries of the outer one.
            ensureDirectory("");
            extractFlatEntries(overwrite);
            return this.lastName;
        }

        public void extractFlatEntries(boolean overwrite) throws IOException {
            // Only the first directory entry is recorded as lastName and, with overwrite, cleared.
            // Files get their folders only from earlier directory entries, because no parents are
            // made here.
            boolean headerEntriesRead = false;
            while (true) {
                ZipEntry zi = this.zipStream.getNextEntry();
                if (zi == null) {
                    this.zipStream.close();
                    return;
                } else if (zi.isDirectory()) {
                    checkEntryName(zi.getName());
                    if (!headerEntriesRead) {
                        this.lastName = zi.getName();
                        headerEntriesRead = true;
                        if (overwrite) {
                            deleteRecursively(new File(this.outputDir, this.lastName));
                        }
                    }
                    ensureDirectory(zi.getName());
                } else {
                    checkEntryName(zi.getName());
                    BufferedInputStream ipr = new BufferedInputStream(this.zipStream);
                    File targetFile = new File(this.outputDir, zi.getName());
                    if (overwrite || !targetFile.exists()) {
                        FileOutputStream fos = new FileOutputStream(targetFile);
                        BufferedOutputStream bfo = new BufferedOutputStream(fos);
                        byte[] buffer = new byte[1024];
                        try {
                            while (true) {
                                int sz = ipr.read(buffer, 0, 1024);
                                if (sz < 0) {
                                    break;
                                }
                                bfo.write(buffer, 0, sz);
                            }
                        } finally {
                            bfo.close();
                            fos.close();
                        }
                    }
                    this.zipStream.closeEntry();
                }
            }
        }
    }
}
