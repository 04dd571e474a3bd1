package com.dallarix.klasikdj.populer;

/**
 * One track of a Playlist. The location is a file path or an http URL, and may be empty.
 */
public class AudioItem {
    public String title;
    public String location;
    public String description;
    public String trackType;

    public AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
