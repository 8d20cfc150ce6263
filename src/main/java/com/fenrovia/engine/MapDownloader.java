/*
 * Runs one map load on a worker thread. It waits for the engine's busy flag, installs any download
 * kept from an earlier run, and loads the cached map if its folder exists. It then asks the server
 * for the building through a MapLoadCallback. busy is set here and cleared by that callback, by
 * DownloadProgressCallback or by the no-network branch below, so overlapping loads on one engine
 * run one after another.
 */
package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;

class MapDownloader implements Runnable {

    final SAILS owner;
    final String mapName;
    final String token;
    final SAILS.DownloadListener listener;

    MapDownloader(SAILS engine, String floorId, SAILS.DownloadListener listener, String token) {
        this.owner = engine;
        this.mapName = floorId;
        this.listener = listener;
        this.token = token;
    }

    @Override
    public void run() {
        // Polls every 20 ms; busy is checked and set under the engine's lock, so only one waiting
        // loader can claim it.
        while (true) {
            synchronized (this.owner) {
                if (!this.owner.busy) {
                    this.owner.busy = true;
                    break;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.owner.initGpsState();
        this.owner.refreshMapView();
        this.owner.cloudDownloader.cancelled = false;
        final SharedPreferences prefs = SAILS.appContext.getSharedPreferences(this.owner.prefsName, 0);
        boolean flag = prefs.getBoolean(this.mapName + " downloaded", false);
        // A download kept by DownloadProgressCallback is unpacked before the cache folder is
        // loaded, and its flag is cleared so the archive is installed only once.
        if (flag) {
            this.owner.unzipMap(new File(prefs.getString(this.mapName + " mapzipfile", "")), this.mapName);
            prefs.edit().putBoolean(this.mapName + " downloaded", false).apply();
        }
        boolean cacheLoaded;
        try {
            File cacheFile = new File(this.owner.mapCacheDir, this.mapName);
            if (cacheFile.exists()) {
                this.owner.loadMapFile(cacheFile);
                if (flag) {
                    // The timestamp stored with that download becomes the .ver content; the server
                    // value is only the default when none was stored.
                    SAILS.writeFileText(prefs.getString(this.mapName + " mapTimestamp", this.owner.cloudDownloader.building.mapZipUpdateTime), new File(this.owner.mapCacheDir, this.mapName + ".ver"));
                    prefs.edit().putBoolean(this.mapName, true).apply();
                }
                cacheLoaded = true;
            } else {
                cacheLoaded = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            cacheLoaded = false;
        }
        // A loaded cache is reported at once, and the server check below still runs; busy stays
        // set until that check or its download ends.
        if (cacheLoaded) {
            listener.onFinished();
        }
        // Check the server for a newer map, unless there is neither network nor a cached map
        if (!this.owner.isNetworkAvailable() && !cacheLoaded) {
            this.listener.onError("no network!");
            this.owner.busy = false;
        } else {
            this.owner.cloudDownloader.setAuthHeaders(this.token);
            boolean wasDownloaded = prefs.getBoolean(this.mapName, false);
            // A map fetched on an earlier run gets setTimeouts(5000, 5000); a first fetch keeps
            // the client's current timeouts.
            if (wasDownloaded) {
                this.owner.cloudDownloader.setTimeouts(5000, 5000);
            }

            this.owner.cloudDownloader.fetchBuilding(this.mapName, new MapLoadCallback(this, cacheLoaded, prefs));
        }
    }
}
