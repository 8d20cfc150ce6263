/*
 * Loads a site's floors from a floorlist.xml manifest, builds one navigation graph over all of
 * them, and answers route and distance queries on it. loadFloors creates and sorts FloorMap
 * objects and fills floorLabels and routesByName, then buildGraph turns each floor's points into
 * PathNode objects joined by neighbor edges and transfer links. nearestSegment snaps a coordinate
 * onto the closest edge of a floor, and findPathTo and findOutdoorPath let PathPlanner.findRoute
 * set previous links and walk them into RoutePoint lists. pathLength and pathTime sum scaled
 * distances over such lists, and parseBeacon resolves floors against the loaded list, so
 * loadFloors must run first.
 */
package com.fenrovia.engine;

import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.Xml;

import com.fenrovia.engine.PathPlanner.PathNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the floors of one site and the graph built from them; pathNodes and transfers are filled
 * only through loadFloors, so routing calls made before it see empty lists.
 */
class FloorManager
{
	File dir = null;
	/**
	 * Placeholder floor at level 0 whose guid is "0", the same guid loadFloors refuses for real
	 * floors.
	 */
	FloorMap defaultFloor = new FloorMap(this, "0", "initial", "initail", 0);
	List<FloorMap> floors = new ArrayList<FloorMap>();
	/**
	 * Areas whose alias is "transfer", gathered from every floor by buildGraph and searched by id
	 * in findTransferById.
	 */
	List<Area> transfers = new ArrayList<Area>();
	List<AddressCodec> codecs = new ArrayList<AddressCodec>();
	List<Beacon> beacons = new ArrayList<Beacon>();
	List<String> floorLabels = new ArrayList<String>();
	List<Beacon> trackedBeacons = new ArrayList<Beacon>();
	List<Beacon> lostBeacons = new ArrayList<Beacon>();
	LongSparseArray<SparseArray<Double>> p_map = null;
	SparseArray<Double> distances = new SparseArray<Double>();
	long startTime = System.currentTimeMillis();
	/**
	 * Every graph node across all floors; nearestSegment filters it by level and
	 * PathPlanner.findRoute receives the whole list.
	 */
	List<PathNode> pathNodes = new ArrayList<PathNode>();
	private FloorMap currentFloor = null;
	private boolean hasCurrent = false;
	String name;
	String key;
	/**
	 * Start node of the last route planned by findOutdoorPath; a later call with the same start
	 * skips findRoute and reuses the previous links already set on the nodes.
	 */
	PathNode lastNode = null;
	/**
	 * Destination node of the last route planned by findPathTo, used the same way to skip
	 * findRoute.
	 */
	PathNode lastEnd = null;
	/**
	 * Features of every loaded floor, merged from each FloorMap's featuresByUuid; a later floor
	 * overwrites an entry with an equal key.
	 */
	HashMap<String, Area> routesByName = new HashMap<String, Area>();
	
	/**
	 * Puts "+ FLOOR" at index 0 of floorLabels, so the labels loadFloors appends for the sorted
	 * floors begin at index 1.
	 */
	public FloorManager(String name, String key) 
	{
		this.name = name;
		this.key = key;
		floorLabels.add(0, "+ FLOOR");
	}

	/**
	 * Linear search for the first node with this id on the floor of this level, or null. The level
	 * is part of the match because buildGraph keys node ids per floor folder rather than
	 * site-wide.
	 */
	private PathNode findNode(int id, int floor) {
		if (this.pathNodes == null)
			return null;
		PathNode node = null;
		for (PathNode listNode : this.pathNodes)
		{
			if (listNode.id == id && listNode.floor.floorLevel == floor)
			{
				node = listNode;
				break;
			}
		}
		return node;
	}

	/**
	 * Turns a level into a display label: single digits get a leading zero and larger numbers keep
	 * their digits, so -12 gives "B12", -3 gives "B03", 0 gives "Lobby", 7 gives "F07" and 12
	 * gives "F12".
	 */
	public static String floorLabel(int floorNumber)
	{
		String label;
		if (floorNumber <= -10)
			label = "B" + (-floorNumber);
		else if ((floorNumber > -10) && (floorNumber < 0))
			label = "B0" + (-floorNumber);
		else if (floorNumber == 0)
			label = "Lobby";
		else if ((floorNumber < 10) && (floorNumber > 0))
			label = "F0" + floorNumber;
		else if (floorNumber < 10)
			label = null;
		else
		{
			label = "F" + floorNumber;
		}
		return label;
	}

	/**
	 * Consumes the current element and everything inside it. It must be entered on a start tag
	 * (event 2), or it throws IllegalStateException, and it returns with the parser on the
	 * matching end tag.
	 */
	private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		if (parser.getEventType() != 2) {
			throw new IllegalStateException();
		}

		// Depth counts open elements: a start tag (2) adds one and an end tag (3) removes one. For
		// <a><b/></a> entered at a, b raises depth to 2, its end drops it to 1, and a's end
		// reaches 0.
		for (int depth = 1; depth != 0; )
			switch (parser.next()) {
			case 3:
				depth--;
				break;
			case 2:
				depth++;
			}
	}

	/**
	 * Returns the first transfer area with the given id, or null when the list is empty or nothing
	 * matches.
	 */
	private Area findTransferById(int id)
	{
		Area finalArea = null;
		if ((this.transfers != null) && (!this.transfers.isEmpty())) {
			for (Area available : this.transfers) {
				if (available.id != id) continue;
				finalArea = available; break;
			}
		}

		return finalArea;
	}

	/**
	 * Builds the graph in three passes over all floors: collect transfer areas, create one
	 * PathNode per LocationPoint, then add edges. Each pass needs the previous one complete, since
	 * edges look up nodes and areas that may belong to floors visited later.
	 */
	private void buildGraph()
	{
		HashMap<String, PathNode> finalMap = new HashMap<String, PathNode>();

		// Every transfer must be collected before the linking pass, because findTransferById
		// searches only this list.
		for (FloorMap map : this.floors) {
			for (Area findTransfer : map.features) {
				if ((findTransfer.alias == null) || (!"transfer".equals(findTransfer.alias))) continue;
				this.transfers.add(findTransfer);
			}

		}

		for (FloorMap map : this.floors)
			for (LocationPoint currentPoint : map.nodes) {
				PathNode newNode = new PathNode(currentPoint, map);
				this.pathNodes.add(newNode);
				// Nodes are keyed by the floor folder, a colon and the node id, so folder "f1" with
				// id 23 gives "f1:23".
				finalMap.put(new StringBuilder().append(map.folder).append(':').append(newNode.id).toString(), newNode);
			}

		// Edges are added only after every node exists, so a neighbor later in the list, or a
		// point on another floor, already has its PathNode.
		for (FloorMap currentFloor : this.floors)
			for (LocationPoint currentPoint : currentFloor.nodes) {
				PathNode baseNode = finalMap.get(new StringBuilder().append(currentFloor.folder).append(':').append(currentPoint.id).toString());
				for (LocationPoint connected : currentPoint.neighbors) {
					// Neighbors are looked up under this point's own folder, so plain neighbor
					// edges stay on one floor.
					PathNode connectedPath = finalMap.get(new StringBuilder().append(currentFloor.folder).append(':').append(connected.id).toString());
					baseNode.edges.add(connectedPath);
				}

				// Only a point whose area is a transfer with at least one neighbor id goes on to
				// cross-floor linking.
				if ((currentPoint.area == null) || (currentPoint.area.alias == null) || (!"transfer".equals(currentPoint.area.alias)) || (currentPoint.area.neighborIds.isEmpty())) continue;
				// Link the entry points of every connected transfer area back to this node
				for (Integer transferId : currentPoint.area.neighborIds)
				{
					Area foundArea = findTransferById(transferId.intValue());
					if ((foundArea == null) || (foundArea.links == null)) continue;
					for (LocationPoint transferPoint : foundArea.links)
					{
						// The linked point is keyed by foundArea.getFloorId() rather than the
						// current folder, which lets the edge reach a node on another floor when
						// that id matches its folder; keys with no node are skipped.
						PathNode sourceNode = finalMap.get(new StringBuilder().append(foundArea.getFloorId()).append(':').append(transferPoint.id).toString());
						if (sourceNode != null)
						{
							// Only the incoming edge is added here, from the other transfer's
							// point to this node.
							sourceNode.edges.add(baseNode);
						}
					}
				}
			}
	}

	/**
	 * Divides the distance from SAILSLocationManager.distance by the mapScale of the first floor
	 * at this level; points 30 apart on a floor of scale 2.0 give 15.0. With no matching floor the
	 * scale stays 0.0, and the double division yields infinity, or NaN for a zero distance.
	 */
	public double scaledDistance(double x1, double y1, double x2, double y2, int floor)
	{
		double referenceDistance = 0.0D;
		referenceDistance = SAILSLocationManager.distance(x1, y1, x2, y2);

		double referenceScale = 0.0D;
		for (FloorMap floorMap : this.floors)
		{
			if (floorMap.floorLevel == floor)
			{
				referenceScale = floorMap.mapScale;
				break;
			}
		}

		referenceDistance /= referenceScale;
		return referenceDistance;
	}

	/**
	 * Sums scaled distances of consecutive pairs on the same floor; a pair that changes floor adds
	 * nothing, but the walk goes on. next runs one index ahead of rSeg, and the loop stops once
	 * next reaches the last index, so get(next) stays in range. For floors 1, 1, 2, 2 the first
	 * and last pairs count. Lists of fewer than two points give 0.0.
	 */
	double pathLength(List<SAILS.RoutePoint> path)
	{
		double total = 0.0D;
		if (path.size() < 2) {
			return 0.0D;
		}
		int next = 0;
		for (SAILS.RoutePoint rSeg : path)
		{
			next++;
			if (((SAILS.RoutePoint)path.get(next)).floorNumber == rSeg.floorNumber)
			{
				total += scaledDistance(rSeg.longitude, rSeg.latitude, ((SAILS.RoutePoint)path.get(next)).longitude, ((SAILS.RoutePoint)path.get(next)).latitude, rSeg.floorNumber);
			}
			if (next == path.size() - 1) {
				break;
			}
		}
		return total;
	}
	
	/**
	 * Reads one beacon element, starting on its start tag. lat and lon come from its attributes;
	 * each child tag element holds a key in attribute 0 and a value in attribute 1, with keys
	 * matched case-insensitively. Other children are skipped whole. Returns null unless the type
	 * is 1 with a nonzero WiFi id, 2 with a nonzero BLE id, or 3 with both.
	 */
	public Beacon parseBeacon(XmlPullParser parser)
		    throws IOException, XmlPullParserException
		  {
		    Beacon beacon = null;
		    String wiFiPushLink = null;
		    String btlePushLink = null;
		    String spaceName = null;
		    int beaconType = 0;
		    String iBeaconPrefix = null;
		    String iBeaconUus = null;
		    String iBeaconMajor = null;
		    String iBeaconMinor = null;
		    int iBeacon1MTxPow = 0;
		    long BTLEid = 0L;
		    String wiFiMac = null;
		    String wiFiSSID = null;
		    int wiFiPow = 0;
		    String btleMac = null;
		    String btleName = null;
		    int btlePow = 0;
		    double lng = 0.0D;
		    double lat = 0.0D;
		    long WiFiid = 0L;
		    FloorMap floor = null;
		    // Attributes other than lat and lon are ignored; an unparsable number throws
		    // NumberFormatException.
		    for (int i = 0; i < parser.getAttributeCount(); i++) {
		      if ("lat".equals(parser.getAttributeName(i))) {
		        lat = Double.parseDouble(parser.getAttributeValue(i));
		      } else if ("lon".equals(parser.getAttributeName(i))) {
		        lng = Double.parseDouble(parser.getAttributeValue(i));
		      }
		    }
		    // Ends at the first end tag that next() returns. That is the beacon's own end tag
		    // because every child has already been consumed up to its end tag by nextTag or
		    // skipElement.
		    while (parser.next() != 3)
		    {
		      if (parser.getEventType() == 2) {
		        if ("tag".equals(parser.getName())) {
		          // Keys and values are read by attribute position, not by attribute name.
		          if ("BEACON_TYPE".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            beaconType = Integer.parseInt(parser.getAttributeValue(1));
		          }
		          else if ("MAC_WIFI".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            wiFiMac = parser.getAttributeValue(1);
		          }
		          else if ("ID_WIFI".equalsIgnoreCase(parser.getAttributeValue(0)))
		          {
		            WiFiid = Long.parseLong(parser.getAttributeValue(1));
		          }
		          else if ("WIFI_SSID".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            wiFiSSID = parser.getAttributeValue(1);
		          }
		          else if ("POW_WIFI".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            wiFiPow = Integer.parseInt(parser.getAttributeValue(1));
		          }
		          else if ("MAC_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            btleMac = parser.getAttributeValue(1);
		          }
		          else if ("ID_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            BTLEid = Long.parseLong(parser.getAttributeValue(1));
		          }
		          else if ("NAME_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            btleName = parser.getAttributeValue(1);
		          }
		          else if ("POW_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            btlePow = Integer.parseInt(parser.getAttributeValue(1));
		          }
		          else if ("STORE_LINK".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            spaceName = parser.getAttributeValue(1);
		          }
		          else if ("PUSH_LINK".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            wiFiPushLink = parser.getAttributeValue(1);
		          }
		          else if ("PUSH_NAME".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            btlePushLink = parser.getAttributeValue(1);
		          }
		          else if ("IBEACON_PREFIX".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            iBeaconPrefix = parser.getAttributeValue(1);
		          }
		          else if ("IBEACON_UUID".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            iBeaconUus = parser.getAttributeValue(1);
		          }
		          else if ("IBEACON_MAJOR".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            iBeaconMajor = parser.getAttributeValue(1);
		          }
		          else if ("IBEACON_MINOR".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            iBeaconMinor = parser.getAttributeValue(1);
		          }
		          else if ("IBEACON_1MTXPOWER".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            iBeacon1MTxPow = Integer.parseInt(parser.getAttributeValue(1));
		          }
		          else if ("FLOOR".equalsIgnoreCase(parser.getAttributeValue(0))) {
		            // The level is matched against the loaded floors; with no match floor stays
		            // null and is stored on the beacon as null.
		            int floorNumber = Integer.parseInt(parser.getAttributeValue(1));
		            String.valueOf(floorNumber);
		            for (FloorMap paramAttrs : this.floors) {
		              if (paramAttrs.floorLevel == floorNumber) {
		                floor = paramAttrs;
		                break;
		              }
		            }
		          }

		          // Moves to this tag's end tag, so a tag element is expected to hold no text or
		          // children.
		          parser.nextTag();
		        }
		        else {
		          skipElement(parser);
		        }
		      }
		    }

		    // Store, push and iBeacon fields are set before the type check, and they are lost with
		    // the object whenever null is returned.
		    beacon = new Beacon();
		    if (spaceName != null) {
		      beacon.storeLink = spaceName;
		    }if (wiFiPushLink != null) {
		      beacon.pushLink = wiFiPushLink;
		    }
		    if (btlePushLink != null) {
		      beacon.pushName = btlePushLink;
		    }
		    if (iBeaconPrefix != null) {
		      // Built whenever a prefix is present; the UUID, major and minor may still be null.
		      beacon.iBeacon = new Beacon.BeaconData(iBeaconPrefix, iBeaconUus, iBeaconMajor, iBeaconMinor, iBeacon1MTxPow);
		    }
		    // Type 1 copies the WiFi fields, type 2 the BLE fields and type 3 both; position and
		    // floor are copied in every accepted case.
		    if ((beaconType == 1) && (WiFiid != 0L)) {
		      beacon.longitude = lng;
		      beacon.latitude = lat;
		      beacon.floor = floor;
		      beacon.wifiMac = wiFiMac;
		      beacon.wifiId = WiFiid;
		      beacon.wifiSsid = wiFiSSID;
		      beacon.wifiPower = wiFiPow;
		    }
		    else if ((beaconType == 2) && (BTLEid != 0L)) {
		      beacon.longitude = lng;
		      beacon.latitude = lat;
		      beacon.floor = floor;
		      beacon.btleMac = btleMac;
		      beacon.address = BTLEid;
		      beacon.btleName = btleName;
		      beacon.btlePower = btlePow;
		    }
		    else if ((beaconType == 3) && (BTLEid != 0L) && (WiFiid != 0L)) {
		      beacon.longitude = lng;
		      beacon.latitude = lat;
		      beacon.floor = floor;
		      beacon.wifiMac = wiFiMac;
		      beacon.wifiId = WiFiid;
		      beacon.wifiSsid = wiFiSSID;
		      beacon.wifiPower = wiFiPow;
		      beacon.btleMac = btleMac;
		      beacon.address = BTLEid;
		      beacon.btleName = btleName;
		      beacon.btlePower = btlePow;
		    }
		    else
		    {
		      return null;
		    }
		    beacon.beaconType = beaconType;
		    return beacon;
		  }

	/**
	 * Returns a new detached node at the closest point on the nearest edge of this level, or null
	 * when the level has no edge. Its previous is the edge end nearer to (px, py), and its edges
	 * hold both ends. usedEdges records each visited start-end pair, so the reverse direction of
	 * the same edge is skipped.
	 */
	PathNode nearestSegment(double px, double py, int where)
	{
		HashMap usedEdges = new HashMap();

		double minDistance = Double.MAX_VALUE;
		PathNode nearestEndNode = null;
		PathNode nearestStartNode = null;
		PathNode nearPoint = null;

		for (Iterator startNodeIterator = this.pathNodes.iterator(); startNodeIterator.hasNext(); ) { PathNode startNode = (PathNode)startNodeIterator.next();
			if (startNode.floor.floorLevel != where) {
				continue;
			}
			for (Iterator endNodeIterator = startNode.edges.iterator(); endNodeIterator.hasNext(); ) { PathNode endNode = (PathNode)endNodeIterator.next();
				if (endNode.floor.floorLevel != where) {
					continue;
				}
				// Finding startNode under endNode means the edge was already measured from
				// endNode's side.
				HashMap omitteds = (HashMap)usedEdges.get(endNode);
				if (omitteds == null) {
					omitteds = new HashMap();
					usedEdges.put(endNode, omitteds);
				}

				PathNode omittedEdge = (PathNode)omitteds.get(startNode);
				if (omittedEdge != null) {
					continue;
				}

				double sly = startNode.getY();
				double eny = endNode.getY();

				double slx = startNode.getX();
				double enx = endNode.getX();

				// Foot of the perpendicular from the point onto the segment's line
				double slope = (eny - sly) / (enx - slx);
				double yd = slope * slope;
				double x3 = (-(eny - sly) / (enx - slx) * slx + sly) / (yd + 1.0D) + yd * (py + 1.0D / slope * px) / (yd + 1.0D);
				// Slope is zero or infinite for axis-aligned edges, so those cases are set
				// directly: edge (0,5)-(10,5) with point (3,1) projects to x 3, y 5, at distance
				// 4.
				if (eny == sly)
					x3 = sly;
				else if (slx == enx) {
					x3 = py;
				}
				double y3 = -(x3 - (py + 1.0D / slope * px)) * slope;
				if (eny == sly)
					y3 = px;
				else if (slx == enx) {
					y3 = slx;
				}

				double dStart = SAILSLocationManager.distance(px, py, slx, sly);
				double dEnd = SAILSLocationManager.distance(px, py, enx, eny);
				// Defaults to the distance of the nearer endpoint.
				double dProjection = dStart;
				if (dStart > dEnd) {
					dProjection = dEnd;
				}
				// Use the projection only when it falls within the segment's bounds
				if (!(((y3 > slx) && (y3 > enx)) || ((y3 < slx) && (y3 < enx)) || ((x3 < sly) && (x3 < eny)) || ((x3 > sly) && (x3 > eny))))
					dProjection = SAILSLocationManager.distance(px, py, y3, x3);
				if (dProjection < minDistance)
				{
					// The nearer endpoint becomes nearestStartNode, and so the returned node's
					// previous.
					if (dStart > dEnd) {
						nearestEndNode = startNode;
						nearestStartNode = endNode;
					}
					else {
						nearestEndNode = endNode;
						nearestStartNode = startNode;
					}

					minDistance = dProjection;
					// The returned node is placed at the projected position, with id 0 and the
					// edge's floor, even when an endpoint distance won.
					LocationPoint projectionPoint = new LocationPoint(0, y3, x3);
					nearPoint = new PathNode(projectionPoint, startNode.floor);
				}

				omitteds = (HashMap)usedEdges.get(startNode);
				if (omitteds == null) {
					omitteds = new HashMap();
					usedEdges.put(startNode, omitteds);
				}
				// Marks this direction as measured, so the reverse edge is skipped when reached
				// from endNode.
				omitteds.put(endNode, startNode);
			}
		}

		if (nearPoint == null) return null;

		nearPoint.previous = nearestStartNode;
		nearPoint.edges.add(nearestStartNode);
		nearPoint.edges.add(nearestEndNode);
		return nearPoint;
	}

	/**
	 * Builds a route from the target area to the given point. Planning runs from endNode toward
	 * startNode, and the walk follows previous links from startNode, so the points run from the
	 * target to the destination, ending with its projection. Returns null for a null floor, no
	 * edge near either point, no start node, or a chain that ends before endNode.
	 */
	List<SAILS.RoutePoint> findPathTo(double endLatitude, double endLongitude, FloorMap floor, Area target) {
		if (floor == null) {
			return null;
		}
		PathNode startNode;
		// A resolved target reuses its cached anchor; only the position-based branch sets
		// resolved, so targets with links look up their first link's node on every call.
		if (target.resolved) {
			startNode = target.anchor;
		} else {
			PathNode startPoint;
			if ((target.links == null) || (target.links.size() == 0))
			{
				startPoint = nearestSegment(target.longitude, target.latitude, target.getFloorNumber());
				// The projection is stored first and then replaced by its nearer endpoint, which
				// is what stays cached.
				target.anchor = startPoint;
				if (startPoint == null) {
					return null;
				}
				startNode = startPoint.previous;

				target.anchor = startNode;

				target.resolved = true;
			}
			else {
				startNode = findNode(((LocationPoint)target.links.get(0)).id, target.getFloorNumber());
			}
		}
		PathNode destinationPoint = nearestSegment(endLatitude, endLongitude, floor.floorLevel);

		if (destinationPoint == null) {
			return null;
		}

		PathNode endNode = destinationPoint.previous;
		if (startNode == null) {
			return null;
		}

		// findRoute runs only when the destination node differs from the last one planned here;
		// otherwise the walk relies on the previous links left by that earlier run.
		if (endNode != this.lastEnd)
		{
			PathPlanner.findRoute(this.pathNodes, endNode, startNode, false);
			this.lastEnd = endNode;
		}
		List finalRoute = new ArrayList();
		PathNode stepper = startNode;
		while (stepper != null)
		{
			SAILS.RoutePoint like = new SAILS.RoutePoint(stepper.getX(), stepper.getY());
			like.floorNumber = stepper.floor.floorLevel;
			like.floorId = stepper.floor.folder;
			like.floorLabel = stepper.floor.label;
			like.area = stepper.link;
			finalRoute.add(like);
			PathNode nextStep = stepper;
			stepper = stepper.previous;
			// A chain of previous links that ends anywhere but endNode gives null.
			if ((stepper == null) && (nextStep != endNode))
			{
				return null;
			}
		}

		SAILS.RoutePoint secondNodePoint = new SAILS.RoutePoint(destinationPoint.getX(), destinationPoint.getY());
		secondNodePoint.floorNumber = destinationPoint.floor.floorLevel;
		secondNodePoint.floorId = destinationPoint.floor.folder;
		secondNodePoint.floorLabel = destinationPoint.floor.label;
		secondNodePoint.area = destinationPoint.link;
		finalRoute.add(secondNodePoint);

		List copy = new ArrayList(finalRoute);

		// Drop leading points that already lie inside the target area
		if (copy.size() >= 2) {
			int searchIndex = 0;
			while ((searchIndex <= copy.size() - 2) && target.contains(((SAILS.RoutePoint)copy.get(searchIndex)).longitude, ((SAILS.RoutePoint)copy.get(searchIndex)).latitude)) {
				searchIndex++;
				if (!target.contains(((SAILS.RoutePoint)copy.get(searchIndex)).longitude, ((SAILS.RoutePoint)copy.get(searchIndex)).latitude)) break;
				finalRoute.remove(copy.get(searchIndex - 1));
			}
		}

		return finalRoute;
	}

	/**
	 * Delegates with forNavigation false, so the requested point is always added to the route.
	 */
	public List<SAILS.RoutePoint> findPath(double endLatitude, double endLongitude, FloorMap floor, Area target, boolean useStairs)
	{
		return findOutdoorPath(endLatitude, endLongitude, floor, target, useStairs, false);
	}

	/**
	 * Resolves the start like findPathTo, but plans from startNode toward the destination's node
	 * with useStairs, and walks from the destination projection back to startNode. The list
	 * therefore runs from the requested point to the target, and a chain that stops short of
	 * startNode gives null.
	 */
	public List<SAILS.RoutePoint> findOutdoorPath(double endLatitude, double endLongitude, FloorMap floor, Area target, boolean useStairs, boolean forNavigation)
	{
		if (floor == null) {
			return null;
		}
		PathNode startNode;
		if (target.resolved) {
			startNode = target.anchor;
		} else {
			PathNode startPoint;
			if ((target.links == null) || (target.links.size() == 0))
			{
				startPoint = nearestSegment(target.longitude, target.latitude, target.getFloorNumber());
				target.anchor = startPoint;
				if (startPoint == null) {
					return null;
				}
				startNode = startPoint.previous;

				target.anchor = startNode;

				target.resolved = true;
			}
			else {
				startNode = findNode(((LocationPoint)target.links.get(0)).id, target.getFloorNumber());
			}
		}
		PathNode destinationPoint = nearestSegment(endLatitude, endLongitude, floor.floorLevel);

		if (destinationPoint == null) {
			return null;
		}

		// The cache is cleared when the target's latitude equals endLongitude and its longitude
		// equals endLatitude; otherwise startNode is kept, and a later call with the same start
		// skips planning.
		if (startNode != this.lastNode)
		{
			PathPlanner.findRoute(this.pathNodes, startNode, destinationPoint.previous, useStairs);
			if ((target.getLatitude() == endLongitude) && (target.getLongitude() == endLatitude))
			{
				if ((target.getLatitude() == endLongitude) && (target.getLongitude() == endLatitude)) {
					this.lastNode = null;
				}
			}
			else {
				this.lastNode = startNode;
			}
		}
		List finalRoute = new ArrayList();

		SAILS.RoutePoint onPath = new SAILS.RoutePoint(endLatitude, endLongitude);
		onPath.floorNumber = floor.floorLevel;
		onPath.floorId = floor.folder;
		onPath.floorLabel = floor.label;

		PathNode startForward = null;
		// If the node two steps back along previous is also an end of the projected node's edge,
		// previous jumps straight to it, so the walk leaves out the nearer end.
		if (destinationPoint.previous != null) {
			startForward = destinationPoint.previous.previous;
		}

		if (destinationPoint.edges.contains(startForward)) destinationPoint.previous = startForward;

		// In navigation mode the requested point is kept only when more than 14.0 scaled units
		// from its projection: at 20.0 it is added, at 10.0 it is not.
		if ((!forNavigation) || (scaledDistance(onPath.longitude, onPath.latitude, destinationPoint.getX(), destinationPoint.getY(), onPath.floorNumber) > 14.0D)) {
			finalRoute.add(onPath);
		}
		PathNode stepper = destinationPoint;
		while (stepper != null)
		{
			SAILS.RoutePoint like = new SAILS.RoutePoint(stepper.getX(), stepper.getY());
			like.floorNumber = stepper.floor.floorLevel;
			like.floorId = stepper.floor.folder;
			like.floorLabel = stepper.floor.label;
			like.area = stepper.link;
			finalRoute.add(like);
			PathNode nextStep = stepper;
			stepper = stepper.previous;
			if ((stepper == null) && (nextStep != startNode))
			{
				return null;
			}

		}

		List copy = new ArrayList(finalRoute);

		// Drop trailing points that already lie inside the target area
		if (copy.size() >= 2) {
			int searchIndex = copy.size() - 1;
			while ((searchIndex >= 1) && target.contains(((SAILS.RoutePoint)copy.get(searchIndex)).longitude, ((SAILS.RoutePoint)copy.get(searchIndex)).latitude)) {
				searchIndex--;
				if (!target.contains(((SAILS.RoutePoint)copy.get(searchIndex)).longitude, ((SAILS.RoutePoint)copy.get(searchIndex)).latitude)) break;
				finalRoute.remove(copy.get(searchIndex + 1));
			}
		}

		return finalRoute;
	}

	/**
	 * Reads floorlist.xml in dir, whose root must be a FloorList element, and adds a FloorMap for
	 * each floor element with an id other than "0" and a name. It then sorts the floors, appends a
	 * label for each and builds the graph. Returns false without parsing when dir is not a
	 * readable directory or has no manifest; parse and I/O errors propagate.
	 */
	public boolean loadFloors(File dir) throws IOException, XmlPullParserException {
		if ((!dir.isDirectory()) || (!dir.canRead()))
			return false;
		File manifest = new File(dir, "floorlist.xml");
		if (!manifest.exists())
			return false;
		FileInputStream fiss = new FileInputStream(manifest);
		InputStreamReader iss = new InputStreamReader(fiss);
		try {

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(iss);
		parser.nextTag();
		parser.require(2, "", "FloorList");

		while (parser.next() != 3)
		{
			if (parser.getEventType() != 2) {
				continue;
			}

			if ("floor".equals(parser.getName())) {
				String name = null;
				String caption = null;
				// Defaults to "0" so that a floor element without an id is dropped.
				String guid = "0";
				int floor = 0;
				FloorMap ff = null;
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if ("id".equals(parser.getAttributeName(i))) {
						guid = parser.getAttributeValue(i);
					}
					else if ("number".equals(parser.getAttributeName(i))) {
						floor = Integer.parseInt(parser.getAttributeValue(i));
					}
					else if ("desc".equals(parser.getAttributeName(i))) {
						caption = parser.getAttributeValue(i);
					}
					else if ("name".equals(parser.getAttributeName(i))) {
						name = parser.getAttributeValue(i);
					}
				}
				if ((!"0".equals(guid)) && (name != null)) {
					ff = new FloorMap(this, guid, name, caption, floor);
				}

				if (ff != null) {
					this.floors.add(ff);
					this.routesByName.putAll(ff.featuresByUuid);
				}

				// Moves to the floor element's end tag, so floor elements are expected to be
				// empty.
				parser.nextTag();
			}
			else {
				skipElement(parser);
			}
		}
		} finally {
			// Closing the reader also closes the file stream, on success and on failure alike.
			iss.close();
		}
		// Labels are appended after sorting, so floorLabels entry i + 1 matches floors entry i.
		Collections.sort(this.floors);
		for (FloorMap ff : this.floors) {
			// A floor at level 2 labelled "Cafe" gives "F02   Cafe", with three spaces.
			if ((ff.label != null) && (!ff.label.isEmpty()))
				this.floorLabels.add(floorLabel(ff.floorLevel) + "   " + ff.label);
			else {
				this.floorLabels.add(floorLabel(ff.floorLevel));
			}
		}
		// Runs after sorting, so pathNodes follows floor order.
		buildGraph();
		return true;
	}

	/**
	 * Same pairwise sum as pathLength, but it stops at the first pair that changes floor, so only
	 * the opening same-floor stretch counts: for floors 1, 1, 2, 1 only the first pair is added.
	 */
	double pathTime(List<SAILS.RoutePoint> path) {
		double total = 0.0D;
		if (path.size() < 2) {
			return 0.0D;
		}

		int next = 0;
		for (SAILS.RoutePoint rSeg : path) {
			next++;
			if (((SAILS.RoutePoint)path.get(next)).floorNumber == rSeg.floorNumber)
			{
				total += scaledDistance(rSeg.longitude, rSeg.latitude, ((SAILS.RoutePoint)path.get(next)).longitude, ((SAILS.RoutePoint)path.get(next)).latitude, rSeg.floorNumber);
			} else {
				break;
			}

			if (next == path.size() - 1) {
				break;
			}
		}

		return total;
	}

	/**
	 * Returns currentFloor only while hasCurrent is true, otherwise null.
	 */
	FloorMap currentFloor() {
		if (!this.hasCurrent) return null;
		return this.currentFloor;
	}
}
