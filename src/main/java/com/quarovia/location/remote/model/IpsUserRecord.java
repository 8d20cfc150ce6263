/*
 * Binds the Parse class IpsUser to a subclass without accessors.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("IpsUser")
public class IpsUserRecord extends ParseObject{
}
