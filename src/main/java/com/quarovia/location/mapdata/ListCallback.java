/*
 * Adapts a Parse find callback to the controller, passing the list and the error through unchanged
 * so that onMapListLoaded decides what to do on failure.
 */
package com.quarovia.location.mapdata;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.quarovia.location.remote.model.MappingProjectRecord;

import java.util.List;

/**
 * Hands the project list of LocationMapController.loadMapInfo back to its controller.
 */
final class ListCallback implements FindCallback<MappingProjectRecord> {
    private final LocationMapController controller;

    ListCallback(LocationMapController controller) {
        this.controller = controller;
    }

    @Override
    public void done(List<MappingProjectRecord> list, ParseException e) {
        controller.onMapListLoaded(list, e);
    }
}
