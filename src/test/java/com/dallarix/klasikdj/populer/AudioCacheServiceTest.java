/*
 * Drives AudioCacheService through its start intents, a bound instance and a local HTTP server,
 * checking downloads, cancels, deletes, cache saving, loading, switching and merging, eviction,
 * and refused downloads. setUp fakes a connected network, registers the caches a, b, m and bad
 * with null, and makes AsyncTasks run inline. It also serves paths whose form picks the answer:
 * /slow streams slowly, /missing gives 404, .html gives text/html, and any other path gives BODY
 * bytes of audio. startService must come first in each test, because it makes the StartedServices
 * that command and download use and records each broadcast in got.
 */
package com.dallarix.klasikdj.populer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/** The jobs of AudioCacheService, driven through its start intents and a bound client. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the intent extra keys; the receiver reads FROM_URI, FILE and STATUS with it.
     */
    static final String X = "com.dallarix.klasikdj.populer.extra.";
    /**
     * Prefix of the service's actions and broadcasts, as in AC + "action.START" and AC +
     * "broadcast.DOWNLOADED".
     */
    static final String AC = "com.dallarix.klasikdj.populer.AudioCache.";
    /**
     * Byte length of every response that is not slow; tests check file lengths and the largest
     * shown progress against it.
     */
    static final int BODY = 20000;
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> got = new ArrayList<>();
    /**
     * Progress read from the download notification at each PROGRESS broadcast.
     */
    final List<Integer> shownProgress = new ArrayList<>();
    /**
     * Paths the server saw; synchronized because the server adds to it on pool threads while the
     * test thread reads it.
     */
    final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    StartedServices services;
    HttpServer server;
    String base;

    @Before
    public void setUp() throws IOException {
        // Starts each test online, whatever the previous test left.
        setConnected(true);
        // The same call comes again inside tests after a cache is saved, before a fresh instance
        // selects or merges that cache.
        for (String name : new String[]{"a", "b", "m", "bad"})
            AudioCacheService.registerCache(name, null);
        // Runs AsyncTasks on the thread that executes them, so their work finishes inside runAll
        // or an idle rather than on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; base is built from the one it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a slow response keep streaming while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requested.add(path);
            // A slow answer sends 100 chunks of 1000 bytes with 50 ms between them, so it lasts
            // about five seconds and can be cancelled midway.
            boolean slow = path.startsWith("/slow");
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            try {
                // The declared length matches what the loop writes, 100 * 1000 bytes for slow
                // paths and BODY otherwise; /missing still sends a body, only with status 404.
                ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 100 * 1000 : BODY);
                OutputStream out = ex.getResponseBody();
                for (int i = 0; i < (slow ? 100 : 1); i++) {
                    out.write(new byte[slow ? 1000 : BODY]);
                    out.flush();
                    if (slow) Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            // Reached on success and after a write failure alike, so the exchange is closed in
            // both cases.
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once, dropping any slow response still streaming.
        server.stop(0);
        // Restores connectivity for whatever runs next, since a test may turn it off.
        setConnected(true);
    }

    /** A fresh service instance, reached as a bound client; broadcasts are recorded in got. */
    @SuppressWarnings("unchecked")
    AudioCacheService startService() {
        // Replaces services, so the command and download calls that follow go to this newest
        // instance.
        services = new StartedServices();
        AudioCacheService s = services.start(new Intent(AC + "action.START", null, app, AudioCacheService.class));
        IntentFilter filter = new IntentFilter("com.dallarix.klasikdj.populer.FileDownloader.broadcast.PROGRESS");
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE"})
            filter.addAction(AC + "broadcast." + a);
        // A broadcast matches only if each of its categories is in the filter, which is why
        // DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The greedy pattern keeps only the part after the last dot, e.g. an action ending
                // broadcast.DOWNLOADED becomes DOWNLOADED.
                String what = i.getAction().replaceAll(".*\\.", "");
                if (what.equals("PROGRESS"))
                    shownProgress.add(shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt("android.progress"));
                got.add(what + " " + i.getStringExtra(X + "FROM_URI") + " " + i.getStringExtra(X + "FILE") + " " + i.getStringExtra(X + "STATUS"));
            }
        }, filter);
        // The binder is unwrapped to the service object, which the tests then call directly, as a
        // bound client would.
        return ((ServiceBinder<AudioCacheService>) s.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    void command(String action, String extra, String value) {
        // Starts the service with one string extra under X + extra, e.g. action DOWNLOAD with
        // FROM_URI set to the URL.
        services.start(new Intent(AC + "action." + action, null, app, AudioCacheService.class).putExtra(X + extra, value));
    }

    void download(String url) {
        command("DOWNLOAD", "FROM_URI", url);
    }

    /**
     * Counts recorded broadcasts by prefix, e.g. "DOWNLOADED " + u matches that URI's completions
     * whatever file and status follow.
     */
    long count(String prefix) {
        return got.stream().filter(s -> s.startsWith(prefix)).count();
    }

    void setConnected(boolean on) {
        // EXTRA_NO_CONNECTIVITY is the opposite of on; the idle delivers the broadcast to
        // receivers before the test goes on.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two queued downloads each finish in the current path with BODY bytes. Each sends one
     * DOWNLOADING broadcast, some PROGRESS and one DOWNLOADED. The foreground ends once both are
     * done, and a repeat download answers ALREADY_IN_CACHE.
     */
    @Test
    public void downloadsTwoUrlsThenAnswersAlreadyInCache() {
        AudioCacheService s = startService();
        String u1 = base + "/one.mp3", u2 = base + "/two.mp3";
        download(u1);
        download(u2);
        services.runAll();
        for (String u : new String[]{u1, u2}) {
            File file = new File(s.getItemPath(u));
            assertEquals(new File(s.getCurrentPath()), file.getParentFile());
            assertEquals(BODY, file.length());
            assertEquals(CacheItem.Status.DOWNLOADED, s.getItem(u).status);
            assertTrue(s.containsItem(u));
            assertEquals(1, count("DOWNLOADING " + u));
            assertTrue(count("PROGRESS " + u) > 0);
            assertEquals(1, count("DOWNLOADED " + u));
        }
        assertTrue(shownProgress.contains(BODY));
        // The service has left the foreground once no download remains.
        assertTrue(shadowOf(s).isForegroundStopped());
        download(u1);
        services.runAll();
        assertEquals(1, count("ALREADY_IN_CACHE " + u1));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    /**
     * Cancels a slow download after bytes have reached its temporary file. Its status becomes
     * CANCELLED, and neither the part file nor the final file remains.
     */
    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        AudioCacheService s = startService();
        String u = base + "/slow.mp3";
        download(u);
        // Starts the recorded download without waiting for it to end, so the loop below can see
        // the part file grow.
        services.startRecorded();
        File part = new File(s.getItemTempPath(u));
        // Polls up to 500 times at 10 ms, about five seconds, for the first bytes.
        for (int i = 0; i < 500 && part.length() == 0; i++)
            Thread.sleep(10);
        assertTrue(part.length() > 0);
        s.cancelDownload(u);
        services.runAll();
        assertEquals(CacheItem.Status.CANCELLED, s.getItem(u).status);
        // This broadcast carries the URI in FILE and leaves FROM_URI null, which is why null comes
        // first in the pattern.
        assertEquals(1, count("STATUS_CHANGE null " + u + " CANCELLED"));
        assertFalse(part.exists());
        assertFalse(new File(s.getItemPath(u)).exists());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    /**
     * A DELETE command removes the downloaded file, sends one DELETED broadcast and leaves the URL
     * no longer contained.
     */
    @Test
    public void deleteRemovesTheCachedFile() {
        AudioCacheService s = startService();
        String u = base + "/one.mp3";
        download(u);
        services.runAll();
        File file = new File(s.getItemPath(u));
        assertTrue(file.exists());
        command("DELETE", "FROM_URI", u);
        services.runAll();
        assertFalse(file.exists());
        assertEquals(1, count("DELETED " + u));
        assertFalse(s.containsItem(u));
    }

    /**
     * An entry saved as cache a comes back only after a fresh instance selects a. LOAD_CACHE with
     * an empty name loads again, and a name with no file gives one ERROR.
     */
    @Test
    public void savedCacheLoadsBackAfterAFreshStart() {
        AudioCacheService s = startService();
        String u = base + "/one.mp3";
        // Marks the entry downloaded with size 7 and no file behind it, so the reloaded size can
        // be checked.
        s.setItemSizeStatus(u, 7, CacheItem.Status.DOWNLOADED);
        s.setItemMerged(u, true);
        command("SAVE_CACHE", "FILENAME", "a");
        services.runAll();
        assertEquals(1, count("SAVED"));
        // Registered again before the fresh start, as in setUp.
        AudioCacheService.registerCache("a", null);
        s = startService();
        // The new instance does not track u until cache a is selected.
        assertFalse(s.isItemTracked(u));
        s.selectCache("a");
        services.runAll();
        assertTrue(s.containsItem(u));
        assertEquals(7, s.getItem(u).size);
        // After setItemMerged(u, false), the reload below must still leave u contained.
        s.setItemMerged(u, false);
        command("LOAD_CACHE", "FILENAME", "");
        services.runAll();
        assertTrue(s.containsItem(u));
        // One LOADED came from selecting a and one from the LOAD_CACHE with an empty name.
        assertEquals(2, count("LOADED"));
        command("LOAD_CACHE", "FILENAME", "gone");
        services.runAll();
        // Loading the name gone, for which no file exists, sends exactly one ERROR.
        assertEquals(1, count("ERROR"));
    }

    /**
     * Entries made before any cache is selected stay when a is selected. Switching to b writes a's
     * file and stops tracking u, and switching back brings u back but not v, which was added under
     * b.
     */
    @Test
    public void selectCacheKeepsUnnamedEntriesAndSwitchesBack() {
        AudioCacheService s = startService();
        String u = base + "/one.mp3", v = base + "/two.mp3";
        s.setItemMerged(u, true);
        s.selectCache("a");
        services.runAll();
        assertTrue(s.containsItem(u));
        s.selectCache("b");
        services.runAll();
        assertTrue(app.getFileStreamPath("a").exists());
        assertFalse(s.isItemTracked(u));
        s.setItemMerged(v, true);
        s.selectCache("a");
        services.runAll();
        assertTrue(s.containsItem(u));
        assertFalse(s.isItemTracked(v));
    }

    /**
     * Merging m adds its entry to the current ones and deletes m's file; a second loadAndMerge
     * then starts no service.
     */
    @Test
    public void loadAndMergeAbsorbsASavedCacheOnce() {
        AudioCacheService s = startService();
        String u = base + "/one.mp3", v = base + "/two.mp3";
        s.setItemMerged(u, true);
        command("SAVE_CACHE", "FILENAME", "m");
        services.runAll();
        AudioCacheService.registerCache("m", null);
        s = startService();
        s.setItemMerged(v, true);
        s.loadAndMerge("m");
        services.runAll();
        assertTrue(s.containsItem(u));
        assertTrue(s.containsItem(v));
        assertFalse(app.getFileStreamPath("m").exists());
        s.loadAndMerge("m");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /**
     * A download queued under a finishes after b is selected. b does not track it and the
     * foreground still ends, and selecting a again shows the entry stored in a's file.
     */
    @Test
    public void downloadOfAFormerCacheIsStoredInItsFile() {
        AudioCacheService s = startService();
        String u = base + "/one.mp3";
        s.selectCache("a");
        services.runAll();
        download(u);
        s.selectCache("b");
        services.runAll();
        assertFalse(s.isItemTracked(u));
        assertEquals(1, count("DOWNLOADED " + u));
        assertTrue(shadowOf(s).isForegroundStopped());
        AudioCacheService.registerCache("a", null);
        s.selectCache("a");
        services.runAll();
        assertTrue(s.containsItem(u));
    }

    /**
     * With u1, u2 and getDefaultCacheSize() - 1 more entries, the cache holds one entry over its
     * size. u2 is evicted with its file, because getItem(u1) made u1 the more recently used.
     */
    @Test
    public void leastRecentlyUsedEntryIsEvictedWithItsFile() throws IOException {
        AudioCacheService s = startService();
        String u1 = base + "/one.mp3", u2 = base + "/two.mp3";
        new File(s.getCurrentPath()).mkdirs();
        for (String u : new String[]{u1, u2}) {
            s.setItemMerged(u, true);
            // Creates an empty file at each item's path, so eviction has a file to delete.
            new FileOutputStream(s.getItemPath(u)).close();
        }
        // Touches u1 so that u2 becomes the least recently used.
        s.getItem(u1);
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++)
            s.setItemStatus(base + "/" + i + ".mp3", CacheItem.Status.READY);
        services.runAll();
        assertFalse(new File(s.getItemPath(u2)).exists());
        assertEquals(1, count("DELETED " + u2));
        assertFalse(s.isItemTracked(u2));
        assertTrue(new File(s.getItemPath(u1)).exists());
        assertEquals(1, count("DELETED"));
    }

    /**
     * A 404 and a text/html answer each end in one ERROR broadcast with the reason as STATUS,
     * leave no file and lower the foreground. While offline, downloadFile and deleteCache return
     * false and start nothing.
     */
    @Test
    public void refusedDownloadsEndInErrorAndLowerTheForeground() {
        AudioCacheService s = startService();
        String missing = base + "/missing.mp3", page = base + "/page.html", u = base + "/one.mp3";
        download(missing);
        download(page);
        services.runAll();
        assertEquals(1, count("ERROR null HTTP 404"));
        assertEquals(1, count("ERROR null Unacceptable content type text/html"));
        assertEquals(CacheItem.Status.ERROR, s.getItem(page).status);
        assertFalse(new File(s.getItemPath(page)).exists());
        assertTrue(shadowOf(s).isForegroundStopped());
        s.setItemMerged(u, true);
        setConnected(false);
        // Offline, downloadFile returns false at once and, as checked below, queues no start
        // intent.
        assertFalse(s.downloadFile(missing, true, false, null));
        assertFalse(s.deleteCache(u));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(s).isForegroundStopped());
        setConnected(true);
        // The query string makes this URL differ from u, so back online a new download runs and
        // the foreground is lowered afterwards.
        download(u + "?again");
        services.runAll();
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    /**
     * Cancels two queued downloads before they start. /one.mp3 is never requested and ends
     * CANCELLED, yet a later download of the same URL succeeds.
     */
    @Test
    public void queuedCancelNeverConnectsAndALaterDownloadRuns() throws InterruptedException {
        AudioCacheService s = startService();
        String slow = base + "/slow.mp3", u = base + "/one.mp3";
        download(slow);
        download(u);
        s.cancelDownload(u);
        s.cancelDownload(slow);
        services.startRecorded();
        // Idles the main looper on each round so posted work can run; the bound is about five
        // seconds.
        for (int i = 0; i < 500 && s.getItem(u).status != CacheItem.Status.CANCELLED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.Status.CANCELLED, s.getItem(u).status);
        // requested holds the paths the server saw, so this shows no connection was made for the
        // cancelled URL.
        assertFalse(requested.contains("/one.mp3"));
        download(u);
        services.runAll();
        assertTrue(s.containsItem(u));
    }

    /**
     * The first line is a tab-separated entry and the second is broken, so the load sends one
     * ERROR and adds nothing from the file, not even x.
     */
    @Test
    public void malformedCacheFileEndsInErrorAndAddsNothing() throws IOException {
        AudioCacheService s = startService();
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("bad"))) {
            out.write("x\tREADY\tfalse\t0\t\nbroken\n".getBytes());
        }
        s.selectCache("bad");
        services.runAll();
        assertEquals(1, count("ERROR"));
        assertFalse(s.isItemTracked("x"));
    }
}
