/*
 * Loads a device's background location records for a project one page at a time and turns the
 * pages gathered so far into one flat list of date headers and records for the view. queryRecords
 * issues the query for the current page, and RecordPageCallback routes the reply to
 * onRecordsLoaded. That method converts each record to BackgroundData and calls buildSections.
 * page is read both when the query is built and when the reply is sectioned, so a setPage call in
 * between makes the reply replace or append according to the new value.
 */
package com.quarovia.ipsmap.presenter;

import com.quarovia.ipsmap.base.Presenter;
import com.quarovia.ipsmap.presenter.view.ItemListView;
import com.quarovia.location.remote.model.BackgroundRecord;
import com.quarovia.location.ipsmap.model.bean.BackgroundData;
import com.quarovia.location.ipsmap.utils.DateUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class LocationRecordPresenter extends Presenter<ItemListView> {
    private List<BackgroundData> records = new ArrayList<>();
    /**
     * Date strings from DateUtils.formatDate mixed with BackgroundData entries; this is the list
     * showItems receives.
     */
    private List<Object> items = new ArrayList<>();
    private int page = 1;
    private int pageSize = 30;

    /**
     * Page 1 replaces the accumulated records and later pages append. items is rebuilt from the
     * merged list, so an empty one leaves it empty.
     */
    private void buildSections(List<BackgroundData> records) {
        if (page == 1) {
            this.records.clear();
        }
        this.records.addAll(records);

        // Flags are cleared on every rebuild because a record that ended a date group on an
        // earlier page may no longer end it once the next page is appended.
        for (int i = 0; i < this.records.size(); i++) {
            this.records.get(i).setLastOne(false);
        }

        items.clear();
        if (this.records.size() > 0) {
            BackgroundData currData = this.records.get(0);
            items.add(DateUtils.formatDate(currData.getEnterAt()));

            if (this.records.size() == 1) {
                currData.setLastOne(true);
            }

            items.add(currData);

            // Each time the formatted date changes between neighbours, the earlier record is
            // flagged and a header is inserted, and the final record is always flagged. For
            // example, dates A, A, B give [A, r0, r1, B, r2], with r1 and r2 flagged.
            for (int i = 0; i < this.records.size() - 1; i++) {
                BackgroundData earlyData = this.records.get(i);
                BackgroundData nextData = this.records.get(i + 1);
                String earlyDate = DateUtils.formatDate(earlyData.getEnterAt());
                String nextDate = DateUtils.formatDate(nextData.getEnterAt());
                if (!earlyDate.equals(nextDate)) {
                    //Add last item as marked border
                    if (items.size() > 1) {
                        earlyData.setLastOne(true);
                        items.set(items.size() - 1, earlyData);
                    }

                    items.add(nextDate);
                }

                if (i + 1 == this.records.size() - 1) {
                    nextData.setLastOne(true);
                }

                items.add(nextData);
            }
        }
    }

    public int getPage() {
        return page;
    }

    /**
     * True when the merged count equals page times pageSize: page 2 with 60 records gives true,
     * while 45 records, or none, give false.
     */
    public boolean hasFullPage() {
        int size = records.size();
        return size != 0 && size == page * pageSize;
    }

    /**
     * records is the empty list that queryRecords created; it is filled here and passed to
     * buildSections. On error the view's items stay unchanged.
     */
    public void onRecordsLoaded(List records, List result, ParseException e) {
        if (e != null) {
            handleError(e);
            return;
        }
        for (int i = 0; i < result.size(); i++) {
            BackgroundRecord pfItem = (BackgroundRecord) result.get(i);
            BackgroundData item = new BackgroundData();
            item.setLocationRegion(pfItem.getLocationRegion());
            item.setLocationRegions((ArrayList) pfItem.getLocationRegions());
            item.setFloorName(pfItem.getFloorName());
            item.setEnterAt(pfItem.getEnterAt());
            item.setLeaveAt(pfItem.getLeaveAt());
            item.setLonLat(pfItem.getLonLat());
            item.setDurationTime(pfItem.getDurationTime());
            item.setUserDescription(pfItem.getUserDescription());
            item.setPhoneNumber(pfItem.getPhoneNumber());

            records.add(item);
        }

        buildSections(records);

        if (isViewAttached()) {
            getView().showItems(items);
        }
    }

    public void queryRecords(String project, String deviceId) {
        List<BackgroundData> records = new ArrayList<>();

        ParseQuery<BackgroundRecord> query = ParseQuery.getQuery(BackgroundRecord.class);
        query.whereEqualTo("project", ParseObject.createWithoutData("MappingProject", project));
        query.whereEqualTo("deviceId", deviceId);
        query.orderByAscending("enterAt");
        query.setLimit(pageSize);
        // Skips the earlier pages: page 3 skips 60 and fetches up to 30, ordered by enterAt so
        // later pages continue the same sequence.
        query.setSkip(pageSize * (page - 1));
        query.findInBackground(new RecordPageCallback(this, records));
    }

    /**
     * Call before queryRecords: 1 restarts the list and higher values append to it.
     */
    public void setPage(int page) {
        this.page = page;
    }
}
