package com.quarovia.ipsmap.ui.activity;

import com.parse.ParseException;
import com.parse.SaveCallback;

public final class ErrorLogCallback implements SaveCallback {
  /**
   * Holds no state, so one shared instance serves every caller. Errors go to
   * IpsMapActivity.printSaveError.
   */
  public static final ErrorLogCallback instance = new ErrorLogCallback();

  private ErrorLogCallback() {}

  @Override
  public final void done(ParseException e) {
    IpsMapActivity.printSaveError(e);
  }
}
