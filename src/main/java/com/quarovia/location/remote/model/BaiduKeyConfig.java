/*
 * Typed view of the Parse BaiduKey class, exposing five string fields by key; each getter returns
 * null when the row lacks that field.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("BaiduKey")
public class BaiduKeyConfig extends ParseObject{
    public String getApiKey() {
        return getString("apiKey");
    }

    public String getAppId() {
        return getString("appId");
    }

    public String getAppName() {
        return getString("appName");
    }

    public String getPackageName() {
        return getString("packageName");
    }

    public String getSecretKey() {
        return getString("secretKey");
    }
}
