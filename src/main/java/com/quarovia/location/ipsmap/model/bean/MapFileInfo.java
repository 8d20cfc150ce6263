/*
 * Holds a map file's name, its Parse file handle, a URL and a creation date. Each of these is set
 * and read on its own, so url and file can change independently of each other.
 */
package com.quarovia.location.ipsmap.model.bean;

import com.parse.ParseFile;

import java.util.Date;

public class MapFileInfo {
    private String name;
    private ParseFile file;
    private String url;
    private Date createdAt;

    public MapFileInfo() {

    }

    public String getUrl() {
        return url;
    }

    public ParseFile getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFile(ParseFile file) {
        this.file = file;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
