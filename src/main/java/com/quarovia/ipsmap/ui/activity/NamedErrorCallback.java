package com.quarovia.ipsmap.ui.activity;

import com.parse.ParseException;
import com.parse.t3;

/**
 * Pairs a fixed name with the error for IpsMapActivity.showNamedError.
 */
public final class NamedErrorCallback implements t3 {
  public final IpsMapActivity activity;

  public final String name;

  public NamedErrorCallback(IpsMapActivity activity, String name) {
    this.activity = activity;
    this.name = name;
  }

  @Override
  public final void a(ParseException e) {
    activity.showNamedError(name, e);
  }
}
