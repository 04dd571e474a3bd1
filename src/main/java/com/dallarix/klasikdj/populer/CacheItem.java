package com.dallarix.klasikdj.populer;

// SKELETON: replaced by the cache work (issue 3)
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public static CacheItem empty() { return new CacheItem(); }
}
