/*
 * Pairs a name with an integer count. The count starts at 0 and the name at null until their
 * setters run, and the getters return both unchanged.
 */
package com.quarovia.location.ipsmap.model.bean;

public class NamedCountItem {
    private String name;
    private int count;

    public NamedCountItem() {
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public void setTag(String tag) {

    }

    public void setDescription(String description) {

    }

    public void setNote(String note) {

    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }
}
