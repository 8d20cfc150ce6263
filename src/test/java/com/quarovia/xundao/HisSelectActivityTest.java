package com.quarovia.xundao;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quarovia.ipsmap.ui.activity.IpsMapActivity;
import com.quarovia.location.ipsmap.utils.PrefsUtils;
import com.quarovia.xundao.service.UpdateService;
import com.quarovia.xundao.ui.activity.HisSelectActivity;
import com.quarovia.xundao.ui.activity.HtmlActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The hospital list against the Parse stand-in (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class HisSelectActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private HisSelectActivity launch(Intent intent, boolean agreed) {
        // The flag is written before the activity is built, so the screen sees it as it starts.
        // With false, the privacy popup appears.
        PrefsUtils.putBoolean("isAgree", agreed, app);
        HisSelectActivity activity = Robolectric.buildActivity(HisSelectActivity.class, intent).setup().get();
        // Rows are counted only after refreshing stops, because the list is filled from the server
        // before that.
        waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        return activity;
    }

    private HisSelectActivity launch() {
        return launch(new Intent(app, HisSelectActivity.class), true);
    }

    private static int rows(HisSelectActivity activity) {
        // Counts adapter items rather than laid-out children, so it works without measuring the
        // view.
        return ((RecyclerView) activity.findViewById(R.id.his_recycler_view)).getAdapter().getItemCount();
    }

    /** Opens a menu popup and picks one of its rows. */
    private void choose(HisSelectActivity activity, int menu, int row) {
        activity.findViewById(menu).performClick();
        // The popup's content view holds the row list as its first child. The row index picks an
        // entry in display order.
        ViewGroup list = (ViewGroup) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        list.getChildAt(row).performClick();
    }

    @Test
    public void listLoadsFiltersAndRefreshes() {
        HisSelectActivity activity = launch();
        int count = rows(activity);
        assertTrue(count > 0);
        assertEquals("医院数量:" + count, ((TextView) activity.findViewById(R.id.count_text)).getText().toString());

        EditText search = activity.findViewById(R.id.input_edit);
        // The filter is applied as the text changes. A name that matches nothing leaves 0 rows,
        // and 示例 leaves the one example hospital.
        search.setText("不存在的医院");
        assertEquals(0, rows(activity));
        search.setText("示例");
        assertEquals(1, rows(activity));

        // Refresh empties the search box and reloads the list, so the full count comes back after
        // the indicator stops.
        activity.onRefresh();
        assertEquals("", search.getText().toString());
        waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals(count, rows(activity));
    }

    private static List<Dialog> privacyPopups() {
        // Dialogs are matched by having an agree button, so other dialogs, such as the update
        // prompt, are not counted. The shown-dialog list grows over the whole test.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.agree_button) != null).collect(Collectors.toList());
    }

    @Test
    public void privacyPopupAsksUntilAgreed() {
        launch(new Intent(app, HisSelectActivity.class), false);
        assertEquals(1, privacyPopups().size());
        Dialog popup = privacyPopups().get(0);
        assertTrue(popup.isShowing());
        // Disagree only toasts please_agree and keeps the popup open. Agree closes it and stores
        // isAgree as true.
        popup.findViewById(R.id.disagree_button).performClick();
        assertEquals(app.getString(R.string.please_agree), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.agree_button).performClick();
        assertFalse(popup.isShowing());
        assertTrue(PrefsUtils.getBoolean("isAgree", false, app));

        // A new list activity built after agreeing adds no popup, so the count stays at one.
        Robolectric.buildActivity(HisSelectActivity.class).setup();
        assertEquals(1, privacyPopups().size());
    }

    @Test
    public void infoMenuOpensTheWebPages() {
        HisSelectActivity activity = launch();
        // Row 0 of the info menu opens the service page and row 1 the privacy page. Each page is
        // launched to check its title and the URL its WebView loaded.
        String[] titles = {app.getString(R.string.url_service_title), app.getString(R.string.url_privacy_title)};
        String[] pages = {"protection.html", "privacy.html"};
        for (int row = 0; row < 2; row++) {
            choose(activity, R.id.infoIv, row);
            Intent page = shadowOf(app).getNextStartedActivity();
            assertEquals(HtmlActivity.class.getName(), page.getComponent().getClassName());
            HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, page).setup().get();
            assertEquals(titles[row], ((TextView) html.findViewById(R.id.title_text)).getText().toString());
            // The WebView is taken as the first child of html_layout.
            WebView web = (WebView) ((ViewGroup) html.findViewById(R.id.html_layout)).getChildAt(0);
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(pages[row]));
        }
    }

    @Test
    public void languageMenuSwitchesTheListOnScreen() {
        PrefsUtils.putBoolean("isAgree", true, app);
        // The controller is kept, and get() is called again after every choice, so the checks read
        // whatever instance the controller holds after the switch.
        ActivityController<HisSelectActivity> list = Robolectric.buildActivity(HisSelectActivity.class).setup();
        // Rows 0 to 2 of the more menu should give simplified Chinese, traditional Chinese and
        // English, checked through the button text and the search hint.
        String[][] shown = {{"测试", "输入医院名称"}, {"測試", "輸入醫院名稱"}, {"Test", "Enter a hospital name"}};
        for (int row = 0; row < 3; row++) {
            choose(list.get(), R.id.moreIv, row);
            // Idling the main looper lets the language switch finish before the texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown[row][0], ((TextView) list.get().findViewById(R.id.text_button)).getText().toString());
            assertEquals(shown[row][1], ((EditText) list.get().findViewById(R.id.input_edit)).getHint().toString());
        }
    }

    @Test
    public void newerVersionDownloadsTheUpdate() throws Exception {
        launch();
        // The update prompt appears only after the version check answers, so waiting for an
        // AlertDialog means waiting for that check.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming only records a service start. The test then creates UpdateService and runs it
        // by hand with that intent and start id 1, because Robolectric does not run started
        // services itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());

        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        // The download counts as done once the install intent is started. That intent carries the
        // APK MIME type, and a notification shows the success text.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.update_app_model_success),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        // The update.apk file in the cache dir must match the sample APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/parse-server/samples/xundao-37.apk").toPath()),
                Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
    }

    @Test
    public void hospitalAndMapLinkOpenTheMap() {
        HisSelectActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.his_recycler_view);
        // The recycler has no window, so it is measured and laid out at 480x800 by hand to create
        // row views that can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(IpsMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("BmWlsPE3JH", map.getStringExtra("map_id"));

        // The percent-encoded loc_name in the link decodes to 挂号. The other query parameters
        // arrive as string extras, for example lng as 121.47.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("xundao://map?map_id=BmWlsPE3JH&loc_name=%E6%8C%82%E5%8F%B7&loc_floor=1&lat=31.23&lng=121.47")), true);
        map = shadowOf(app).getNextStartedActivity();
        assertEquals(IpsMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("BmWlsPE3JH", map.getStringExtra("map_id"));
        assertEquals("挂号", map.getStringExtra("loc_name"));
        assertEquals("1", map.getStringExtra("loc_floor"));
        assertEquals("121.47", map.getStringExtra("lng"));
    }
}
