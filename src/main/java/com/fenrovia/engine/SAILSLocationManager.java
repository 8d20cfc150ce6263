/*
 * Fuses phone motion sensors with Wi-Fi and BLE scans to track an indoor position, heading and
 * floor for a building described by XML files in a folder. loadBuildingIndex builds the
 * FloorManager from index.xml, and loadBeaconList then adds beacons from beaconlist.xml to that
 * same manager. startMonitor registers the sensors and starts Wi-Fi and/or BLE scanning according
 * to the mode bits. Each scan callback first resolves the floor (updateBleLocation,
 * updateWifiLocation, onFloorScan) and then passes the strongest readings of that floor to
 * motionTracker. onSensorChanged drives heading fusion. stopMonitor undoes startMonitor, and the
 * timeout flags and activeFloor are shared across all these paths.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("deprecation")
class SAILSLocationManager implements SensorEventListener {
	public enum SwitchFloorStatus { ON_ESCALATOR_UP, ON_ESCALATOR_DOWN, ON_STAIR_UP, ON_STAIR_DOWN, ON_ELEVATOR_UP, ON_ELEVATOR_DOWN, NO_FLOOR_CHANGE };

	final Context context;
	private SensorManager sensorManager = null;
	private float[] gyroValues;
	private float[] magValues;
	boolean hasGyroscope = false;
	boolean hasMagnetometer = false;
	boolean hasWifi = false;
	private float[] accelValues;
	private boolean hasGyro, hasAccel, hasMag;
	private float[] rotationMatrix = new float[9], inclinationMatrix = new float[9], orientationAngles = new float[3];
	/**
	 * Magnetometer accuracy from the latest event and the value updateHeadingHistogram last acted
	 * on. Both start at Integer.MAX_VALUE, so calibration handling does nothing until a
	 * magnetometer event brings a different accuracy.
	 */
	private int accuracy = Integer.MAX_VALUE, lastAccuracy = Integer.MAX_VALUE;
	private FloorResolver.Result wifiResult;
	private WifiFloorLocator.LocationResult locationResult;
	public boolean targetFound;
	private boolean wifiFreqChanged;
	private int savedBand = 0;

	boolean started = false;	
	StepSignalProcessor traceTracker;
	LocationResults wifiTracker;
	MotionTracker motionTracker;
	HeadingTracker headingFusion;
	FingerprintLocator floorTracker;
	LocationResults.LocationEstimate errorEstimate;
	FloorManager floorManager;
	FloorMap activeFloor, fallbackFloor, currentFloor;
	boolean keepLastFloor = false;
	boolean beaconFix = false, manualPosition = false, smoothFloorChange = false, recording = false, didHitPOI = false;
	List<SAILS.RoutePoint> pathPoints = null;
	long lastResetTime = 0L;
	private WifiManager wifiManager;
	double traceAngle;
	double gyroDegree;
	public float initialHeading;
	boolean scaleFromFloor = true;
	boolean stationary = false;
	public LocationTracker listener = null;
	public boolean listening = false;
	/**
	 * Set only when the BLE floor changes from one floor to another, not on the first fix;
	 * onBleScan skips position updates for 2 s after it.
	 */
	private long lastFloorSwitchTime = 0L;
	private long lastScanTime = 0L;
	
	float minDistance = Float.MAX_VALUE;
	private boolean receiverRegistered = false;
	
	ArrayList<Area> candidateFloors = new ArrayList<Area>();
	ArrayList<Area> trackedFloors = new ArrayList<Area>();
	ArrayList<Area> pendingFloors = new ArrayList<Area>();
	ArrayList<Area> beaconFloors = new ArrayList<Area>();
	ArrayList<Area> gridFloors = new ArrayList<Area>();
	
	SAILS.FloorListener trackingTarget = null;
	SAILS.NavigationListener clusterListener = null;
	SAILS.BuildingChangeListener floorChangeListener = null;
	SAILS.SignalStatusListener lastSnapshot;
	double lastDegree;
	public boolean interferenceDetected;
	double lastMagnitude;
	boolean databaseLoaded = false;
	/**
	 * Keys come from the comma-separated uuids attribute of beaconlist.xml; each loadBeaconList
	 * clears it first.
	 */
	HashMap<String, Boolean> uuidSet = new HashMap<String, Boolean>();
	public SAILS.StateListener monitorCallback = null;
	public boolean timeoutEnabled = false;
	/**
	 * Set once a fix is reported by onBleScan or onFloorScan, so onFixAcquired fires at most once
	 * per startBleScan, which clears it; while it is set, timeoutTask does nothing.
	 */
	private boolean timeoutFired = false;
	public long timeoutMillis = 0L;
	private Handler mainHandler = new Handler();
	/**
	 * Posted by startBleScan on mainHandler, which is bound to the looper of the thread that built
	 * this manager. If no fix has been reported it calls onTimeout and, unless mode bit 256 or
	 * 2048 is set, stops all monitoring.
	 */
	private Runnable timeoutTask = new Runnable() { 
		public void run () {
			if (!timeoutFired) {
				SAILS.StateListener callback = monitorCallback;
				if (callback != null) callback.onTimeout();
				mainHandler.removeCallbacks(timeoutTask);
				if (!hasMode(256) && !hasMode(2048)) stopMonitor(); 
			}
		}
	};
	SwitchFloorStatus floorStatus;
	List<SAILS.RoutePoint> floorPathList = new ArrayList<SAILS.RoutePoint>();
	SAILS.SignalStatus signalStatus;
	/**
	 * Routes BleScanner callbacks: raw beacons go to matchClusters, smoothed samples to onBleScan
	 * and grouped samples to onFloorScan. startBleScan attaches it and stopBleScan detaches it.
	 */
	private BleScanner.BleScanListener scanCallback = new BleScanner.BleScanListener() {
		public void onBeacons(List<Beacon> aps) { SAILSLocationManager.this.matchClusters(aps); }
		public void onResults(List<SmoothedSample> apRssi) { SAILSLocationManager.this.onBleScan(apRssi); }
		public void onGroups(List<List<SmoothedSample>> groups) { SAILSLocationManager.this.onFloorScan(groups); }
		public void onTimeout() {} };
	double scale;
	BleScanner wifiScanner;
	private Beacon lastCluster = null;
	/**
	 * Smoothed RSSI per address from the previous BLE scan, compared by updateRssiHistory against
	 * the next scan; null until a non-empty scan is saved.
	 */
	private HashMap<Long, Integer> lastWifiLevels = null;
	/**
	 * Running jitter score from updateRssiHistory; -1 means no baseline yet.
	 */
	private int wifiJitter = -1;
	SAILS.PositionListener headingListener = null;
	boolean calibrating = false;
	/**
	 * Low-pass filtered unit gravity vector, with x negated, built by updateHeadingHistogram while
	 * calibrating.
	 */
	double gyroAccumX = 0.0, gyroAccumY = 0.0, gyroAccumZ = 0.0;
	private ScanScheduler scanScheduler = new ScanScheduler(this);
	private WifiScanReceiver wifiScanReceiver = new WifiScanReceiver();
	/**
	 * One bin per degree of calibration heading: 0 means not covered, 1 means covered at more than
	 * 20° tilt, 2 means covered at more than 45°. It is created fresh whenever calibration starts,
	 * so it is non-null while calibrating is true.
	 */
	private Integer[] headingBins;
	/**
	 * Bit set tested by hasMode; startMonitor uses it to choose which sensors, samplers and
	 * scanners to run.
	 */
	int mode;
	boolean suspended;
	TextView debugView = null;
	private int debugFrameCount = 0;
	boolean stopped;
	/**
	 * onSensorChanged drops complete sensor sets while the count is at most the threshold, so with
	 * a threshold of 0 exactly one set is dropped.
	 */
	int sensorWarmupCount = 0;
	int sensorWarmupThreshold = 0;
	
	/**
	 * Minimum gap in beacon lastSeen time, in ms, before matchClusters reports the same cluster
	 * beacon again.
	 */
	static long switchIntervalMs = 60000L;
	
	SAILS.CompletionListener updateListener = null;
	/**
	 * With mode bit 2048 the geodesic distance in metres is returned as is; otherwise it is
	 * divided by the map scale. For example, 10 m with scale 2 gives 5.
	 */
	public double scaledDistance(double x1, double y1, double x2, double y2) {
		if (hasMode(2048)) return distance(x1, y1, x2, y2);
		else return distance(x1, y1, x2, y2) / scale; }
	
	public WifiFloorLocator.LocationResult getWifiResult() { return locationResult; }
	
	public void setHeadingOffset(float offset) { motionTracker.speedY = offset; }
	
	/**
	 * Registers itself in PositionEstimator's static field. When the context is an Activity, it is
	 * also stored for FloorResolver.
	 */
	public SAILSLocationManager(Context context) {
		// A placeholder manager gives currentFloor, scale and initialHeading usable values before
		// loadBuildingIndex replaces the manager.
		floorManager = new FloorManager("0", "Initialize");
		this.currentFloor = floorManager.defaultFloor;
		TreeSet<Object> apMap = this.currentFloor.sortedObjects;
		List<Object> apList = this.currentFloor.objectList;
		List<AddressCodec> wifiAps = this.currentFloor.wifiAps;
		List<Beacon> btAps = this.currentFloor.btAps;
		List<Area> gridSequence = this.currentFloor.features;
		List<ArrayList<SmoothedSample>> sampleGroups = new ArrayList<ArrayList<SmoothedSample>>();
		TreeSet<Object> nodeMap = this.currentFloor.sortedNodes;
		List<LocationPoint> nodeList = this.currentFloor.nodes;
		activeFloor = null;
		scale = this.currentFloor.mapScale;
		signalStatus = SAILS.SignalStatus.STRONG_BEACON_SIGNAL;
		lastSnapshot = null;
		initialHeading = this.currentFloor.mapOrientation;
		
		interferenceDetected = false;
		
		// Each helper is handed this manager, and the manager reads and writes their fields
		// directly (for example motionTracker.speedX and headingFusion.biasA). They must exist
		// before startMonitor lets any callback arrive.
		traceTracker = new StepSignalProcessor(this);
		wifiTracker = new LocationResults(this);
		motionTracker = new MotionTracker(this);
		headingFusion = new HeadingTracker(this);
		floorTracker = new FingerprintLocator(this);
		suspended = false;
		errorEstimate = null;
		
		floorStatus = SwitchFloorStatus.NO_FLOOR_CHANGE;
		new HashMap<Long, Integer>();
		debugView = null;
		stopped = false;
		
		this.context = context;
		PositionEstimator.locationManager = this;
		wifiScanner = new BleScanner(this);
		
		if (this.context instanceof Activity) FloorResolver.activity = (Activity) context;
	}
	
	/**
	 * Resolves the floor from a BLE scan and, when it changes, makes the new floor current,
	 * notifies the listener, loads its data, adopts its scale and re-seeds the position. The
	 * result is also cached in wifiResult for getBleResult.
	 */
	private FloorResolver.Result updateBleLocation(List<SmoothedSample> scanResult) {
		wifiResult = FloorResolver.locate(floorManager, scanResult, candidateFloors);
		// With no valid floor, activeFloor falls back to fallbackFloor when keepLastFloor is set
		// and to null otherwise. A null activeFloor makes onBleScan and feedWifiScans ignore
		// readings.
		if (!wifiResult.valid) {
			if (keepLastFloor) activeFloor = fallbackFloor;
			else activeFloor = null;
			return wifiResult; }
		
		// While a floor is already active and FloorResolver reports freedom mode, the resolved
		// floor is returned but not switched to.
		if (activeFloor != null && FloorResolver.isFreedomActive()) return wifiResult;
		
		if (activeFloor != wifiResult.floor) {
			// The first floor after null is not recorded as a switch, so the 2 s hold in onBleScan
			// only follows real floor changes.
			if (activeFloor != null) lastFloorSwitchTime = System.currentTimeMillis();
			activeFloor = wifiResult.floor;
			// Routes and nearby zones (SAILS) start from the user's floor.
			currentFloor = activeFloor;
			
			SAILS.BuildingChangeListener listener = this.floorChangeListener;
			if (listener != null) listener.onBuildingChanged(activeFloor.folder);
			
			if (!activeFloor.isLoaded()) try { activeFloor.loadAsync(null); } 
			catch (Exception ex) { ex.printStackTrace(); }
			
			if (scaleFromFloor) scale = activeFloor.mapScale;
			
			if (!suspended) {
				boolean snapped = false;
				// Snaps to the route if it passes through the new floor: the first route point on
				// that floor is found and the point after it is used when one exists. For route
				// floors [1, 2, 3] and new floor 2, i is 1 and the anchor is point 2.
				if (pathPoints != null) {
					for (int i = 0; i < pathPoints.size(); i++) {
						if (pathPoints.get(i).floorNumber == activeFloor.floorLevel) {
							SAILS.RoutePoint anchor = pathPoints.get(i);
							if (i < pathPoints.size() - 1) anchor = pathPoints.get(i + 1);
							motionTracker.setPosition(anchor.latitude, anchor.longitude);
							wifiTracker.reanchor();
							snapped = true;
							break; } } }
				
				// Without a route point on the new floor, the previous samples and position no
				// longer apply, so both are discarded.
				if (!snapped) {
					wifiTracker.clear();
					motionTracker.resetPosition();
				} } }
		return wifiResult;
	}
	
	/**
	 * Works like updateBleLocation but for Wi-Fi scans: it has no freedom-mode hold, records no
	 * switch time, skips route snapping, and also resets heading fusion on a floor change.
	 */
	private WifiFloorLocator.LocationResult updateWifiLocation(List<ScanResult> scanResult) {
		locationResult = WifiFloorLocator.locate(floorManager, scanResult);
		if (!locationResult.found) {
			if (keepLastFloor) activeFloor = fallbackFloor;
			else activeFloor = null;
			return locationResult; }
		
		if (activeFloor != locationResult.floor) {
			activeFloor = locationResult.floor;
			currentFloor = activeFloor;
			
			SAILS.BuildingChangeListener listener = this.floorChangeListener;
			if (listener != null) listener.onBuildingChanged(activeFloor.folder);
			
			if (!activeFloor.isLoaded()) try { activeFloor.loadAsync(null); } 
			catch (Exception ex) { ex.printStackTrace(); }
			
			if (scaleFromFloor) scale = activeFloor.mapScale;
			
			if (!suspended) {
				wifiTracker.clear();
				motionTracker.resetPosition();
				headingFusion.reset();
			} }
		return locationResult;
	}
	
	/**
	 * Passes buffered Wi-Fi scans to the motion tracker only while a fully loaded floor is active
	 * and the scan receiver is registered.
	 */
	private void feedWifiScans(List<List<ScanResult>> scanGroups) {
		FloorMap floor = activeFloor;
		if (floor == null || !receiverRegistered) return;
		if (!activeFloor.isLoaded() || !activeFloor.isAllFinished()) return;
		// When the scale is not taken from the floor, readings are used only while currentFloor is
		// the detected floor.
		if (!scaleFromFloor && currentFloor != activeFloor) return;
		
		List<List<ScanResult>> trimmed = new ArrayList<List<ScanResult>>();
		for (List<ScanResult> group : scanGroups) {
			// Each scan is cut to the 20 entries chosen by the floor's Wi-Fi index before fusion.
			trimmed.add(activeFloor.wifiIndex.topN(group, 20));
		}
		motionTracker.onWifiScan(trimmed);
	}
			
	/**
	 * Reports entering or leaving the zone of a cluster beacon, meaning a beacon that is listed in
	 * lostBeacons. Readings of -68 dBm or more can start a match, readings below -75 dBm end it,
	 * and readings in between change nothing.
	 */
	private void matchClusters(List<Beacon> aps) {
		List<Beacon> candidates = new ArrayList<Beacon>();
		for (Beacon b : aps) {
			// A beacon not seen for over 7 s is ignored, and if it was the matched cluster the
			// match is forgotten.
			if (System.currentTimeMillis() - b.lastSeen > 7000L) {
				if (lastCluster != null && b.address == lastCluster.address) lastCluster = null;
				continue; } 
			// The binary search by address relies on lostBeacons being sorted by address, which
			// loadBeaconList does.
			int idx = Collections.binarySearch(floorManager.lostBeacons, b, new Beacon.BeaconAddressComparator());
			if (idx < 0) continue;
			// Inserting at -pos - 1 keeps candidates ordered by the RSSI comparator, and the first
			// entry is used below. A beacon that compares equal to one already present is not
			// added.
			int pos = Collections.binarySearch(candidates, b, new Beacon.BeaconRssiComparator());
			if (pos < 0) candidates.add(-pos - 1, b); }
		
		if (candidates.isEmpty()) return;
		Beacon strongest = candidates.get(0);
		
		if (strongest.rssi >= -68.0) {	
			int idx = Collections.binarySearch(floorManager.lostBeacons, strongest, new Beacon.BeaconAddressComparator());
			if (idx >= 0) {
				Beacon matched = floorManager.lostBeacons.get(idx);
				// Only beacons carrying areas, a store or push link, or a push name are worth
				// reporting.
				if (matched.areas.size() > 0 || matched.storeLink != null || matched.pushLink != null || matched.pushName != null) {
					// For the same cluster, lastCluster is not updated until it is reported again,
					// so the gap counts from the last report. With the default 60000 ms, a beacon
					// reported at t=0 is reported again on the first sighting after t=60 s.
					if (lastCluster != null && strongest.address == lastCluster.address) {
						if (strongest.address == lastCluster.address &&
							strongest.lastSeen - lastCluster.lastSeen > switchIntervalMs) {
							lastCluster = strongest;
							SAILS.NavigationListener listener = this.clusterListener;
							if (listener != null) listener.onClusterMatched(matched);
						} }
					else { 
						lastCluster = strongest;
						SAILS.NavigationListener listener = this.clusterListener;
						if (listener != null) listener.onClusterMatched(matched); }
				} } 
			else lastCluster = null; }
		
		// A weak first candidate always clears the match and calls onClusterLost, even when
		// nothing was matched before.
		if (strongest.rssi < -75.0) {
			lastCluster = null;
			if (clusterListener != null) clusterListener.onClusterLost(); }
		}
	
	/**
	 * Takes the best floor from grouped scans, records it as the BLE floor result, reports the
	 * first fix if one is pending, and then estimates the position from the same groups.
	 */
	public void onFloorScan(List<List<SmoothedSample>> floorGroups) {
		FloorMap bestFloor = floorTracker.selectBestGroup(floorGroups);
		int floorIndex = 0;
		for (FloorMap floor : this.floorManager.floors) {
			if (floor == bestFloor) break;
			floorIndex += 1; }
		
		// The loop leaves floorIndex equal to the list size when bestFloor is not among the floors
		// (including null), which yields an invalid result. For floors [F0, F1, F2] with F1
		// chosen, the result is index 1, confidence 10.0 and valid.
		if (floorIndex == this.floorManager.floors.size())
			this.wifiResult = new FloorResolver.Result(0, null, 0.0f, false);
		else this.wifiResult = new FloorResolver.Result(floorIndex, bestFloor, 10.0f, true);
		// The fix counts as acquired once both coordinates are numbers; the pending timeout is
		// cancelled and the flag set so this fires once.
		if (!Double.isNaN(this.getCurrentX()) && !Double.isNaN(this.getCurrentY())
				&& !this.timeoutFired && this.timeoutEnabled) {
			SAILS.StateListener callback = this.monitorCallback;
			if (callback != null) callback.onFixAcquired();
			this.mainHandler.removeCallbacks(this.timeoutTask);
			this.timeoutFired = true; }
		floorTracker.estimatePosition(floorGroups);
		}
	
	public FloorResolver.Result getBleResult() {
		return wifiResult;
	}
	
	/**
	 * Measures how much smoothed RSSI changes between consecutive scans. Each address whose
	 * rounded value changed adds 10, and the total is divided by one more than the number of
	 * addresses matched. For example, 4 matched addresses with 3 changed gives 30 / 5 = 6, so the
	 * first score sets the jitter to 180, and a following score of 0 gives (180 * 9 + 0) / 10 =
	 * 162.
	 */
	public void updateRssiHistory(List<SmoothedSample> scan) {
		
		if (scan.size() == 0) return;
		long elapsed = this.lastScanTime;
		this.lastScanTime = System.currentTimeMillis();
		
		// A first scan, or a gap of more than 5 s since the previous one, only sets a new baseline
		// and marks the jitter unknown.
		if (this.lastWifiLevels == null || System.currentTimeMillis() - elapsed > 5000L) {
			this.wifiJitter = -1;
			this.saveWifiLevels(scan); }
		else {
			int totalChange = 0;
			int measured = 1;
			for (SmoothedSample current : scan) {
				// Once more than 10 entries have been counted, the loop stops at the first sample
				// weaker than -90.
				if (measured > 10 && current.getSmoothed() < -90.0) break;
				Integer prev = this.lastWifiLevels.get(current.building.address);
				if (prev != null) {
					if (prev.intValue() != (int)current.getSmoothed()) 
						totalChange += 10;
					measured += 1; } }
			// measured starts at 1, so the integer division never divides by zero.
			int score = totalChange / measured;
			if (this.wifiJitter == -1) 
				this.wifiJitter = score * 30;
			else this.wifiJitter = (this.wifiJitter * 9 + score * 30) / 10;
			this.saveWifiLevels(scan); } }
	
	/**
	 * The order matters: the jitter history and floor result are updated for every scan, while the
	 * position is fed only when a loaded floor is active and no floor switch happened in the last
	 * 2 s.
	 */
	public void onBleScan(List<SmoothedSample> scanResult) {
		this.updateRssiHistory(scanResult);
		wifiResult = updateBleLocation(scanResult);
		if (System.currentTimeMillis() - lastFloorSwitchTime < 2000L) return;
		
		if (activeFloor == null || !activeFloor.isLoaded() || !activeFloor.isAllFinished()) return;
		if (!scaleFromFloor && currentFloor != activeFloor) return;
		if (!Double.isNaN(this.getCurrentX()) && !Double.isNaN(this.getCurrentY())
				&& !timeoutFired && timeoutEnabled) {
			SAILS.StateListener callback = this.monitorCallback;
			if (callback != null) callback.onFixAcquired();
			mainHandler.removeCallbacks(timeoutTask); 
			timeoutFired = true; }
		
		// Only the 40 entries chosen by the floor's BLE index reach the motion tracker.
		List<SmoothedSample> topApNames = activeFloor.btIndex.topN(scanResult, 40);
		motionTracker.onScanResults(topApNames);
	}
	
	/**
	 * Attaches to each cluster beacon every feature area of its floor that contains the beacon's
	 * longitude and latitude. An area that contains several beacons keeps a link to the last one
	 * processed.
	 */
	void linkClusterFingerprints() {
		List<Beacon> clusters = this.floorManager.lostBeacons;
		if (clusters == null || clusters.isEmpty()) return;
		for (Beacon cluster : this.floorManager.lostBeacons) {
			if (cluster.floor == null) continue;
			List<Area> features = cluster.floor.features;
			if (features == null || features.isEmpty()) continue;
			for (Area area : cluster.floor.features) {
				if (!area.contains(cluster.longitude, cluster.latitude)) continue;
				area.building = cluster;
				cluster.areas.add(area); } }
		}
	
	/**
	 * Chooses the magnetic calibration offset (headingFusion.biasA) from the stored sample nearest
	 * the current position, and sets targetFound to say whether one was found.
	 */
	void updateTraceAngle() {
		Log.d("setTraceMagCalValue", "setTraceMagCalValue");
		
		// With mode bit 2048 no calibration sample is needed, so the offset is zeroed and treated
		// as found.
		if (hasMode(2048)) {
			headingFusion.biasA = 0.0;
			targetFound = true;
			return; }
		
		targetFound = false;
		
		if (traceTracker.isSampling()) {
			if (traceTracker.matchedSegments == null) return;
			PositionEstimator nearest = null;
			double shortest = 100000.0;
			
			// Only segments not yet marked ready are considered, and distances start from a 100000
			// cap, so farther samples are never chosen.
			for (PositionEstimator trace : traceTracker.matchedSegments) {
				double span = scaledDistance(getCurrentX(), getCurrentY(), trace.latitude, trace.longitude);
				if (span < shortest) {
					if (!trace.ready) {
						shortest = span;
					    nearest = trace; } } }
			
			if (nearest != null) {
				headingFusion.biasA = nearest.signalOffset;
				targetFound = true; }
			
			double startLat = traceTracker.matchedSegments.get(0).latitude, 
					startLon = traceTracker.matchedSegments.get(0).longitude; 
			double endLat = traceTracker.matchedSegments.get(traceTracker.matchedSegments.size() - 1).latitude,
					endLon = traceTracker.matchedSegments.get(traceTracker.matchedSegments.size() - 1).longitude;
			
			// Half the distance between the first and last matched segment, rounded. For example,
			// endpoints 30 units apart give 15, which passes the check below.
			long ij = Math.round(scaledDistance(startLat, startLon, endLat, endLon) / 2.0);
			
			// On a trace longer than 20 units, coming within 2 units of either end stops the turn
			// and raises the error estimate to 3000.
			if (ij > 10L) {
				boolean reached = false;
				if (scaledDistance(getCurrentX(), getCurrentY(), startLat, startLon) < 2.0) {
					traceTracker.turning = false; reached = true; }
				else if (scaledDistance(getCurrentX(), getCurrentY(), endLat, endLon) < 2.0) {
					traceTracker.turning = false; reached = true; }
				
				if (reached && errorEstimate != null) {
					errorEstimate.errorDistance = 3000.0; } } }
		
		else {
			// Without trace sampling, the nearest stored Wi-Fi sample is used, whether or not it
			// is ready.
			if (wifiTracker.samples == null) return;
			
			PositionEstimator nearest = null;
			double shortest = 100000.0;
			
			for (PositionEstimator span : wifiTracker.samples) {
				double distanceCandidate = scaledDistance(getCurrentX(), getCurrentY(), span.latitude, span.longitude);
				if (distanceCandidate < shortest) {  
					shortest = distanceCandidate;
					nearest = span; } }
			
			if (nearest != null) {
				headingFusion.biasA = nearest.signalOffset;
				targetFound = true; }
		} }
	
	/**
	 * Starts a monitoring session once; further calls return until stopMonitor runs. It resets the
	 * shared floor-resolver state, registers the accelerometer, gyroscope and magnetometer at the
	 * fastest rate, and seeds heading fusion from the floor's map orientation.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	void startMonitor() {
		if (started) return;
		started = true;
		
		FloorResolver.inBuilding = false;
		FloorResolver.stableCount = 0;
		FloorResolver.resetToDefaults();
		
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		// Records whether the device has a gyroscope and a magnetometer; onSensorChanged waits for
		// gyroscope data only when one exists.
		for (Sensor sensor : sensorList) {
			if (sensor.getType() == Sensor.TYPE_GYROSCOPE) hasGyroscope = true;
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) hasMagnetometer = true; }
		
		SensorManager sensorMgr = sensorManager;
		sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),  SensorManager.SENSOR_DELAY_FASTEST);
	    sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE),      SensorManager.SENSOR_DELAY_FASTEST);
	    sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
	    
	    headingFusion.fixCount = 0;
	    headingFusion.bearingTarget = 1000.0;
	    headingFusion.biasA = initialHeading;
	    headingFusion.biasB = 0.0;
	    headingFusion.reset();
	    motionTracker.resetPosition();
	    motionTracker.setWeight(0.94);
	    
	    // Mode bits 32, 128, 2 and 8 use the step trace sampler at 100; all other modes run the
	    // motion tracker's handler every 10 ms instead.
	    if (!hasMode(32) && !hasMode(128) && !hasMode(2) && !hasMode(8))
	    	motionTracker.handler.start(10L);
	    else {
	    	Log.d("startMonitorLocation", " mSSP.startMonitor");
			traceTracker.startSampling(100); }
	    
	    // Wi-Fi scanning runs for mode bits 2, 1, 8 or 4, and BLE scanning for bits 256, 32, 16,
	    // 128 or 64; a mode may enable both.
	    if (hasMode(2) || hasMode(1) || hasMode(8) || hasMode(4)) {
	    	Log.d("startMonitorLocation", " enable wifi location");
	    	this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	    	// switch to band 2 while monitoring; stopMonitor restores the saved band
	    	try {
	    		Method mGetBand = wifiManager.getClass().getMethod("getFrequencyBand");
		    	// The band methods are looked up by reflection, so on platforms without them the
		    	// exceptions are logged and scanning still starts.
		    	int band =  (Integer) mGetBand.invoke(wifiManager);
			    if (band != 2) {
			    	wifiFreqChanged = true;
			    	savedBand = band;
			    	Method mSetBand = wifiManager.getClass().getMethod("setFrequencyBand", int.class, boolean.class);
			    	mSetBand.invoke(wifiManager, 2, false); } }
	    	catch (NoSuchMethodException ex) { ex.printStackTrace(); } 
	    	catch (InvocationTargetException ex2) { ex2.printStackTrace(); }
	    	catch (IllegalAccessException ex3) { ex3.printStackTrace(); }
	    	this.startWifiScan(); }
		
		if (hasMode(256) || hasMode(32) || hasMode(16) || hasMode(128) || hasMode(64)) {
			Log.d("startMonitorLocation", " enable ble location");
			this.startBleScan(); }
	}
	
	/**
	 * Stops everything startMonitor began, clears cached floor results and the position, and then
	 * restores the Wi-Fi band only if startMonitor changed it.
	 */
	void stopMonitor() {
		if (!started) return;
		started = false;
		traceTracker.stopSampling();
		if (sensorManager != null) sensorManager.unregisterListener(this);
		this.stopWifiScan();
		this.stopBleScan();
		locationResult = null;
		wifiResult = null;
		motionTracker.resetPosition();
		motionTracker.handler.stop();
		
		try {
		    if (wifiFreqChanged) {
		    	Method mSetBand = wifiManager.getClass().getMethod("setFrequencyBand", int.class, boolean.class);
				mSetBand.invoke(wifiManager, savedBand, false);
				wifiFreqChanged = false; } }
		catch (NoSuchMethodException ex) { ex.printStackTrace(); } 
		catch (InvocationTargetException ex2) { ex2.printStackTrace(); }
		catch (IllegalAccessException ex3) { ex3.printStackTrace(); } }
	
	public double getCurrentX() {
		return motionTracker.filteredLat;
	}
	
	public double getCurrentY() {
		return motionTracker.filteredLng;
	}
	
	public float getFilteredX() {
		return motionTracker.speedX;
	}
	
	public float getHeadingVariance() {
		return motionTracker.speedZ;
	}
	
	public float getHeadingOffset() {
		return motionTracker.speedY;
	}
	
	/**
	 * scanScheduler.stop only clears its active flag; unregistering the receiver and clearing
	 * receiverRegistered is what makes feedWifiScans ignore later scans.
	 */
	public void stopWifiScan() {
		this.scanScheduler.stop();
		if (receiverRegistered) {
			this.context.unregisterReceiver(wifiScanReceiver);
			receiverRegistered = false; } }
	
	/**
	 * Registering only once prevents duplicate receivers. reset starts the scan loop at once and
	 * clears previous Wi-Fi samples.
	 */
	public void startWifiScan() {
		if (!receiverRegistered) {
			receiverRegistered = true;
			this.context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			wifiScanReceiver.reset(); } }
	
	public void stopBleScan() {
		wifiScanner.stopScan();
		wifiScanner.setListener(null);
		if (timeoutEnabled) mainHandler.removeCallbacks(timeoutTask); }
	
	/**
	 * In the BLE modes with a timeout, the fix flag is cleared and onTimeout is scheduled
	 * timeoutMillis plus 5 s later. For example, a 10000 ms timeout fires after 15 s unless
	 * onBleScan or onFloorScan reports a fix first.
	 */
	public void startBleScan() {
		wifiScanner.startScan();
		wifiScanner.setListener(scanCallback);
		wifiTracker.clear();
		if ((hasMode(32) || hasMode(16) || hasMode(128) || hasMode(64)) && timeoutEnabled) {
			
			timeoutFired = false;
			SAILS.StateListener callback = this.monitorCallback;
			if (callback != null) callback.onRestart();
			mainHandler.removeCallbacks(timeoutTask); 
			mainHandler.postDelayed(timeoutTask, timeoutMillis + 5000L); } }
	
	public boolean isTraceReady() {
		return this.traceTracker.isSampling();
	}
	
	/**
	 * Drives the compass calibration user interface. While calibrating it turns device tilt into a
	 * coverage histogram, and on each change in magnetometer accuracy it starts or ends
	 * calibration.
	 */
	void updateHeadingHistogram() {
		if (headingListener == null) return;
		int bearing;
		
		// When stationary, nothing is done until 180 s after the last reset; after that,
		// calibration state is cleared so the next accuracy value is handled anew.
		if (stationary) {
			long elapsed = System.currentTimeMillis() - lastResetTime;
			if (elapsed < 180000L) return; 
			lastResetTime = System.currentTimeMillis();
			stationary = false;
			calibrating = false;
			lastAccuracy = Integer.MAX_VALUE; }
		
		if (calibrating && accelValues != null) {
			// Each call blends 8% of the normalized accelerometer vector into the running gravity
			// estimate, which smooths out hand shake.
			double norm = Math.pow(accelValues[0] * accelValues[0]
								   + accelValues[1] * accelValues[1]
								   + accelValues[2] * accelValues[2], 0.5);
			gyroAccumX *= 0.92;
			gyroAccumX += -accelValues[0] / norm * 0.08;
			gyroAccumY *= 0.92;
			gyroAccumY += accelValues[1] / norm * 0.08;
			gyroAccumZ *= 0.92;
			gyroAccumZ += accelValues[2] / norm * 0.08;
			
			double rawHeading = Math.atan2(gyroAccumY, gyroAccumX);
			rawHeading = rawHeading / 3.141592653589793 * 180.0;
			
			double rawTilt = Math.atan2(Math.pow(gyroAccumX * gyroAccumX + 
					gyroAccumY * gyroAccumY, 0.5), Math.abs(gyroAccumZ));
			rawTilt = rawTilt / 3.141592653589793 * 180.0;
			
			// atan2 gives -180..180, so adding 180 maps the heading to 0..360. Clamping to 1..358
			// keeps the neighbours bearing ± 1 inside the 360 bins. For example, -90.4° floors to
			// -91 and gives bin 89, which marks bins 88 to 90.
			bearing = (int)Math.floor(rawHeading) + 180;
			if (bearing > 358) bearing = 358;
			if (bearing < 1) bearing = 1;
			
			// Moderate tilt marks bins only if they are still empty, while strong tilt always
			// upgrades them to 2.
			if (rawTilt > 20.0 && headingBins[bearing] == 0) {
				headingBins[bearing] = 1;
				headingBins[bearing + 1] = 1;
				headingBins[bearing - 1] = 1; }
			
			if (rawTilt > 45.0) {
				headingBins[bearing] = 2;
				headingBins[bearing + 1] = 2;
				headingBins[bearing - 1] = 2; }
			
			headingListener.onHeadingSample((float) rawHeading, (float) rawTilt, 
					Arrays.asList(headingBins), accuracy); }
		
		// The calibration state changes below happen only when accuracy has changed since the last
		// call.
		if (accuracy == lastAccuracy) return;
		lastAccuracy = accuracy;
		
		// Accuracy 2 or higher ends calibration and resets heading fusion; lower accuracy starts
		// it with an empty histogram.
		if (calibrating && accuracy >= 2) {
			calibrating = false;
			headingFusion.reset();
			headingListener.onCalibrated(); }
		
		if (accuracy < 2 && !calibrating) {
			calibrating = true;
			headingBins = new Integer[360];
			for (int i = 0; i < 360; i++) headingBins[i] = 0;
			headingListener.onCalibrationStart(accuracy); } }
	
	void forwardBleScan(List<SmoothedSample> scanResult) {
		this.onBleScan(scanResult);
	}
	
	void feedAccelerometer(float ax, float ay, float az) {
		traceTracker.accumulateAcceleration(ax, ay, az);
	}
	
	/**
	 * True only when every bit in the argument is set. For example, with mode 6, hasMode(2) and
	 * hasMode(4) are true, hasMode(6) is true, and hasMode(8) is false.
	 */
	public boolean hasMode(int bit) {
		return (mode & bit) == bit;
	}
	
	/**
	 * Builds the multi-line text that onSensorChanged shows in debugView, one "label:value" pair
	 * per line from the heading, trace and Wi-Fi trackers.
	 */
	private String buildDebugInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("compassDegree:").append(Math.round(headingFusion.filter.rawDegrees)).append("\r\n");
		sb.append("CalCompassDegree:").append(Math.round(headingFusion.filter.bearing)).append("\r\n");
		sb.append("complementaryDegree:").append(Math.round(headingFusion.filter.rawBearing)).append("\r\n");
		sb.append("gyroDegree:").append(Math.round(headingFusion.filter.smoothedHeading)).append("\r\n");
		sb.append("MagCalAngle:").append(Math.round(headingFusion.biasA)).append("\r\n");
		sb.append("TraceAngle:").append(Math.round(traceTracker.heading)).append("\r\n");
		sb.append("TriLaterationWiFiDegree:").append(Math.round(headingFusion.bearingTarget)).append("\r\n");
		sb.append("gyroOmaga:").append(Math.round(headingFusion.filter.filteredAccel)).append("\r\n");
		sb.append("MagOmaga:").append(Math.round(headingFusion.filter.smoothedRate)).append("\r\n");
		sb.append("OmagaDifference:").append(Math.round(headingFusion.filter.rateDifference)).append("\r\n");
		sb.append("TotalMag(15~85):").append(headingFusion.filter.magneticMagnitude).append("\r\n");
		sb.append("InclinationAngle(5~65):").append(headingFusion.filter.offsetDegrees).append("\r\n");
		
		if (headingFusion.filter.stable)
			sb.append("InterferenceBoolean:").append("True").append("\r\n");
		else sb.append("InterferenceBoolean:").append("False").append("\r\n");
		
		if (headingFusion.adjusting) sb.append("out of phase cheek:").append("True").append("\r\n");
		else sb.append("out of phase cheek:").append("False").append("\r\n");
		
		if (floorTracker.locked) sb.append("enableTriLocation:").append("True").append("\r\n");
		else sb.append("enableTriLocation:").append("False").append("\r\n");
		
		sb.append("DifferentAngle:").append(Math.round(headingFusion.pendingSample)).append("\r\n");
		
		if (headingFusion.searching) sb.append("NowUse:").append("Complementary").append("\r\n");
		else sb.append("NowUse:").append("Gyro").append("\r\n");
		
		sb.append("CheckBoundary:").append(Math.round(headingFusion.alignmentWindow)).append("\r\n");
		sb.append("TimeDifference:").append(Math.round(headingFusion.lastUpdate - headingFusion.startTime)).append("\r\n");
		sb.append("GyroCalCount:").append(headingFusion.fixCount).append("\r\n");
		sb.append("WiFicount:").append(wifiTracker.getScanCount()).append("\r\n");
		sb.append("ObserveRadius:").append(wifiTracker.getObserveRadius()).append("\r\n");
		sb.append("DispersionCoff:").append(wifiTracker.getDispersionCoefficient()).append("\r\n");
		sb.append("Covariance:").append(motionTracker.getAccuracy()).append("\r\n");
		
		if (errorEstimate != null) sb.append("ErrorDistance:").append(errorEstimate.errorDistance).append("\r\n");
		sb.append("mSSP_Output:").append(traceTracker.takeStepLength()).append("\r\n");
		
		if (wifiTracker.clusterSearch != null) {
			sb.append("Cluster_Eps:");
			wifiTracker.clusterSearch.start();
			throw new NullPointerException(); }
		
		return sb.toString(); }
	
	/**
	 * Keeps one rounded smoothed value per address; if an address repeats, the later sample wins,
	 * and an empty or null scan clears the baseline.
	 */
	private void saveWifiLevels(List<SmoothedSample> scanResult) {
		if (scanResult == null || scanResult.size() == 0) {
			lastWifiLevels = null;
			return; }
		lastWifiLevels = new HashMap<Long, Integer>();
		
		for (SmoothedSample rssi : scanResult) 
			lastWifiLevels.put(rssi.building.address, (int)rssi.getSmoothed()); 
		}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Once stopped is set, all sensor input is ignored, including buffering.
		if (this.stopped) return;
		
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Values are cloned because the platform may reuse the event's array after the
			// callback returns.
			accelValues = event.values.clone();
			hasAccel = true;
			feedAccelerometer(
				event.values[0],
				event.values[1],
				event.values[2]); }
		
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE
				|| event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
			gyroValues = event.values.clone();
			hasGyro = true; }
		
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magValues = event.values.clone();
			accuracy = event.accuracy;
			hasMag = true; }
		
		// Fusion runs only after a fresh accelerometer and magnetometer reading, plus a gyroscope
		// reading on devices that have one, have all arrived since the last fusion.
		if (hasAccel && hasMag && (!hasGyroscope || hasGyro)) {
			// The arrival flags stay set during warmup, so each following event counts another
			// complete set until the threshold is passed.
			if (sensorWarmupCount <= sensorWarmupThreshold) {
				sensorWarmupCount += 1;
				return; }
			
			// Devices without a gyroscope feed zero rates into the filter.
			if (!hasGyroscope) gyroValues = new float[3];
			
			// getRotationMatrix fails, for example in free fall, in which case the flags stay set
			// and the next event retries with the newest values.
			if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magValues)) {
				SensorManager.getOrientation(rotationMatrix, orientationAngles);
				
				headingFusion.filter.setSensors(accelValues, magValues, gyroValues, orientationAngles[0]);
				headingFusion.filter.updateFilter();
				headingFusion.filter.updateBearing();
				
				headingFusion.filter.tilt = (float) Math.toDegrees(SensorManager.getInclination(inclinationMatrix));
				// Inclination is smoothed with a 2% weight per sample and shown in debug output.
				headingFusion.filter.offsetDegrees = (float) (headingFusion.filter.offsetDegrees * 0.98 + headingFusion.filter.tilt * 0.02);
				
				// computed but not used
				float projectedField =
						(inclinationMatrix[3] * rotationMatrix[0] + inclinationMatrix[4] * rotationMatrix[3] + inclinationMatrix[5] * rotationMatrix[6]) * magValues[0]
						+ (inclinationMatrix[3] * rotationMatrix[1] + inclinationMatrix[4] * rotationMatrix[4] + inclinationMatrix[5] * rotationMatrix[7]) * magValues[1]
						+ (inclinationMatrix[3] * rotationMatrix[2] + inclinationMatrix[4] * rotationMatrix[5] + inclinationMatrix[5] * rotationMatrix[8]) * magValues[2];
				
				headingFusion.updateHeading(interferenceDetected); 
				
				// The fused heading is copied into both speedX and speedZ, which getFilteredX and
				// getHeadingVariance return.
				this.setFilteredX((float) headingFusion.heading);
				this.setHeadingVariance((float) headingFusion.heading);
				
				String debugText = this.buildDebugInfo();
				debugFrameCount += 1;
				// The debug text is built for every fused sample, but the view is updated only
				// every sixth one.
				if (debugView != null && debugFrameCount > 5) {
					debugFrameCount = 0;
					debugView.setText(debugText); }
				
				// Clearing the flags makes the next fusion wait for a fresh set of sensor
				// readings.
				hasAccel = false;
				hasMag = false;
				hasGyro = false; } }
	}
	
	/**
	 * Flat-earth bearing in degrees from point 1 to point 2, with the x difference scaled by the
	 * cosine of y2. It is 0 along +y and 90 along +x, so (0,0) to (1,0) gives atan2(1, 0) = 90.
	 */
	static double bearingDegrees(double x1, double y1, double x2, double y2) {
		return Math.toDegrees(Math.atan2(Math.cos(Math.toRadians(y2)) * (x2 - x1), y2 - y1)); }
	
	/**
	 * Geodesic distance in metres on the WGS-84 ellipsoid by Vincenty's inverse method, with x
	 * taken as longitude and y as latitude in degrees. Identical points give sinSigma 0 and a
	 * distance of 0.
	 */
	static float distance(double x1, double y1, double x2, double y2) {
		double a = 6378137.0;
		double b = 6356752.3142;
		double f = (a - b) / a;
		double aSqMinusBSqOverBSq = (a * a - b * b) / (b * b);
		double toRad = Math.PI / 180.0;
		double L = x2 * toRad - x1 * toRad;
		double U1 = Math.atan((1.0 - f) * Math.tan(y1 * toRad));
		double U2 = Math.atan((1.0 - f) * Math.tan(y2 * toRad));
		double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
		double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);
		double cosSqAlpha, sinSigma, cosSigma, cos2SigmaM;
		
		double uSq;
		double l = L, lPrime;
		double A = 0.0, sigma = 0.0, deltaSigma = 0.0;
		// The longitude on the auxiliary sphere is refined at most 20 times; nearly antipodal
		// points may not converge and then use the last pass.
		for (int c = 0; c < 20; c++) {
			double sinl = Math.sin(l);
			double cosl = Math.cos(l);
			sinSigma = Math.sqrt((cosU2 * sinl) * (cosU2 * sinl) + 
								 (cosU1 * sinU2 - sinU1 * cosU2 * cosl) *
								 (cosU1 * sinU2 - sinU1 * cosU2 * cosl));
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosl;
			sigma = Math.atan2(sinSigma, cosSigma);
			
			double sinAlpha;
			if (sinSigma == 0.0) sinAlpha = 0;
			else sinAlpha = cosU1 * cosU2 * sinl / sinSigma;
			
			cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
			if (cosSqAlpha == 0.0) cos2SigmaM = 0.0;
			else cos2SigmaM = cosSigma - 2.0 * sinU1 * sinU2 / cosSqAlpha;
			
			uSq = cosSqAlpha * aSqMinusBSqOverBSq;
			A = 1.0 + uSq / 16384.0 * (4096.0 + uSq * (-768.0 + uSq * (320.0 - 175.0 * uSq)));
			double B = uSq / 1024.0 * (256.0 + uSq * (-128.0 + uSq * (74.0 - 47.0 * uSq)));
			double C = f / 16.0 * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha));
			deltaSigma = B * sinSigma * (cos2SigmaM + B / 4.0 
												* ( cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)
													- (B / 6.0 )  * cos2SigmaM *
													(-3.0 + 4.0 * sinSigma * sinSigma) *
													(-3.0 + 4.0 * cos2SigmaM * cos2SigmaM) ) );
			lPrime = l;
			l = L + (1 - C) * f * sinAlpha *
					(sigma + C * sinSigma * (cos2SigmaM + C * cosSigma
							* (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)));
			
			// With equal longitudes, l stays 0 and the ratio is NaN, so the loop runs all 20
			// passes; sigma still gives the distance along the meridian.
			if (Math.abs( (l - lPrime) / l) < 1E-12) break; }
		return (float) (b * A * (sigma - deltaSigma)); }
	
	/**
	 * Returns to the default floor of the current manager, adopting its scale and map orientation,
	 * and resets heading fusion.
	 */
	public void restoreState() {
		this.currentFloor = this.floorManager.defaultFloor;
		TreeSet<Object> apMap = this.currentFloor.sortedObjects;
		List<Object> apNameList = this.currentFloor.objectList;
		List<AddressCodec> wifiAps = this.currentFloor.wifiAps;
		List<Beacon> btAps = this.currentFloor.btAps;
		List<Area> gridSequence = this.currentFloor.features;
		TreeSet<Object> nodeMap = this.currentFloor.sortedNodes;
		List<LocationPoint> nodeList = this.currentFloor.nodes;
		this.scale = this.currentFloor.mapScale;
		this.initialHeading = this.currentFloor.mapOrientation;
		File jpegImage = this.currentFloor.jpgMapFile;
		File mapFile = this.currentFloor.vectorMapFile;
		
		headingFusion.reset(); }
	
	public double getScale() {
		return this.scale;
	}
	
	void setMode(int mode2) {
		this.mode = mode2;
	}
	
	void setFilteredX(float value) {
		motionTracker.speedX = value;
	}
	
	/**
	 * Replaces the floor manager and clears cached floor results before reading, so a failed load
	 * leaves an empty manager rather than the previous building. It returns false when the folder,
	 * the file or the building attributes are unusable.
	 */
	public boolean loadBuildingIndex(File indexFolder) throws IOException, XmlPullParserException {
		floorManager = new FloorManager("0", "Initialize");
		floorManager.dir = indexFolder;
		locationResult = null;
		wifiResult = null;
		// Returning from inside the try below still closes the stream in the finally block.
		if (!(indexFolder.isDirectory() && indexFolder.canRead())) return false;
		File indexFile = new File(indexFolder, "index.xml");
		if (!indexFile.exists()) return false;
		
		FileInputStream fis = new FileInputStream(indexFile);
		try {
		InputStreamReader reader = new InputStreamReader(fis);
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(reader);
		xml.nextTag();
		xml.require(XmlPullParser.START_TAG, "", "sailsbuilding");

		while (xml.next() != XmlPullParser.END_TAG) {
			if (xml.getEventType() != XmlPullParser.START_TAG) continue;
			String name = xml.getName();
			
			if ("building".equals(name)) {
				String bId = "0";
				String bKey = null;
				for (int i = 0; i < xml.getAttributeCount(); i++) {
					if ("id".equals(xml.getAttributeName(i))) bId = xml.getAttributeValue(i); 
					else if ("name".equals(xml.getAttributeName(i))) bKey = xml.getAttributeValue(i); }
				
				// A building needs both a non-"0" id and a name; otherwise loading stops with
				// false.
				if ("0".equals(bId) || bKey == null) return false;
				floorManager.name = bId;
				floorManager.key = bKey; }
			
			else if ("read".equals(name)) {
				if (floorManager == null) throw new IOException();
				String readPath = null;
				String readType = null;
				
				for (int i = 0; i < xml.getAttributeCount(); i++) {
					if ("filepath".equals(xml.getAttributeName(i))) readPath = xml.getAttributeValue(i);
					else if ("type".equals(xml.getAttributeName(i))) readType = xml.getAttributeValue(i); }
				
				// Only read elements whose type is floorlist load the floors from the folder.
				if ("floorlist".equals(readType)) floorManager.loadFloors(indexFolder);
				// nextTag consumes the read element's end tag, so the outer loop continues with
				// the next sibling; this assumes the element has no children.
				xml.nextTag(); }
			else skipElement(xml); }
		return true; }
		finally { fis.close(); } }
	
	/**
	 * Skips the current element and everything inside it by counting nesting depth until its
	 * matching end tag. The parser must be on a start tag.
	 */
	private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG: depth -= 1; break;
				case XmlPullParser.START_TAG: depth += 1; break; } } }
	
	/**
	 * Adds beacons from beaconlist.xml to the existing floor manager rather than a new one, so
	 * loadBuildingIndex must run first. Type 1 goes to trackedBeacons, type 2 to lostBeacons, and
	 * type 3 to both.
	 */
	public boolean loadBeaconList(File indexFolder) throws IOException, XmlPullParserException {
		floorManager.dir = indexFolder;
		locationResult = null;
		wifiResult = null;
		databaseLoaded = false;
		uuidSet.clear();
		
		if (!(indexFolder.isDirectory() && indexFolder.canRead()))
			return false;
		File indexFile = new File(indexFolder, "beaconlist.xml");
		if (!indexFile.exists()) return false;
		
		FileInputStream fis = new FileInputStream(indexFile);
		try {
		InputStreamReader reader = new InputStreamReader(fis);
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(reader);
		xml.nextTag();
		xml.require(XmlPullParser.START_TAG, "", "osm");
		
		while (xml.next() != XmlPullParser.END_TAG) {
			if (xml.getEventType() != XmlPullParser.START_TAG) continue;
			String name = xml.getName();
			
			if ("node".equals(name)) {
				Beacon point = this.floorManager.parseBeacon(xml);
				if (point != null) {
					if (point.beaconType == 1 || point.beaconType == 3) 
						this.floorManager.trackedBeacons.add(point);
					if (point.beaconType == 2 || point.beaconType == 3) 
						this.floorManager.lostBeacons.add(point); } }
			
			else if ("uuids".equals(name)) {
				for (int i = 0; i < xml.getAttributeCount(); i++) {
					if ("uuids".equals(xml.getAttributeName(i))) {
						String uuidStr = xml.getAttributeValue(i);
						String[] uuidList = uuidStr.split(",");
						
						// Any uuids attribute marks the database as loaded, even when its value
						// yields no useful entries.
						this.databaseLoaded = true;
						if (uuidList.length > 0) {
							for (String uuid : uuidList) 
								this.uuidSet.put(uuid, true); } } }
				xml.nextTag(); }
			else skipElement(xml); }
		
		// matchClusters binary-searches lostBeacons by address, so this sort must come before
		// linking and before any BLE scan.
		Collections.sort(floorManager.trackedBeacons, new Beacon.BeaconIdComparator());
		Collections.sort(floorManager.lostBeacons, new Beacon.BeaconAddressComparator());
		linkClusterFingerprints();
		return true; }
		finally { fis.close(); } }
	
	public void setHeadingVariance(float value) {
		motionTracker.speedZ = value;
	}
	
	/**
	 * Receives Wi-Fi scan-complete broadcasts, updates the Wi-Fi floor, and passes the previous
	 * scan on to position fusion.
	 */
	class WifiScanReceiver extends BroadcastReceiver {
		private int scanCount = 0;
		List<List<ScanResult>> pendingScans;
		List<List<ScanResult>> scanBuffer;
		
		/**
		 * Clears buffered scans and Wi-Fi samples, then starts the scan loop immediately.
		 */
		public void reset() {
			this.scanCount = 0;
			this.scanBuffer = new ArrayList<List<ScanResult>>();
			this.pendingScans = new ArrayList<List<ScanResult>>();
			scanScheduler.start(0);
			wifiTracker.clear(); }
		
		public void onReceive(Context context, Intent intent) {
			// Results arriving after stopWifiScan, while the scheduler is inactive, are dropped.
			if (!scanScheduler.active) return;
			List<ScanResult> raw = wifiManager.getScanResults();
			locationResult = updateWifiLocation(raw);
			
			// Each scan is queued and fed on the next broadcast, so motion fusion trails by one
			// scan. The first result only fills the queue; from the second one on, the queued scan
			// is fed and then removed.
			if (this.scanCount >= 1) {
				feedWifiScans(pendingScans);
				pendingScans.remove(0); } 
			else if (this.scanCount >= 1 && this.scanCount < 1) {
				int count = scanBuffer.size();
				List<ScanResult> last = scanBuffer.get(count - 1);
				for (int i = this.scanCount; i < 1; i++) scanBuffer.add(last);
				feedWifiScans(scanBuffer);
				for (int i = this.scanCount; i < 1; i++) scanBuffer.remove(this.scanCount); }
			
			this.pendingScans.add(raw);
			this.scanBuffer.add(raw);
			this.scanCount += 1;
			scanScheduler.scanPending = false;
			// Requests the next scan at once instead of waiting for the 3 s timer.
			if (scanScheduler.active) scanScheduler.scheduleScan(0L); }}
	
	/**
	 * Drives periodic Wi-Fi scans on the creating thread's looper. It holds the manager only
	 * weakly, so pending messages do not keep the manager alive.
	 */
	static class ScanScheduler extends Handler {
		WeakReference<SAILSLocationManager> managerRef;
		boolean active = true;
		boolean scanPending;
		
		ScanScheduler(SAILSLocationManager self) {
			this.managerRef = new WeakReference<SAILSLocationManager>(self); }
		
		public void stop() { this.active = false; }
		
		public void start(int delay) {
			this.active = true;
			this.scheduleScan(delay); }
		
		/**
		 * Removing pending messages first keeps a single scan timer queued, so an immediate
		 * request replaces the 3 s wait.
		 */
		public void scheduleScan(long delay) {
			this.removeMessages(0);
			this.sendMessageDelayed(this.obtainMessage(0), delay); }
		
		/**
		 * This loop keeps rescheduling itself after stop(), because stop() only clears active and
		 * onReceive then ignores results. When the manager is gone, it stops.
		 */
		public void handleMessage(Message msg) {
			if (managerRef.get() == null) return;
			long delay = 100L;
			if (managerRef.get() != null) {
				if (managerRef.get().wifiManager != null) managerRef.get().wifiManager.startScan();
				long now = System.currentTimeMillis();
				// Without a result in between, the next scan is requested 3 s later.
				delay = 3000L; }
			scheduleScan(delay); }}
}
