package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * One track of a playlist: its address, title, description and track type.
 */
public class AudioItem {
    public String location;
    public String title;
    public String description;
    public String type;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
