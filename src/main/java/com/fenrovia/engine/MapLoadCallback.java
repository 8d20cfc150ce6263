/*
 * Receives the building lookup made by MapDownloader and decides whether to fetch the map archive
 * through DownloadProgressCallback.
 */
package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;

class MapLoadCallback implements SAILS.LoadCallback {
    final MapDownloader downloader;
    final boolean cacheLoaded;
    final SharedPreferences prefs;

    MapLoadCallback(MapDownloader downloader1, boolean flag, SharedPreferences prefs1) {
        this.downloader = downloader1;
        this.cacheLoaded = flag;
        this.prefs = prefs1;
    }

    @Override
    public void onError(String error) {
        this.downloader.owner.busy = false;
        if (!this.cacheLoaded) {
            this.downloader.listener.onError(error);
        }
    }

    @Override
    public void onSuccess(String result) {
        // readFileText ends each line with "\n", so a .ver holding "T" matches a server time "T".
        // The archive is skipped only when the times match and a cache was loaded; a missing .ver
        // reads as "" and never matches.
        if (!(SAILS.readFileText(new File(this.downloader.owner.mapCacheDir, this.downloader.mapName + ".ver")).equals(this.downloader.owner.cloudDownloader.building.mapZipUpdateTime + "\n") && this.cacheLoaded)) {
            this.downloader.owner.cloudDownloader.downloadMapZip(new DownloadProgressCallback(this));
        } else {
            this.downloader.owner.busy = false;
        }
    }
}
