package com.dallarix.klasikdj.populer;

/**
 * The tags read from a track's audio; a tag the audio lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
