/*
 * Parse save callback that forwards a finished save, with its error or null, to the activity's
 * group-quit handler together with the retry flag and tag chosen when it was created.
 */
package com.quarovia.ipsmap.ui.activity;

import com.parse.ParseException;
import com.parse.SaveCallback;

/**
 * Carries the retry flag and tag alongside the error to IpsMapActivity.onGroupQuitDone.
 */
public final class RetryCallback implements SaveCallback {
  public final IpsMapActivity activity;

  public final boolean retry;

  public final String tag;

  public RetryCallback(IpsMapActivity activity, boolean retry, String tag) {
    this.activity = activity;
    this.retry = retry;
    this.tag = tag;
  }

  @Override
  public final void done(ParseException e) {
    activity.onGroupQuitDone(retry, tag, e);
  }
}
