/*
 * Static entry point that initializes the map SDK and opens IpsMapActivity from three sources: a
 * direct map id, the query parameters of a VIEW intent, or map parameters copied to the clipboard.
 * Building a Config already initializes the base MapSdk. init2 then stores the context and config
 * in static fields, starts the speech engine and, when a SnapshotListener is given, registers
 * activity callbacks. Those callbacks check the clipboard on resume, offer to open the map, and
 * dismiss the offer on pause. getListener, handleViewIntent and the clipboard check all read
 * fields that only init2 sets, so it must run first.
 */
package com.quarovia.ipsmap;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.quarovia.ipsmap.carcheck.CarCheckSource;
import com.quarovia.ipsmap.data.model.ShareListener;
import com.quarovia.ipsmap.ui.activity.IpsMapActivity;
import com.quarovia.ipsmap.ui.widget.SimpleAlertDialog;
import com.quarovia.ipsmap.utils.language.Utils;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.mapdata.MapSdk;
import com.iflytek.cloud.SpeechUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

public class IpsMapSdk extends MapSdk {
    /**
     * Set only by init2. getListener dereferences it, so it needs init2 to have run first.
     */
    private static Config config2;
    public static CarCheckSource carCheckSource ;
    /**
     * Context given to init2. registerLifecycle casts it to Application, so it must be an
     * Application instance, or a ClassCastException follows.
     */
    public static Context appContext2;
    public static String appKey;
    public static ShareListener shareListener;
    /**
     * Last decoded loc_name and group_id taken from the clipboard, kept across calls. A later
     * clipboard text without these keys leaves the old values in place.
     */
    private static String locationName = "";
    private static String groupId = "";
    /**
     * Offer dialog from the latest clipboard check. onActivityPaused dismisses it and sets it back
     * to null.
     */
    private static SimpleAlertDialog dialog;
    /**
     * Makes concurrent init2 calls run one at a time.
     */
    protected static final Object lock2 = new Object();

    private static void promptOpenMap(final Activity activity) {
        String clipboardText = AppUtils.getClipboardText(appContext2);
        // Both checks must pass: the text holds map_id and also contains the current building's
        // scheme. With no current building or no scheme, nothing happens.
        if (clipboardText.contains("map_id")) {
            if (MapSdk.currentBuilding != null && MapSdk.currentBuilding.getScheme() != null &&
                    clipboardText.contains(MapSdk.currentBuilding.getScheme())) {
                // Everything after the first colon is the query. For example, with scheme abc the
                // text abc:map_id=7&loc_floor=2 gives the pairs map_id=7 and loc_floor=2.
                String substring = clipboardText.substring(clipboardText.indexOf(":") + 1, clipboardText.length());
                String[] split = substring.split("&");
                if (split.length > 0) {
                    final Intent intent;
                    List<String> list = Arrays.asList(split);
                    intent = new Intent(appContext2, IpsMapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    for (int i = 0; i < list.size(); i++) {
                        String[] strings = list.get(i).split("=");
                        // A pair that does not split into exactly two parts, such as lat=1=2 or a
                        // bare key, is skipped. Unknown keys are ignored too.
                        if (strings.length == 2) {
                            if (strings[0].equals("map_id")) {
                                intent.putExtra("map_id", strings[1]);
                            } else if (strings[0].equals("group_id")) {
                                groupId = strings[1];
                                intent.putExtra("group_id", groupId);
                            } else if (strings[0].equals("loc_name")) {
                                try {
                                    // URL decoding turns %XX escapes and + into characters. A
                                    // malformed escape throws IllegalArgumentException, and
                                    // loc_name is then set to an empty string.
                                    locationName = URLDecoder.decode(strings[1], "UTF-8");
                                    intent.putExtra("loc_name", locationName);
                                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                    intent.putExtra("loc_name", "");
                                    e.printStackTrace();
                                }
                            } else if (strings[0].equals("loc_floor")) {
                                intent.putExtra("loc_floor", strings[1]);
                            } else if (strings[0].equals("lat")) {
                                intent.putExtra("lat", strings[1]);
                            } else if (strings[0].equals("lng")) {
                                intent.putExtra("lng", strings[1]);
                            }
                        }
                    }
                    dialog = new SimpleAlertDialog(
                            activity,
                            appContext2.getString(R.string.ipsmap_dilog_content),
                            (dialog, which) -> {
                                // If the resumed screen is already the map, it is closed so the
                                // new map replaces it. The launch is posted one second later on
                                // the current thread's looper.
                                if (activity.getClass() == IpsMapActivity.class) {
                                    activity.finish();
                                }
                                new Handler().postDelayed(() -> appContext2.startActivity(intent), 1000);
                                // Clearing the clipboard on either answer keeps the same text from
                                // prompting again on the next resume.
                                AppUtils.clearClipboard(appContext2);
                            },
                            (dialogInterface, i) -> AppUtils.clearClipboard(appContext2)
                    );
                }

            }
        }
    }


    public static SnapshotListener getListener() {
        return config2.listener;
    }

    /**
     * Checks context and appKey before storing anything, so a failed call leaves earlier state
     * unchanged. Calling it again replaces the stored config and, when a listener is set,
     * registers lifecycle callbacks again.
     */
    public static void init2(Config config) {
        synchronized (lock2) {
            if (config.context == null) {
                throw new RuntimeException("context is null");
            }
            if (config.appKey == null) {
                throw new RuntimeException("appKey is null");
            }
            appContext2 = config.context;
            config2 = config;
            initSpeech();
            registerLifecycle();
            Utils.init(appContext2);
        }
    }

    /**
     * Starts the speech engine with a comma-joined parameter string of the form
     * appid=...,engine_mode=msc.
     */
    private static void initSpeech() {
       StringBuffer param = new StringBuffer();
        param.append("appid=" + "YOUR_IFLYTEK_APP_ID");
        param.append(",");
        param.append("engine_mode" + "=" + "msc");
        SpeechUtility.createUtility(appContext2, param.toString());

    }

    private static void registerLifecycle() {
        // Without a listener no callbacks are registered, so the clipboard prompt never appears.
        if (config2.listener == null) {
            return;
        }
        ((Application) appContext2).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // From API 23 on, the clipboard is checked only while READ_EXTERNAL_STORAGE is
                // granted. Older versions always check.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(appContext2, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        promptOpenMap(activity);
                    }
                } else {
                    promptOpenMap(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Dismissing on pause keeps the dialog from outliving the activity it was created
                // on. The next resume builds a new one.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Uses the caller's context as is and adds no flags, unlike the other two launch paths.
     */
    public static void openMap(Context context, String mapId) {
        Intent intent = new Intent(context, IpsMapActivity.class);
        intent.putExtra("map_id", mapId);
        context.startActivity(intent);
    }

    /**
     * Only ACTION_VIEW intents with data are handled, and an absent query parameter gives a null
     * extra. For example, a URI ending ?map_id=7&lat=30 passes map_id 7, lat 30 and null for the
     * other four.
     */
    public static void handleViewIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                // 获取指定参数值
                String mapId = uri.getQueryParameter("map_id");
                String group_id = uri.getQueryParameter("group_id");
                String loc_name = uri.getQueryParameter("loc_name");
                String loc_floor = uri.getQueryParameter("loc_floor");
                String lat = uri.getQueryParameter("lat");
                String lng = uri.getQueryParameter("lng");
                Intent intent2 = new Intent(appContext2, IpsMapActivity.class);
                intent2.putExtra("map_id", mapId);
                intent2.putExtra("group_id", group_id);
                intent2.putExtra("loc_name", loc_name);
                intent2.putExtra("loc_floor", loc_floor);
                intent2.putExtra("lat", lat);
                intent2.putExtra("lng", lng);
                // NEW_TASK is needed because the launch goes through the stored application
                // context rather than an activity.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext2.startActivity(intent2);
            }
        }
    }

    public static class Config {
        private Context context;
        private String appKey;
        private boolean debugMode;
        private SnapshotListener listener;

        /**
         * Constructing a Config also initializes the base MapSdk, with voice enabled only when a
         * listener is set. This happens before init2 checks the context and key.
         */
        public Config(Builder builder) {
            context = builder.context;
            appKey = builder.appKey;
            debugMode = builder.debugMode;
            listener = builder.listener;

            MapSdk.Config.Builder build = new MapSdk.Config.Builder(context);
            build.setAppKey(appKey);
            build.setDebug(debugMode);
            build.setVoiceEnabled(listener != null);
            MapSdk.init(build.build());
        }

        /**
         * Builder类
         */
        public static final class Builder {
            private Context context;
            private String appKey;
            private boolean debugMode;
            private SnapshotListener listener;

            public Builder(Context context) {
                this.context = context;
            }

            public Builder setAppKey(String appKey) {
                this.appKey = appKey;
                return this;
            }

            public Config build() {
                return new Config(this);
            }

            /**
             * @param debugMode 测试模式
             */
            public Builder setDebugMode(boolean debugMode) {
                this.debugMode = debugMode;
                return this;
            }

            public Builder setListener(SnapshotListener listener) {
                this.listener = listener;
                return this;
            }
        }
    }

}
