/*
 * Builds a timestamped set of key/value entries, each keyed by a sample's building address and
 * valued by its smoothed reading.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of weighted entries built from smoothed samples.
 */
public class SampleSet {

	public double heading;
    public double longitude;
    public double latitude;
    public double accuracy;
	public int type;
	public List<Entry> entries;
	public long timestamp;
    public double speed;

    public SampleSet withSamples(List<SmoothedSample> samples) {
		// Sets type 3, replaces any previous entries, stamps the current time in milliseconds and
		// returns this for chaining.
		type =3;
		List<Entry> entries = new ArrayList<Entry>();
		for(SmoothedSample sample: samples) {
			Entry entry = new Entry();
            entry.key = sample.building.address;
			entry.value = sample.getSmoothed();
			entries.add(entry);
		}
		this.entries = entries;
		timestamp = System.currentTimeMillis();
		return this;
	}

	public int getType() {
		return this.type;
	}
	/**
	 * A key with its value.
	 */
	public static class Entry {
		public long key;
		public double value;
	}
}
