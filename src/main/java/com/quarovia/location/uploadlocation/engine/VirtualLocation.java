/*
 * Location subclass whose getters return its own package-visible fields instead of the superclass
 * state, letting package code set position, accuracy and speed directly.
 */
package com.quarovia.location.uploadlocation.engine;

import android.location.Location;

class VirtualLocation extends Location {

	double longitude;
	double latitude;
	float accuracy;
	float speed;
	
	public float getAccuracy() {
		return accuracy;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public float getSpeed() {
		return speed;
	}

	protected VirtualLocation() {
		super((String) null);
	}

}
