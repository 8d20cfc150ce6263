/*
 * Holds the stored WiFi and cell signatures for one latitude/longitude and scores how closely a
 * measured signature matches them. locateByWifi and locateByCell first check that the stored
 * list's first entry appears early in the given list. They then take the first common entry as a
 * reference pair and add the weighted squared difference of each later common entry's level,
 * measured relative to that reference. The square root of the weighted mean becomes the error of
 * an Estimate carrying this position, and compareTo orders Estimates by that error.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Compares measured WiFi or cell signatures with the reference signature
 * stored for this LAT/LON position.
 */
class PositionEstimator {
	static SAILSLocationManager locationManager;

	/**
	 * Result of one comparison: the coordinates ((0,0) for the early rejections), the number of
	 * strong matches, and the error, where Double.MAX_VALUE means no usable match.
	 */
	class Estimate implements Comparable {
		public final double latitude;
		public final double longitude;
		public final double error;
		final int matchCount;
		PositionEstimator owner;
		List<PositionEstimator> owners;

		Estimate(double latitude, double longitude, int matchCount, double error) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.matchCount = matchCount;
			this.error = error;
		}

		/**
		 * Math.pow(x, 0) is 1.0 for any x, including 0, so matchCount has no effect and this
		 * compares 1/error alone. It returns 1 when this error is larger, so an ascending sort
		 * puts the smallest error first. Equal errors give 0.
		 */
		public int compareError(Estimate other) {
			return Double.compare(Math.pow(other.matchCount, 0)/other.error, Math.pow(matchCount, 0)/error);
		}

		@Override
		public int compareTo(Object another) {
			// The cast throws ClassCastException for any argument that is not an Estimate.
			return compareError((Estimate)another);
		}
	}
	
	// Number of reference entries searched for a match until the first match is found.
	private static int maxCellMatches = 5;
	/**
	 * The WiFi inner loop breaks once its index exceeds this value, so before the first match it
	 * checks stored entries 0 to 12, thirteen in all. The cell limit of 5 likewise allows six
	 * entries.
	 */
	private static int maxWifiMatches = 12;

	/**
	 * cellTowers and cellSignals are read as parallel lists, with the level at index i belonging
	 * to tower i. wifiScans and wifiSignals are read the same way.
	 */
	List<AddressCodec> cellTowers = new ArrayList<AddressCodec>();
	List<Double> cellSignals = new ArrayList<Double>();
	List<Beacon> wifiScans = new ArrayList<Beacon>();
	List<Double> wifiSignals = new ArrayList<Double>();
	List<AddressCodec> referenceTowers = new ArrayList<AddressCodec>();
	List<Double> referenceTowerSignals = new ArrayList<Double>();
	List<AddressCodec> candidateTowers = new ArrayList<AddressCodec>();
	List<Double> candidateSignals = new ArrayList<Double>();
	boolean ready;
	double signalOffset;
	int sampleCount;
	double latitude, longitude;
	
	/**
	 * Only the coordinates are set here. The stored lists start empty, and until they are filled
	 * both locate methods return the early rejection.
	 */
	public PositionEstimator(double lat, double lon) {
		latitude = lat;
		longitude = lon;
	}

	/**
	 * Maps a level in dB to a weight that rises by 1.25 for each 0.625 dB step. Examples: 10 for
	 * -110 to -109.375, 88.75 for (-70.625, -70], 131.25 for (-49.375, -48.75], and 210 for
	 * anything above -10. Each band is open below and closed above, except the first, which
	 * includes -110.
	 */
	double signalWeight(double s) {
        if(s >= -110.0 && s <= -109.375)
                return 10.0;
        else if(s > -109.375 && s <= -108.75)
                return 11.25;
        else if(s > -108.75 && s <= -108.125)
                return 12.5;
        else if(s > -108.125 && s <= -107.5)
                return 13.75;
        else if(s > -107.5 && s <= -106.875)
                return 15.0;
        else if(s > -106.875 && s <= -106.25)
                return 16.25;
        else if(s > -106.25 && s <= -105.625)
                return 17.5;
        else if(s > -105.625 && s <= -105.0)
                return 18.75;
        else if(s > -105.0 && s <= -104.375)
                return 20.0;
        else if(s > -104.375 && s <= -103.75)
                return 21.25;
        else if(s > -103.75 && s <= -103.125)
                return 22.5;
        else if(s > -103.125 && s <= -102.5)
                return 23.75;
        else if(s > -102.5 && s <= -101.875)
                return 25.0;
        else if(s > -101.875 && s <= -101.25)
                return 26.25;
        else if(s > -101.25 && s <= -100.625)
                return 27.5;
        else if(s > -100.625 && s <= -100.0)
                return 28.75;
        else if(s > -100.0 && s <= -99.375)
                return 30.0;
        else if(s > -99.375 && s <= -98.75)
                return 31.25;
        else if(s > -98.75 && s <= -98.125)
                return 32.5;
        else if(s > -98.125 && s <= -97.5)
                return 33.75;
        else if(s > -97.5 && s <= -96.875)
                return 35.0;
        else if(s > -96.875 && s <= -96.25)
                return 36.25;
        else if(s > -96.25 && s <= -95.625)
                return 37.5;
        else if(s > -95.625 && s <= -95.0)
                return 38.75;
        else if(s > -95.0 && s <= -94.375)
                return 40.0;
        else if(s > -94.375 && s <= -93.75)
                return 41.25;
        else if(s > -93.75 && s <= -93.125)
                return 42.5;
        else if(s > -93.125 && s <= -92.5)
                return 43.75;
        else if(s > -92.5 && s <= -91.875)
                return 45.0;
        else if(s > -91.875 && s <= -91.25)
                return 46.25;
        else if(s > -91.25 && s <= -90.625)
                return 47.5;
        else if(s > -90.625 && s <= -90.0)
                return 48.75;
        else if(s > -90.0 && s <= -89.375)
                return 50.0;
        else if(s > -89.375 && s <= -88.75)
                return 51.25;
        else if(s > -88.75 && s <= -88.125)
                return 52.5;
        else if(s > -88.125 && s <= -87.5)
                return 53.75;
        else if(s > -87.5 && s <= -86.875)
                return 55.0;
        else if(s > -86.875 && s <= -86.25)
                return 56.25;
        else if(s > -86.25 && s <= -85.625)
                return 57.5;
        else if(s > -85.625 && s <= -85.0)
                return 58.75;
        else if(s > -85.0 && s <= -84.375)
                return 60.0;
        else if(s > -84.375 && s <= -83.75)
                return 61.25;
        else if(s > -83.75 && s <= -83.125)
                return 62.5;
        else if(s > -83.125 && s <= -82.5)
                return 63.75;
        else if(s > -82.5 && s <= -81.875)
                return 65.0;
        else if(s > -81.875 && s <= -81.25)
                return 66.25;
        else if(s > -81.25 && s <= -80.625)
                return 67.5;
        else if(s > -80.625 && s <= -80.0)
                return 68.75;
        else if(s > -80.0 && s <= -79.375)
                return 70.0;
        else if(s > -79.375 && s <= -78.75)
                return 71.25;
        else if(s > -78.75 && s <= -78.125)
                return 72.5;
        else if(s > -78.125 && s <= -77.5)
                return 73.75;
        else if(s > -77.5 && s <= -76.875)
                return 75.0;
        else if(s > -76.875 && s <= -76.25)
                return 76.25;
        else if(s > -76.25 && s <= -75.625)
                return 77.5;
        else if(s > -75.625 && s <= -75.0)
                return 78.75;
        else if(s > -75.0 && s <= -74.375)
                return 80.0;
        else if(s > -74.375 && s <= -73.75)
                return 81.25;
        else if(s > -73.75 && s <= -73.125)
                return 82.5;
        else if(s > -73.125 && s <= -72.5)
                return 83.75;
        else if(s > -72.5 && s <= -71.875)
                return 85.0;
        else if(s > -71.875 && s <= -71.25)
                return 86.25;
        else if(s > -71.25 && s <= -70.625)
                return 87.5;
        else if(s > -70.625 && s <= -70.0)
                return 88.75;
        else if(s > -70.0 && s <= -69.375)
                return 90.0;
        else if(s > -69.375 && s <= -68.75)
                return 91.25;
        else if(s > -68.75 && s <= -68.125)
                return 92.5;
        else if(s > -68.125 && s <= -67.5)
                return 93.75;
        else if(s > -67.5 && s <= -66.875)
                return 95.0;
        else if(s > -66.875 && s <= -66.25)
                return 96.25;
        else if(s > -66.25 && s <= -65.625)
                return 97.5;
        else if(s > -65.625 && s <= -65.0)
                return 98.75;
        else if(s > -65.0 && s <= -64.375)
                return 100.0;
        else if(s > -64.375 && s <= -63.75)
                return 101.25;
        else if(s > -63.75 && s <= -63.125)
                return 102.5;
        else if(s > -63.125 && s <= -62.5)
                return 103.75;
        else if(s > -62.5 && s <= -61.875)
                return 105.0;
        else if(s > -61.875 && s <= -61.25)
                return 106.25;
        else if(s > -61.25 && s <= -60.625)
                return 107.5;
        else if(s > -60.625 && s <= -60.0)
                return 108.75;
        else if(s > -60.0 && s <= -59.375)
                return 110.0;
        else if(s > -59.375 && s <= -58.75)
                return 111.25;
        else if(s > -58.75 && s <= -58.125)
                return 112.5;
        else if(s > -58.125 && s <= -57.5)
                return 113.75;
        else if(s > -57.5 && s <= -56.875)
                return 115.0;
        else if(s > -56.875 && s <= -56.25)
                return 116.25;
        else if(s > -56.25 && s <= -55.625)
                return 117.5;
        else if(s > -55.625 && s <= -55.0)
                return 118.75;
        else if(s > -55.0 && s <= -54.375)
                return 120.0;
        else if(s > -54.375 && s <= -53.75)
                return 121.25;
        else if(s > -53.75 && s <= -53.125)
                return 122.5;
        else if(s > -53.125 && s <= -52.5)
                return 123.75;
        else if(s > -52.5 && s <= -51.875)
                return 125.0;
        else if(s > -51.875 && s <= -51.25)
                return 126.25;
        else if(s > -51.25 && s <= -50.625)
                return 127.5;
        else if(s > -50.625 && s <= -50.0)
                return 128.75;
        else if(s > -50.0 && s <= -49.375)
                return 130.0;
        else if(s > -49.375 && s <= -48.75)
                return 131.25;
        else if(s > -48.75 && s <= -48.125)
                return 132.5;
        else if(s > -48.125 && s <= -47.5)
                return 133.75;
        else if(s > -47.5 && s <= -46.875)
                return 135.0;
        else if(s > -46.875 && s <= -46.25)
                return 136.25;
        else if(s > -46.25 && s <= -45.625)
                return 137.5;
        else if(s > -45.625 && s <= -45.0)
                return 138.75;
        else if(s > -45.0 && s <= -44.375)
                return 140.0;
        else if(s > -44.375 && s <= -43.75)
                return 141.25;
        else if(s > -43.75 && s <= -43.125)
                return 142.5;
        else if(s > -43.125 && s <= -42.5)
                return 143.75;
        else if(s > -42.5 && s <= -41.875)
                return 145.0;
        else if(s > -41.875 && s <= -41.25)
                return 146.25;
        else if(s > -41.25 && s <= -40.625)
                return 147.5;
        else if(s > -40.625 && s <= -40.0)
                return 148.75;
        else if(s > -40.0 && s <= -39.375)
                return 150.0;
        else if(s > -39.375 && s <= -38.75)
                return 151.25;
        else if(s > -38.75 && s <= -38.125)
                return 152.5;
        else if(s > -38.125 && s <= -37.5)
                return 153.75;
        else if(s > -37.5 && s <= -36.875)
                return 155.0;
        else if(s > -36.875 && s <= -36.25)
                return 156.25;
        else if(s > -36.25 && s <= -35.625)
                return 157.5;
        else if(s > -35.625 && s <= -35.0)
                return 158.75;
        else if(s > -35.0 && s <= -34.375)
                return 160.0;
        else if(s > -34.375 && s <= -33.75)
                return 161.25;
        else if(s > -33.75 && s <= -33.125)
                return 162.5;
        else if(s > -33.125 && s <= -32.5)
                return 163.75;
        else if(s > -32.5 && s <= -31.875)
                return 165.0;
        else if(s > -31.875 && s <= -31.25)
                return 166.25;
        else if(s > -31.25 && s <= -30.625)
                return 167.5;
        else if(s > -30.625 && s <= -30.0)
                return 168.75;
        else if(s > -30.0 && s <= -29.375)
                return 170.0;
        else if(s > -29.375 && s <= -28.75)
                return 171.25;
        else if(s > -28.75 && s <= -28.125)
                return 172.5;
        else if(s > -28.125 && s <= -27.5)
                return 173.75;
        else if(s > -27.5 && s <= -26.875)
                return 175.0;
        else if(s > -26.875 && s <= -26.25)
                return 176.25;
        else if(s > -26.25 && s <= -25.625)
                return 177.5;
        else if(s > -25.625 && s <= -25.0)
                return 178.75;
        else if(s > -25.0 && s <= -24.375)
                return 180.0;
        else if(s > -24.375 && s <= -23.75)
                return 181.25;
        else if(s > -23.75 && s <= -23.125)
                return 182.5;
        else if(s > -23.125 && s <= -22.5)
                return 183.75;
        else if(s > -22.5 && s <= -21.875)
                return 185.0;
        else if(s > -21.875 && s <= -21.25)
                return 186.25;
        else if(s > -21.25 && s <= -20.625)
                return 187.5;
        else if(s > -20.625 && s <= -20.0)
                return 188.75;
        else if(s > -20.0 && s <= -19.375)
                return 190.0;
        else if(s > -19.375 && s <= -18.75)
                return 191.25;
        else if(s > -18.75 && s <= -18.125)
                return 192.5;
        else if(s > -18.125 && s <= -17.5)
                return 193.75;
        else if(s > -17.5 && s <= -16.875)
                return 195.0;
        else if(s > -16.875 && s <= -16.25)
                return 196.25;
        else if(s > -16.25 && s <= -15.625)
                return 197.5;
        else if(s > -15.625 && s <= -15.0)
                return 198.75;
        else if(s > -15.0 && s <= -14.375)
                return 200.0;
        else if(s > -14.375 && s <= -13.75)
                return 201.25;
        else if(s > -13.75 && s <= -13.125)
                return 202.5;
        else if(s > -13.125 && s <= -12.5)
                return 203.75;
        else if(s > -12.5 && s <= -11.875)
                return 205.0;
        else if(s > -11.875 && s <= -11.25)
                return 206.25;
        else if(s > -11.25 && s <= -10.625)
                return 207.5;
        else if(s > -10.625 && s <= -10.0)
                return 208.75;
        else if(s > -10.0)
                return 210.0;
        // Reached only for s below -110 or NaN, because every comparison above then fails. From
        // locateByWifi this means a stored level below -125, and the resulting weight swamps
        // signalSum and narrows to Integer.MAX_VALUE in its int weightSum.
        return Double.MAX_VALUE;
	}
	
	/**
	 * Returns an Estimate at this position, or one at (0,0) with error Double.MAX_VALUE when
	 * nothing is stored or the first stored beacon is not found early enough. levels must be
	 * parallel to scans, with the level at index i belonging to beacon i.
	 */
	public Estimate locateByWifi(List<Beacon> scans, List<Double> levels) {
		// Weighted rms comparison of the given WiFi signature with the one stored for this position.
		
		boolean start = true;
		double signalSum = 0;
		// weightSum is an int, so each += of a fractional weight narrows the total back to an int
		// and drops the fraction. For example, adding 131.25 to 0 stores 131.
		int weightSum = 0;
		int matchCount = 0;
		// -Double.MAX_VALUE marks that no reference pair has been taken yet. Both reference values
		// are set together on the first match.
		double referenceReferenceSignal = -Double.MAX_VALUE;
		double referenceCollectedSignal = -Double.MAX_VALUE;
		int signalIndex = 0;
	

		if(wifiScans.size() == 0)
			return new Estimate(0, 0, 0, Double.MAX_VALUE);
		
		// The first stored beacon has to be among the first 12 given beacons.
		Iterator<Beacon> iterator = scans.iterator();
		int matchSearch = 0;
		// Each pass consumes one beacon, and matchSearch counts mismatches. It reaches 12 only
		// when the first 12 given beacons all differ from the first stored one. If fewer than 12
		// are given and none match, the loop ends below 12 and the comparison continues.
		while(iterator.hasNext() && iterator.next().address != wifiScans.get(0).address && ++matchSearch != 12) {}
		if(matchSearch == 12) return new Estimate(0, 0, 0, Double.MAX_VALUE);

		// signalIndex tracks the position of scan in scans, so levels.get(signalIndex) is its
		// level. rscan_s does the same for the stored lists.
		for(Beacon scan : scans) {
			int rscan_s = 0;

			for(Beacon rscan : wifiScans) {
				if(scan.address == rscan.address) {
					/* the first match provides the reference signals, later matches are compared relative to them */
					if(referenceReferenceSignal == -Double.MAX_VALUE) {
						referenceReferenceSignal = levels.get(signalIndex);
						referenceCollectedSignal = wifiSignals.get(rscan_s);
						start = false;
					} else {
						// The stored level is shifted up by 15 dB before weighting. For example, a
						// stored -64 becomes -49, which falls in (-49.375, -48.75] and weighs
						// 131.25.
						double weight = signalWeight(wifiSignals.get(rscan_s) + 15.0);
						// Compares each level's distance from its own reference, so a uniform
						// offset between the two signatures cancels. With references of -50 given
						// and -55 stored, a later pair of -60 given and -64 stored gives (-50+60)
						// - (-55+64) = 1, which squares to 1.
						signalSum += weight * Math.pow((referenceReferenceSignal - levels.get(signalIndex)) - (referenceCollectedSignal - wifiSignals.get(rscan_s)), 2);
						weightSum += weight;
						// reference tolerance value set to -110
						if (levels.get(signalIndex) > -110.0 && wifiSignals.get(rscan_s) > -110.0)
							matchCount++;
					}
					// Only the first stored entry with an equal address is used for each given
					// beacon.
					break;
				}
				// Once a reference exists, start is false and the search runs over the whole
				// stored list.
				if (++rscan_s > maxWifiMatches) {
					if (start) break;
				}
			}
			signalIndex++;
			// Without a reference after the first given beacon, the outer loop stops, so that
			// beacon must match within the first thirteen stored entries. Otherwise weightSum
			// stays 0 and the error is Double.MAX_VALUE, though at this position's coordinates
			// rather than (0,0).
			if (referenceReferenceSignal == -Double.MAX_VALUE) break;
		}

		// Root of the weighted mean of squared differences; for example, signalSum 262 over
		// weightSum 131 gives sqrt(2), about 1.414. If only the reference pair matched, weightSum
		// is 0 and the error is Double.MAX_VALUE.
		double error = weightSum == 0 ? Double.MAX_VALUE : Math.pow(signalSum / weightSum, 1.0 / 2);
		// A perfect match is raised to 0.0001 so that 1/error in compareError stays finite.
		if(error == 0)
			error = 0.0001;

        return new Estimate(latitude, longitude, matchCount, error);
	}

    /**
     * Compares a cellular signature with the reference signature stored for this position.
     * @param scans cell towers to compare, matched by mac and ssid
     * @param received signal levels of the given cell towers
     * @return estimate with the number of strong matches and the weighted rms error
     */
	public Estimate locateByCell(List<AddressCodec> scans, List<Double> received) {

		boolean start = true;
		double signalSum = 0;
		// weight is declared outside the loops. A rounded stored level outside -90..0 matches no
		// band below and keeps the last weight assigned, or 1 if no band has matched yet.
		int weight = 1;
		int weightSum = 0;
		int matchCount = 0;
		int signalCount = 0;
		// Same sentinel as in locateByWifi: both references are taken together from the first
		// common tower.
		double referenceSignal = -Double.MAX_VALUE;
		double collectedSignal = -Double.MAX_VALUE;

		if(cellTowers.size() == 0)
			return new Estimate(0, 0, 0, Double.MAX_VALUE);

		// The first stored tower has to be among the first three given towers.
		int matchSearch = 0;
		// matchSearch counts towers that differ from the first stored one. If fewer than three
		// towers are given and none match, the check passes.
		for(AddressCodec original : scans) {
			if((original.mac == cellTowers.get(0).mac && original.ssid.equals(cellTowers.get(0).ssid)) || ++matchSearch == 3)
				break;
		}
		if(matchSearch == 3) return new Estimate(0, 0, 0, Double.MAX_VALUE);

		for(AddressCodec orig : scans) {
			int s_index = 0;

			for(AddressCodec recv : cellTowers) {
				// A tower matches only when mac is equal and the ssid strings are equal. The given
				// tower's ssid is dereferenced, so it must not be null.
				if(orig.mac == recv.mac && orig.ssid.equals(recv.ssid)) {
					/* the first match provides the reference signals, later matches are compared relative to them */
					if(referenceSignal == -Double.MAX_VALUE) {
						referenceSignal = received.get(signalCount);
						collectedSignal = cellSignals.get(s_index);
						start = false;
					} else {
						// Weighting uses the stored level rounded to an int, in 10 dB bands and
						// without WiFi's 15 dB shift. For example, -74.6 rounds to -75, which
						// falls in (-80, -70] and weighs 20.
						int l = (int)Math.round(cellSignals.get(s_index));
						if(l >= -90 && l <= -80)
							weight = 10;
						else if(l > -80 && l <= -70)
							weight = 20;
						else if(l > -70 && l <= -60)
							weight = 30;
						else if(l > -60 && l <= -50)
							weight = 40;
						else if(l > -50 && l <= -40)
							weight = 50;
						else if(l > -40 && l <= -30)
							weight = 60;
						else if(l > -30 && l <= -20)
							weight = 70;
						else if(l > -20 && l <= -10)
							weight = 80;
						else if(l > -10 && l <= 0)
							weight = 90;

						// Same relative difference as in locateByWifi. With references of -70
						// given and -72 stored, a later pair of -80 given and -85 stored gives 10
						// - 13 = -3, so 9 times the weight is added.
						signalSum += weight * Math.pow((referenceSignal - received.get(signalCount)) - (collectedSignal - cellSignals.get(s_index)), 2);
						weightSum += weight;
						// reference tolerance values set to -100
						if(received.get(signalCount) > -100 && cellSignals.get(s_index) > -100.0) {
							matchCount++;
						}
					}
					break;
				}
				s_index++;
				// Before the first match, the search covers stored entries 0 to 5; after it, the
				// whole stored list.
				if(s_index > maxCellMatches && start) break;
			}
			signalCount++;
			// The first given tower must supply the reference; otherwise weightSum stays 0 and the
			// error is Double.MAX_VALUE.
			if(referenceSignal == -Double.MAX_VALUE) break;
		}

		// The weights here are whole numbers, so weightSum holds their exact total, and the error
		// is the square root of signalSum divided by it.
		double error = weightSum == 0 ? Double.MAX_VALUE : Math.pow(signalSum / weightSum, 1.0 / 2);
		if(error == 0)
			error = 0.0001;

		return new Estimate(latitude, longitude, matchCount, error);
	}
}
