package com.quarovia.ipsmap.ui.activity;

import com.parse.ParseException;
import com.parse.t3;

/**
 * Carries the retry flag and tag alongside the error to IpsMapActivity.handleRetryError.
 */
public final class RetryCallback implements t3 {
  public final IpsMapActivity activity;

  public final boolean retry;

  public final String tag;

  public RetryCallback(IpsMapActivity activity, boolean retry, String tag) {
    this.activity = activity;
    this.retry = retry;
    this.tag = tag;
  }

  @Override
  public final void a(ParseException e) {
    activity.handleRetryError(retry, tag, e);
  }
}
