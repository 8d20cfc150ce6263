package com.quarovia.ipsmap.ui.activity;

import com.parse.ParseException;
import com.parse.t3;

public final class ErrorLogCallback implements t3 {
  /**
   * Holds no state, so one shared instance serves every caller. Errors go to
   * IpsMapActivity.logError.
   */
  public static final ErrorLogCallback instance = new ErrorLogCallback();

  private ErrorLogCallback() {}

  @Override
  public final void a(ParseException e) {
    IpsMapActivity.logError(e);
  }
}
