/*
 * Parse find callback that relays a list query's result and error to the map activity, tagged with
 * the key given at construction.
 */
package com.quarovia.ipsmap.ui.activity;

import com.parse.ParseException;
import com.parse.FindCallback;

import java.util.List;

/**
 * Hands the Parse list result to IpsMapActivity.onProjectsLoaded, tagged with the key.
 */
public final class IpsMapListCallback implements FindCallback {
  public final IpsMapActivity activity;
  public final String key;

  public IpsMapListCallback(IpsMapActivity activity, String key) {
    this.activity = activity;
    this.key = key;
  }

  @Override
  public final void done(Object result, Throwable error) {
    // Casts the generic arguments: the result has to be a List and the error a ParseException or
    // null, or the cast throws ClassCastException.
    done((List) result, (ParseException) error);
  }

  public final void done(List list, ParseException e) {
    activity.onProjectsLoaded(key, list, e);
  }
}
