/*
 * Holds one text string with a getter and a setter; the text is null until setText runs.
 */
package com.quarovia.location.ipsmap.model.bean;

public class MapTextItem {
    private String text;

    public MapTextItem() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setNote(String note) {
    }
}
