/*
 * Binds the Parse class Partner to a subclass without accessors.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Partner")
public class PartnerRecord extends ParseObject{
}
