/*
 * Lets the user pick a start point or a destination on one map by typed or spoken search, and
 * returns the matching regions to the calling activity. createIntent passes the map id and a
 * search type; the type picks the input hint and is sent back with the result. Each search saves
 * the keyword to history first, then asks the presenter for synonyms across the regions held by
 * LocationRegionStore, and the presenter answers through showRegionResults. Two fragments share
 * one container, and keyboard visibility decides which one is shown.
 */
package com.quarovia.ipsmap.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.base.BasePresenterActivity;
import com.quarovia.ipsmap.helper.keyboard.KeyboardListener;
import com.quarovia.ipsmap.helper.keyboard.KeyboardObserver;
import com.quarovia.ipsmap.presenter.MapDataPresenter;
import com.quarovia.ipsmap.presenter.view.RegionView;
import com.quarovia.ipsmap.search.SearchGenreFragment;
import com.quarovia.ipsmap.search.SearchHistoryFragment;
import com.quarovia.location.ipsmap.model.bean.FloorGroup;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.LocationRegionStore;
import com.quarovia.location.ipsmap.model.bean.MapItemInfo;
import com.quarovia.location.ipsmap.utils.AppPrefs;
import com.quarovia.location.ipsmap.utils.KeyboardUtils;
import com.quarovia.location.ipsmap.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 搜索activity
 */

public class IpsSearchActivity extends BasePresenterActivity<MapDataPresenter> implements View.OnClickListener, RegionView {
    private EditText searchInput;
    private ImageView searchButton;
    private String mapId;
    private KeyboardListener keyboardListener;
    private SearchHistoryFragment historyFragment;
    private SearchGenreFragment genreFragment;
    /**
     * Snapshot of the regions taken once in initData and passed with every search.
     */
    private ArrayList<LocationRegionData> regions;
    private String searchType;

    protected static Intent createIntent(Context context, String mapId, String searchType) {
        Intent intent = new Intent(context, IpsSearchActivity.class);
        intent.putExtra("id", mapId);
        intent.putExtra("type", searchType);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ipsmap_activity_search;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        searchInput = findViewById(R.id.et_search);
        searchButton = findViewById(R.id.iv_search);
        findViewById(R.id.iv_back).setOnClickListener(this);
        searchButton.setOnClickListener(this);

        mapId = getIntent().getStringExtra("id");
        searchType = getIntent().getStringExtra("type");
        regions = LocationRegionStore.getInstance().getRegions();
        // The fragments are set up before the editor and keyboard listeners, which use
        // historyFragment and genreFragment.
        setupFragments(savedInstanceState);

        // Only the exact value target selects the destination hint; any other type gets the
        // starting-point hint.
        if (searchType.equals("target")) {
            searchInput.setHint(R.string.ipsmap_destination);
        } else {
            searchInput.setHint(R.string.ipsmap_starting_point);
        }

        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Reacts to the keyboard's search action or to an Enter key event; event is null for
            // plain IME actions, hence the null check.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String searchText = searchInput.getText().toString();
                // Blank input, such as three spaces, shows a toast and consumes the action without
                // searching.
                if (TextUtils.isEmpty(searchText.trim())) {
                    ToastUtils.showShortRes(R.string.ipsmap_empty_search_content);
                    return true;
                }
                KeyboardUtils.hideSoftInput(this);
                // The untrimmed text is both searched and saved, so "shop " and "shop" become
                // separate history entries.
                search(searchText, "Search Text");
                return true;
            }
            return false;
        });
        // An open keyboard shows the history list over the genre list, and closing it swaps them
        // back; the listener is unregistered in onDestroy.
        keyboardListener = KeyboardObserver.observe(this, isOpen -> {
            if (isOpen) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.show(historyFragment);
                ft.hide(genreFragment);
                ft.commit();
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.show(genreFragment);
                ft.hide(historyFragment);
                ft.commit();
            }
        });
    }

    private void search(String searchKey, String source) {
        // History is saved before the query, so a search that finds nothing is still recorded.
        saveHistory(searchKey);
        presenter.querySynonyms(mapId, searchKey, source, regions);
    }

    /**
     * 保存搜索记录
     */
    private void saveHistory(String searchKey) {
        //保存记录
        String searchHistory = AppPrefs.getSearchHistory(activity);
        try {
            JSONArray arrays = new JSONArray();
            // An empty stored string starts a new array; stored text that is not valid JSON
            // throws, which skips both the save and the history reload.
            if (!TextUtils.isEmpty(searchHistory)) {
                arrays = new JSONArray(searchHistory);
            }
            boolean exist = false;
            // The linear scan keeps entries unique and in insertion order: with history ["a","b"],
            // searching b leaves it unchanged, while searching c gives ["a","b","c"].
            for (int i = 0; i < arrays.length(); i++) {
                String keyword = arrays.optString(i);
                if (keyword.equals(searchKey)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                arrays.put(searchKey);
            }
            AppPrefs.saveSearchHistory(activity, arrays.toString());
            // Reloads the history fragment so it shows the updated list.
            historyFragment.loadHistory();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupFragments(Bundle savedInstance) {
        // After recreation the fragment manager restores both fragments, so they are looked up by
        // tag instead of being added again, which would put duplicates in the container.
        if (savedInstance != null) {
            genreFragment = (SearchGenreFragment) getSupportFragmentManager().findFragmentByTag("genre");
            historyFragment = (SearchHistoryFragment) getSupportFragmentManager().findFragmentByTag("history");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Restored state always shows genre and hides history, matching a closed keyboard.
            ft.show(genreFragment);
            ft.hide(historyFragment);
            ft.commit();
        } else {
            genreFragment = SearchGenreFragment.newInstance(mapId, searchType);
            historyFragment = SearchHistoryFragment.newInstance(mapId, searchType);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Both fragments sit in flContent; the tags genre and history must match the lookups
            // in the restore branch.
            ft.add(R.id.flContent, genreFragment, "genre");
            ft.add(R.id.flContent, historyFragment, "history");
            ft.hide(historyFragment);
            ft.commit();
        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void finish() {
        super.finish();
        KeyboardUtils.hideSoftInput(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.iv_search) {
            // Voice search needs storage and audio permissions; without them they are requested
            // with code 2, otherwise recognition starts at once.
            if (!hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.RECORD_AUDIO)) {
                requestRuntimePermissions(2, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
            } else {
                onWritePermissionGranted();
            }
        }
    }

    @Override
    public void onWritePermissionGranted() {
        startVoiceRecognition(text -> {
            // An empty recognition result is ignored; any other text is searched with the source
            // Search Voice.
            if (!TextUtils.isEmpty(text)) {
                search(text, "Search Voice");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Guards against the keyboard observer never having been registered.
        if (keyboardListener != null) {
            keyboardListener.unregister();
        }
        super.onDestroy();
    }

    @Override
    public void showSearchNames(List<String> names, List<MapItemInfo> infos) {

    }

    @Override
    public void showLocations(List<MapItemInfo> infos) {

    }

    @Override
    public void showGroups(List<FloorGroup> groups) {

    }

    @Override
    public void showPois(MapItemInfo info, ArrayList<LocationRegionData> pois) {

    }

    @Override
    public void showRegionResults(String searchKey, String searchSource, ArrayList<LocationRegionData> regions) {
        // With no match the screen stays open and a toast names the keyword.
        if (regions.size() == 0) {
            ToastUtils.showShort(getString(R.string.ipsmap_no_search_result, searchKey));
        } else {
            // Returns the keyword, the regions and the original search type as RESULT_OK extras,
            // so the caller can tell which point the results are for.
            Intent intent = new Intent();
            intent.putExtra("result_search_content", searchKey);
            intent.putExtra("result_search_result", regions);
            intent.putExtra("type", searchType);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
