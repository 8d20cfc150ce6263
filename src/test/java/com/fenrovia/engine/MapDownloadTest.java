/*
 * Integration tests of SAILS.downloadMapInThread against the map cloud server whose address comes
 * from R.string.map_cloud_url. download starts a load, then blocks on the Listener's latch for up
 * to 30 s, so each test continues on its own thread once the first final report has arrived. The
 * tests cover a fresh download with progress and unpacking, a reload from cache when the version
 * is unchanged, the busy flag held during the version check, and a rejected token.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quarovia.xundao.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Map download against the map cloud stand-in (stubs/start runs it on the address in servers.xml). */
@RunWith(RobolectricTestRunner.class)
public class MapDownloadTest {
    /**
     * Used both as the cache folder name and as the prefix of the .ver file in mapCacheDir.
     */
    static final String BUILDING = "demo-building";

    /** Records what the download thread reports; done opens on the first final report. */
    static class Listener implements SAILS.DownloadListener {
        /**
         * Filled inside the synchronized onResult; the test reads it only after await, which makes
         * the writes visible.
         */
        final List<Integer> progress = new ArrayList<>();
        /**
         * Count 1: whichever comes first of onError, onFinished or a successful onResult releases
         * it, and later countDown calls have no effect.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile because the download thread writes these fields and the test thread reads them.
         */
        volatile String error;
        volatile boolean finished;

        @Override
        public void onError(String message) {
            error = message;
            done.countDown();
        }

        @Override
        public void onFinished() {
            finished = true;
            done.countDown();
        }

        @Override
        public synchronized void onResult(boolean success, int percent) {
            progress.add(percent);
            // Progress reports are only recorded; only a successful report releases the waiting
            // test.
            if (success) {
                done.countDown();
            }
        }
    }

    SAILS sails;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        sails = new SAILS(context);
        // The server address must be set before any download starts.
        sails.setServerUrl(context.getString(R.string.map_cloud_url));
    }

    Listener download(String token, String buildingId) throws InterruptedException {
        Listener listener = new Listener();
        sails.downloadMapInThread(token, buildingId, listener);
        // A timeout means no final report within 30 s; the message points at starting the server.
        assertTrue("no answer from the map cloud stand-in (stubs/start)", listener.done.await(30, TimeUnit.SECONDS));
        return listener;
    }

    @Test
    public void downloadReportsProgressThenUnpacksAndLoadsTheMap() throws Exception {
        Listener listener = download("demo-token", BUILDING);

        assertNull(listener.error);
        // There must be at least two reports, starting below 100 and ending at exactly 100.
        assertTrue(listener.progress.size() > 1);
        assertTrue(listener.progress.get(0) < 100);
        assertEquals(100, (int) listener.progress.get(listener.progress.size() - 1));
        // The zip is unpacked into a folder per building with one subfolder per floor, and the
        // .ver file is written next to it.
        assertTrue(new File(sails.mapCacheDir, BUILDING + "/2/rss.xml").isFile());
        assertTrue(new File(sails.mapCacheDir, BUILDING + ".ver").isFile());
        assertEquals(Arrays.asList("1", "2"), sails.getFloorIds());
        assertEquals(Arrays.asList("1F", "2F"), sails.getFloorNames());
    }

    @Test
    public void unchangedVersionLoadsFromCacheWithoutFetchingTheZip() throws Exception {
        download("demo-token", BUILDING);
        // The downloader's zip; deleting it means any new fetch would make it exist again.
        File zip = sails.cloudDownloader.mapFile;
        assertTrue(zip.delete());

        Listener again = download("demo-token", BUILDING);
        // The cached path reports through onFinished, not through onResult.
        assertTrue(again.finished);
        assertEquals(Arrays.asList("1", "2"), sails.getFloorIds());
        // The version check runs after the cache is shown; give it time to fetch a zip if it would.
        Thread.sleep(1500);
        // The zip stays absent and no progress was reported, so no fetch happened.
        assertFalse(zip.exists());
        assertTrue(again.progress.isEmpty());
    }

    @Test
    public void cachedMapKeepsTheDownloaderUntilTheVersionCheckEnds() throws Exception {
        download("demo-token", BUILDING);
        // A one-element array lets the anonymous listener write a result that the test can read.
        boolean[] heldWhenShown = {false};
        Listener cached = new Listener() {
            @Override
            public void onFinished() {
                // Samples busy at the moment the cached map is reported, before the version check
                // has finished.
                heldWhenShown[0] = sails.busy;
                super.onFinished();
            }
        };
        sails.downloadMapInThread("demo-token", BUILDING, cached);
        assertTrue(cached.done.await(30, TimeUnit.SECONDS));
        // another load must wait, or it takes over the shared cloud downloader mid-check
        assertTrue(heldWhenShown[0]);
        // the check finds the same version and lets the next load run
        assertTrue(download("demo-token", BUILDING).finished);
    }

    @Test
    public void wrongTokenEndsInTheServersMessage() throws Exception {
        Listener listener = download("wrong-token", BUILDING);

        // The server's error text is passed through unchanged.
        assertEquals("invalid token for building demo-building", listener.error);
        // A failed load leaves no cache folder for the building.
        assertFalse(new File(sails.mapCacheDir, BUILDING).exists());
    }
}
