/*
 * Fetches indoor-map data from a Parse backend and turns the records into beans that it hands to
 * an attached RegionView. The load, query and search methods build ParseQuery objects and run them
 * in the background, passing callback objects that hold this presenter. The on… and load… methods
 * that take a ParseException first send any error to handleError. Otherwise they convert the
 * records and call the view only while it is attached. A keyword search runs in steps:
 * querySynonyms, then onSynonymsLoaded expands the terms, then queryPoisByNames issues one OR
 * query. The locations and genreGroups fields are cleared and refilled on each delivery, and the
 * same list instances are passed to the view.
 */
package com.quarovia.ipsmap.presenter;

import com.quarovia.ipsmap.base.Presenter;
import com.quarovia.ipsmap.presenter.view.RegionView;
import com.quarovia.location.ipsmap.model.bean.FloorGroup;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapItemInfo;
import com.quarovia.location.remote.model.MappingProjectRecord;
import com.quarovia.location.remote.model.PoiGenreRecord;
import com.quarovia.location.remote.model.PoiRecord;
import com.quarovia.location.remote.model.SynonymRecord;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class MapDataPresenter extends Presenter<RegionView> {
    /**
     * Refilled by both onLocationsLoaded and onLocationsAndNamesLoaded, and this very instance is
     * what the view receives, so a later load rewrites what the view holds.
     */
    private List<MapItemInfo> locations = new ArrayList<>();
    /**
     * Rebuilt by onGroupedPoisLoaded and passed to the view as this same instance.
     */
    private List<FloorGroup> genreGroups = new ArrayList<>();

    /**
     * Does nothing for a null or empty list. Otherwise it makes three contains-queries per term,
     * scoped to the project. For ["Cafe"] that is "Cafe", "CAFE" and "cafe". They are OR-ed into
     * one query ordered by floor.
     */
    private void queryPoisByNames(String subscribeId, List<String> codes, String initialMapName, ArrayList<LocationRegionData> datas) {
        if (codes == null || codes.size() == 0) {
            return;
        }

        // The first term goes to the callback on its own, alongside the full list.
        String name = codes.get(0);

        List<ParseQuery<PoiRecord>> queries = new ArrayList<>();
        // The pointer is built from the id alone, without a fetch, and only serves to match
        // records whose project field points to that object.
        ParseObject subscribePointer = ParseObject.createWithoutData("MappingProject", subscribeId);
        for (int i = 0; i < codes.size(); i++) {
            String code = codes.get(i);

            // match the name as given, upper-cased and lower-cased
            ParseQuery<PoiRecord> query1 = ParseQuery.getQuery(PoiRecord.class);
            query1.whereEqualTo("project", subscribePointer);
            query1.whereContains("name", code);

            ParseQuery<PoiRecord> query2 = ParseQuery.getQuery(PoiRecord.class);
            query2.whereEqualTo("project", subscribePointer);
            query2.whereContains("name", code.toUpperCase());

            ParseQuery<PoiRecord> query3 = ParseQuery.getQuery(PoiRecord.class);
            query3.whereEqualTo("project", subscribePointer);
            query3.whereContains("name", code.toLowerCase());

            queries.add(query1);
            queries.add(query2);
            queries.add(query3);
        }

        try {
            // With n terms the OR holds 3n subqueries. If building it throws, the trace is printed
            // and neither the callback nor the view is reached.
            ParseQuery<PoiRecord> query = ParseQuery.or(queries);
            query.orderByAscending("floor");
            query.findInBackground(new BuildingTagCallback(this, datas, codes, name, initialMapName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each genre record becomes a MapItemInfo. The icon URL is stored as floorName, the subtype as
     * code and useMap as the localSearch flag, and searchPois later reads those last two.
     */
    public void onLocationsLoaded(List<PoiGenreRecord> subscribeList, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }

        // Clearing first matters because the CACHE_THEN_NETWORK queries in this class can deliver
        // twice, once from cache and once from the network. Without it the items would be
        // duplicated.
        locations.clear();
        for (PoiGenreRecord record : subscribeList) {
            MapItemInfo mapItemInfo = new MapItemInfo();
            mapItemInfo.setObjectId(record.getObjectId());
            mapItemInfo.setName(record.getName());
            mapItemInfo.setFloorName(record.getIconUrl());
            mapItemInfo.setCode(record.getSubtype());
            mapItemInfo.setLocalSearch(record.getUseMap());
            mapItemInfo.setOrder(record.getOrder());

            locations.add(mapItemInfo);
        }

        // If the view detached while the query ran, the result is still kept in locations but is
        // not shown.
        if (isViewAttached()) {
            getView().showLocations(locations);
        }
    }

    public void onLocationsAndNamesLoaded(List<PoiGenreRecord> subscribeList, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }

        locations.clear();
        // Filled in step with locations, so names.get(i) is the name of locations.get(i).
        List<String> names = new ArrayList<>();

        for (PoiGenreRecord record : subscribeList) {
            names.add(record.getName());

            MapItemInfo mapItemInfo = new MapItemInfo();
            mapItemInfo.setObjectId(record.getObjectId());
            mapItemInfo.setName(record.getName());
            mapItemInfo.setFloorName(record.getIconUrl());
            mapItemInfo.setCode(record.getSubtype());
            mapItemInfo.setLocalSearch(record.getUseMap());
            mapItemInfo.setOrder(record.getOrder());

            locations.add(mapItemInfo);
        }

        if (isViewAttached()) {
            getView().showSearchNames(names, locations);
        }
    }

    /**
     * Server results come first, then every local region whose name contains any check term,
     * ignoring case. A region is added once, however many terms it matches, and is never checked
     * against the server results.
     */
    public void onRegionsSearched(final ArrayList<LocationRegionData> allDatas, final List<String> checkDatas, final String initialMapName, final String panoName, List<PoiRecord> poiList, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }

        // Always a fresh list, so the caller's allDatas is never modified, only read.
        ArrayList<LocationRegionData> datas = new ArrayList<>();

        if (poiList.size() > 0) {
            for (PoiRecord record : poiList) {
                // Each server POI becomes region data from its display name, floor, longitude and
                // latitude.
                datas.add(new LocationRegionData(record.getDisplayName(), record.getFloor(), record.getLon(), record.getLat()));
            }
        }

        for (LocationRegionData regionData : allDatas) {
            for (String param : checkDatas) {
                // Both sides are upper-cased. For example, the region "North Cafe" matches the
                // term "cafe" because "NORTH CAFE" contains "CAFE". An empty checkDatas adds no
                // local regions.
                if (regionData.getName().toUpperCase().contains(param.toUpperCase())) {
                    datas.add(regionData);
                    break;
                }
            }
        }

        if (isViewAttached()) {
            getView().showRegionResults(initialMapName, panoName, datas);
        }
    }

    /**
     * Takes the same list, keywords, project id, map name and locations that querySynonyms passes
     * to its callback. It appends to that caller-owned list instead of making a new one.
     */
    public void onSynonymsLoaded(final List<String> synonymStrs, final String keywords, final String subscribeId, final String initialalName, final ArrayList<LocationRegionData> locations, List<SynonymRecord> synonymList, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }

        if (synonymList.size() > 0) {
            // Only the first matching synonym record is used, and any others are ignored.
            SynonymRecord record = synonymList.get(0);
            JSONArray arr = record.getJSONArray("synonym");
            for (int i = 0; i < arr.length(); i++) {
                synonymStrs.add(arr.optString(i));
            }
        }

        // without synonyms, search for the keywords themselves
        if (synonymStrs.size() == 0) {
            synonymStrs.add(keywords);
        }

        // The terms, whether synonyms or the raw keywords, go on to the OR query by name.
        queryPoisByNames(subscribeId, synonymStrs, initialalName, locations);
    }

    /**
     * Converts every returned POI with no filtering and passes them to the view together with the
     * genre item they were asked for.
     */
    public void onPoiRegionsLoaded(MapItemInfo mapItemInfo, List<PoiRecord> poiList, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }

        ArrayList<LocationRegionData> datas = new ArrayList<>();
        for (PoiRecord record : poiList) {
            LocationRegionData regionData = new LocationRegionData(record.getDisplayName(), record.getFloor(), record.getLon(), record.getLat());
            datas.add(regionData);
        }

        if (isViewAttached()) {
            getView().showPois(mapItemInfo, datas);
        }
    }

    public void loadHotPois(MappingProjectRecord record, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }

        // Queries the genre relation of the given project for hot genres, ordered by their order
        // field.
        ParseQuery<PoiGenreRecord> genreQuery = record.getGenre().getQuery();
        genreQuery.whereEqualTo("hot", true);
        genreQuery.orderByAscending("order");
        // With this policy the callback may run twice, first with cached and then with network
        // results.
        genreQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        genreQuery.findInBackground(new GroupListCallback(this));
    }

    public void loadIconPois(MappingProjectRecord record, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }

        ParseQuery<PoiGenreRecord> genreQuery = record.getGenre().getQuery();
        genreQuery.whereEqualTo("isIcon", true);
        genreQuery.orderByAscending("order");
        // A not-equal test keeps genres whose visible field is true or unset, and drops only those
        // explicitly false.
        genreQuery.whereNotEqualTo("visible", false);
        genreQuery.setLimit(1000);
        genreQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        genreQuery.findInBackground(new FloorCallback(this));
    }

    /**
     * Groups POIs by genre, merging only adjacent records, so the input must arrive ordered by
     * genre. For example, genres A, A, B, A yield three groups, two of them named A.
     */
    public void onGroupedPoisLoaded(List<PoiRecord> groupList, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }
        genreGroups.clear();
        if (groupList.size() > 0) {
            List<LocationRegionData> list = new ArrayList<>();

            PoiRecord data = groupList.get(0);
            // The cast needs the genre to be a full PoiGenreRecord, as it is when the query
            // included "genre".
            PoiGenreRecord dataGenre = (PoiGenreRecord) data.getGenre();

            // The group header comes from the genre of the first record in the run.
            FloorGroup floorGroup = new FloorGroup();
            floorGroup.setName(dataGenre.getName());
            floorGroup.setFloorName(dataGenre.getIconUrl());
            floorGroup.setOrder(dataGenre.getOrder());
            floorGroup.setVisible(dataGenre.getUseMap());
            floorGroup.setSubtitle(dataGenre.getSubtype());

            LocationRegionData regionData = new LocationRegionData(data.getDisplayName(), data.getFloor(), data.getLon(), data.getLat(), data.getOrder());
            list.add(regionData);

            // consecutive records with the same genre name form one group
            for (int i = 1; i < groupList.size(); i++) {
                data = groupList.get(i);
                PoiGenreRecord genre = (PoiGenreRecord) data.getGenre();

                // Genres are compared by name, not object id, so distinct genres with equal names
                // share a group.
                if (dataGenre.getName().equals(genre.getName())) {
                    regionData = new LocationRegionData(data.getDisplayName(), data.getFloor(), data.getLon(), data.getLat(), data.getOrder());
                    list.add(regionData);
                } else {
                    // 排序
                    Collections.sort(list);
                    // Closes the current group with its sorted regions before opening one for the
                    // new genre.
                    floorGroup.setRegions(list);
                    genreGroups.add(floorGroup);

                    dataGenre = genre;
                    floorGroup = new FloorGroup();
                    floorGroup.setName(dataGenre.getName());
                    floorGroup.setFloorName(dataGenre.getIconUrl());
                    floorGroup.setOrder(dataGenre.getOrder());
                    floorGroup.setVisible(dataGenre.getUseMap());
                    floorGroup.setSubtitle(dataGenre.getSubtype());

                    list = new ArrayList<>();
                    regionData = new LocationRegionData(data.getDisplayName(), data.getFloor(), data.getLon(), data.getLat(), data.getOrder());
                    list.add(regionData);
                }
            }

            // 排序
            Collections.sort(list);

            // The loop closes a group only when the genre changes, so the last group is closed
            // here.
            floorGroup.setRegions(list);
            genreGroups.add(floorGroup);

            // The groups are reordered by their natural ordering, independent of the order they
            // arrived in.
            Collections.sort(genreGroups);
        }

        if (isViewAttached()) {
            getView().showGroups(genreGroups);
        }
    }

    public void querySynonyms(final String subscribeId, final String keywords, final String initialMapName, final ArrayList<LocationRegionData> locations) {
        // A new list per call, handed to the callback, which later fills it with synonyms.
        final ArrayList<String> synonymStrs = new ArrayList<>();

        try {
            ParseQuery<SynonymRecord> synonymQuery = ParseQuery.getQuery(SynonymRecord.class);
            // On an array field, Parse equality matches records whose synonym array contains the
            // keywords.
            synonymQuery.whereEqualTo("synonym", keywords);
            synonymQuery.findInBackground(new LandmarkLoadCallback(this, synonymStrs, keywords, subscribeId, initialMapName, locations));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works in two modes. A local-search item filters the given regions in memory and shows them
     * at once. Any other item queries the server by project and genre.
     */
    public void searchPois(String subscribeId, MapItemInfo groupInfo, ArrayList<LocationRegionData> regionDatas) {
        if (groupInfo.isLocalSearch()) {
            ArrayList<LocationRegionData> datas = new ArrayList<>();
            for (LocationRegionData regionData : regionDatas) {
                String name = regionData.getType();
                String genre = regionData.getSubtype();

                String groupName = groupInfo.getName();
                String groupGenre = groupInfo.getCode();

                // A region matches when its type equals the item name and its subtype equals the
                // item code. If the item code is null, the type alone decides: item "Toilet" with
                // no code takes every region typed "Toilet". A region with a null type never
                // matches.
                if (name != null && groupName != null && name.equals(groupName) && genre != null && groupGenre != null && genre.equals(groupGenre)) {
                    datas.add(regionData);
                } else if (name != null && groupName != null && name.equals(groupName) && groupGenre == null) {
                    datas.add(regionData);
                }
            }

            if (isViewAttached()) {
                getView().showPois(groupInfo, datas);
            }
            return;
        }

        ParseObject pointer = ParseObject.createWithoutData("MappingProject", subscribeId);
        ParseObject genrePointer = ParseObject.createWithoutData("POIGenre", groupInfo.getObjectId());
        ParseQuery<PoiRecord> poiQuery = ParseQuery.getQuery(PoiRecord.class);
        poiQuery.whereEqualTo("project", pointer);
        poiQuery.whereEqualTo("genre", genrePointer);
        // Results are ordered by floor and then by name within a floor, with at most 1000 records.
        poiQuery.addAscendingOrder("floor");
        poiQuery.addAscendingOrder("name");
        poiQuery.setLimit(1000);
        poiQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        poiQuery.findInBackground(new BuildingFloorCallback(this, groupInfo));
    }

    public void loadGenres(String address) {
        ParseQuery<MappingProjectRecord> recordParseQuery = ParseQuery.getQuery(MappingProjectRecord.class);
        recordParseQuery.include("genre");
        recordParseQuery.orderByAscending("order");
        recordParseQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        // Fetches one project by id, with its genre included so it is available without another
        // fetch.
        recordParseQuery.getInBackground(address, new RegionObjectCallback(this));
    }

    /**
     * Starts two independent background queries, one for the project and one for its POIs. Nothing
     * orders their callbacks against each other.
     */
    public void loadGenresAndPois(String address) {
        ParseQuery<MappingProjectRecord> recordParseQuery = ParseQuery.getQuery(MappingProjectRecord.class);
        recordParseQuery.include("genre");
        recordParseQuery.orderByAscending("order");
        recordParseQuery.setLimit(1000);
        recordParseQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        recordParseQuery.getInBackground(address, new LandmarkObjectCallback(this));

        ParseObject pointer = ParseObject.createWithoutData("MappingProject", address);
        ParseQuery<PoiRecord> poiRecordParseQuery = ParseQuery.getQuery(PoiRecord.class);
        poiRecordParseQuery.whereEqualTo("project", pointer);
        // Keeps only POIs that have a genre.
        poiRecordParseQuery.whereNotEqualTo("genre", null);
        poiRecordParseQuery.include("genre");
        poiRecordParseQuery.setLimit(1000);

        ParseQuery<PoiGenreRecord> genreRecordParseQuery = ParseQuery.getQuery(PoiGenreRecord.class);
        // Restricts to non-icon genres that are not explicitly hidden, the opposite icon setting
        // from loadIconPois.
        genreRecordParseQuery.whereEqualTo("isIcon", false);
        genreRecordParseQuery.whereNotEqualTo("visible", false);

        poiRecordParseQuery.whereMatchesQuery("genre", genreRecordParseQuery);

        // Ordering by the genre pointer keeps POIs of the same genre adjacent.
        poiRecordParseQuery.orderByAscending("genre");
        poiRecordParseQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        poiRecordParseQuery.findInBackground(new RegionListCallback(this));
    }
}
