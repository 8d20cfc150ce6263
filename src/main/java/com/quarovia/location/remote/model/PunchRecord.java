/*
 * Binds the Parse class Punch to a subclass without accessors.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Punch")
public class PunchRecord extends ParseObject{
}
