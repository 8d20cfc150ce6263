/*
 * Loads one floor's map data from its folder. Construction calls loadIndex. loadIndex reads the
 * Wi-Fi and Bluetooth AP lists into sorted lists and scan filters, then uses index.xml, or a lone
 * map.xml, to find the map and fingerprint files. It then calls loadLegacyFiles, which runs
 * path.xml, region.xml and boundary.xml through the shared parseOsm, filling nodes, typed area
 * lists and segments, and links nodes to the areas that contain them. loadAsync later parses the
 * fingerprint files on a thread pool, and counters guarded by this object's monitor decide when
 * loaded flips and the Handler is told. Parsing relies on the shared vertices scratch list, so an
 * OSM node must come before any way that refers to it.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Floors order by floorLevel through the raw Comparable interface, so compareTo casts its argument
 * to FloorMap.
 */
class FloorMap implements Comparable {
	 /**
	  * The instance initializer runs before this body, so every list loadIndex fills already
	  * exists. Any exception from loadIndex is logged and swallowed, leaving whatever was parsed
	  * before the failure; if fingerprintFile is still null, loadAsync later returns false.
	  */
	 FloorMap(FloorManager aFloorManager, String mapName, String fileName,
			String label, int level) {

		this.folder = fileName;
		this.label = label;
		this.floorLevel = level;
		this.parent = aFloorManager;

		try {
			this.loadIndex();
		} catch (Exception ignore) {
			Log.e("xml", "map database:" + this.folder + " read error");
			ignore.printStackTrace();
		}
	}

	List<AddressCodec> wifiAps;
	List<Beacon> btAps;
	/**
	 * Holds one list per "way" element of each fingerprint file; worker threads in loadAsync add
	 * to it concurrently, hence the synchronized wrapper.
	 */
	List<List<PositionEstimator>> fingerprints;
	/**
	 * Counts fingerprint files queued by loadAsync; finished counts those whose worker has ended.
	 * Both are read and written only under this object's monitor.
	 */
	private int pending = 0;
	private int finished = 0;
	List<String> types;
	List<Area> features;
	List<Area> zones;
	List<Area> buildings;
	List<Area> facilities;
	List<Area> stores;
	List<Area> transfers;
	List<Area> gateways;
	/**
	 * Keyed by the area's altName, taken from the "uuid" tag; a later area with the same value
	 * replaces the earlier one.
	 */
	HashMap<String, Area> featuresByUuid;
	TreeSet<Object> sortedObjects;
	TreeSet<Object> sortedEdges;
	TreeSet<Object> sortedNodes;
	private File floorDir;
	private FloorManager parent;
	private boolean loaded = false;
	ScanFilter wifiIndex = null;
	SampleFilter btIndex = null;
	List<Object> objectList;
	List<LocationPoint> nodes;
	/**
	 * Relative name of the fingerprint file; it stays null until loadIndex picks one, and
	 * loadAsync refuses to run while it is null.
	 */
	private String fingerprintFile = null;
	/**
	 * One list per path way, holding the resolved points in the order of their nd references.
	 */
	List<List<GeoPoint>> pathPoints;
	/**
	 * Created only when a boundary file is parsed (mode 3); it stays null otherwise.
	 */
	List<SAILS.BoundingBox2> segments = null;
	/**
	 * Defaults to 1.0; a "scale" way in parseWay or a map_scale parameter in index.xml overwrites
	 * it.
	 */
	double mapScale;
	float mapOrientation;
	String label;
	String folder;
	int floorLevel;

	File vectorMapFile;
	File jpgMapFile;

	{
		// Fresh lists here let parsers append without null checks; fingerprints is wrapped because
		// several threads add to it.
		wifiAps = new ArrayList<>();
		btAps = new ArrayList<>();
		fingerprints = Collections
				.synchronizedList(new ArrayList<List<PositionEstimator>>());
		types = new ArrayList<>();
		features = new ArrayList<>();
		zones = new ArrayList<>();
		buildings = new ArrayList<>();
		facilities = new ArrayList<>();
		stores = new ArrayList<>();
		transfers = new ArrayList<>();
		gateways = new ArrayList<>();
		featuresByUuid = new HashMap<>();
		sortedObjects = null;
		sortedEdges = null;
		sortedNodes = null;
		objectList = new ArrayList<>();
		nodes = new ArrayList<>();
		pathPoints = new ArrayList<>();
		mapScale = 1.0;
		mapOrientation = 0;
		vectorMapFile = null;
		jpgMapFile = null;
		vertices = null;
	}

	/**
	 * Repeats the readability check from loadIndex and quietly returns for a folder that is
	 * missing or unreadable. Each of the three files is optional. A FileNotFoundException while
	 * opening one propagates, but parse errors are caught inside the parse methods, so partial
	 * results remain. The lists are appended to, not cleared, so calling this twice duplicates
	 * nodes and features.
	 */
	void loadLegacyFiles() throws FileNotFoundException {
		this.floorDir = new File(getParent().dir, this.folder);
		if (!this.floorDir.isDirectory() || !this.floorDir.canRead()) {
			return;
		}
		File pathFile = null;
		File regionFile = null;
		File boundaryFile = null;

		// path.xml comes first because it supplies the nodes that assignNodesToFeatures needs.
		pathFile = new File(this.floorDir, "path.xml");
		if (pathFile.exists()) {
			FileInputStream inputStream = new FileInputStream(pathFile);
			InputStreamReader reader = new InputStreamReader(inputStream);
			try {
				parsePathXml(reader);
			} finally {
				closeQuietly(reader);
			}
		}

		// region.xml supplies the areas in features; parseRegion drops the vertex scratch list
		// afterwards.
		regionFile = new File(this.floorDir, "region.xml");
		if (regionFile.exists()) {
			FileInputStream inputStream = new FileInputStream(regionFile);
			InputStreamReader reader = new InputStreamReader(inputStream);
			try {
				parseRegion(reader);
			} finally {
				closeQuietly(reader);
			}
		}

		boundaryFile = new File(this.floorDir, "boundary.xml");
		if (boundaryFile.exists()) {
			FileInputStream inputStream = new FileInputStream(boundaryFile);
			InputStreamReader reader = new InputStreamReader(inputStream);
			try {
				parseBoundary(reader);
			} finally {
				closeQuietly(reader);
			}
		}

		// Runs last, once both nodes and features are loaded.
		assignNodesToFeatures();
	}

	/**
	 * Compares every area with every node. Each node inside an area joins that area's links, which
	 * are created lazily. node.area is overwritten by each later enclosing area of a non-excluded
	 * type, so the last such area in features order wins. For example, a node inside a building
	 * listed before a store ends with node.area set to the store.
	 */
	private void assignNodesToFeatures() {
		for (Area area : this.features) {
			for (LocationPoint node : this.nodes) {
				if (area.contains(node.getLongitude(), node.getLatitude())) {
					if (area.links == null) {
						area.links = new ArrayList<>();
					}

					area.links.add(node);

					// open or enclosing area types do not become the node's own area
					if (area.alias != null && ("boundary".equals(area.alias)
							|| "freedom".equals(area.alias)
							|| "lock".equals(area.alias)
							|| "plaza".equals(area.alias)
							|| "parking".equals(area.alias))) {
						continue;
					}
					node.area = area;
				}

			}
		}
	}

	/**
	 * Returns false when the folder is missing or unreadable, or when neither index.xml nor
	 * map.xml exists. The AP lists are read before that second check, and both filters are built
	 * even when their lists are empty. An XML or number error propagates to the constructor.
	 */
	boolean loadIndex() throws IOException, XmlPullParserException {
		FileInputStream inputStream = null;
		InputStreamReader reader = null;
		this.floorDir = new File(getParent().dir, this.folder);
		if (!this.floorDir.isDirectory() || !this.floorDir.canRead()) {
			return false;
		}

		File apListFile = null;
		// aplist.xml is optional; without it, wifiAps keeps its empty initial list and the filter
		// gets no rules.
		if ((apListFile = new File(this.floorDir, "aplist.xml")).exists()) {
			inputStream = new FileInputStream(apListFile);
			reader = new InputStreamReader(inputStream);
			try {
				parseWifiApList(reader);
			} finally {
				reader.close();
			}
		}
		// Each known AP adds one rule keyed by its mac and ssid.
		this.wifiIndex = new ScanFilter();
		for (AddressCodec ap : this.wifiAps) {
			this.wifiIndex.addRule(ap.mac, ap.ssid, null, 1);
		}

		// btaplist.xml is optional in the same way; reusing apListFile only saves a variable.
		if ((apListFile = new File(this.floorDir, "btaplist.xml")).exists()) {
			inputStream = new FileInputStream(apListFile);
			reader = new InputStreamReader(inputStream);
			try {
				parseBtApList(reader);
			} finally {
				reader.close();
			}
		}

		this.btIndex = new SampleFilter();
		for (Beacon beaconAp : this.btAps) {
			this.btIndex.addRule(beaconAp.address, null, 1);
		}

		File mapXmlFile = null;
		// index.xml takes precedence; map.xml is consulted only when index.xml is absent.
		File indexXmlFile = new File(this.floorDir, "index.xml");
		if (!indexXmlFile.exists()) {
			mapXmlFile = new File(this.floorDir, "map.xml");
			if (!mapXmlFile.exists()) {
				return false;
			} else {
				this.vectorMapFile = new File(this.floorDir, "map.xml");
				// Without an index, the fingerprint name defaults to rss.xml, and loadAsync
				// matches files against "rss".
				this.fingerprintFile = "rss.xml";
				loadLegacyFiles();
				return true;
			}
		} else {

			inputStream = new FileInputStream(indexXmlFile);
			reader = new InputStreamReader(inputStream);
			try {

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);
			parser.nextTag();
			// A root other than sailsfloor makes require throw XmlPullParserException, which ends
			// up logged by the constructor.
			parser.require(XmlPullParser.START_TAG, "", "sailsfloor");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();

				switch (name) {
				case "floor": {
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						String name2 = parser.getName();
						// A read element lacking a filepath attribute leaves filePath null, which
						// makes the File constructor below throw NullPointerException.
						if ("read".equals(name2)) {
							String filePath = null;
							String type = null;
							for (int i = 0; i < parser.getAttributeCount(); ++i) {
								if ("filepath".equals(parser.getAttributeName(i))) {
									filePath = parser.getAttributeValue(i);
								} else {
									if ("type".equals(parser.getAttributeName(i))) {
										type = parser.getAttributeValue(i);
									}
								}
							}
							File file = new File(this.floorDir, filePath);
							// Unrecognised types are ignored; the fingerprint list keeps the
							// relative path string rather than a File.
							if ("vectormap".equals(type)) {
								this.vectorMapFile = file;
							} else if ("jpgmap".equals(type)) {
								this.jpgMapFile = file;
							} else if ("fingerprintlist".equals(type)) {
								this.fingerprintFile = filePath;
							}
						} else if ("parameter".equals(name2)) {
							// Only the first attribute is examined. For example, map_scale="2.5"
							// sets mapScale to 2.5, and a value that is not a number throws
							// NumberFormatException out of loadIndex.
							if (parser.getAttributeCount() != 0) {

								if ("map_orientation".equals(parser
										.getAttributeName(0))) {
									mapOrientation = Float.parseFloat(parser
											.getAttributeValue(0));
								} else if ("map_scale".equals(parser
										.getAttributeName(0))) {
									mapScale = Double.parseDouble(parser
											.getAttributeValue(0));
								} else if ("map_level".equals(parser
										.getAttributeName(0))) {
									Integer
											.parseInt((parser
													.getAttributeValue(0)));
								} else if ("map_center_lon".equals(parser
										.getAttributeName(0))
										|| "map_center_lat".equals(parser
												.getAttributeName(0))) {
									Double.parseDouble(parser
											.getAttributeValue(0));
								} else if ("map_rotation".equals(parser
										.getAttributeName(0))) {
									Float.parseFloat(parser.getAttributeValue(0));
								}
							}
						} else {
							// skipElement already ends on this element's end tag, so continue
							// avoids the nextTag below.
							skipElement(parser);
							continue;
						}

						// Assumes read and parameter elements have no children; nextTag moves onto
						// their end tag so the loop's next() reaches the following sibling.
						parser.nextTag();
					}
					break;
				}
				default:
					skipElement(parser);
					break;
				}
			}
			} finally {
				reader.close();
			}
			// Legacy files load only after the index reader is closed, and this path always
			// returns true.
			loadLegacyFiles();
			return true;
		}
	}

	synchronized void markFinished() {
		this.finished += 1;
	}

	synchronized void addPending() {
		this.pending += 1;
	}

	synchronized int getPending() {
		return this.pending;
	}

	/**
	 * True whenever the two counts match, including 0 and 0 before any load has started.
	 */
	public synchronized boolean isAllFinished() {
		return this.finished == this.pending;
	}

	FloorManager getParent() {
		return this.parent;
	}

	public synchronized boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * Linear search that returns the first node with this id, or null when none matches; later
	 * nodes with the same id are never found.
	 */
	private LocationPoint findNode(int pointId) {
		if (this.nodes == null) {
			return null;
		}
		LocationPoint result = null;
		for (Iterator<LocationPoint> iterator = this.nodes
				.iterator(); iterator.hasNext();) {
			LocationPoint point = (LocationPoint) iterator.next();
			if (point.id != pointId) {
				continue;
			}
			result = point;
			break;
		}
		return result;
	}

	/**
	 * Called by the last worker so that getPending returns 0 once loading has completed.
	 */
	synchronized void reset() {
		this.pending = 0;
		this.finished = 0;
	}

	/**
	 * Returns true and reports at once when the floor is already loaded, a load is in progress
	 * (pending is non-zero), or the folder is "-20". Returns false without reporting when no
	 * fingerprint file is known. Every file whose name contains the base name and "xml" is parsed
	 * on its own worker. For example, "rss.xml" gives base "rss", so rss.xml and rss_2.xml both
	 * load. The Handler receives one empty Message when all workers have ended.
	 */
	public synchronized boolean loadAsync(final Handler reportFinish)
			throws FileNotFoundException {
		if (isLoaded() || getPending() != 0 || "-20".equals(this.folder)) {
			if (reportFinish != null) {
				reportFinish.sendMessage(new Message());
			}
			return true;
		}
		if (this.fingerprintFile == null) {
			return false;
		}
		String baseName = FloorMap.stripExtension(this.fingerprintFile);
		// The first pass only counts matching files; finishing all addPending calls before any
		// task starts keeps an early worker from seeing finished equal pending.
		File[] floorFiles = this.floorDir.listFiles();
		File[] countedFiles = floorFiles;
		int j = countedFiles.length;
		for (int i = 0; i < j; i++) {
			File fingerFile = countedFiles[i];
			if (fingerFile.getName().contains(baseName)
					&& fingerFile.getName().contains("xml")) {
				addPending();
			}
		}
		final ExecutorService exec = Executors.newFixedThreadPool(10);
		// Each load starts a new list, so fingerprints from an earlier load are not kept.
		this.fingerprints = Collections
				.synchronizedList(new ArrayList<List<PositionEstimator>>());
		boolean hasFinger = false;
		File[] floorFiles2 = this.floorDir.listFiles();
		File[] loadedFiles = floorFiles2;
		int k = loadedFiles.length;
		for (int i = 0; i < k; i++) {
			File fingerFile = loadedFiles[i];
			if (!fingerFile.getName().contains(baseName)
					|| !fingerFile.getName().contains("xml")) {
				continue;
			}
			hasFinger = true;

			FileInputStream inputStream;
			// On an open failure the pool is shut down before rethrowing; tasks already submitted
			// still run to completion.
			try {
				inputStream = new FileInputStream(fingerFile);
			} catch (FileNotFoundException e) {
				exec.shutdown();
				throw e;
			}
			final InputStreamReader reader = new InputStreamReader(inputStream);

			// The worker counts itself finished whether parsing succeeded or failed; errors are
			// only printed.
			exec.execute(new Runnable() {
				public void run() {
					try {
						FloorMap.this.parseFingerprintFile(reader);
					} catch (Exception ignore) {
						ignore.printStackTrace();
					} finally {
						closeQuietly(reader);
					}

					// Workers lock the map itself, so they cannot finish until loadAsync, a
					// synchronized method, has returned. This keeps the count check and the loaded
					// and reset updates in step.
					synchronized (FloorMap.this) {
					FloorMap.this.markFinished();

					// Only the worker that brings finished up to pending marks the floor loaded,
					// clears the counters, stops the pool and sends the message.
					if (FloorMap.this.isAllFinished()) {
						FloorMap.this.loaded = true;
						FloorMap.this.reset();
						exec.shutdown();
						if (reportFinish != null) {
							reportFinish.sendMessage(new Message());
						}
					}
					}
				}
			});
		}
		// With no matching file, no worker ever reports, so completion is sent here; loaded stays
		// false.
		if ((!hasFinger) && reportFinish != null) {
			reportFinish.sendMessage(new Message());
		}
		return true;
	}

	/**
	 * Returns -1 when this floor's level is lower and 1 otherwise, so equal levels give 1, never
	 * 0.
	 */
	public int compareLevel(FloorMap aMap) {

		return this.floorLevel < aMap.floorLevel ? -1 : 1;
	}

	/**
	 * Collects every area containing the point and sorts the result with Area.OrderComparator; the
	 * list is empty when no area matches.
	 */
	List<Area> featuresAt(double longitude, double latitude) {
		List<Area> result = new ArrayList<>();
		if (this.features == null) {
			return result;
		}
		for (Area area : this.features) {
			if (!area.contains(longitude, latitude)) {
				continue;
			}
			result.add(area);
		}
		Collections.sort(result, new Area.OrderComparator());
		return result;
	}

	@Override
	public int compareTo(Object another) {
		FloorMap map = (FloorMap) another;
		return compareLevel(map);
	}

	private static void closeQuietly(InputStreamReader reader) {
		try {
			reader.close();
		} catch (IOException ignore) {
		}
	}

	/**
	 * Must be called on a START_TAG and returns on its matching END_TAG. For <a><b/></a> the depth
	 * goes 1, 2 at b's start, 1 at b's end, and 0 at a's end.
	 */
	private void skipElement(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG: {
				--depth;
				break;
			}
			case XmlPullParser.START_TAG: {
				++depth;
				break;
			}
			}
		}
	}

	/**
	 * Mode 3 turns nodes into vertices and ways into segments; parse errors are printed and
	 * whatever was built before them is kept.
	 */
	void parseBoundary(InputStreamReader reader) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
			parser.nextTag();
			parseOsm(parser, 3);
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Mode 1 builds the areas. The vertex list is dropped afterwards because it is only needed
	 * while nd references are resolved.
	 */
	void parseRegion(InputStreamReader reader) {

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
			parser.nextTag();
			parseOsm(parser, 1);
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		this.vertices = null;
	}

	/**
	 * Mode 2 appends LocationPoints to nodes and builds pathPoints and the neighbor links between
	 * nodes.
	 */
	void parsePathXml(InputStreamReader reader) {

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
			parser.nextTag();
			parseOsm(parser, 2);
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Pairs an AP with its measured power; ordering puts stronger signals first, so -40 sorts
	 * before -70.
	 */
	class WifiSignal implements Comparable {
		final AddressCodec ap;
		final double power;

		WifiSignal(AddressCodec ap, double power) {
			this.ap = ap;
			this.power = power;
		}

		public int compareBySignal(WifiSignal another) {
			if (this.power > another.power) {
				return -1;
			} else if (this.power == another.power) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public int compareTo(Object another) {
			return compareBySignal((WifiSignal) another);
		}
	}

	/**
	 * The Bluetooth counterpart of WifiSignal, with the same strongest-first ordering.
	 */
	class BtSignal implements Comparable {
		final Beacon ap;
		final double power;

		BtSignal(Beacon ap, double power) {
			this.ap = ap;
			this.power = power;
		}

		public int compareBySignal(BtSignal another) {
			if (this.power > another.power) {
				return -1;
			} else if (this.power == another.power) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public int compareTo(Object another) {
			return compareBySignal((BtSignal) another);
		}
	}

	/**
	 * Replaces wifiAps with the entries of a WiFiAPList document. An ap entry is kept only when it
	 * has a non-zero id and an ssid; a missing maxholdpwd leaves bestScore at Integer.MIN_VALUE.
	 */
	void parseWifiApList(InputStreamReader reader) throws IOException,
			XmlPullParserException {
		this.wifiAps = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "WiFiAPList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if ("ap".equals(name)) {

				String ssid = null;
				long rawMacId = 0;
				int maxHoldPower = Integer.MIN_VALUE;

				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					if ("id".equals(parser.getAttributeName(i))) {
						rawMacId = Long.parseLong(parser.getAttributeValue(i));
					} else if ("ssid".equals(parser.getAttributeName(i))) {
						ssid = parser.getAttributeValue(i);
					} else if ("maxholdpwd".equals(parser.getAttributeName(i))) {
						maxHoldPower = Integer.parseInt(parser
								.getAttributeValue(i));
					}
				}
				if (rawMacId != 0 && ssid != null) {
					AddressCodec ap = new AddressCodec(rawMacId, ssid);
					ap.bestScore = maxHoldPower;
					this.wifiAps.add(ap);
				}
				// Assumes ap elements are empty, so nextTag lands on their end tag.
				parser.nextTag();

			} else {
				skipElement(parser);
			}
		}

		// The natural-order sort is required, because parseFingerprints finds APs with
		// Collections.binarySearch using that same order.
		Collections.sort(this.wifiAps);
	}

	/**
	 * Replaces btAps with the entries of a BTAPList document, using the same acceptance rule as
	 * the Wi-Fi list. Each Beacon points back to this floor.
	 */
	void parseBtApList(InputStreamReader reader) throws IOException,
			XmlPullParserException {
		this.btAps = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "BTAPList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if ("ap".equals(name)) {
				String ssid = null;
				long rawMacId = 0;
				double maxHoldPower = Double.MIN_VALUE;
				String major = null;
				String minor = null;
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					if ("id".equals(parser.getAttributeName(i))) {
						rawMacId = Long.parseLong(parser.getAttributeValue(i));
					} else if ("ssid".equals(parser.getAttributeName(i))) {
						ssid = parser.getAttributeValue(i);
					} else if ("maxholdpwd".equals(parser.getAttributeName(i))) {
						maxHoldPower = Double.parseDouble(parser
								.getAttributeValue(i));
					} else if ("major".equals(parser.getAttributeName(i))) {
						major = parser.getAttributeValue(i);
					} else if ("minor".equals(parser.getAttributeName(i))) {
						minor = parser.getAttributeValue(i);
					}
				}

				if (rawMacId != 0 && ssid != null) {

					Beacon ap = new Beacon();
					ap.address = rawMacId;

					ap.ssid = ssid;
					ap.name = ssid;
					ap.maxHoldPower = maxHoldPower;
					ap.floor = this;
					ap.major = major;
					ap.minor = minor;

					this.btAps.add(ap);
				}

				parser.nextTag();

			} else {
				skipElement(parser);
			}
		}

		// Sorted with BeaconAddressComparator, the same comparator parseFingerprints passes to
		// binarySearch; any other order would break those lookups.
		Collections.sort(this.btAps, new Beacon.BeaconAddressComparator());
	}

	/**
	 * Turns each node element of a fingerprint way into a PositionEstimator. Missing coordinates
	 * default to 0.0, and MAGB="true" marks the point ready. sampleCount doubles as the signal
	 * kind: 0 for WIFI and 1 for BTLE. For any other type it keeps the constructor's value, and
	 * the switches below act only on 0 and 1.
	 */
	private List<PositionEstimator> parseFingerprints(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		List<PositionEstimator> points = new ArrayList<>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if ("node".equals(name)) {
				String type = "";
				double longitude = 0.0;
				double latitude = 0.0;
				boolean ready = false;
				double magX = 0;
				@SuppressWarnings("unused")
				double magY = 0;

				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					if ("type".equals(parser.getAttributeName(i))) {
						type = parser.getAttributeValue(i);
					} else if ("lon".equals(parser.getAttributeName(i))) {
						longitude = Double.parseDouble(parser
								.getAttributeValue(i));
					} else if ("lat".equals(parser.getAttributeName(i))) {
						latitude = Double.parseDouble(parser
								.getAttributeValue(i));
					} else if ("MAGC".equals(parser.getAttributeName(i))) {
						magX = Double.parseDouble(parser.getAttributeValue(i));
					} else if ("MAGD".equals(parser.getAttributeName(i))) {
						magY = Double.parseDouble(parser.getAttributeValue(i));
					} else if ("MAGB".equals(parser.getAttributeName(i))) {
						if ("true".equals(parser.getAttributeValue(i))) {
							ready = true;
						}
					}
				}

				PositionEstimator point = new PositionEstimator(longitude,
						latitude);
				point.signalOffset = magX;
				point.ready = ready;

				if ("WIFI".equals(type)) {
					point.sampleCount = 0;
				} else if ("BTLE".equals(type)) {
					point.sampleCount = 1;
				}
				// The point is added before its children are read; the same object is filled in
				// below.
				points.add(point);

				List<WifiSignal> wifiSignals = new ArrayList<>();
				List<BtSignal> btSignals = new ArrayList<>();

				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					name = parser.getName();

					if ("ap".equals(name)) {
						String ssid = null;
						long rawMacId = 0;
						double pwd = 0;
						for (int i = 0; i < parser.getAttributeCount(); ++i) {
							if ("id".equals(parser.getAttributeName(i))) {
								rawMacId = Long.parseLong(parser
										.getAttributeValue(i));
							} else if ("ssid".equals(parser.getAttributeName(i))) {
								ssid = parser.getAttributeValue(i);
							} else if ("avgPow".equals(parser.getAttributeName(i))) {
								pwd = Double.parseDouble(parser
										.getAttributeValue(i));
							}
						}
						// An AP absent from this floor's list is dropped, so a fingerprint can end
						// up with fewer signals than its file lists.
						if (rawMacId != 0 && ssid != null) {
							int signalType = point.sampleCount;
							switch (signalType) {
							case 0: {
								AddressCodec apId0 = new AddressCodec(rawMacId,
										ssid);
								// A negative result means the AP is not in the sorted list.
								int idxCell = Collections.binarySearch(
										this.wifiAps, apId0);
								if (idxCell >= 0) {
									AddressCodec workCell = this.wifiAps
											.get(idxCell);
									wifiSignals.add(new WifiSignal(workCell,
											pwd));
								}
								break;
							}
							case 1: {
								Beacon apId0 = new Beacon();
								apId0.address = rawMacId;
								apId0.floor = this;
								apId0.ssid = ssid;
								apId0.name = ssid;

								int idx = Collections.binarySearch(btAps, apId0,
										new Beacon.BeaconAddressComparator());
								if (idx >= 0) {
									Beacon bts2 = btAps.get(idx);
									btSignals.add(new BtSignal(bts2, pwd));
								}
								break;
							}
							}
						}
					} else {
						skipElement(parser);
						continue;
					}
					parser.nextTag();
				}

				// After sorting strongest first, the APs and their powers are appended at matching
				// indexes: cellTowers with cellSignals, and wifiScans with wifiSignals.
				int pointType = point.sampleCount;

				switch (pointType) {
				case 0: {
					Collections.sort(wifiSignals);
					for (WifiSignal fingerItem : wifiSignals) {
						point.cellTowers.add(fingerItem.ap);
						point.cellSignals.add(fingerItem.power);
					}
					break;
				}
				case 1: {
					Collections.sort(btSignals);
					for (BtSignal fingerItem : btSignals) {
						point.wifiScans.add(fingerItem.ap);
						point.wifiSignals.add(fingerItem.power);
					}
					break;
				}
				}

			} else {
				skipElement(parser);
			}
		}
		return points;
	}

	/**
	 * Scratch vertex list shared by parseOsm and findVertex; each parseOsm call starts it afresh,
	 * and concurrent parses would interfere.
	 */
	private List<SAILS.DeviceModel> vertices = null;

	/**
	 * Nodes become vertices in modes 0, 1 and 3 and LocationPoints in mode 2. Ways become
	 * vertices, areas, paths or segments by mode. Because findVertex only sees vertices read so
	 * far, a way can resolve only nodes that appear earlier in the file. The root element must be
	 * osm.
	 */
	private List<SAILS.DeviceModel> parseOsm(XmlPullParser parser,
			int parsingMode)// 0 => device ways, 1 => region,
							// 2 => path, 3 => boundary
			throws IOException, XmlPullParserException {

		vertices = new ArrayList<>();

		if (parsingMode == 3) {
			this.segments = new ArrayList<>();
		}

		parser.require(XmlPullParser.START_TAG, "", "osm");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String blockName = parser.getName();

			if ("node".equals(blockName)) {
				if ((parsingMode == 0) || (parsingMode == 1)
						|| (parsingMode == 3)) {
					this.vertices.add(parseVertex(parser));
				}
				if (parsingMode == 2) {

					this.nodes.add(parseNode(parser));
				}
			} else if ("way".equals(blockName)) {// parse features

				Area areaWay;
				if (parsingMode == 0) {
					SAILS.DeviceModel deviceWay = parseWay(parser);
					if (deviceWay != null) {
						this.vertices.add(deviceWay);
					}
				} else if (parsingMode == 1) {
					areaWay = parseFeature(parser);
					if (areaWay == null) {
						continue;
					}
					// Zone areas go only to zones and are left out of features and types.
					if ("#ZONE".equals(areaWay.rawName)) {
						this.zones.add(areaWay);
						continue;
					}
					if (areaWay.alias != null) {
						String feature = areaWay.alias;
						// Keeps types sorted and free of duplicates by inserting at the
						// binarySearch insertion point. For example, with [building, store],
						// "facility" returns -2 and is inserted at 1, giving [building, facility,
						// store].
						int idxAlias = Collections.binarySearch(this.types,
								feature);
						if (idxAlias < 0) {
							this.types.add(-(idxAlias) - 1, feature);
						}
						if ("facility".equals(areaWay.alias)) {
							this.facilities.add(areaWay);
						}
						if ("building".equals(areaWay.alias)) {
							this.buildings.add(areaWay);
						}
						if ("store".equals(areaWay.alias)) {
							this.stores.add(areaWay);
						}
						if ("transfer".equals(areaWay.alias)) {
							this.transfers.add(areaWay);
						}
						if ("gateway".equals(areaWay.alias)) {
							this.gateways.add(areaWay);
						}
					}

					// Every non-zone area joins features, whether or not it has a type alias.
					this.features.add(areaWay);
					if (areaWay.altName != null) {
						this.featuresByUuid.put(areaWay.altName, areaWay);
					}
				} else if (parsingMode == 2) {
					parsePath(parser);
				} else if (parsingMode == 3) {
					parseSegments(parser);
				}
			} else {
				skipElement(parser);
			}

		}
		return vertices;
	}

	/**
	 * Missing attributes default to 0; a non-integer id throws NumberFormatException. Child
	 * elements are skipped.
	 */
	private LocationPoint parseNode(XmlPullParser parser) throws IOException,
			XmlPullParserException {

		int id = 0;
		double longitude = 0;
		double latitude = 0;

		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			if ("id".equals(parser.getAttributeName(i))) {
				id = Integer.parseInt(parser.getAttributeValue(i));
			} else if ("lon".equals(parser.getAttributeName(i))) {
				longitude = Double.parseDouble(parser.getAttributeValue(i));
			} else if ("lat".equals(parser.getAttributeName(i))) {
				latitude = Double.parseDouble(parser.getAttributeValue(i));
			}
		}
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			skipElement(parser);
		}

		LocationPoint vertex = new LocationPoint(id, longitude, latitude);
		return vertex;
	}

	/**
	 * Returns the first vertex whose modelId matches, or null when none matches or after
	 * parseRegion has dropped the list.
	 */
	private SAILS.DeviceModel findVertex(int wayId) {
		if (this.vertices == null) {
			return null;
		}
		SAILS.DeviceModel result = null;
		for (Iterator<SAILS.DeviceModel> iterator = this.vertices.iterator(); iterator
				.hasNext();) {
			SAILS.DeviceModel v = (SAILS.DeviceModel) iterator.next();
			if (v.modelId != wayId) {
				continue;
			}
			result = v;
			break;
		}
		return result;
	}

	/**
	 * Tag children carry the key in attribute 0 and the value in attribute 1, found by position
	 * and matched ignoring case. The vertex is built with heading 0.0.
	 */
	private SAILS.DeviceModel parseVertex(XmlPullParser parser)
			throws IOException, XmlPullParserException {

		int id = 0;
		double longitude = 0;
		double latitude = 0;

		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			if ("id".equals(parser.getAttributeName(i))) {
				id = Integer.parseInt(parser.getAttributeValue(i));
			} else if ("lon".equals(parser.getAttributeName(i))) {
				longitude = Double.parseDouble(parser.getAttributeValue(i));
			} else if ("lat".equals(parser.getAttributeName(i))) {
				latitude = Double.parseDouble(parser.getAttributeValue(i));
			}
		}

		double mLevelM = 0.0D;

		String mType = "";
		String myMac = "";

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if ("tag".equals(name)) {
				if ("type".equalsIgnoreCase(parser.getAttributeValue(0))) {
					mType = parser.getAttributeValue(1);
				} else if ("mac_address".equalsIgnoreCase(parser
						.getAttributeValue(0))) {
					myMac = parser.getAttributeValue(1);
				} else if ("height"
						.equalsIgnoreCase(parser.getAttributeValue(0))) {
					mLevelM = Double.parseDouble(parser.getAttributeValue(1));
				}

				// Assumes tag elements are empty.
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}

		SAILS.DeviceModel vertex = new SAILS.DeviceModel(id, mType, longitude,
				latitude, myMac, 0.0, mLevelM);
		return vertex;
	}

	/**
	 * Removes the last extension from the file name but keeps its folder. "rss.xml" has no parent,
	 * so it becomes "rss". Names whose only dot comes first, and paths naming an existing
	 * directory, are returned unchanged.
	 */
	private static String stripExtension(String in) {
		File file = new File(in);
		if (file.isDirectory()) {
			return in;
		}
		String name = file.getName();
		int idx = name.lastIndexOf('.');
		if (idx <= 0) {
			return in;
		}
		return ((new File(file.getParent(), name.substring(0, idx))).getPath());
	}

	/**
	 * Links consecutive resolved nd references into segments: refs 1, 2, 3 give 1→2 and 2→3. If
	 * the first reference is unknown, earlier stays null and the next one becomes the start.
	 */
	private void parseSegments(XmlPullParser parser) throws IOException,
			XmlPullParserException {

		SAILS.DeviceModel earlier = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			if ("nd".equals(name)) {

				for (int i = 0; i < parser.getAttributeCount(); ++i) {

					if ("ref".equals(parser.getAttributeName(i))) {
						if (earlier == null) {
							int p = Integer.parseInt(parser.getAttributeValue(i));
							earlier = this.findVertex(p);
						} else {
							int p = Integer.parseInt(parser.getAttributeValue(i));
							SAILS.DeviceModel mvd = findVertex(p);
							if (mvd == null) {
								// An unknown later reference is skipped and the chain continues
								// from the last vertex found.
								continue;
							}
							SAILS.BoundingBox2 vs = new SAILS.BoundingBox2(earlier.offsetX,
									earlier.offsetY, mvd.offsetX, mvd.offsetY);
							this.segments.add(vs);
							earlier = mvd;
						}
					}
				}
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Each path way adds one list to pathPoints and links consecutive nodes in both directions. An
	 * unknown reference resets earlier to null, so with refs 1, 9 and 2, where 9 is missing, nodes
	 * 1 and 2 are not linked.
	 */
	private void parsePath(XmlPullParser parser) throws IOException,
			XmlPullParserException {

		List<GeoPoint> points = new ArrayList<>();
		LocationPoint earlier = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if ("nd".equals(name)) {

				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					if ("ref".equals(parser.getAttributeName(i))) {
						int p = Integer.parseInt(parser.getAttributeValue(i));
						LocationPoint mvp = findNode(p);
						if (mvp != null) {
							// GeoPoint takes latitude before longitude.
							points.add(new GeoPoint(mvp.getLatitude(), mvp.getLongitude()));
						}
						if (earlier != null && mvp != null) {
							earlier.neighbors.add(mvp);
							mvp.neighbors.add(earlier);
						}
						earlier = mvp;
					}
				}
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}
		this.pathPoints.add(points);
	}

	/**
	 * Builds one area from tag and nd children; tag keys and values are read by position, as in
	 * parseVertex. Resolved nd references become the outline passed to setPoints, and unknown ones
	 * are left out.
	 */
	private Area parseFeature(XmlPullParser parser) throws IOException,
			XmlPullParserException {

		Area area = new Area();
		List<SAILS.RoutePoint> linePoints = new ArrayList<>();
		area.floor = this;

		area.rawName = "";

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if ("tag".equals(name)) {
				if ("label".equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.rawName = parser.getAttributeValue(1);
				} else if ("level".equalsIgnoreCase(parser.getAttributeValue(0))) {
					// Byte.parseByte throws for levels outside -128 to 127.
					area.order = Byte.parseByte(parser.getAttributeValue(1));
				} else if ("errordistance"
						.equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.weight = Double.parseDouble(parser.getAttributeValue(1));
				} else if ("trilateration"
						.equalsIgnoreCase(parser.getAttributeValue(0))) {
					Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if ("url".equalsIgnoreCase(parser.getAttributeValue(0))) {
					parser.getAttributeValue(1);
				} else if ("uuid".equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.altName = parser.getAttributeValue(1);
				} else if ("chinese_t"
						.equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.name = parser.getAttributeValue(1);
				} else if ("chinese_s"
						.equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.code = parser.getAttributeValue(1);
				} else if ("english"
						.equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.shortName = parser.getAttributeValue(1);
				} else if ("japanese"
						.equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.englishName = parser.getAttributeValue(1);
				} else if ("type".equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.alias = parser.getAttributeValue(1);
				} else if ("subtype"
						.equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.number = parser.getAttributeValue(1);
				} else if ("label1"
						.equalsIgnoreCase(parser.getAttributeValue(0))) {
					// label1 replaces rawName while label2 and label3 append in document order;
					// label1="A" then label2="-1" gives "A-1".
					area.rawName = parser.getAttributeValue(1);
				} else if ("label2"
						.equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.rawName += parser.getAttributeValue(1);
				} else if ("label3"
						.equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.rawName += parser.getAttributeValue(1);
				} else if ("self".equalsIgnoreCase(parser.getAttributeValue(0))) {
					area.id = Integer.parseInt(parser.getAttributeValue(1));
				} else if ("goto".equalsIgnoreCase(parser.getAttributeValue(0))) {

					// Whitespace is stripped before splitting, so " 3, 5 " yields 3 and 5. With
					// "3,x,5", 3 is added, the error is printed, and 5 is lost.
					try {
						String ways = parser.getAttributeValue(1);
						ways = ways.replaceAll("\\s", "");
						String[] ids = ways.split(",");
						for (String idStr : ids) {
							area.neighborIds.add(Integer.parseInt(idStr));
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

			} else if ("nd".equals(name)) {
				for (int i = 0; i < parser.getAttributeCount(); ++i) {

					if ("ref".equals(parser.getAttributeName(i))) {
						int p = Integer.parseInt(parser.getAttributeValue(i));
						SAILS.DeviceModel mvd = this.findVertex(p);
						if (mvd != null) {
							linePoints.add(new SAILS.RoutePoint(mvd.offsetX, mvd.offsetY));
						}
					}
				}

			} else {
				skipElement(parser);
				continue;
			}
			// Assumes tag and nd elements are empty.
			parser.nextTag();
		}
		area.setPoints(linePoints);
		return area;
	}

	/**
	 * Reads one mode-0 way. The first two nd elements name endpoints A and B; i counts nd
	 * elements, so one without a ref still uses up a slot. The vertex takes A's position and the
	 * bearing from A to B, with both defaulting to 0 when A is unknown. Tag keys are matched by
	 * position, ignoring case.
	 */
	private SAILS.DeviceModel parseWay(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		double mLevelM = 0.0F;

		double lengthDistance = 0.0D;

		String mType = "";
		String myMac = "";

		SAILS.DeviceModel deviceA = null;
		SAILS.DeviceModel deviceB = null;
		int i = 0;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if ("tag".equals(name)) {
				if ("type".equalsIgnoreCase(parser.getAttributeValue(0))) {
					mType = parser.getAttributeValue(1);
				} else if ("mac_address".equalsIgnoreCase(parser.getAttributeValue(0))) {
					myMac = parser.getAttributeValue(1);
				} else if ("height".equalsIgnoreCase(parser.getAttributeValue(0))) {
					mLevelM = Double.parseDouble(parser.getAttributeValue(1));
				} else if ("length".equalsIgnoreCase(parser.getAttributeValue(0))) {
					lengthDistance = Double.parseDouble(parser.getAttributeValue(1));
				}
			} else if ("nd".equals(name)) {

				for (int i2 = 0; i2 < parser.getAttributeCount(); ++i2) {
					if ("ref".equals(parser.getAttributeName(i2))) {
						if (i == 0) {
							deviceA = this.findVertex(Integer.parseInt(parser.getAttributeValue(i2)));
						}
						if (i == 1) {
							deviceB = this.findVertex(Integer.parseInt(parser.getAttributeValue(i2)));
						}
					}

				}

				i++;
			} else {
				skipElement(parser);
				continue;
			}
			parser.nextTag();
		}

		// a "scale" way only calibrates the map and yields no vertex
		boolean ignoreWay = false;
		double lon = 0;
		double lat = 0;
		double geoHeading = 0;
		if (deviceA != null) {
			lon = deviceA.offsetX;
			lat = deviceA.offsetY;
			if (deviceB != null) {
				// The heading is the bearing from A to B in degrees; it is kept only when both
				// endpoints are known.
				geoHeading = SAILSLocationManager.bearingDegrees(lon, lat, deviceB.offsetX, deviceB.offsetY);
				if ("scale".equalsIgnoreCase(mType)) {
					// For example, a distance of 20 between the endpoints and a length of 10
					// give mapScale 2.0. A scale way with length 0 changes nothing yet is still
					// dropped; one without a second endpoint becomes a vertex.
					if (lengthDistance != 0.0D) {
						double mapLength = SAILSLocationManager.distance(deviceA.offsetX, deviceA.offsetY, deviceB.offsetX, deviceB.offsetY);

						this.mapScale = (mapLength / lengthDistance);
						this.mapOrientation = ((float) geoHeading);
					}
					ignoreWay = true;
				}
			}
		}

		// The returned vertex always has id 0, so findVertex cannot tell such vertices apart by
		// id.
		if (!ignoreWay) {
			SAILS.DeviceModel vertex = new SAILS.DeviceModel(0, mType, lon, lat, myMac,
					geoHeading, mLevelM);

			return vertex;
		}
		return null;
	}

	/**
	 * Runs on a loadAsync worker. The root must be RSSFingerPrintList; each way becomes one
	 * fingerprint list, added under the shared list's lock, and other elements are skipped.
	 */
	private void parseFingerprintFile(InputStreamReader reader)
			throws IOException, XmlPullParserException {

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "RSSFingerPrintList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("way".equals(name)) {
				List<PositionEstimator> afprs = this.parseFingerprints(parser);
				synchronized (this.fingerprints) {
					this.fingerprints.add(afprs);
				}
			} else {
				skipElement(parser);
			}
		}
	}
}
