/*
 * Runs Parse queries for mapping data and hands the results to a PoiView: share-group records,
 * floor configuration files, navigation photos, a single landmark found by link, and a
 * synonym-driven landmark search. Most load methods pass a callback object that holds the caller's
 * state, and that callback calls the matching on...Loaded method here. Those methods report errors
 * and update the view only while it is attached. The search runs in two steps: searchSynonyms
 * resolves a term to its synonym list, then queryLandmarks matches PoiRecords by name and joins
 * them with stored local regions.
 */
package com.quarovia.ipsmap.presenter;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.base.Presenter;
import com.quarovia.ipsmap.presenter.view.PoiView;
import com.quarovia.ipsmap.ui.widget.LoadingDialog;
import com.quarovia.location.remote.model.AndroidLsrConfig;
import com.quarovia.location.remote.model.LocationShareRecord;
import com.quarovia.location.remote.model.NavigationPhotoRecord;
import com.quarovia.location.remote.model.PoiRecord;
import com.quarovia.location.remote.model.SynonymRecord;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.LocationRegionStore;
import com.quarovia.location.ipsmap.model.bean.MapFileInfo;
import com.quarovia.location.ipsmap.model.bean.NamedCountItem;
import com.quarovia.location.ipsmap.utils.DateUtils;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class MappingPresenter extends Presenter<PoiView> {

    /**
     * Maps each NavigationPhotoRecord to a NamedCountItem: url becomes name, buildingId tag,
     * comment description, objectId note and selfId count.
     */
    public void onBuildingRecordsLoaded(List items, List result, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }
        // The query uses CACHE_THEN_NETWORK, so this can run twice, first with cached and then
        // with network results; clearing stops the second pass from duplicating the first.
        items.clear();
        for (int i = 0; i < result.size(); i++) {
            NavigationPhotoRecord pfItem = (NavigationPhotoRecord) result.get(i);
            NamedCountItem item = new NamedCountItem();
            item.setName(pfItem.getUrl());
            item.setTag(pfItem.getBuildingId());
            item.setDescription(pfItem.getComment());
            item.setNote(pfItem.getObjectId());
            item.setCount(pfItem.getSelfId());

            items.add(item);
        }

        if (isViewAttached()) {
            getView().showPoiGroups(items);
        }
    }

    /**
     * Appends the groupId of each owned share record to the list loadOwnedGroups created, then
     * shows it through showSynonyms.
     */
    public void onOwnedGroupsLoaded(List list, List result, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }

        for (LocationShareRecord item : (List<LocationShareRecord>) result) {
            list.add(item.getGroupId());
        }

        if (isViewAttached()) {
            getView().showSynonyms(list);
        }
    }

    /**
     * Only the first matching SynonymRecord supplies synonyms; any further matches are ignored.
     */
    public void onSynonymsLoaded(List list, String groupId, String input, List result, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }
        if (result.size() > 0) {
            JSONArray synonyms = ((SynonymRecord) result.get(0)).getJSONArray("synonym");
            for (int i = 0; i < synonyms.length(); i++) {
                String item = synonyms.optString(i);
                list.add(item);
            }
        }

        // With no record or an empty synonym array, the term itself becomes the only synonym, so
        // queryLandmarks always gets at least one name to search.
        if (list.size() == 0) {
            list.add(groupId);
        }

        queryLandmarks(input, list);
    }

    /**
     * The group is shown only if the lookup succeeds and returns 1 to 8 records. Errors and empty
     * results show the wrong-group message instead of going through handleError.
     */
    public void onGroupMembersLoaded(String groupId, List result, ParseException e) {
        if (e != null) {
            e.printStackTrace();

            ToastUtils.showShortRes(R.string.ipsmap_wrong_groupId);
            return;
        }
        if (result.size() == 0) {
            ToastUtils.showShortRes(R.string.ipsmap_wrong_groupId);
            return;
        }
        if (result.size() >= 9) {
            ToastUtils.showShort("群已经满了");
            return;
        }

        if (isViewAttached()) {
            getView().showGenreItems(groupId, result);
        }
    }

    /**
     * Unlike onGroupMembersLoaded, an empty result still goes to the view, and the error message
     * appears only when prompt is true.
     */
    public void onQuitMembersLoaded(boolean prompt, String groupId, List result, ParseException e) {
        if (e != null) {
            e.printStackTrace();

            if (prompt) {
                ToastUtils.showShortRes(R.string.ipsmap_wrong_groupId);
            }
            return;
        }

        if (isViewAttached()) {
            getView().showHotItems(groupId, result);
        }
    }

    public void onLandmarkLoaded(LoadingDialog loadingDialog, PoiRecord pfItem, ParseException e) {
        // The dialog is dismissed before the error check so it also closes on failure;
        // getFirstInBackground reports no match as an error, which also ends here.
        loadingDialog.dismissIfShowing();
        if (e != null) {
            handleError(e);
            return;
        }
        if (isViewAttached()) {
            getView().showPoi(pfItem);
        }
    }

    /**
     * Finds the project's owned share records updated after DateUtils.addDays(new Date(), -1); the
     * results arrive in onOwnedGroupsLoaded.
     */
    public void loadOwnedGroups(String project) {
        final List<String> list = new ArrayList<>();

        ParseObject pointer = ParseObject.createWithoutData("MappingProject", project);
        ParseQuery<LocationShareRecord> query = ParseQuery.getQuery(LocationShareRecord.class);
        query.whereEqualTo("project", pointer);
        query.whereEqualTo("owner", Boolean.valueOf(true));
        query.whereGreaterThan("updatedAt", DateUtils.addDays(new Date(), -1));
        query.findInBackground(new GroupMemberCallback(this, list));
    }

    /**
     * Fills items in place with one MapFileInfo per AndroidLsrConfig of the building, oldest
     * update first. Each entry gets buildingName as its url and the config's updatedAt as its
     * creation date.
     */
    public void loadBuildingFloors(final ArrayList<MapFileInfo> items, String buildingId, final String buildingName) {
        ParseQuery<AndroidLsrConfig> query = ParseQuery.getQuery(AndroidLsrConfig.class);
        query.orderByAscending("updatedAt");
        query.whereEqualTo("buildingId", buildingId);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.setLimit(1000);
        query.findInBackground(new FindCallback<AndroidLsrConfig>() {
            @Override
            public void done(List<AndroidLsrConfig> list, ParseException e) {
                if (e != null) {
                    handleError(e);
                    return;
                }

                // CACHE_THEN_NETWORK can call back twice, so the list is rebuilt rather than
                // appended to.
                items.clear();

                for (int i = 0; i < list.size(); i++) {
                    AndroidLsrConfig pfItem = list.get(i);

                    MapFileInfo item = new MapFileInfo();
                    item.setUrl(buildingName);
                    item.setName(pfItem.getName());
                    item.setCreatedAt(pfItem.getUpdatedAt());
                    item.setFile(pfItem.getFile());

                    items.add(item);
                }

                if (isViewAttached()) {
                    getView().showAllPois(items);
                }
            }
        });
    }

    /**
     * Loads all share records of the group, newest first, and onGroupMembersLoaded checks how many
     * there are.
     */
    public void loadGroupMembers(String project, final String groupId) {
        ParseObject pointer = ParseObject.createWithoutData("MappingProject", project);
        ParseQuery<LocationShareRecord> query = ParseQuery.getQuery(LocationShareRecord.class);
        query.whereEqualTo("project", pointer);
        query.whereEqualTo("groupId", groupId);
        query.orderByDescending("createdAt");
        query.findInBackground(new GroupCheckCallback(this, groupId));
    }

    /**
     * Like loadGroupMembers, but leaves out records whose isQuit is true and orders by update
     * time; prompt decides whether a failure is shown to the user.
     */
    public void loadQuitMembers(String project, final String groupId, final boolean prompt) {
        ParseObject pointer = ParseObject.createWithoutData("MappingProject", project);
        ParseQuery<LocationShareRecord> query = ParseQuery.getQuery(LocationShareRecord.class);
        query.whereEqualTo("project", pointer);
        query.whereNotEqualTo("isQuit", Boolean.valueOf(true));
        query.whereEqualTo("groupId", groupId);
        query.orderByDescending("updatedAt");
        query.findInBackground(new GroupQuitCallback(this, prompt, groupId));
    }

    /**
     * Fetches up to 1000 navigation photos of the building, cache first and then network;
     * onBuildingRecordsLoaded fills items.
     */
    public void loadBuildingRecords(String buildingId) {
        final List<Object> items = new ArrayList<>();

        ParseQuery<NavigationPhotoRecord> query = ParseQuery.getQuery(NavigationPhotoRecord.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.whereEqualTo("buildingId", buildingId);
        query.setLimit(1000);
        query.findInBackground(new MemberListCallback(this, items));
    }

    /**
     * groupId is the term looked up in the synonym field, and input is passed on as the
     * MappingProject id for the landmark query.
     */
    public void searchSynonyms(final String input, final String groupId) {
        final List<String> list = new ArrayList<>();
        try {
            ParseQuery<SynonymRecord> query = ParseQuery.getQuery(SynonymRecord.class);
            query.whereEqualTo("synonym", groupId);
            query.findInBackground(new SynonymSearchCallback(this, list, groupId, input));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog, then fetches the first PoiRecord of the project with this link, lowest
     * floor first.
     */
    public void loadLandmarkByLink(String project, String link, final LoadingDialog loadingDialog) {
        loadingDialog.showIfAlive();
        ParseObject projectObject = ParseObject.createWithoutData("MappingProject", project);
        ParseQuery<PoiRecord> query = ParseQuery.getQuery(PoiRecord.class);
        query.whereEqualTo("project", projectObject);
        query.whereEqualTo("link", link);
        query.orderByAscending("floor");
        query.getFirstInBackground(new LoadingDialogCallback(this, loadingDialog));
    }

    /**
     * Only the first synonym is sent to the server; the others serve just the local region filter
     * in onLandmarksLoaded.
     */
    private void queryLandmarks(String input, List<String> list) {
        if (list == null || list.size() == 0) {
            return;
        }

        String synonymName = list.get(0);
        // Regions are read from the store when the query starts and travel with the callback.
        final ArrayList<LocationRegionData> regions = LocationRegionStore.getInstance().getRegions();

        ParseObject projectObject = ParseObject.createWithoutData("MappingProject", input);

        ParseQuery<PoiRecord> poiNameQuery = ParseQuery.getQuery(PoiRecord.class);
        poiNameQuery.whereEqualTo("project", projectObject);
        poiNameQuery.whereContains("name", synonymName);

        // whereContains is case-sensitive, so the term is tried as given, in upper case and in
        // lower case, and the three queries are combined with or. For "Atm", names containing
        // "Atm", "ATM" or "atm" match, but "aTm" does not.
        ParseQuery<PoiRecord> poiUpperCaseQuery = ParseQuery.getQuery(PoiRecord.class);
        poiUpperCaseQuery.whereEqualTo("project", projectObject);
        poiUpperCaseQuery.whereContains("name", synonymName.toUpperCase());

        ParseQuery<PoiRecord> poiLowerCaseQuery = ParseQuery.getQuery(PoiRecord.class);
        poiLowerCaseQuery.whereEqualTo("project", projectObject);
        poiLowerCaseQuery.whereContains("name", synonymName.toLowerCase());

        List<ParseQuery<PoiRecord>> queries = new ArrayList<>();
        queries.add(poiNameQuery);
        queries.add(poiUpperCaseQuery);
        queries.add(poiLowerCaseQuery);
        ParseQuery<PoiRecord> regionQuery = ParseQuery.or(queries);
        regionQuery.orderByAscending("floor");
        regionQuery.findInBackground(new RelatedRegionCallback(this, regions, list, input));
    }

    /**
     * Server matches come first, converted to LocationRegionData with display name, floor, lon and
     * lat; matching local regions follow them.
     */
    public void onLandmarksLoaded(ArrayList regions, List synonyms, String input, List result, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }
        ArrayList<LocationRegionData> items = new ArrayList<>();
        if (result.size() > 0) {
            for (PoiRecord record : (List<PoiRecord>) result) {
                items.add(new LocationRegionData(record.getDisplayName(), record.getFloor(), record.getLon(), record.getLat()));
            }
        }

        ArrayList<LocationRegionData> regionArrayList = (ArrayList<LocationRegionData>) regions;
        List<String> synonymList = (List<String>) synonyms;
        // A region is added once if its name contains any synonym, ignoring case.
        for (LocationRegionData region : regionArrayList) {
            for (String synonym : synonymList) {
                if (region.getName().toUpperCase().contains(synonym.toUpperCase())) {
                    items.add(region);
                    break;
                }
            }
        }

        if (isViewAttached()) {
            getView().showRegionPois(input, items);
        }
    }
}
