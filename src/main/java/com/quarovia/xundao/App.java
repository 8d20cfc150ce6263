/*
 * Application entry point: onCreate publishes itself through static fields, starts Bugtags crash
 * reporting and initialises IpsMapSdk with itself as snapshot listener. When the SDK reports a
 * snapshot, onSnapshotReady shares it to a WeChat chat as a webpage link with a thumbnail. It also
 * keeps a map of open activities keyed by class name, holding weak references so the map does not
 * keep finished activities alive.
 */
package com.quarovia.xundao;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.bugtags.library.Bugtags;
import com.bugtags.library.BugtagsOptions;
import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.ipsmap.SnapshotListener;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class App extends Application implements SnapshotListener {
    public static Context appContext;//上下文
    public HashMap<String, WeakReference<Activity>> activityMap = new HashMap<>();

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static context is set before the SDK builder is created, because the builder is
        // passed appContext.
        appContext = this;
        instance = this;
        initBugtags();
        IpsMapSdk.Config.Builder builder = new IpsMapSdk.Config.Builder(appContext);
        builder.setAppKey("YOUR_IPSMAP_APP_KEY");
        // Registering this object means onSnapshotReady receives the SDK's share snapshots.
        builder.setListener(this);
        builder.setDebugMode(false);

        IpsMapSdk.init2(builder.build());
    }

    public static App getInstance() {
        if (null == instance)
            instance = new App();

        return instance;
    }

    private void initBugtags() {
        BugtagsOptions options = new BugtagsOptions.Builder().
                trackingBackgroundCrash(true)//记录后台异常
                .trackingAnr(true)//监听ANR
                .trackingBackgroundCrash(true)//监听后台闪退
                .uploadDataOnlyViaWiFi(false)//仅wifi上传
                .crashWithScreenshot(true)//带上屏幕截图一起上传
                .build();
        Bugtags.start("YOUR_BUGTAGS_APP_KEY", this, 0, options);
    }

    @Override
    public void onSnapshotReady(String url, String title, String message, Bitmap bitmap) {
        try {

            IWXAPI wxapi = WXAPIFactory.createWXAPI(appContext, "YOUR_WECHAT_APP_ID");
            wxapi.registerApp("YOUR_WECHAT_APP_ID");
            // Without WeChat installed, a short toast is shown and nothing is sent.
            if (!wxapi.isWXAppInstalled()) {
                ToastUtils.showShort("未安装微信");
                return;
            }
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = message;
            msg.setThumbImage(bitmap);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction tag is "webpage" followed by the current milliseconds, giving each
            // request its own id.
            req.transaction = appendTimestamp("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            wxapi.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String appendTimestamp(String s) {
        return s == null ? String.valueOf(System.currentTimeMillis()) : s + System.currentTimeMillis();
    }

    /**
     * 添加Activity到弱引用
     */
    public void addActivity(Activity activity) {
        if (activity != null) {
            // Keys are class names, so a second instance of the same activity class replaces the
            // first entry, and removeActivity drops whichever entry has that name.
            activityMap.put(activity.getClass().getName(), new WeakReference<>(activity));
        }
    }

    /**
     * 从弱引用移除Activity
     */
    public void removeActivity(Activity activity) {
        if (activity != null) {
            activityMap.remove(activity.getClass().getName());
        }
    }
}
