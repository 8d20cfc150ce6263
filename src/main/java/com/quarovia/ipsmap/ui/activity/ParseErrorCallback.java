package com.quarovia.ipsmap.ui.activity;

import com.parse.ParseException;
import com.parse.SaveCallback;

/**
 * Passes the Parse error straight to IpsMapActivity.onStopShareError; nothing is handled here.
 */
public final class ParseErrorCallback implements SaveCallback {
  public final IpsMapActivity activity;

  public ParseErrorCallback(IpsMapActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void done(ParseException e) {
    activity.onStopShareError(e);
  }
}
