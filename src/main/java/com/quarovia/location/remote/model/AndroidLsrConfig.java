/*
 * Typed view of the Parse class AndroidLSR that reads its file and name fields; getObjectId simply
 * defers to ParseObject.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

@ParseClassName("AndroidLSR")
public class AndroidLsrConfig extends ParseObject{
    @Override
    public String getObjectId() {
        return super.getObjectId();
    }

    public ParseFile getFile() {
        return getParseFile("file");
    }

    public String getName() {
        return getString("name");
    }
}
