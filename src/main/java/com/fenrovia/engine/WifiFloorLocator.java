/*
 * Estimates which mapped floor a device is on from a Wi-Fi scan. locate first uses
 * hasMinimumMatches to check that the scan sees enough known access points. If the manager already
 * has a current floor, locate returns it. Otherwise buildCandidates counts matches per floor, and
 * pickBetter gives each floor a normalized level. The sorted candidates then drive a confidence
 * value held in the static current result, which decays and recovers with the time between calls,
 * so the chosen floor changes only when the evidence stays against it.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class WifiFloorLocator {


    static int minHits = 1;
    static int minReadings = 1;
    /**
     * Live readings and stored best scores at or below this dBm are treated as absent, while
     * goodRssi is the base of the 10 dB bands that pickBetter compares.
     */
    static int minRssi = -95;
    static int goodRssi = -70;
    /**
     * Reset on every locate call; buildCandidates then replaces it with a per-floor table, and
     * locate appends the previous choice and its confidence.
     */
    static String debugLog;
    /**
     * Time of the previous locate call; the gap, divided by timeConstant in milliseconds, sets how
     * far confidence moves per call.
     */
    private static long lastTimeMillis;
    private static int timeConstant = 7000;

    /**
     * Floor chosen on an earlier candidate pass, kept across calls so its confidence can build or
     * decay; null until a candidate path has run.
     */
    private static LocationResult current;

    static LocationResult locate(final FloorManager manager,
                                 final List<ScanResult> readings) {


        // Taken before lastTimeMillis is overwritten; it only matters once current is set, which
        // always needs an earlier call.
        long delta = System.currentTimeMillis() - lastTimeMillis;

        lastTimeMillis = System.currentTimeMillis();

        debugLog = "NOT IN THIS BUILDING";
        boolean found;

        //check if there are enough readings from known access points
        found = hasMinimumMatches(manager, readings);

        //If there are not enough known access points then declare as not found
        if (!found) {

            Log.d("WiFi Not found", Boolean.toString(found));
            return new LocationResult(0, null, 0f, false);
        }


        // A floor already chosen by the manager wins; its position in floors is counted, but
        // LocationResult keeps only floor and found.
        if (manager.currentFloor() != null) {
            int level = 0;
            for (FloorMap map : manager.floors) {
                if (map == manager.currentFloor())
                    break;

                level++;
            }
            return new LocationResult(
                    level, manager.currentFloor(), 0f, true);
        }


        // Sorting puts the highest level first, with ties going to the floor with more matches.
        List<Candidate> list = buildCandidates(manager, readings);
        Collections.sort(list, new CandidateComparator());

        if (current != null) {

            // Reports the previous choice, appended to the table buildCandidates has just written.
            debugLog += "Choose:" + floorName(current.floor.floorLevel) + "\r\n";
            debugLog += "possiblity:"
                    + Float.toString(Math.round(current.confidence * 100f) / 100f);
        }

        //No candidates found
        if (list.size() == 0)
            return new LocationResult(0, null, 0f, false);

            // Single viable candidate
        else if (list.size() == 1) {

            //There aren't enough matches in a single floor
            if (list.get(0).matchCount <= minReadings && list.get(0).floor.wifiAps.size() >= minReadings) {

                // Reached when the lone floor matched no more than minReadings APs while mapping
                // at least that many; with both values at 1, a single match is rejected.
                return new LocationResult(
                        0, null, 0f, false);

            }

            if (!list.get(0).floor.isLoaded()) {
                try {

                    // Starts loading the chosen floor's map data; a failure is only printed, and
                    // the floor is still returned.
                    list.get(0).floor.loadAsync(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            current = new LocationResult(
                    list.get(0).index, list.get(0).floor, 1, true);
            current.confidence = 1;

            return current;
        }


        //Load the second placed floor in advance
        if (!list.get(1).floor.isLoaded()) {
            try {
                 // Preloading the runner-up means a later switch to it finds its data already
                 // loading.
                 list.get(1).floor.loadAsync(null);
                                } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // On the first multi-floor choice, confidence starts at 1, or at 0.3 when the top two
        // levels lie within 0.3 of each other.
        if (current == null) {
            current = new LocationResult(list.get(0).index, list.get(0).floor, list
                    .get(0).matchCount, true);
            current.confidence = 1;
            //The two best floors score close to each other: start with a low confidence
            if (list.get(0).level - list.get(1).level < 0.3)
                current.confidence = 0.3f;
            return current;
        }

        // Confidence first decays by the elapsed fraction of timeConstant: a 3500 ms gap with 7000
        // removes 0.5.
        current.confidence = current.confidence - ((float) delta / (float) timeConstant);

        //Look again in the current list the score of the current floor
        double score = 0;
        int matchScore = 0;
        // Finds the current floor's level in this scan; score stays 0 if that floor is not in the
        // list.
        for (Candidate candidate : list) {
            if (candidate.floor == current.floor) {
                matchScore = candidate.matchCount;
                score = candidate.level;
            }
        }


        // The two best scores differ and the second floor does not have clearly more matches
        if (!(Math.abs(list.get(0).level - list.get(1).level) < .06) &&
                list.get(1).matchCount - list.get(0).matchCount <= 3) {

            // The current floor is kept when it leads or scores at least the leader's level;
            // adding twice the decay gives a net gain, e.g. 0.6 - 0.5 + 1.0 = 1.1, which is capped
            // to 1.
            if (list.get(0).floor == current.floor || score >= list.get(0).level) {
                current.confidence = current.confidence + 2 * (float) delta / (float) timeConstant;
            }

            if (current.confidence > 1f) current.confidence = 1f;

            // Otherwise confidence only decays; at 0.2 or below the top candidate takes over at
            // full confidence, e.g. 0.6 - 0.5 = 0.1 forces a switch.
            if (current.confidence > .2) {

                return current;
            } else {
                //Reorder the list to be sure to get the best match
                Collections.sort(list, new CandidateComparator());
                current = new LocationResult(
                        list.get(0).index, list.get(0).floor, list.get(0).matchCount, true);
                current.confidence = 1f;
            }

            return current;
        }

        // When the top two levels are within 0.06, or the runner-up has more than three extra
        // matches, the decay is cancelled and the current floor holds.
        current.confidence = current.confidence + (float) delta / (float) timeConstant;

        return current;

    }

    /**
     * Each reading at or above goodRssi is tested against thresholds from goodRssi+50 down to
     * goodRssi in 10 dB steps. At each threshold the reading reaches, a floor scores if it alone
     * stores that AP with a bestScore at least that threshold. For example, a -55 reading reaches
     * -60 and -70, so a floor storing it at -58 while the other lacks it gains 2. Scores are
     * divided by matchCount, a floor with no matches gets level 0, and ties return current.
     */
    private static Candidate pickBetter(Candidate current, Candidate candidate,
                                        List<ScanResult> readings) {
        int score1 = 0;
        int score2 = 0;

        for (ScanResult ap : readings) {
            if (ap.level < goodRssi) continue;
            AddressCodec ap32 = new AddressCodec(AddressCodec.macToLong(ap.BSSID), ap.SSID);
            int i1 = Collections.binarySearch(current.floor.wifiAps, ap32);
            int i2 = Collections.binarySearch(candidate.floor.wifiAps, ap32);
            for (int i = 50; i >= 0; i = i - 10) {
                if (ap.level >= goodRssi + i) {
                    int index1 = i1;
                    int index2 = i2;
                    if (index1 >= 0) {
                        if (current.floor.wifiAps.get(index1).bestScore < goodRssi + i) index1 = -1;
                    }
                    if (index2 >= 0) {
                        if (candidate.floor.wifiAps.get(index2).bestScore < goodRssi + i) index2 = -1;
                    }

                    // A band counts only when exactly one floor qualifies, so index1 > index2 then
                    // means the first floor's index is the valid one.
                    if (index1 >= 0 && index2 >= 0 || index1 < 0 && index2 < 0) continue;
                    if (index1 > index2) {
                        score1++;
                    } else {
                        score2++;
                    }
                }
            }
        }

        int base1 = current.matchCount;
        int base2 = candidate.matchCount;

        if (base1 == 0) {
            base1 = 1;
            score1 = 0;
        }

        if (base2 == 0) {
            base2 = 1;
            score2 = 0;
        }

        current.level = (double) score1 / (double) base1;
        candidate.level = (double) score2 / (double) base2;

        if (score1 < score2) return candidate;
        else return current;
    }

    /**
     * Negatives become B padded to two digits (-3 gives B03, -12 gives B12), 0 gives Lobby, and
     * positives become F (4 gives F04, 12 gives F12).
     */
    private static String floorName(int floor) {
        String out;
        if (floor <= -10)
            out = "B" + Integer.toString(-floor);
        else if (floor > -10 && floor < 0)
            out = "B" + "0" + Integer.toString(-floor);
        else if (floor == 0)
            out = "Lobby";
        else if (floor < 10 && floor > 0)
            out = "F" + "0" + Integer.toString(floor);
        else if (floor >= 10)
            out = "F" + Integer.toString(floor);
        else
            return null;

        return out;
    }

    /**
     * Check with the minimum hits parameter if there are matching access points detected
     */
    static boolean hasMinimumMatches(FloorManager engine,
                                     List<ScanResult> readings) {
        // Counts scan entries whose BSSID is known and whose stored best score and live level both
        // exceed minRssi, stopping once minHits is reached.
        int i = 0;
        for (ScanResult w : readings) {

            // binarySearch needs codecs to be sorted in AddressCodec order.
            int n_withLevel = Collections.binarySearch(engine.codecs,
                    new AddressCodec(AddressCodec.macToLong(w.BSSID), w.SSID));

            if (n_withLevel < 0)
                continue;

            if (engine.codecs.get(n_withLevel).bestScore > minRssi) {
                if (w.level > minRssi) {
                    i = i + 1;
                }
            }

            if (i >= minHits) break;

        }

        return i >= minHits;
    }

    /**
     * Scan all the floors and retrieve a 'possibility' of beeing in that floor
     *
     * @return A set of structures containing the floor reference and the possibility/probability
     * of being in a floor
     */
    static List<Candidate> buildCandidates(final FloorManager engine,
                                           final List<ScanResult> readings) {
        int i = 0;
        List<Candidate> floors = new ArrayList<>();

        Candidate foundFloor;
        // A floor's matchCount is the number of readings at or above minRssi whose AP it stores
        // with a best score above minRssi; the candidate index is its position in engine.floors.
        for (FloorMap floor : engine.floors) {

            int matchScore = 0;
            //Search through the readings of current WiFi for matches with stored data that have a level above a threshold
            for (ScanResult w : readings) {

                //Ap is offline anyway
                if (w.level < minRssi) continue;

                int n_withLevel = Collections.binarySearch(floor.wifiAps,
                        new AddressCodec(AddressCodec.macToLong(w.BSSID), w.SSID));

                //Ap is not mapped on this floor
                if (n_withLevel < 0) continue;

                //If the best stored score is above the threshold
                if (floor.wifiAps.get(n_withLevel).bestScore > minRssi)
                {
                    matchScore++;
                }


            }
            foundFloor = new Candidate(i, floor);
            foundFloor.matchCount = matchScore;
            floors.add(foundFloor);

            i++;
        }

        // Pairs the running winner with each later floor in turn, so every floor's level comes
        // from its latest pairing; with one floor no pairing runs and levels stay 0.
        Candidate max = floors.get(0);
        int j = 0;
        for (Candidate c : floors) {
            if (j == floors.size() - 1) break;

            j++;

            max = pickBetter(max, floors.get(j), readings);

        }

        // Replaces what locate wrote with each floor's label, matchCount and level rounded to two
        // decimals.
        debugLog = "LEVEL2 MATCHED\r\n";
        for (j = 0; j < floors.size(); j++) {
            debugLog += floorName(floors.get(j).floor.floorLevel) + " mc:"
                    + Integer.toString(floors.get(j).matchCount) + " score:"
                    + Double.toString((double) Math.round(((double) floors.get(j).level * 100d)) / 100d) + "\r\n";
        }

        return floors;


    }

    /**
     * Confidence is set after construction by locate and read back on later calls through the
     * static current field.
     */
    static class LocationResult {
        private float confidence = 0;
        final FloorMap floor;
        final boolean found;

        LocationResult(int number, final FloorMap floor, float file,
                       boolean found) {
            this.floor = floor;
            this.found = found;
        }

    }

    /**
     * matchCount is filled by buildCandidates and level by pickBetter.
     */
    private static class Candidate {
        final int index;
        final FloorMap floor;
        int matchCount = 0;
        double level = 0;

        Candidate(int index, FloorMap floor) {
            this.index = index;
            this.floor = floor;
        }

    }

    /**
     * Orders by level descending, then by matchCount descending, so index 0 is the best guess.
     */
    private static class CandidateComparator implements Comparator {
        public int compareCandidates(Candidate o1, Candidate o2) {
            if (o1.level > o2.level)
                return -1;
            else if (o1.level == o2.level)
                return o2.matchCount - o1.matchCount;
            else
                return 1;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareCandidates((Candidate) o1, (Candidate) o2);
        }
    }
}
