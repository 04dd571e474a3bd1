package com.dallarix.klasikdj.populer;

/**
 * One entry of an AudioCacheMap: its status, whether its file is downloaded, its size and the
 * path of its partial download.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public boolean downloaded;
    public int size;
    public String tempPath = "";

    /** The item of a url that a cache does not track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
