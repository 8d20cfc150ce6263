/*
 * Lists hospital maps loaded through MapSdk, filters them by name as the user types, and opens the
 * chosen one through IpsMapSdk. initData binds views and listeners, and initViews then creates the
 * two lists and the adapter, starts a version check and starts the first load, so initData must
 * run first. allMaps holds the last loaded list, and filteredMaps, which the adapter shows, is
 * rebuilt from it. Version results come back through VersionCheckCallback into onVersionChecked.
 * Incoming view intents go to IpsMapSdk after the first successful load and on each onNewIntent.
 */
package com.quarovia.xundao.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.ipsmap.adapter.RegionAdapter;
import com.quarovia.ipsmap.adapters.ItemFactory;
import com.quarovia.ipsmap.utils.language.LanguageManager;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.PrefsUtils;
import com.quarovia.location.mapdata.MapLoadCallback;
import com.quarovia.location.mapdata.MapSdk;
import com.quarovia.location.remote.model.MapData2;
import com.quarovia.xundao.R;
import com.quarovia.xundao.adapter.click.DefaultItemClickHandler;
import com.quarovia.xundao.service.UpdateService;
import com.quarovia.xundao.ui.base.BaseActivity;
import com.quarovia.xundao.widget.PrivacyView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lxj.xpopup.XPopup;
import com.parse.ParseConfig;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public class HisSelectActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RegionAdapter mapAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private EditText searchEdit;
    /**
     * Backing list of the adapter; it is cleared and refilled in place rather than replaced,
     * because the adapter was given this exact instance.
     */
    private List<MapData2> filteredMaps;
    private List<MapData2> allMaps ;
    private TextView versionText;
    private TextView sdkText;
    private TextView countText;
    /**
     * Makes sure the launch intent is handled once, after the first successful load, and not again
     * on each pull to refresh.
     */
    private boolean firstLoad = true;
    private Button testButton;



    private void showPrivacyPopup() {
        XPopup.Builder popupInfo = new XPopup.Builder(this);
        // The popup can't be closed with the back key or by touching outside it.
        popupInfo.dismissOnBackPressed(false).dismissOnTouchOutside(false);
        PrivacyView customPopup = new PrivacyView(this);
        popupInfo.asCustom(customPopup);
        customPopup.show();
    }

    private void fetchVersionConfig() {
        // The result arrives on the callback, which passes 36 to onVersionChecked as the current
        // version code.
        ParseConfig.getInBackground(new VersionCheckCallback(this, 36));
    }

    @Override
    protected void initViews() {
        allMaps = new ArrayList<>();
        filteredMaps = new ArrayList<>();
        mapAdapter = new RegionAdapter(filteredMaps);
        ItemFactory itemClickHandler = new DefaultItemClickHandler(mContext);
        // The position indexes filteredMaps, the list on screen, so a click on a filtered result
        // opens that hospital and not the one at the same position in allMaps.
        itemClickHandler.setOnItemClickListener(position -> IpsMapSdk.openMap(mContext,filteredMaps.get(position).getObjectId())
                );
        mapAdapter.addItemFactory(itemClickHandler);
        recyclerView.setAdapter(mapAdapter);
        //版本更新检测
        fetchVersionConfig();
        // Loads the list at once and shows the refresh spinner, without waiting for a pull.
        onRefresh();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        recyclerView = findViewById(R.id.his_recycler_view);
        searchEdit = findViewById(R.id.input_edit);
        testButton = findViewById(R.id.text_button);
        versionText = findViewById(R.id.version_text);
        sdkText = findViewById(R.id.sdk_text);
        countText = findViewById(R.id.count_text);


        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, 1));
        refreshLayout.setColorSchemeResources(2131099701);//刷新动画颜色
        refreshLayout.setProgressViewOffset(false, -20, 150);
        refreshLayout.setOnRefreshListener(this);

        testButton.setOnClickListener((view) -> {
            Intent intent = new Intent(mContext, TestActivity.class);
            mContext.startActivity(intent);
        });


        versionText.setText("APP v1.4.0.5");
        sdkText.setText("SDK v"+getResources().getString(2131624364));
        countText.setText("医院数量:正在获取..");

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The query is trimmed, so leading or trailing spaces don't change the match.
                String inputStr = searchEdit.getText().toString().trim();
                // An empty or all-space query restores the whole list; for example "  " trims to
                // "" and shows every hospital.
                if (TextUtils.isEmpty(inputStr)) {
                    filteredMaps.clear();
                    filteredMaps.addAll(allMaps);
                } else {
                    // With nothing loaded yet, a non-empty query leaves filteredMaps and the
                    // screen unchanged.
                    if (allMaps == null || allMaps.isEmpty()) {
                        return;
                    }
                    filteredMaps.clear();
                    for (MapData2 hospital : allMaps) {
                        // A case-sensitive substring match; entries without a name are skipped
                        // rather than matched.
                        if (hospital.getName() != null && hospital.getName().contains(inputStr)) {
                            filteredMaps.add(hospital);
                        }
                    }
                }
                mapAdapter.notifyChanged();
            }
        });

        // The popup appears on each launch until the "isAgree" preference is true.
        if (!PrefsUtils.getBoolean("isAgree", false, this)) {
            showPrivacyPopup();
        }

        ImageView moreInfoView = findViewById(R.id.infoIv);
        XPopup.Builder popupMenu1 = new XPopup.Builder(this);
        popupMenu1.atView(moreInfoView);
        moreInfoView.setOnClickListener((view) -> {
            String[] stringArr = new String[]{getString(2131624367), getString(2131624345)};
            popupMenu1.asAttachList(stringArr, null, (position, s) -> {
                Intent internalIntentMap = new Intent(this,HtmlActivity.class);
                // The chosen position travels as the urlType string, which HtmlActivity reads as
                // "0" for the first page and anything else for the second.
                internalIntentMap.putExtra("urlType",String.valueOf(position));
                startActivity(internalIntentMap);
            }).show();
        });
        ImageView translateView = findViewById(R.id.moreIv);
        XPopup.Builder popupMenu2 = new XPopup.Builder(this);
        popupMenu2.atView(translateView);
        translateView.setOnClickListener((view) -> {
            String[] stringArr = new String[]{"简体", "繁体","英语"};
            popupMenu2.asAttachList(stringArr, null, (position, s) -> {
                // Positions 0, 1 and 2 pass the same index to LanguageManager, and recreate
                // rebuilds this activity so its texts load again.
                switch (position) {
                    case 0: LanguageManager.setLanguage(0); break;
                    case 1: LanguageManager.setLanguage(1); break;
                    case 2: LanguageManager.setLanguage(2); break;
                    default:break;
                }
                recreate();
            }).show();
        });


    }

    /**
     * If the fetch failed, the stack trace is printed and no dialog appears. Otherwise the current
     * code is compared with the newest and the minimum codes from the config. For example, with
     * current 36: minimum 40 and newest 41 gives the forced dialog, minimum 30 and newest 41 gives
     * the optional one, and newest 36 shows nothing.
     */
    public void onVersionChecked(int versionCode, ParseConfig obj, ParseException ex) {
        if (ex != null) {
            ex.printStackTrace();
            return;
        }
        String newApkUrl = obj.getString("aos_app_url","");//新apk下载地址
        String newVersionName = obj.getString("aos_version_name","");//版本名称

        int newVersion = obj.getInt("aos_version_code");//app新版本号
        obj.getString("aos_min_version_name","");//最低版本名称
        String updateMsg = obj.getString("aos_app_info","");//app更新描述
        int oldVersion = obj.getInt("aos_min_version_code");//app最低版本号
        DebugLog.info("TAG", String.format("Yay! The aos_version_code is %d! aos_min_version_code is %d", newVersion,oldVersion));

        DebugLog.info("TAG", String.format("Yay! The aos_version_code is %d! aos_min_version_code is %d", newVersion,oldVersion));

        // Forced branch: the dialog can't be cancelled and offers only the update button, which
        // starts UpdateService on the new apk link.
        if (versionCode < oldVersion&&versionCode <newVersion) {
            android.support.v7.app.AlertDialog.Builder  builder = new android.support.v7.app.AlertDialog.Builder(mContext);
            builder.setTitle("畅行导航v"+newVersionName);
            //之前版本强制更新
            builder.setMessage("检测到您的版本很低必须更新,才可以体验最新功能!\n"+updateMsg);
            builder.setCancelable(false).setPositiveButton("更新", (DialogInterface dialog, int which) -> {
                //从服务器下载新的apk
                UpdateService.Updater.create(newApkUrl).start(mContext);
            }).show();
        } else if (versionCode < newVersion) {
            // Optional branch: the user may start a background download or dismiss with the second
            // button, whose handler does nothing.
            android.support.v7.app.AlertDialog.Builder  builder = new android.support.v7.app.AlertDialog.Builder(mContext);
            builder.setTitle("畅行导航v"+newVersionName);
            builder.setMessage("检测到新的版本,是否更新?\n"+updateMsg);
            builder.setCancelable(false).setPositiveButton("后台下载", (DialogInterface dialog, int which) -> {
                //从服务器下载新的apk
                UpdateService.Updater.create(newApkUrl).start(mContext);
            }).setNegativeButton("下次再说", (DialogInterface dialog, int which) -> {
            }).show();
        }
    }

    @Override
    public void onRefresh() {
        // Clearing the query runs the text watcher, so the list is not left filtered by an old
        // query once new data arrives.
        searchEdit.setText("");
        refreshLayout.setRefreshing(true);//刷新
        MapSdk.loadMapInfo(new MapLoadCallback() {
            @Override public void onSuccess(String listString) {
                refreshLayout.setRefreshing(false);
                // Both lists are rebuilt from the parsed JSON, and the count label shows the new
                // total.
                allMaps.clear();
                filteredMaps.clear();
                allMaps.addAll(new Gson().fromJson(listString, new TypeToken<List<MapData2>>() {}.getType()));
                countText.setText("医院数量:"+allMaps.size());
                filteredMaps.addAll(allMaps);
                mapAdapter.notifyChanged();

                if (firstLoad) {
                    IpsMapSdk.handleViewIntent(getIntent());
                    firstLoad = false;
                }
            }

            // On failure the spinner stops and the label reports it, while both lists keep what
            // they held before.
            @Override public void onError(Exception error) {
                refreshLayout.setRefreshing(false);
                countText.setText("医院数量:获取失败");
                error.printStackTrace();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return 2131427370;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent arriving while this activity exists goes straight to IpsMapSdk, without
        // waiting for a reload.
        IpsMapSdk.handleViewIntent(intent);
    }
}
