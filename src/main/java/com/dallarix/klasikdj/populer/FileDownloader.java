package com.dallarix.klasikdj.populer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, writing to TO_PATH + ".part"
 * until the download is complete. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR
 * as local broadcasts. A CANCEL for a url stops its running download and its queued ones.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.dallarix.klasikdj.populer.extra.";
    private static final String ACTION_CANCEL = "com.dallarix.klasikdj.populer.FileDownloader.action.CANCEL";

    /** Urls cancelled by a CANCEL that the worker has not reached yet. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as the intent arrives, so a CANCEL reaches the download that is
     * running on the worker. The CANCEL is still queued to the worker, which forgets the url when
     * it gets there: downloads requested after the CANCEL are not affected.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(url);
            return;
        }
        if (cancelled.contains(url)) {
            send(broadcast("CANCELLED", intent));
            return;
        }
        send(broadcast("DOWNLOADING", intent));
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
                return;
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, "Unacceptable content type " + type + ": " + url);
                return;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long sentPercent = -1;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled.contains(url)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most one PROGRESS per percent when the length is known.
                    long percent = total > 0 ? done * 100 / total : done;
                    if (percent != sentPercent) {
                        sentPercent = percent;
                        send(broadcast("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (stopped) {
                part.delete();
                send(broadcast("CANCELLED", intent));
                return;
            }
            if (!part.renameTo(target))
                throw new IOException("Unable to rename " + part + " to " + target);
            Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            send(broadcast("DOWNLOADED", intent)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
        } catch (IOException e) {
            part.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** A broadcast of what, with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request. */
    private static Intent broadcast(String what, Intent request) {
        Intent i = new Intent("com.dallarix.klasikdj.populer.FileDownloader.broadcast." + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        i.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        i.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return i;
    }

    private void sendError(Intent request, String message) {
        send(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
