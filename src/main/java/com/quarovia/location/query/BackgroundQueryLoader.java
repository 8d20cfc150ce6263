/*
 * Fetches one page of a device's background records for a building from Parse and turns each
 * record into a BackgroundData. queryBackgrounds starts an asynchronous find, and
 * BackgroundQueryCallback forwards the outcome to onQueryResult. onQueryResult reports either the
 * filled list or a wrapped error to IpsLocator.globalCallback, when that callback is set. Paging
 * state lives in page and pageSize, so setPage must be called before queryBackgrounds to fetch a
 * later page.
 */
package com.quarovia.location.query;

import com.quarovia.location.ipsmap.model.bean.BackgroundData;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.ipsmap.utils.IpsException;
import com.quarovia.location.mapdata.IpsLocator;
import com.quarovia.location.remote.model.BackgroundRecord;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class BackgroundQueryLoader {
    /**
     * Pages are numbered from 1; page 1 skips no records.
     */
    private int page=1;
    private int pageSize=30;

    public BackgroundQueryLoader() {
        new ArrayList();
    }

    /**
     * Wraps the Parse error and its code in an IpsException; without a global callback the error
     * is only printed.
     */
    public void handleError(ParseException e) {
        e.printStackTrace();
        IpsException ipsException=new IpsException(e, e.getCode());
        if(null!=IpsLocator.globalCallback){
            IpsLocator.globalCallback.onError(ipsException);
        }
    }

    public void onQueryResult(ArrayList results, List list, ParseException e) {
        if(null!=e){
            this.handleError(e);
        }else{
            // Fields that the record does not supply, such as lastOne, keep their BackgroundData
            // defaults.
            for (int i = 0; i < list.size(); i++) {
                BackgroundRecord recordItem=(BackgroundRecord) list.get(i);
                BackgroundData data=new BackgroundData();
                data.setLocationRegion(recordItem.getLocationRegion());
                data.setLocationRegions((ArrayList<String>)recordItem.getLocationRegions());
                data.setFloorName(recordItem.getFloorName());
                data.setEnterAt(recordItem.getEnterAt());
                data.setLeaveAt(recordItem.getLeaveAt());
                data.setLonLat(recordItem.getLonLat());
                data.setDurationTime(recordItem.getDurationTime());
                data.setUserDescription(recordItem.getUserDescription());
                data.setPhoneNumber(recordItem.getPhoneNumber());
                data.setDeviceId(recordItem.getDeviceId());
                results.add(data);
            }
            if(null!=IpsLocator.globalCallback){
                IpsLocator.globalCallback.onSuccess(results);
            }else{
                DebugLog.debugArgs("ipsmap", "ipsmap client userAllBackgroundDataListener not init!");
            }
        }
    }

    public void queryBackgrounds(String buildingId, String deviceId){
        // Creates a new list for each call, so the results of separate queries are never mixed.
        ArrayList resultData=new ArrayList();
        ParseQuery query= ParseQuery.getQuery(BackgroundRecord.class);
        // Matches on a pointer built from the building id, without fetching the MappingProject row
        // itself.
        query.whereEqualTo("project", ParseObject.createWithoutData("MappingProject", buildingId));
        query.whereEqualTo("deviceId", deviceId);
        query.orderByAscending("enterAt");
        query.setLimit(pageSize);
        // With pageSize 30, page 3 skips 60 records and returns records 61 to 90, in ascending
        // enterAt order.
        query.setSkip(pageSize * (page-1));
        query.findInBackground(new BackgroundQueryCallback(this, resultData));
    }

    public void setPage(int page) {
        this.page = page;
    }
}
