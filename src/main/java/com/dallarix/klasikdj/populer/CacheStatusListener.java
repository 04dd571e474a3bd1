package com.dallarix.klasikdj.populer;

/**
 * Implemented by the cache's owner. Its StatusCallback is told of every status change of a map.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
