/*
 * Callback pair for a query that results either in a list of BackgroundData or in an exception.
 */
package com.quarovia.location.query;

import com.quarovia.location.ipsmap.model.bean.BackgroundData;

import java.util.List;

public interface BackgroundListener {
    public void onSuccess(List<BackgroundData> list);
    public void onError(Exception e);
}
