package com.dallarix.klasikdj.populer;

// SKELETON: replaced by the cache work (issue 3)
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String url, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    public volatile CacheStatusListener.StatusCallback statusCallback;
    public volatile FileDeleteListener deleteListener;

    public AudioCacheMap(int maxItems, FileDeleteListener deleteListener) { }
    public boolean isTracked(String url) { return false; }
    public boolean contains(String url) { return false; }
    public CacheItem getItem(String url) { return CacheItem.empty(); }
    public CacheItem.Status getStatus(String url) { return null; }
    public void setStatus(String url, CacheItem.Status status) { }
    public void setDownloaded(String url, boolean downloaded) { }
    public void setSize(String url, int size) { }
    public void setSizeAndStatus(String url, int size, CacheItem.Status status) { }
    public String getPath(String url) { return ""; }
    public String getDirectory() { return ""; }
    public String createTempPath(String url) { return ""; }
    public void setTempPath(String url, String path) { }
    public String getTempPath(String url) { return ""; }
    public void mergeFrom(AudioCacheMap other) { }
}
