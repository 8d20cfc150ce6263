/*
 * Finishes a map download started by MapLoadCallback. On success it either installs the new
 * archive at once or, when a cached map is already shown, records the archive in the preferences
 * for MapDownloader to install on its next run. Every method reaches the engine, listener and map
 * name through loadCallback.downloader. Each path that ends the job clears the engine's busy flag
 * so the next MapDownloader can claim it.
 */
package com.fenrovia.engine;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class DownloadProgressCallback implements SAILS.DownloadListener {
    final MapLoadCallback loadCallback;

    DownloadProgressCallback(MapLoadCallback loadCallback2) {
        this.loadCallback = loadCallback2;
    }

    @Override
    public void onError(String error) {
        // The caller already received onFinished for the cached map, so a failed update is not
        // reported as an error.
        if (!this.loadCallback.cacheLoaded) {
            this.loadCallback.downloader.listener.onError(error);
        }
        this.loadCallback.downloader.owner.busy = false;
    }

    @Override
    public void onFinished() {
        this.loadCallback.downloader.owner.busy = false;
    }

    @Override
    public void onResult(boolean flag, int i) {
        if (flag) {
            if (!this.loadCallback.cacheLoaded) {
                // Unpacks into mapCacheDir/mapName and loads that folder. A load failure reports
                // the error, frees busy and skips the version write, so the next run still sees
                // the map as outdated.
                this.loadCallback.downloader.owner.unzipMap(this.loadCallback.downloader.owner.cloudDownloader.mapFile, this.loadCallback.downloader.mapName);
                try {
                    this.loadCallback.downloader.owner.loadMapFile(new File(this.loadCallback.downloader.owner.mapCacheDir, this.loadCallback.downloader.mapName + "/"));
                } catch (IOException e) {
                    e.printStackTrace();
                    this.loadCallback.downloader.listener.onError(e.toString());
                    this.loadCallback.downloader.owner.busy = false;
                    return;
                } catch (XmlPullParserException e2) {
                    e2.printStackTrace();
                    this.loadCallback.downloader.listener.onError(e2.toString());
                    this.loadCallback.downloader.owner.busy = false;
                    return;
                }
                // The .ver file and the mapName preference mark the cache as current;
                // MapLoadCallback compares .ver with the server time on later runs.
                SAILS.writeFileText(this.loadCallback.downloader.owner.cloudDownloader.building.mapZipUpdateTime, new File(this.loadCallback.downloader.owner.mapCacheDir, this.loadCallback.downloader.mapName + ".ver"));
                this.loadCallback.prefs.edit().putBoolean(this.loadCallback.downloader.mapName, true).apply();
            } else {
                // A map is already shown: keep the download for the next start
                this.loadCallback.prefs.edit().putBoolean(this.loadCallback.downloader.mapName + " downloaded", true).apply();
                this.loadCallback.prefs.edit().putString(this.loadCallback.downloader.mapName + " mapzipfile", this.loadCallback.downloader.owner.cloudDownloader.mapFile.getPath()).apply();
                this.loadCallback.prefs.edit().putString(this.loadCallback.downloader.mapName + " mapTimestamp", this.loadCallback.downloader.owner.cloudDownloader.building.mapZipUpdateTime).apply();
            }
            this.loadCallback.downloader.listener.onResult(true, 100);
            this.loadCallback.downloader.owner.busy = false;
        } else {
            // A false result only forwards i to the listener and leaves busy set.
            this.loadCallback.downloader.listener.onResult(false, i);
        }
    }
}
