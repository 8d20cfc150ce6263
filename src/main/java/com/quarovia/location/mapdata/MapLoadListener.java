/*
 * Forwards one controller's map download events into its package-private fields. A failure reports
 * error 3. A finished download, or the first loading progress report, selects the GPS floor layer,
 * applies the view state and toggles locating.
 */
package com.quarovia.location.mapdata;

import com.quarovia.location.ipsmap.model.bean.ErrorInfo;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.fenrovia.engine.SAILS;

class MapLoadListener implements SAILS.DownloadListener {

    final LocationMapController owner;

    MapLoadListener(LocationMapController owner) {
        this.owner = owner;
    }

    @Override
    public void onError(String errorInfo) {
        DebugLog.debugArgs("dddd","load map fail");
        ErrorInfo errorInfo1 = new ErrorInfo(3, "网络异常 加载地图失败");
        if (owner.listener != null) {
            owner.listener.onError(errorInfo1);
        }
    }

    @Override  // 地图下载完成
    public void onFinished() {
        owner.mapLoaded = true;

        // The floor name is the text form of the project's GPS floor layer.
        owner.engine.selectFloorByName(""+ owner.currentMap.getGpsFloorlayer());
        owner.applyMapViewState();

        owner.toggleLocation();
    }

    @Override  // 地图下载进度
    public void onResult(boolean isLoading, int progress) {
        owner.loadProgress = progress;
        // mapLoaded keeps this progress path to a single run.
        if (isLoading && !owner.mapLoaded) {
            owner.engine.selectFloorByName(""+ owner.currentMap.getGpsFloorlayer());
            DebugLog.debugArgs("dddd","load NetworkLoading ");
            owner.applyMapViewState();

            owner.toggleLocation();
            owner.mapLoaded = true;
        }
    }

}
