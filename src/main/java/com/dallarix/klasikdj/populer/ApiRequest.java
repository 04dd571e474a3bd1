package com.dallarix.klasikdj.populer;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of one item's audio, a file path or an http URL, on a worker thread, and answers
 * on the main thread.
 */
class ApiRequest implements Runnable {
    /**
     * Gets onResult with the track info, or, when the request fails, onError and then
     * onResult(null).
     */
    interface ResultListener {
        void onResult(ApiResult result);
        void onError(String message, int status);
    }

    private final AudioItem item;
    private final ResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    ApiRequest(AudioItem item, ResultListener listener) {
        this.item = item;
        this.listener = listener;
    }

    /** Starts the worker thread. */
    void start() {
        new Thread(this, "ApiRequest").start();
    }

    /** Status -1: the audio cannot be opened; -3: its tags cannot be read. */
    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int status = -1;
        try {
            if (URLUtil.isNetworkUrl(item.location))
                retriever.setDataSource(item.location, new HashMap<String, String>());
            else
                retriever.setDataSource(item.location);
            status = -3;
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            boolean tagged = trackInfo.artist != null || trackInfo.album != null
                    || trackInfo.year != null || trackInfo.genre != null;
            answer(new ApiResult(tagged ? trackInfo : null), null, 0);
        } catch (RuntimeException e) {
            answer(null, e.getMessage(), status);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // The answer is given; a failed release changes nothing for it.
            }
        }
    }

    /** A status other than 0 is reported to onError before the result. */
    private void answer(final ApiResult result, final String message, final int status) {
        handler.post(() -> {
            if (status != 0)
                listener.onError(message, status);
            listener.onResult(result);
        });
    }
}
