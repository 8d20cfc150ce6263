/*
 * Parse save callback that forwards the completion, with its error or null, to the activity's
 * group check together with the name fixed at construction.
 */
package com.quarovia.ipsmap.ui.activity;

import com.parse.ParseException;
import com.parse.SaveCallback;

/**
 * Pairs a fixed name with the error for IpsMapActivity.onGroupCheck.
 */
public final class NamedErrorCallback implements SaveCallback {
  public final IpsMapActivity activity;

  public final String name;

  public NamedErrorCallback(IpsMapActivity activity, String name) {
    this.activity = activity;
    this.name = name;
  }

  @Override
  public final void done(ParseException e) {
    activity.onGroupCheck(name, e);
  }
}
