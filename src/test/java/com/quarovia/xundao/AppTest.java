/*
 * Checks App's start-up wiring and its share callback. afterSplash launches the splash screen,
 * runs two seconds of main looper time and returns the activity the splash started: the guide on
 * the first start, and the hospital list after that. The share test calls onSnapshotReady twice.
 * With package com.tencent.mm absent, the call only shows a toast. Once the package is installed
 * with the expected signature, the call sends an intent to it carrying the page URL, title and
 * scene.
 */
package com.quarovia.xundao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.xundao.ui.activity.GuideActivity;
import com.quarovia.xundao.ui.activity.HisSelectActivity;
import com.quarovia.xundao.ui.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * This is the application Robolectric created from the manifest. The cast fails if the
     * manifest names another class.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    private Intent next() {
        // Pops the next started activity intent, so each call consumes one. It returns null when
        // nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent afterSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Two seconds of looper time let the splash screen's delayed start run. The test only
        // requires that the delay fits in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return next();
    }

    @Test
    public void firstStartShowsTheGuideThenTheList() {
        assertSame(app, App.getInstance());
        // The default uncaught exception handler is matched only by the com.bugtags package
        // prefix, so App must have installed it before the test runs.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("com.bugtags"));
        assertSame(app, IpsMapSdk.getListener());

        Intent guide = afterSplash();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        View skip = activity.findViewById(R.id.iv_skip_main);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Skip is invisible on page index 2 and visible on page index 3. Tapping it starts the
        // hospital list.
        pager.setCurrentItem(2);
        assertEquals(View.INVISIBLE, skip.getVisibility());
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(HisSelectActivity.class.getName(), next().getComponent().getClassName());

        // A second splash goes straight to the list, so the guide counts as seen after the first
        // run.
        assertEquals(HisSelectActivity.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test
    public void shareHandsTheWebPageToWeChat() {
        // With com.tencent.mm not installed, the call only toasts and starts no activity. The last
        // argument is null here.
        app.onSnapshotReady("http://127.0.0.1/share", "示例医院", "挂号处", null);
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(next());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(WECHAT_CERTIFICATE)};
        // Installing the package with this signature is what makes the second call send an intent
        // instead of showing the toast.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        app.onSnapshotReady("http://127.0.0.1/share", "示例医院", "挂号处", null);
        Intent sent = next();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals("http://127.0.0.1/share", sent.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("示例医院", sent.getStringExtra("_wxobject_title"));
        // The default of -1 makes a missing scene extra fail instead of matching 0.
        assertEquals(0, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }

    /** The signing certificate that the WeChat SDK checks an installed WeChat against. */
    static final String WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
}
