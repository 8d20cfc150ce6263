/*
 * Estimates an indoor position from smoothed signal readings whose sample positions are known in
 * projected pixel coordinates. selectBestGroup chooses one reading group and records its index.
 * estimatePosition takes that group's first four samples and turns every pair into a SignalCell
 * circle of likely positions. It then calls refineEstimate again and again to walk from the
 * samples' centroid toward the point that best fits all circles. The result is converted to
 * longitude and latitude, written into the shared SAILSLocationManager and fed to its motion
 * tracker; selectBestGroup must run first because estimatePosition indexes the groups with the
 * stored bestGroupIndex.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.map.projection.MapProjection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class FingerprintLocator{
    SAILSLocationManager locationManager;

    /**
     * Holds a single combination, the indices 0 to 3, so estimatePosition only ever uses the first
     * four samples of the chosen group.
     */
    List<List<Integer>> indexCombinations = buildIndexCombinations();
    /**
     * Rebuilt by each estimatePosition call and passed to refineEstimate; each combination used
     * adds six cells.
     */
    List<FingerprintLocator.SignalCell> cells = new ArrayList<>();
    public boolean locked = false;
    /**
     * Written by selectBestGroup and read by estimatePosition; stays 0 until a group has been
     * chosen.
     */
    int bestGroupIndex;
    /**
     * Previous fix written by estimatePosition, compared with the new one to decide whether a
     * bearing target is set.
     */
    double smoothedLat;
    double smoothedLng;
    /**
     * False until the first estimatePosition call gets past its empty-input check; that call seeds
     * the previous fix and uses setPosition instead of updateLocation.
     */
    boolean initialized = false;
    FloorMap bestGroupHead;
    /**
     * 5 by default, 25 when the position moved within 1500 ms of the last step; handed to
     * updateLocation.
     */
    int updateIntervalSeconds;


    FingerprintLocator(SAILSLocationManager managerRef) {
        this.locationManager = managerRef;
    }

    /**
     * Each index set must hold at least four entries, because estimatePosition reads positions 0
     * to 3 of it.
     */
    private static List<List<Integer>> buildIndexCombinations() {
        List<List<Integer>> triples = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        indices.add(0);
        indices.add(1);
        indices.add(2);
        indices.add(3);
        triples.add(indices);

        return triples;
    }

    /**
     * Takes one damped Newton-like step on the weighted RMS circle residual, sampled at the
     * current point and one pixel left, right, up and down. Along an axis the point moves only
     * when the two one-sided differences share a sign, meaning the lowest error lies beyond a
     * neighbour. Returns the new x and y followed by dxRight, dxLeft, dyUp and dyDown, which
     * estimatePosition uses as its stop test.
     */
    private double[] refineEstimate(double currentX, double currentY, List<FingerprintLocator.SignalCell> cells) {

        double ssdCenter = 0;
        double ssdRight = 0;
        double ssdLeft = 0;
        double ssdUp = 0;
        double ssdDown = 0;
        int denominator = 0;


        Iterator<FingerprintLocator.SignalCell> cellIterator = cells.iterator();
        while (true) {
            if (!cellIterator.hasNext()) {
                double nCells = (double) denominator;
                double rmsCenter = Math.sqrt(ssdCenter / nCells);
                double rmsRightPadded =  Math.sqrt(ssdRight / nCells);
                double rmsLeftPadded =  Math.sqrt(ssdLeft / nCells);
                double rmsUpPadded =  Math.sqrt(ssdUp / nCells);
                double rmsDownPadded =  Math.sqrt(ssdDown / nCells);


                // The second differences are multiplied by 30, so each move is a thirtieth of a
                // plain Newton step. Example: left 5, centre 4, right 3.5 give dxLeft -1, dxRight
                // -0.5 and ddx 15, so x grows by 0.5/15, about 0.033.
                double dxLeft = (rmsCenter - rmsLeftPadded) / 1.0;
                double dxRight = (rmsRightPadded - rmsCenter) / 1.0;
                double dyDown = (rmsCenter - rmsDownPadded) / 1.0;
                double dyUp = (rmsUpPadded - rmsCenter) / 1.0;
                double ddy = (dyUp - dyDown) * 30.0 / 1.0;
                double ddx = (dxRight - dxLeft) * 30.0 / 1.0;

                // A product of zero or less means the centre is at an extremum or flat along that
                // axis, so that coordinate is left unchanged.
                if (dxRight * dxLeft > 0.0 && dyUp * dyDown > 0.0) {
                    currentX -= dxRight / ddx;
                    currentY -= dyUp / ddy;
                } else if (dxRight * dxLeft > 0.0 && dyUp * dyDown <= 0.0) {
                    currentX -= dxRight / ddx;
                } else if (dxRight * dxLeft <= 0.0 && dyUp * dyDown > 0.0) {
                    currentY -= dyUp / ddy;
                }

                return new double[]{currentX, currentY, dxRight, dxLeft, dyUp, dyDown};
            }

            FingerprintLocator.SignalCell cell = cellIterator.next();

            // Weight the cell by the signal strength band of each of its two readings
            int weight = 1;

           // Factors multiply, so readings -75 and -55 give 3 × 13 = 39; a reading below -90 or
           // above 0 matches no band and leaves the weight as it is.
           for (int k = 0; k < 2; ++k) {
               if (cell.rssiValues[k] >= -90.0D && cell.rssiValues[k] <= -80.0D) {
                   weight *= 1;
               } else if (cell.rssiValues[k] > -80.0D && cell.rssiValues[k] <= -70.0D) {
                   weight *= 3;
               } else if (cell.rssiValues[k] > -70.0D && cell.rssiValues[k] <= -60.0D) {
                   weight *= 6;
               } else if (cell.rssiValues[k] > -60.0D && cell.rssiValues[k] <= -50.0D) {
                   weight *= 13;
               } else if (cell.rssiValues[k] > -50.0D && cell.rssiValues[k] <= -40.0D) {
                   weight *= 32;
               } else if (cell.rssiValues[k] > -40.0D && cell.rssiValues[k] <= -30.0D) {
                   weight *= 81;
               } else if (cell.rssiValues[k] > -30.0D && cell.rssiValues[k] <= -20.0D) {
                   weight *= 190;
               } else if (cell.rssiValues[k] > -20.0D && cell.rssiValues[k] <= -10.0D) {
                   weight *= 510;
               } else if (cell.rssiValues[k] > -10.0D && cell.rssiValues[k] <= 0.0D) {
                   weight *= 980;
               }
           }

            double r;
            // Weighted squared residuals at the centre and its four neighbours; denominator sums
            // the weights, so each RMS above is a weighted mean.
            r = Math.pow(cell.residual(currentX, currentY), 2.0);
            ssdCenter += r * weight;

            r = Math.pow(cell.residual(currentX + 1.0, currentY), 2.0);
            ssdRight += r * weight;

            r = Math.pow(cell.residual(currentX - 1.0, currentY), 2.0);
            ssdLeft += r * weight;

            r = Math.pow(cell.residual(currentX, currentY + 1.0), 2.0);
            ssdUp += r * weight;

            r = Math.pow(cell.residual(currentX, currentY - 1.0), 2.0);
            ssdDown += r * weight;

            denominator += weight;
        }
    }

    /**
     * Picks the group with the highest mean smoothed RSSI and returns its first sample's
     * floor. A first sample above −40 ends the search at once and also pushes that building's
     * stored position to the motion tracker. Empty groups are skipped; if every group is empty,
     * the previous choice stays.
     */
    FloorMap selectBestGroup(List<List<SmoothedSample>> groups) {
        // An empty list returns null and leaves bestGroupIndex and bestGroupHead as they were.
        if (groups.size() == 0) {
            return null;
        } else {
            // Starts at the lowest double so any finite average replaces it; a tie keeps the
            // earlier group because the comparison is strict.
            double bestAverage = -1.7976931348623157E308;

            for(int i = 0; i < groups.size(); ++i) {
                double sum = 0.0;
                if (groups.get(i).size() >= 1) {
                    // A strong enough first sample decides the group right away
                    if (groups.get(i).get(0).getSmoothed() > -40.0) {
                        this.bestGroupIndex = i;
                        this.bestGroupHead = groups.get(i).get(0).building.floor;
                        // Longitude goes to lastDegree and latitude to lastMagnitude, the same
                        // layout estimatePosition writes.
                        locationManager.lastDegree = groups.get(i).get(0).building.longitude;
                        locationManager.lastMagnitude = groups.get(i).get(0).building.latitude;
                        locationManager.motionTracker.updateLocation(System.currentTimeMillis() ,
                                locationManager.lastMagnitude ,locationManager.lastDegree ,1.0);
                        break;
                    }

                    for (SmoothedSample sample : groups.get(i)) {
                        sum += sample.getSmoothed();
                    }

                    // Example: smoothed readings -60 and -50 average to -55, which beats a group
                    // averaging -62.
                    double nSamples = (double)groups.get(i).size();
                    double average = sum / nSamples;
                    if (average > bestAverage) {
                        bestAverage = average;
                        this.bestGroupIndex = i;
                        this.bestGroupHead = groups.get(i).get(0).building.floor;
                    }
                }
            }

            return this.bestGroupHead;
        }
    }

    /**
     * Returns true when at least one combination produced a fix inside the longitude and latitude
     * ranges. An empty list returns false after clearing cells and resetting the interval, without
     * touching the manager.
     */
    boolean estimatePosition(List<List<SmoothedSample>> samples) {
        this.cells.clear();
        this.updateIntervalSeconds = 5;

        if (samples.size() == 0) {
            return false;
        }

        double longitudeSum = 0.0;
        double latitudeSum = 0.0;
        boolean processed = false;
        int positionCount=0;

        for (List<Integer> indexList : this.indexCombinations) {
            // Skips the combination when the chosen group has too few samples; for indices 0 to 3
            // that means fewer than four.
            if (samples.get(this.bestGroupIndex).size() < indexList.size() || samples.get(this.bestGroupIndex).size() < indexList.get(3) + 1) {
                continue;
            }

            List<SmoothedSample> sample = samples.get(this.bestGroupIndex);

            double x0 = sample.get(indexList.get(0)).projectedX;
            double y0 = sample.get(indexList.get(0)).projectedY;
            double x1 = sample.get(indexList.get(1)).projectedX;
            double y1 = sample.get(indexList.get(1)).projectedY;
            double x2 = sample.get(indexList.get(2)).projectedX;
            double y2 = sample.get(indexList.get(2)).projectedY;
            double x3 = sample.get(indexList.get(3)).projectedX;
            double y3 = sample.get(indexList.get(3)).projectedY;

            double rssi0 = sample.get(indexList.get(0)).getSmoothed();
            double rssi1 = sample.get(indexList.get(1)).getSmoothed();
            double rssi2 = sample.get(indexList.get(2)).getSmoothed();
            double rssi3 = sample.get(indexList.get(3)).getSmoothed();

            // The four sides of the quadrilateral 0-1-2-3 plus its two diagonals, so each pair of
            // the four samples yields one cell.
            this.cells.add(new FingerprintLocator.SignalCell(x0, y0, x1, y1, rssi0, rssi1));
            this.cells.add(new FingerprintLocator.SignalCell(x1, y1, x2, y2, rssi1, rssi2));
            this.cells.add(new FingerprintLocator.SignalCell(x2, y2, x3, y3, rssi2, rssi3));
            this.cells.add(new FingerprintLocator.SignalCell(x3, y3, x0, y0, rssi3, rssi0));
            this.cells.add(new FingerprintLocator.SignalCell(x0, y0, x2, y2, rssi0, rssi2));
            this.cells.add(new FingerprintLocator.SignalCell(x1, y1, x3, y3, rssi1, rssi3));

            double initialX = (x0 + x1 + x2 + x3) / 4.0;
            int iteration = 0;
            double initialY = (y0 + y1 + y2 + y3) / 4.0;

            // Descend until the gradient changes sign, flattens out or the iteration limit is passed
            while (true) {
                double[] position = refineEstimate(initialX, initialY, this.cells);
                double x00 = position[2];
                double x11  = position[3];
                double y00  = position[4];
                double y11  = position[5];

                // A result is kept only when it converts to a valid longitude and latitude at zoom
                // 22. Otherwise the search keeps refining until the iteration limit is passed.
                if (x00 * x11 <= 0.0 && y00 * y11 <= 0.0
                        || Math.abs(x00) < 0.02 && Math.abs(x11) < 0.02 && Math.abs(y00) < 0.02 && Math.abs(y11) < 0.02
                        || iteration > 500) {
                    // Both axes bracketed means each coordinate sits at an extremum of the error;
                    // all four differences under 0.02 means the surface is flat there. The fix is
                    // the point the differences were measured at, not the stepped one.
                    double longitude = MapProjection.pixelXToLongitude(initialX, 22.0F);
                    double latitude = MapProjection.pixelYToLatitude(initialY, 22.0F);

                    if (Math.abs(longitude) < 180.0 && Math.abs(latitude) < 90.0) {
                        longitudeSum += longitude;
                        latitudeSum += latitude;
                        ++positionCount;
                        processed = true;
                        break;
                    }

                    // An out-of-range result past 500 iterations ends this combination without a
                    // fix; below that the loop keeps stepping.
                    if (iteration > 500) {
                        break;
                    }
                }

                initialX = position[0];
                initialY = position[1];
                ++iteration;
            }
        }

        // Mean of all accepted fixes; with the single combination this is that combination's fix.
        locationManager.lastDegree = longitudeSum / (double)positionCount;
        locationManager.lastMagnitude = latitudeSum / (double)positionCount;

        // The first call seeds the previous fix with the new one, so a finite first fix is not
        // taken as movement.
        if (!this.initialized) {
            this.smoothedLat = locationManager.lastDegree;
            this.smoothedLng = locationManager.lastMagnitude;
        }

        // Both coordinates must change. If the last step is under 1500 ms old, bearingTarget gets
        // the bearing from the previous fix to the new one and the interval rises to 25.
        if (this.smoothedLat != locationManager.lastDegree && this.smoothedLng != locationManager.lastMagnitude) {
            if (System.currentTimeMillis() - locationManager.traceTracker.lastStepTimeMillis < 1500L) {
                locationManager.headingFusion.bearingTarget = SAILSLocationManager.bearingDegrees(this.smoothedLat, this.smoothedLng, (double) locationManager.lastDegree, (double) locationManager.lastMagnitude);
                this.updateIntervalSeconds = 25;
            }

            this.smoothedLat = (double) locationManager.lastDegree;
            this.smoothedLng = (double) locationManager.lastMagnitude;
        }

        // The first fix places the tracker directly; later fixes go through updateLocation with
        // the interval chosen above.
        if (!this.initialized) {
            locationManager.motionTracker.setPosition(locationManager.lastMagnitude, locationManager.lastDegree);
            this.initialized = true;
        } else {
            locationManager.motionTracker.updateLocation(System.currentTimeMillis(), locationManager.lastMagnitude, locationManager.lastDegree, this.updateIntervalSeconds);
        }

        return processed;
    }

    /**
     * An Apollonius circle for one pair of samples: the points whose distance to the second sample
     * is sqrt(ratio) times their distance to the first. Since ratio is 10^((rssi1 − rssi2)/5), the
     * sample with the stronger reading lies inside the circle.
     */
    class SignalCell {
        double error;
        double rssiDiff;
        double[] rssiValues;
        /**
         * Distance between the two sample positions; the circle's own radius is kept in error.
         */
        double radius;
        double centerX;
        double centerY;
        double ratio;
        float weight;

        SignalCell(double x1, double y1, double x2, double y2, double rssi1, double rssi2) {
            this.rssiValues = new double[2];
            this.weight = 0.5F;
            this.rssiValues[0] = rssi1;
            this.rssiValues[1] = rssi2;
            this.rssiDiff = rssi1 - rssi2;
            this.radius = Math.sqrt(Math.pow(x1 - x2, 2.0) + Math.pow(y1 - y2, 2.0));
            // With weight 0.5 the divisor is 5, so readings -60 and -65 give a ratio of 10.
            this.ratio = Math.pow(10.0, this.rssiDiff / (double)(this.weight * 10.0F));
            // Equal readings give the perpendicular bisector, which a very large circle stands in
            // for; a ratio of exactly one would divide by zero below.
            if (this.ratio == 1.0) {
                this.ratio = 1.0001;
            }

            // Example: samples (0,0) and (10,0) with ratio 10 give centre (-1.11, 0) and error
            // 3.51, so the circle crosses the x axis at 2.40, whose distances 2.40 and 7.60 keep
            // the 1 : 3.16 ratio.
            this.centerX = (x2 - x1 * this.ratio) / (1.0 - this.ratio);
            this.centerY = (y2 - y1 * this.ratio) / (1.0 - this.ratio);
            this.error = Math.abs(Math.sqrt(this.ratio) / (1.0 - this.ratio) * this.radius);
        }

        /**
         * Unsigned distance from (x, y) to the circle, zero on the circle itself; refineEstimate
         * squares and weights it.
         */
        double residual(double x, double y) {
            return Math.abs(Math.sqrt((x - this.centerX) * (x - this.centerX) + (y - this.centerY) * (y - this.centerY)) - this.error);
        }
    }
}
