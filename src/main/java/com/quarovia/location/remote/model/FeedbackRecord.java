/*
 * Binds the Parse class FeedBack to a subclass without accessors.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("FeedBack")
public class FeedbackRecord extends ParseObject{
}
