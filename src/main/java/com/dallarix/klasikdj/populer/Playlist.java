package com.dallarix.klasikdj.populer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. It is saved as an extended M3U file,
 * "&lt;filename&gt;.m3u" in the app's private files, by PlaylistLoader.
 */
public class Playlist {
    /** The metadata fields, saved as "#EXT-X-PLAYLIST-&lt;field&gt;:&lt;value&gt;" lines. */
    private static final String[] FIELDS = {"id", "title", "description", "author", "category",
            "publisher", "artist", "genre", "imageUrl", "siteId", "siteName", "siteUrl", "siteIcon",
            "coverImage", "language"};
    private static final String FIELD_TAG = "#EXT-X-PLAYLIST-";
    private static final String DESCRIPTION_TAG = "#EXT-X-TRACK-DESCRIPTION:";
    private static final String TYPE_TAG = "#EXT-X-TRACK-TYPE:";

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String publisher;
    public String artist;
    public String genre;
    public String imageUrl;
    public String siteId;
    public String siteName;
    public String siteUrl;
    public String siteIcon;
    public String coverImage;
    public String language;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Keeps a metadata value or track description, which may span lines, on one line: backslash,
     * CR and LF become \\, \r and \n.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static String unescape(String line) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                c = line.charAt(++i);
                c = c == 'r' ? '\r' : c == 'n' ? '\n' : c;
            }
            value.append(c);
        }
        return value.toString();
    }

    /** Copies the metadata fields of from into this playlist. */
    final void copyFields(Playlist from) {
        for (String field : FIELDS)
            setField(field, from.getField(field));
    }

    private String getField(String field) {
        try {
            return (String) Playlist.class.getField(field).get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A name that is not one of FIELDS is skipped. */
    private void setField(String field, String value) {
        try {
            if (Arrays.asList(FIELDS).contains(field))
                Playlist.class.getField(field).set(this, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads a playlist from, or saves one to, "&lt;filename&gt;.m3u" in the app's private files.
     * A manager cancels it from the main thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** Last-modified time of the loaded file. */
        public long timestamp;
        private Playlist playlist;

        /** A loader that loads. */
        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** True when the file was read but is not such a playlist. */
        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private static File file(Context context, String filename) {
            return new File(context.getFilesDir(), filename + ".m3u");
        }

        /**
         * Reads the playlist; a missing file throws FileNotFoundException. A cancel stops the
         * read between lines.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            state = LoadState.LOADING;
            File file = file(context, filename);
            Playlist loaded = new Playlist();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8))) {
                timestamp = file.lastModified();
                if (!"#EXTM3U".equals(reader.readLine())) {
                    state = LoadState.FAILED;
                    return;
                }
                AudioItem track = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled())
                        return;
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        track = new AudioItem(comma < 0 ? "" : line.substring(comma + 1), "", null, null);
                    } else if (track != null && line.startsWith(DESCRIPTION_TAG)) {
                        track.description = unescape(line.substring(DESCRIPTION_TAG.length()));
                    } else if (track != null && line.startsWith(TYPE_TAG)) {
                        track.trackType = line.substring(TYPE_TAG.length());
                    } else if (track == null && line.startsWith(FIELD_TAG) && line.indexOf(':') > 0) {
                        int colon = line.indexOf(':');
                        loaded.setField(line.substring(FIELD_TAG.length(), colon), unescape(line.substring(colon + 1)));
                    } else if (track != null && !line.startsWith("#")) {
                        // The line after a track's tags is its location, empty for none.
                        track.location = line;
                        loaded.tracks.add(track);
                        track = null;
                    }
                }
            }
            if (!isCancelled()) {
                playlist = loaded;
                state = LoadState.DONE;
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(file(context, filename)), StandardCharsets.UTF_8)) {
                writer.write("#EXTM3U\n");
                for (String field : FIELDS) {
                    String value = playlist.getField(field);
                    if (value != null)
                        writer.write(FIELD_TAG + field + ":" + escape(value) + "\n");
                }
                for (AudioItem track : playlist.tracks) {
                    writer.write("#EXTINF:-1," + track.title + "\n");
                    if (track.description != null)
                        writer.write(DESCRIPTION_TAG + escape(track.description) + "\n");
                    if (track.trackType != null)
                        writer.write(TYPE_TAG + track.trackType + "\n");
                    writer.write((track.location == null ? "" : track.location) + "\n");
                }
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** The playlist that load read. */
        public Playlist buildPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist from metadata and four parallel string arrays of tracks.
     */
    public static class PlaylistExpander extends Playlist {
        private enum State { PENDING, STARTED, RUNNING, DONE }

        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private String[] files, titles, descriptions, trackTypes;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            state = State.STARTED;
            return this;
        }

        /** One AudioItem per entry of the arrays; null when cancelled. */
        public Playlist build() {
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.copyFields(this);
            for (int i = 0; i < files.length && !cancelled; i++)
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            state = State.DONE;
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
