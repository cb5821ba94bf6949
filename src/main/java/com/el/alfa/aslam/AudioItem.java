package com.el.alfa.aslam;

/**
 * One item of a playlist; path is the URL of its audio file.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String path;
    public final String trackType;

    public AudioItem(String title, String description, String path, String trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }
}
