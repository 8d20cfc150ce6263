/*
 * Typed view of the Parse App class: three string fields and a relation to MappingProjectRecord
 * rows.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseRelation;

@ParseClassName("App")
public class AppConfig extends ParseObject {
    public String getPkgName() {
        return getString("pkgName");
    }

    /**
     * Returns the relation handle itself; its rows come only from running a query on it.
     */
    public ParseRelation<MappingProjectRecord> getProject() {
        return getRelation("project");
    }

    public String getScheme() {
        return getString("scheme");
    }

    public String getType() {
        return getString("type");
    }
}
