/*
 * Binds the Parse class BeaconMap to a subclass without accessors.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("BeaconMap")
public class BeaconMapRecord extends ParseObject{
}
