/*
 * A song's id and title; with no setters or constructor, they stay null unless filled by field
 * access.
 */
package com.quavador.dca.entity.child;

public class MusicBean {
    private String musicId;
    private String musicTitle;

    public String getMusicId() {
        return musicId;
    }

    public String getMusicTitle() {
        return musicTitle;
    }
}
