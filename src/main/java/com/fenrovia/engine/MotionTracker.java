/*
 * Tracks a position in latitude and longitude with a variance held in accuracy, moving it one step
 * at a time and correcting it with radio fixes. onStep and onSensorStep store each step as a
 * Sample in a history of at most 20 and project the position one step along a heading from the
 * manager, on a sphere of radius 6378137 m. onWifiScan and onScanResults rank access points or
 * beacons by signal strength, get an estimate from the manager's wifiTracker, filter it and pass
 * it to updateLocation. updateLocation either seeds the position, smooths toward the fix, or fuses
 * it into the step sample nearest in time and re-projects every later step. Once started,
 * StepHandler repeatedly calls smoothPosition, which blends the raw position into filteredLat and
 * filteredLng and notifies the manager's update listener. Steps change nothing until accuracy
 * leaves NaN, either through a first fix or through a POI or listening state that sets it to 3.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles exponential smoothing and inertial dead-reckoning of the position over time.
 */
class MotionTracker {
	/**
	 * Added to accuracy by boostAccuracy; setHeadingBoost changes it for all instances.
	 */
	private static double headingBoost=2;//extra added to sample variance
	/**
	 * Added to accuracy by boostLow.
	 */
	private static double largeDrift=10;
	
	/**
	 * Copied into defaultCov when a tracker is built. onScanResults uses it as the GPS covariance
	 * when the listener's accuracy is within its threshold.
	 */
	static double defaultGpsCov=30;
	
	/**
	 * Variance of the position estimate, in the same units as the fix covariances. NaN means there
	 * is no position yet, and the step handlers return early while it is NaN.
	 */
	double accuracy=Double.NaN;
	double filteredLat=Double.NaN;
	double filteredLng=Double.NaN;
	private double weight;
	/**
	 * Share of the old position that updateLocation keeps when smoothing before the trace is
	 * ready: 0.3 old and 0.7 new.
	 */
	private double smoothing=0.3;
	/**
	 * Wall-clock time of the last accepted step, also stored as the timestamp of that step's
	 * Sample.
	 */
	long lastUpdate;
	
	StepHandler handler;
	
    SAILSLocationManager manager;
    
    MotionTracker(SAILSLocationManager manager){
    	SAILS.SignalStatus status = SAILS.SignalStatus.STATUS_UNAVAILABLE;
		history=new ArrayList<>();
		lastUpdate=0;
		handler=new StepHandler(this);
    	this.manager=manager;
    }
    private FloorMap lastMap;
    
    float speedX=0;
    float speedY=0;
    float speedZ=0;
    
    /**
     * Beacons from the last onScanResults, strongest first. Their smoothed levels sit at the same
     * indices in scanLevels.
     */
    List<Beacon> scanList=null;
	List<Double> scanLevels=null;
	double defaultCov=defaultGpsCov;
	
    /**
     * Moves the sample's stored position one step of stepLength times the manager's scale along
     * its stored heading, using the great-circle destination formula. updateLocation chains these
     * calls to rebuild the path after a fix.
     */
    private SAILS.RoutePoint projectPoint(Sample point){
    	final double correctedStepLength=point.stepLength*manager.getScale();
    	final double heading = Math.toRadians(point.heading);
    	final double latorig=Math.toRadians(point.sampleY);
    	final double longorig=Math.toRadians(point.sampleX);
    	double a=Math.sin(latorig);
    	// For a 0.7 m step at scale 1, b is about 1.1e-7 rad. With heading 0 the longitude term is
    	// zero and the latitude grows by about 6.3e-6 degrees.
    	double b=correctedStepLength/6378137D; //Angular distance: scaled step length over the Earth radius in meters
    	final double asinvalue=a*Math.cos(b)+Math.cos(latorig)*Math.sin(b)*Math.cos(heading);
    	final double clinear=Math.sin(b)*Math.sin(heading)*Math.cos(latorig);
    	// Math.sin(Math.asin(asinvalue)) is asinvalue itself, the sine of the new latitude.
    	final double catvalue=Math.cos(b)-Math.sin(latorig)*Math.sin(Math.asin(asinvalue));
    	final double llatoffset=Math.atan2(clinear, catvalue);
    	double latnew=Math.asin(asinvalue);
    	double longnew=longorig+llatoffset;
    	double resultLat=Math.toDegrees(latnew);
    	double resultLng=Math.toDegrees(longnew);
    	return new SAILS.RoutePoint(resultLng,resultLat);
    }
    /**
     * List of recent step samples, re-projected after a position fix
     */
    private List<Sample> history;
    /**
     * Holds the position before a step, that step's heading and length, and the variance at that
     * moment. updateLocation rewrites x, y and variance when a fix arrives.
     */
    class Sample {
    	long timestamp;
    	final double heading;
    	final double stepLength;
    	double sampleX;
    	double sampleY;
    	double variance;
    	Sample(long timestamp,double x,double y,double heading,double stepLength,double variance){
    		this.timestamp=timestamp;
    		this.heading=heading;
    		this.stepLength=stepLength;
    		this.sampleX=x;
    		this.sampleY=y;
    		this.variance=variance;
    	}
    }
	
	public static void setHeadingBoost(double newHeadingBoost){
		headingBoost=newHeadingBoost;
	}
	public static void setStepSize(double newStepSize){
		stepSize=newStepSize;
	}
	
	/**
	 * Computes 1/(alpha + beta * value^2.430997); an input of 0 gives 1/alpha, about 502.9.
	 */
	static double pathLossDistance(double rssi){
		double dbm=rssi;
		double alpha=Math.pow(10,-3)*1.988558;
		double beta=Math.pow(10,-3)*3.026522;
    	double distance=1/(alpha+beta*Math.pow(dbm,2.430997));
    	
    	return distance;
	}
	/**
	 * On a stair, the floor update is allowed only while the active floor still matches the one
	 * recorded when no floor change was pending. Every other status allows it.
	 */
	private boolean canUpdateFloor(){
		if(this.manager.floorStatus == SAILSLocationManager.SwitchFloorStatus.NO_FLOOR_CHANGE){
			lastMap=this.manager.activeFloor;
			return true;
		}else if(this.manager.floorStatus == SAILSLocationManager.SwitchFloorStatus.ON_STAIR_DOWN
				||this.manager.floorStatus == SAILSLocationManager.SwitchFloorStatus.ON_STAIR_UP){
			if(lastMap!=this.manager.activeFloor)return false;
		}
		return true;
	}
	/**
	 * Clears lat lng and accuracy values
	 */
	void resetPosition(){
		accuracy=Double.NaN;
		filteredLat = Double.NaN;
		filteredLng = Double.NaN;
		lat = Double.NaN;
		lng = Double.NaN;
	}
	/**
	 * Forces lat, lng and filtered lat, lng positions to a value
	 * @param lng
	 * @param lat
	 */
	void setPosition(double lng, double lat){
		filteredLng = lng;
		filteredLat = lat;
		this.lat = lng;
		this.lng = lat;
	}
	/**
	 * Fuses a position fix into the current position, weighted by the variances
	 * @param lat
	 * @param lng
	 * @param newAcc
	 */
	void fuse(double lat, double lng,double newAcc){
		// Inverse-variance weighting. With accuracy 4 and newAcc 12, the old position gets 12/16,
		// the fix gets 4/16, and the combined variance becomes 48/16 = 3.
		this.lat=(newAcc/(accuracy+newAcc))*this.lat + (accuracy/(accuracy+newAcc))*lat;
		this.lng=(newAcc/(accuracy+newAcc))*this.lng + (accuracy/(accuracy+newAcc))*lng;
		accuracy=(accuracy*newAcc)/(accuracy+newAcc);
	}
	
	double lat = Double.NaN;
	double lng = Double.NaN;
	
	/**
	 * Variance added to the position estimate after each step
	 */
	static private double stepSize = 1d/2d;
	
	void onStep(float stepSize){
		if(!canUpdateFloor())return;
		if(this.manager.didHitPOI||this.manager.listening){
			// This runs before the NaN check, so a POI or listening state also gives a position
			// without a variance a start value of 3, and the step can proceed.
			accuracy=3;
		}
		if (Double.isNaN(accuracy)) {
			return;
		}
		lastUpdate = System.currentTimeMillis();
		// The sample keeps the position before this step, so projecting it reproduces the position
		// after the step.
		Sample sample=new Sample(lastUpdate,this.lng,this.lat,manager.getFilteredX(),stepSize,accuracy);
		history.add(sample);
		// Only the 20 most recent steps are kept, and the oldest is dropped first.
		if(history.size()>20){
			history.remove(0);
		}
		//Moves own position by one step as a projection by its current heading from the current position
		final double correctedStepLength=(float)(stepSize*manager.getScale());
    	final double heading = Math.toRadians(manager.getFilteredX());
    	final double latorig=Math.toRadians(this.lat);
    	final double longorig=Math.toRadians(this.lng);
    	double a=Math.sin(latorig);
    	double b=correctedStepLength/6378137D; //Angular distance: scaled step length over the Earth radius in meters
    	final double asinvalue=a*Math.cos(b)+Math.cos(latorig)*Math.sin(b)*Math.cos(heading);
    	final double clinear=Math.sin(b)*Math.sin(heading)*Math.cos(latorig);
    	final double catvalue=Math.cos(b)-Math.sin(latorig)*Math.sin(Math.asin(asinvalue));
    	final double llatoffset=Math.atan2(clinear, catvalue);
    	double latnew=Math.asin(asinvalue);
    	double longnew=longorig+llatoffset;
    	this.lat=Math.toDegrees(latnew);
    	this.lng=Math.toDegrees(longnew);
		
		// Each step widens the variance by the static stepSize, which is 0.5 unless setStepSize
		// changes it.
		accuracy += MotionTracker.stepSize;
	}
	
	/**
	 * Finds the sample whose timestamp is closest to the given one
	 */
	private Sample findClosest(long timestamp){
		// Returns null on an empty history. When two samples are equally close, the earlier one
		// wins because the comparison is strict.
		long closestDiff=Long.MAX_VALUE;
		Sample closest=null;
		for(Sample sample : history){
			long diff=Math.abs(timestamp-sample.timestamp);
			if(diff<closestDiff){
				closest=sample;
				closestDiff=diff;
			}
		}
		return closest;
	}
	
	void updateLocation(long timestamp, double lng, double lat, double traceEstimate){
		// The first fix, arriving while accuracy is NaN, sets the position, the filtered position
		// and the variance directly.
		if(Double.isNaN(accuracy)){
			this.lat=lng;
			this.lng=lat;
			this.filteredLng=lng;
			this.filteredLat=lat;
			accuracy=traceEstimate;
        	Log.d("checkInLocation","Double.isNaN");
			return;
		}
		// Before the trace is ready, the fix is blended in by exponential smoothing. The variance
		// becomes the scaled distance between the filtered and raw positions, and the StepHandler
		// interval is derived from it.
		if(!manager.isTraceReady()){
        	this.lat=smoothing*this.lat+(1-smoothing)*lng;
        	this.lng=smoothing*this.lng+(1-smoothing)*lat;
        	accuracy=manager.scaledDistance(filteredLat, filteredLng, this.lng, this.lat);
        	this.handler.setInterval((long)pathLossDistance(accuracy));
        	Log.d("checkInLocation","mSAILSLocationManager.isIMUEnable");
		}else{
			//Finds the closest sample recorded to the current timestamp of the positioning
			Sample samplei=findClosest(timestamp);
			SAILS.RoutePoint newpoint=null;
			Sample newSample=null;
			//Handle the case where there is no sample or the fix is newer than all samples
			boolean sensorSamplesTooNewE=history.size()>0&&timestamp>history.get(history.size()-1).timestamp;
			if(samplei==null||sensorSamplesTooNewE){
				fuse(lng,lat,traceEstimate);
				
			}else {
				//Adjust all samples that are newer than the fingerprint sample to match the fingerprinting fix
			for(int i=0;i<history.size();i++){
				Sample sampleMini=history.get(i);
				//samples after the matched one are re-projected from their predecessor
				if(newpoint!=null){
					sampleMini.sampleX=newpoint.longitude;
					sampleMini.sampleY=newpoint.latitude;
					
					sampleMini.variance=newSample.variance+MotionTracker.stepSize;
					newpoint=projectPoint(sampleMini)	;
					newSample=sampleMini;
				}
				if(sampleMini==samplei||newpoint!=null){
					if(sampleMini==samplei){
						
						// The matched sample's position is weighted against the fix by inverse
						// variance, as in fuse.
						sampleMini.sampleY=(traceEstimate/(sampleMini.variance+traceEstimate))*sampleMini.sampleY+(sampleMini.variance/(sampleMini.variance+traceEstimate))*lng;
						sampleMini.sampleX=(traceEstimate/(sampleMini.variance+traceEstimate))*sampleMini.sampleX+(sampleMini.variance/(sampleMini.variance+traceEstimate))*lat;
						sampleMini.variance=(sampleMini.variance*traceEstimate)/(sampleMini.variance+traceEstimate);
						newpoint=projectPoint(sampleMini);
						newSample=sampleMini;
					}
					
					
				}
				}
			}
			// In the fuse branch newpoint stays null, so the position computed by fuse is kept.
			if(newpoint!=null){
				this.lat=newpoint.latitude;
				this.lng=newpoint.longitude;
				accuracy=newSample.variance;
			}
		}
	}
		/**
		 * Collects the distinct MAC and SSID pairs across all scan batches and averages the level
		 * of each pair the active floor knows. The pairs are then passed, strongest first, to the
		 * Wi-Fi estimator.
		 */
		void onWifiScan(List<List<ScanResult>> bssids){
			final List best=new ArrayList<>();
			final List<Double> bestLevels=new ArrayList<>();
			final List<AddressCodec> all=new ArrayList<>();
			for(List<ScanResult> s1 : bssids){
				for(ScanResult s2 : s1){
					boolean included=false;
					long valueof=AddressCodec.macToLong(s2.BSSID);
					for(AddressCodec a : all){
						if(a.mac==valueof&&a.ssid.equals(s2.SSID)){
							included=true;
							break;
						}
					}
					if(!included)all.add(new AddressCodec(valueof, s2.SSID));
				}
			}
			for (int i = 0; i < all.size(); i++) {
				// binarySearch needs wifiAps sorted by AddressCodec's ordering. Pairs that are not
				// on the active floor are skipped.
				int t = Collections.binarySearch(manager.activeFloor.wifiAps,new AddressCodec(all.get(i).mac,all.get(i).ssid));
				if(t>=0){
					int length=0;
					double sum=0;
					for(List<ScanResult> s1 : bssids){
						// At most one reading per batch counts, so a pair seen in two of three
						// batches is averaged over two readings.
						for(ScanResult s2: s1){
							long valueof=AddressCodec.macToLong(s2.BSSID);
							if(all.get(i).ssid.equals(s2.SSID)&&all.get(i).mac==valueof){
								sum+=s2.level;
								length++;
								break;
							}
						}
					}
					if(length==0){
						continue;
					}
					sum/=(double)length;
					// The descending comparator keeps bestLevels strongest first. An average equal
					// to one already stored gives j >= 0, and that access point is not added.
					int j=Collections.binarySearch(bestLevels,sum,new DescendingComparator());
					if(j<0){
						j=-j-1;
						bestLevels.add(j, sum);
						// Both lists are inserted at the same index, so they stay aligned.
						best.add(j,manager.activeFloor.wifiAps.get(t));
					}
				}
				
				
			}
			manager.updateTraceAngle();
			LocationResults.LocationEstimate r=manager.wifiTracker.estimateFromWifi(best, bestLevels);
			manager.errorEstimate=r;
			// Estimates with covariance above 1000, a NaN coordinate or a zero coordinate are
			// dropped before the position is touched.
			if(r.covariance>1000||Double.isNaN(r.longitude)||Double.isNaN(r.latitude)||r.longitude==0||r.latitude==0){
				return;
			}
			manager.lastDegree=r.longitude;
			manager.lastMagnitude=r.latitude;
			// The fix is dated 700 ms in the past, so findClosest anchors it to the step sample
			// from around that time.
			long timestampCaptureSuppose = System.currentTimeMillis()-700;
        	updateLocation(timestampCaptureSuppose,manager.lastMagnitude,manager.lastDegree,r.covariance);
		}

	void onSensorStep(float stepSize){
		// Unlike onStep, the POI reset comes before the floor check, so the variance becomes 3
		// even when the step is then ignored.
		if(this.manager.didHitPOI||this.manager.listening){
			accuracy=3;
		}
		if(!canUpdateFloor())return;
		if (Double.isNaN(accuracy)) {
			return;
		}
		lastUpdate = System.currentTimeMillis();
		Sample sample=new Sample(lastUpdate,this.lng,this.lat,manager.getHeadingOffset(),stepSize,accuracy);
		history.add(sample);
		if(history.size()>20){
			history.remove(0);
		}
		//Moves own position by one step as a projection by its current heading from the current position
		final double correctedStepLength=(float)(stepSize*manager.getScale());
    	final double heading = Math.toRadians(manager.getHeadingOffset());
    	final double latorig=Math.toRadians(this.lat);
    	final double longorig=Math.toRadians(this.lng);
    	double a=Math.sin(latorig);
    	double b=correctedStepLength/6378137D; //Angular distance: scaled step length over the Earth radius in meters
    	final double asinvalue=a*Math.cos(b)+Math.cos(latorig)*Math.sin(b)*Math.cos(heading);
    	final double clinear=Math.sin(b)*Math.sin(heading)*Math.cos(latorig);
    	final double catvalue=Math.cos(b)-Math.sin(latorig)*Math.sin(Math.asin(asinvalue));
    	final double llatoffset=Math.atan2(clinear, catvalue);
    	double latnew=Math.asin(asinvalue);
    	double longnew=longorig+llatoffset;
    	this.lat=Math.toDegrees(latnew);
    	this.lng=Math.toDegrees(longnew);
		
		accuracy += MotionTracker.stepSize;
	}

	void onScanResults(List<SmoothedSample> scans){
		// The loop iterates over a copy rather than over the caller's list.
		final List<SmoothedSample> copiedScans = new ArrayList<>(scans);
		final List<Beacon> best=new ArrayList<>();
		final List<Double> bestLevels=new ArrayList<>();
		for(SmoothedSample scan : copiedScans){
			// Beacons are ranked strongest first by smoothed level. A beacon whose level equals
			// one already ranked is left out.
			int j=Collections.binarySearch(bestLevels,scan.getSmoothed(),new DescendingComparator()	);
			if(j<0){
				j=-j-1;
				bestLevels.add(j,scan.getSmoothed());
				best.add(j,scan.building);
			}
		}

		manager.updateTraceAngle();
		LocationResults.LocationEstimate r=manager.wifiTracker.estimateFromBeacons(best,bestLevels);
		scanList=best;
		scanLevels=bestLevels;
		if(manager.didHitPOI||manager.listening){
			// In mode 2048 inside a building, a missing beacon estimate falls back to the current
			// position. With a listener, the smoothed GPS position replaces the estimate, with
			// defaultCov when its accuracy meets the threshold and 100000 otherwise.
			if(manager.hasMode(2048)&&FloorResolver.isInBuilding()){
				if(r==null){
					//采用定位结果的{lat, lng}作为轨迹起点
					r = new LocationResults.LocationEstimate();
					r.latitude = manager.getCurrentY();
					r.longitude = manager.getCurrentX();
				}
				if(!manager.keepLastFloor){
					return;
				}
				if(manager.listener!=null){
					double acc=manager.listener.getAccuracy();
					r.longitude=manager.listener.getSmoothedLongitude();
					r.latitude=manager.listener.getSmoothedLatitude();
					if(acc<=manager.listener.accuracyThreshold){
						r.covariance=defaultCov;
					}else{
						r.covariance=100000;
					}
					Log.e("sails","deadnocking gps requirement:"+manager.listener.accuracyThreshold);
					Log.e("sails","gps cov:"+r.covariance);
				}
			}else{
				if(r==null)return;
				if(r.longitude==0||r.latitude==0||r.covariance>1000){
					
					return;
				}
				// Outside that mode, a usable beacon fix gets a fixed covariance of 100.
				r.covariance=100;
			}
		}
		manager.errorEstimate=r;
		
		
		
		// With keepLastFloor the limit is 100000, so a GPS fix given covariance 100000 still
		// passes. Otherwise fixes above 1000 are dropped.
		if(manager.keepLastFloor){
			if(r.covariance>100000||Double.isNaN(r.longitude)||Double.isNaN(r.latitude)||r.longitude==0||r.latitude==0)return;
		}else{
			if(r.covariance>1000||Double.isNaN(r.longitude)||Double.isNaN(r.latitude)||r.longitude==0||r.latitude==0)return;
		}
		manager.lastDegree=r.longitude;
		manager.lastMagnitude=r.latitude;
		// The fix is dated 1500 ms back, for the same anchoring by findClosest in updateLocation.
		long timestampCaptureSuppose = System.currentTimeMillis()-1500;
		
    	updateLocation(timestampCaptureSuppose,manager.lastMagnitude,manager.lastDegree,r.covariance);
	}

	public double getAccuracy(){
		return this.accuracy;
	}

	static class DescendingComparator implements Comparator<Double>{
		@Override
		public int compare(Double lhs, Double rhs) {
			return compareDescending(lhs, rhs);
		}
		
		public int compareDescending(Double lhs, Double rhs){
			// Larger values sort first, so Collections.binarySearch on a descending list returns
			// the right insertion point.
			return (lhs>rhs)?-1:((lhs<rhs)?1:0);
		}
	}

	void boostAccuracy(){
		accuracy+=headingBoost;
	}
	
	void setWeight(double w){
		// The weight is clamped to [0, 1]: 1.4 becomes 1 and -0.2 becomes 0.
		weight=w>1?1:w;
		weight=weight<0?0:weight;
	}
	
	void boostLow(){
		accuracy+=largeDrift;
	}
	
	void clearTimestamps(){
		for (Sample c : history) {
			c.timestamp = 0;
		}
	}
	
	void smoothPosition() {
		// With weight 0.8, each call keeps 80% of the filtered value and takes 20% from the raw
		// one. weight starts at 0, so until setWeight is called the filtered position jumps
		// straight to the raw one.
		final double DIFFLNG=(1-weight)*lat;
		final double DIFFLAT=(1-weight)*lng;
		filteredLng=weight*filteredLng+DIFFLNG;
		filteredLat=weight*filteredLat+DIFFLAT;
		if(manager.updateListener!=null){
			manager.updateListener.onPositionUpdate();
		}
	}

	static class StepHandler extends  Handler{
		private static final int UPDATE_STEPCOUNT = 0;

		private boolean running = false;
		/**
		 * The tracker is held weakly, so queued messages do not keep it reachable; once it is
		 * collected, messages do nothing.
		 */
		WeakReference<MotionTracker> owner;

		StepHandler(MotionTracker f){
			owner = new WeakReference<MotionTracker>(f);
		}

		/**
		 * Only clears the flag. A message already queued is still delivered, but handleMessage
		 * ignores it and does not reschedule.
		 */
		public void stop(){
			running = false;
		}
		/**
		 * Static, so every StepHandler shares one interval, and setInterval from updateLocation
		 * changes the period of a running loop.
		 */
		static long intervalMs;
		public void setInterval(long interval){
			StepHandler.intervalMs = interval;
		}
		/**
		 * Runs the first tick at once and then one every intervalMs.
		 */
		public void start(long interval){
			running = true;
			setInterval(interval);
			scheduleNext(0);
		}
		public void scheduleNext(long delayMs){
			// Removing the pending message first keeps at most one tick queued.
			removeMessages(UPDATE_STEPCOUNT);
			sendMessageDelayed(obtainMessage(UPDATE_STEPCOUNT), delayMs);
		}

		@Override
		public void handleMessage(Message msg) {
			MotionTracker f = owner.get();
			if(f != null && running ){
				f.smoothPosition();
				f.manager.updateTraceAngle();
				scheduleNext(intervalMs);
			}
		}
	}
}
