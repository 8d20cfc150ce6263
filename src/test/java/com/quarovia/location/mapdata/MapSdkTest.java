/*
 * Tests MapSdk's map list loading and holds the two helpers the other map tests import. waitFor
 * runs the main looper until a condition holds, and init configures MapSdk for the Robolectric
 * application. The callback stores either the list JSON or the exception in fields. Each test
 * waits until one of the two is set, then checks the list or the error code.
 */
package com.quarovia.location.mapdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.ParseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** MapSdk against the seeded Parse server (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class MapSdkTest {
    String json;
    Exception error;

    /** Runs the main looper, where Parse delivers its answers, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 s. The condition is checked first, so a condition that already holds
        // returns at once. Otherwise each round idles the main looper and then sleeps 20 ms, so
        // work on other threads can post back, and past the deadline the loop fails with timed
        // out.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static void init() {
        MapSdk.init(new MapSdk.Config.Builder(RuntimeEnvironment.getApplication())
                .setAppKey("YOUR_IPSMAP_APP_KEY").setDebug(false).build());
    }

    @Before
    public void setUp() {
        init();
    }

    /**
     * Each call returns a new callback that writes into this test instance's fields. JUnit creates
     * a new instance for each test method, so both fields start null.
     */
    MapLoadCallback callback() {
        return new MapLoadCallback() {
            @Override
            public void onSuccess(String list) {
                json = list;
            }

            @Override
            public void onError(Exception e) {
                error = e;
            }
        };
    }

    @Test
    public void loadMapInfoListsTheVisibleHospitalsOnly() {
        MapSdk.loadMapInfo(callback());
        waitFor(() -> json != null || error != null);

        // the hidden (lGaWCUtqoj) and the debug (VhsehJzuZA) hospitals are left out
        JsonArray list = JsonParser.parseString(json).getAsJsonArray();
        assertEquals(1, list.size());
        JsonObject hospital = list.get(0).getAsJsonObject();
        assertEquals("BmWlsPE3JH", hospital.get("objectId").getAsString());
        assertEquals("demo-building", hospital.get("buildingId").getAsString());
        assertEquals("黄浦区", hospital.get("districtName").getAsString());
        assertEquals(31.2301617, hospital.get("lat").getAsDouble(), 1e-9);
        assertEquals("xundao", MapSdk.getScheme());
    }

    @Test
    public void anAppTheServerDoesNotKnowEndsInOnError() {
        // Clearing currentBuilding and giving MapSdk a context with an unknown package name makes
        // the load ask the server for an app it does not have.
        MapSdk.currentBuilding = null;
        MapSdk.appContext = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example.unknown";
            }
        };
        MapSdk.loadMapInfo(callback());
        waitFor(() -> json != null || error != null);

        // The cast expects onError to have received a ParseException, so any other exception type
        // fails the test with ClassCastException.
        assertEquals(ParseException.OBJECT_NOT_FOUND, ((ParseException) error).getCode());
    }
}
