/*
 * Binds the Parse class District to a subclass without accessors.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("District")
public class DistrictRecord extends ParseObject{
}
