package com.quarovia.ipsmap.ui.activity;

import com.parse.ParseException;
import com.parse.j;

import java.util.List;

/**
 * Hands the Parse list result to IpsMapActivity.handleListResult, tagged with the key.
 */
public final class IpsMapListCallback implements j {
  public final IpsMapActivity activity;
  public final String key;

  public IpsMapListCallback(IpsMapActivity activity, String key) {
    this.activity = activity;
    this.key = key;
  }

  @Override
  public final void a(Object result, Throwable error) {
    // The result is cast to List and the error to ParseException. Any other type throws
    // ClassCastException.
    onListResult((List) result, (ParseException) error);
  }

  public final void onListResult(List list, ParseException e) {
    activity.handleListResult(key, list, e);
  }
}
