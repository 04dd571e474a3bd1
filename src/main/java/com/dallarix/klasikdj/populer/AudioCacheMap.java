package com.dallarix.klasikdj.populer;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache by url, least recently used first. Past maxItems the least
 * recently used entry is dropped and its downloaded file deleted. All methods may be called from
 * any thread.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String url, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    public volatile CacheStatusListener.StatusCallback statusCallback;
    public volatile FileDeleteListener deleteListener;

    private final int maxItems;
    // Access order: every get or put makes the entry the most recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxItems)
                return false;
            if (eldest.getValue().downloaded) {
                String path = getPath(eldest.getKey());
                boolean deleted = new File(path).delete();
                FileDeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(eldest.getKey(), path, deleted);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxItems, FileDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /** Whether the map has an entry for url, whatever its status. */
    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /** Whether url's entry is marked downloaded. */
    public synchronized boolean contains(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /** A copy of url's entry, or an empty item if there is none. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /** The status of url's entry, or null if there is none. */
    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : null;
    }

    /** Sets the status of url's entry, creating it, and tells statusCallback if it changed. */
    public void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            changed = getStatus(url) != status;
            entry(url).status = status;
        }
        CacheStatusListener.StatusCallback callback = statusCallback;
        if (changed && callback != null)
            callback.onStatusChanged(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        entry(url).downloaded = downloaded;
    }

    public synchronized void setSize(String url, int size) {
        entry(url).size = size;
    }

    public void setSizeAndStatus(String url, int size, CacheItem.Status status) {
        setSize(url, size);
        setStatus(url, status);
    }

    /**
     * Where url's file lives in getDirectory(): its last path segment, prefixed with a hash of url
     * so that two urls never share a file.
     */
    public String getPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null)
            name = "";
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_"
                + name.replaceAll("[^\\w.-]", "_")).getPath();
    }

    /** The folder that downloads go to: an app folder in the public music folder. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "KlasikDJPopuler").getPath();
    }

    /** The path FileDownloader writes url's partial download to: its path plus ".part". */
    public String createTempPath(String url) {
        return getPath(url) + ".part";
    }

    public synchronized void setTempPath(String url, String path) {
        entry(url).tempPath = path;
    }

    public synchronized String getTempPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.tempPath : "";
    }

    /** Takes copies of the entries of other that this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(), copy(e.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet())
                if (!items.containsKey(e.getKey()))
                    items.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Writes the entries to file as plain text, least recently used first, one line each:
     * url, status, downloaded, size and temp path, separated by tabs.
     */
    public void writeTo(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                text.append(e.getKey()).append('\t').append(item.status.name()).append('\t')
                        .append(item.downloaded).append('\t').append(item.size).append('\t')
                        .append(item.tempPath).append('\n');
            }
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text.toString());
        }
    }

    /**
     * Reads a file written by writeTo into this map; its entries replace those of the same url. A
     * malformed file changes nothing and throws.
     */
    public void readFrom(File file) throws IOException {
        Map<String, CacheItem> read = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5)
                    throw new IOException("Malformed cache line: " + line);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.size = Integer.parseInt(fields[3]);
                item.tempPath = fields[4];
                read.put(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        synchronized (this) {
            items.putAll(read);
        }
    }

    // Called with the lock held.
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.status = item.status;
        c.downloaded = item.downloaded;
        c.size = item.size;
        c.tempPath = item.tempPath;
        return c;
    }
}
