package com.quarovia.ipsmap.ui.activity;

import com.parse.ParseException;
import com.parse.t3;

/**
 * Passes the Parse error straight to IpsMapActivity.showParseError; nothing is handled here.
 */
public final class ParseErrorCallback implements t3 {
  public final IpsMapActivity activity;

  public ParseErrorCallback(IpsMapActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void a(ParseException e) {
    activity.showParseError(e);
  }
}
