/*
 * Callback that receives the single UserToTargetData result of one target search.
 */
package com.quarovia.location.mapdata;

import com.quarovia.location.ipsmap.model.bean.UserToTargetData;

public interface LocationCallback {
    /**
     * 返回结果
     * @param data 结果
     */
    void onResult(UserToTargetData data);
}
