/*
 * Binds the Parse class Synonym to a subclass without accessors.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Synonym")
public class SynonymRecord extends ParseObject{
}
