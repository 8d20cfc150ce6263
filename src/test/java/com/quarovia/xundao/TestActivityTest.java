/*
 * Drives the test screen under Robolectric. Each test first waits for MapSdk.currentBuilding to be
 * set, then builds TestActivity, clicks its buttons and reads what they write into result_text and
 * exception_text. The first test grants permissions up front and checks search, state printing, a
 * three-row target query and the mini program launch. That launch is caught by WeChatProvider,
 * registered under WeChat's authority after a package with WeChat's name and signature is
 * installed. The other three tests answer the activity's permission request (code 1) with all
 * granted, storage denied, or nothing, and check whether the controller comes up.
 */
package com.quarovia.xundao;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.idle;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.quarovia.location.mapdata.MapSdk;
import com.quarovia.xundao.ui.activity.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The test screen's buttons against the Parse stand-in (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void buttonsSearchLocateQueryAndLaunch() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so both permissions already hold when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The user comes here from the hospital list, once the SDK has its App row.
        waitFor(() -> MapSdk.currentBuilding != null);
        // setup() takes the activity through create, start and resume, so its views and any
        // permission request exist afterwards.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.result_text);
        TextView rows = activity.findViewById(R.id.exception_text);

        // The target search answers error 10 until the controller has its map.
        for (int i = 0; i < 50 && !state.getText().toString().contains("挂号处"); i++) {
            // Clearing the text lets the wait below tell a fresh answer from the one left by the
            // previous click.
            state.setText("");
            activity.findViewById(R.id.search_button).performClick();
            waitFor(() -> state.getText().length() > 0);
            // the main looper runs meanwhile: the controller gets its map list there
            idle(100);
        }
        // The loop stops after 50 tries even if the name never showed; this assertion then fails
        // instead of the test hanging.
        assertTrue(state.getText().toString().contains("targetFloor=1"));

        activity.findViewById(R.id.print_state_button).performClick();
        // The screen's text is the assertion message, so a failure shows what was actually
        // printed.
        assertTrue(state.getText().toString(), state.getText().toString().contains("errorCode=6"));

        activity.findViewById(R.id.target_button).performClick();
        waitFor(() -> rows.getText().length() > 0);
        // split drops trailing empty strings, so a final newline adds no row; three rows are
        // expected.
        assertEquals(3, rows.getText().toString().split("\n").length);

        // The package manager will report a package under WeChat's name, signed with the
        // certificate AppTest holds.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(AppTest.WECHAT_CERTIFICATE)};
        shadowOf(app.getPackageManager()).installPackage(weChat);
        // The launch queries this authority; registering WeChatProvider there lets the test see
        // the request.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        activity.findViewById(R.id.mini_program_button).performClick();
        // The provider kept the query's selectionArgs: index 1 holds the program id and index 2
        // the page path with its query.
        assertEquals("YOUR_MINI_PROGRAM_ID", WeChatProvider.request[1]);
        assertEquals("pages/index?id=lGaWCUtqoj", WeChatProvider.request[2]);
    }

    @Test
    public void grantingThePermissionsStartsTheLocator() {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> MapSdk.currentBuilding != null);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The activity asked for permissions during setup; the shadow records the last such
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);

        // The shadow grant comes first so checks made inside the callback see the permissions as
        // held.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TextView rows = activity.findViewById(R.id.exception_text);
        activity.findViewById(R.id.target_button).performClick();
        waitFor(() -> rows.getText().length() > 0);
        assertEquals(3, rows.getText().toString().split("\n").length);
    }

    @Test
    public void withStorageDeniedTheButtonsAnswerWithoutAController() {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> MapSdk.currentBuilding != null);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // The user allows location but not storage.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The two results pair with the first two requested names: the first granted, the second
        // denied.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        TextView state = activity.findViewById(R.id.result_text);
        activity.findViewById(R.id.print_state_button).performClick();
        // With no controller, the state button prints this fixed message instead of an error code.
        assertEquals("ipsNavigation 没有初始化成功", state.getText().toString());
        activity.findViewById(R.id.target_button).performClick();
        activity.findViewById(R.id.permission_button).performClick();
        // Neither button writes rows when the controller was never built.
        assertEquals("", ((TextView) activity.findViewById(R.id.exception_text)).getText().toString());
    }

    @Test
    public void anInterruptedPermissionRequestBuildsNoController() {
        waitFor(() -> MapSdk.currentBuilding != null);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        // An interrupted request comes back with no permissions and no results.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        TextView state = activity.findViewById(R.id.result_text);
        activity.findViewById(R.id.print_state_button).performClick();
        // Same message as when storage is denied: no controller exists.
        assertEquals("ipsNavigation 没有初始化成功", state.getText().toString());
    }

    /** Stands for WeChat's side of the SDK: keeps the mini program request it is handed. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static, so the test can read what the instance the system created was handed.
         */
        static String[] request;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only query records anything; returning null hands the caller no cursor.
            request = selectionArgs;
            return null;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the system the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
