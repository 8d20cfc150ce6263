package com.quarovia.location.mapdata;

import com.quarovia.location.ipsmap.model.bean.ErrorInfo;

/**
 * 地图错误回调
 *
 */
public interface ErrorListener {
    /**
     * 错误
     */
    void onError(ErrorInfo errorInfo);
}
