/*
 * Test screen for the indoor location and navigation classes, with buttons that each exercise one
 * call and print results into two text views. IpsLocator reports positions and background data,
 * and LocationMapController searches targets and reports errors; both are created only once
 * location permission is held and are released in onDestroy. initData binds views and click
 * handlers, and initViews then starts both objects or asks for permissions. Most buttons check
 * these shared fields for null first, since they may still be unset.
 */
package com.quarovia.xundao.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovia.location.ipsmap.model.bean.BackgroundData;
import com.quarovia.location.ipsmap.model.bean.ErrorInfo;
import com.quarovia.location.ipsmap.model.bean.UserToTargetData;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.quarovia.location.mapdata.ErrorListener;
import com.quarovia.location.mapdata.IpsLocation;
import com.quarovia.location.mapdata.IpsLocator;
import com.quarovia.location.mapdata.LocationCallback;
import com.quarovia.location.mapdata.LocationListener2;
import com.quarovia.location.mapdata.LocationMapController;
import com.quarovia.location.query.BackgroundListener;
import com.quarovia.xundao.R;
import com.quarovia.xundao.ui.base.BaseActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends BaseActivity {
    /**
     * Static, so the flag keeps its value across instances of this screen for the life of the
     * process.
     */
    private static boolean debugEnabled = false;

    private TextView resultText;
    private Button startLocationButton;
    private Button stopLocationButton;
    private Button locationButton;
    private Button permissionButton;

    private Button navigateButton;
    private Button searchButton;
    private Button targetButton;
    private Button printStateButton;
    private Button clearButton;
    private Button debugButton;
    private Button placeholderButton;
    private Button miniProgramButton;

    private IpsLocator ipsMapLocation;
    private LocationMapController ipsNavigation;
    private TextView stateText;
    private EditText inputEdit;
    /**
     * Refilled with five fixed ids by the search button when the input is blank.
     */
    private ArrayList<String> defaultIds;
    
    /**
     * Target id sent by the search button; it keeps the last non-blank input, starting from this
     * value.
     */
    private String idString = "Mv22bb4QWI";

    /**
     * Creates a new IpsLocator on each call and attaches the position listener and the background
     * data callback; results go to toasts, the log and resultText.
     */
    private void startLocation() {
        ipsMapLocation = new IpsLocator(this, "lGaWCUtqoj");
        ipsMapLocation.setListener(new LocationListener2() {
            @Override public void onLocated(IpsLocation ipsLocation) {
                // A null location counts as a failed fix and only shows a toast.
                if (ipsLocation == null) {
                    Toast.makeText(getApplicationContext(), "定位失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                DebugLog.debug("ddd onReceiveLocation ipsLocation",ipsLocation.toString());
                Toast.makeText(getApplicationContext(),ipsLocation.isInThisMap()+ipsLocation.getFloor(), Toast.LENGTH_SHORT).show();
                // The nearest region name is read on a separate thread, and the result only goes
                // to the log.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.debug("ddd onReceiveLocation ipsLocation nearestLocationRegion",ipsMapLocation.getLocationName());
                    }
                }).start();
            }
        });
        ipsMapLocation.setCallback(new BackgroundListener() {
            @Override
            public void onSuccess(List<BackgroundData> backgroundDatas) {
                StringBuffer buffer = new StringBuffer();
                // Builds one line per entry, with region, device id and user description.
                for (int i = 0; i < backgroundDatas.size(); i++) {
                    BackgroundData backgroundData = backgroundDatas.get(i);
                    buffer.append(" LocationRegion :" + backgroundData.getLocationRegion()
                            + "   DeviceId():" + backgroundData.getDeviceId()
                            + backgroundData.getUserDescription() + "\n");
                    buffer.toString();
                }
                resultText.setText(buffer.toString());
            }

            @Override
            public void onError(Exception e) {
                // Errors show the message and the cause in resultText in place of the data list.
                resultText.setText(e.getMessage() + "-----" + e.getCause());
            }
        });
    }

    private void initNavigation(){
        // The null check keeps repeated calls from initViews, the search button and
        // onPermissionGranted from creating a second controller.
        if (ipsNavigation == null) {
            ipsNavigation = new LocationMapController(this, "BmWlsPE3JH");
            DebugLog.debug(" dddd","userToTargetData "+ipsNavigation.toString());
            stateText.setText(ipsNavigation.toString());
            ipsNavigation.setListener(new ErrorListener() {
                @Override public void onError(ErrorInfo navigationError) {
                    DebugLog.debugArgs("ddddd","error "+ navigationError.toString());
                    stateText.setText(navigationError.toString());
                }
            });
        }
    }

    @Override
    protected void initViews() {
        // With both permissions held, the objects start at once; otherwise request code 1 is sent
        // and nothing starts here.
        if (hasPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE")) {
            initNavigation();
            startLocation();
        } else {
            requestRuntimePermissions(1, "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE");
        }

    }
    
    @Override
    protected void initData(Bundle savedInstanceState) {
        defaultIds = new ArrayList<>();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        resultText = findViewById(R.id.exception_text);
        stateText = findViewById(R.id.result_text);
        inputEdit = findViewById(R.id.idEdit);
        targetButton= findViewById(R.id.target_button);
        searchButton = findViewById(R.id.search_button);
        miniProgramButton = findViewById(R.id.mini_program_button);
        miniProgramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchMiniProgram();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable edit = inputEdit.getText();
                defaultIds.clear();
                // Blank input leaves idString at its last value, so the search still runs; for
                // example, after searching "abc", clearing the field and pressing again searches
                // "abc".
                if (!TextUtils.isEmpty(edit.toString().trim())){
                    idString = edit.toString().trim();
                }else {
                    defaultIds.add("Mv22bb4QWI");
                    defaultIds.add("UJx02Y1FyR");
                    defaultIds.add("bXTu1S1Dzk");
                    defaultIds.add("rIOVisqH8o");
                    defaultIds.add("481RceIJ2K");
                }
                // If the controller was never created, the button reports it and tries to create
                // both objects now.
                if (ipsNavigation != null){
                    ipsNavigation.searchTarget(idString, new LocationCallback() {

                        @Override public void onResult(UserToTargetData result) {
                            // Null results are ignored, and the previous text stays.
                            if (result != null) {
                                DebugLog.debug(" dddd","userToTargetData "+result.toString());
                                stateText.setText(result.toString());
                            }
                        }

                    });
                }else {
                    DebugLog.debug(" dddd","ipsNavigation =="+ipsNavigation);
                    stateText.setText("ipsNavigation 没有初始化成功");
                    initNavigation();
                    startLocation();
                }
            }
        });

        locationButton = findViewById(R.id.location_button);
        navigateButton = findViewById(R.id.navigate_button);
        startLocationButton = findViewById(R.id.text_button);
        permissionButton = findViewById(R.id.permission_button);
        debugButton = findViewById(R.id.debug_button);
        clearButton = findViewById(R.id.clear_button);
        placeholderButton = findViewById(R.id.placeholder_button);
        printStateButton = findViewById(R.id.print_state_button);

        printStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ipsNavigation == null) {
                    stateText.setText("ipsNavigation 没有初始化成功");
                    return;
                }
                // Reads the controller's latest location result on demand.
                final UserToTargetData locationResult = ipsNavigation.getLocationResult();
                stateText.setText(locationResult.toString());
            }
        });

        stopLocationButton = findViewById(R.id.text_button);

        targetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ipsMapLocation != null) {
                    // Sends a fixed feedback entry through the locator, skipped until location has
                    // started.
                    ipsMapLocation.submitFeedback("123456", 1, "VhsehJzuZA");
                }
            }
        });

        debugButton.setOnClickListener((View view) -> {
            // The toast shows the value before the toggle, so the first press shows false.
            ToastUtils.showShort(debugEnabled +"");
            debugEnabled = !debugEnabled;
        });

        permissionButton.setOnClickListener(view -> {
            // Asks for one fix, only when both fine and coarse location are held and the locator
            // exists.
            if (hasPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")) {
                if (ipsMapLocation != null) {
                    ipsMapLocation.requestLocation();
                }
            } else {
                Toast.makeText(this, "沒有定位权限!", Toast.LENGTH_LONG).show();
            }
        });

        placeholderButton.setOnClickListener(view -> {
            placeholder();
        });

        locationButton.setOnClickListener(view -> {
            // With the permission held this calls onPermissionGranted directly; otherwise it asks
            // again with request code 4.
            boolean permission = hasPermissions("android.permission.ACCESS_FINE_LOCATION");
            if (permission) {
                onPermissionGranted();
            } else {
                requestRuntimePermissions(4, "android.permission.ACCESS_FINE_LOCATION");
            }
        });

    }

    public void launchMiniProgram(){
        // Builds a launch request for the release build (type 0) of a mini program, at a page path
        // with an id query, and sends it through the API object.
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
        req.path = "pages/index?id=lGaWCUtqoj";  //拉起的小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = 0;// 0 表示正式版
        api.sendReq(req);
    }
    @Override public void onPermissionDenied() {

    }

    /**
     * initNavigation guards itself, and the null check keeps an existing locator from being
     * replaced.
     */
    @Override public void onPermissionGranted() {
        initNavigation();
        if (ipsMapLocation == null) {
            startLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // Each object is released only if it was created, and both before super.onDestroy.
        if (ipsMapLocation != null) ipsMapLocation.release();
        if (ipsNavigation != null) ipsNavigation.release();
        super.onDestroy();
    }

    private void placeholder() {

    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    protected int getLayoutId() {
        return 2131427372;
    }
}
