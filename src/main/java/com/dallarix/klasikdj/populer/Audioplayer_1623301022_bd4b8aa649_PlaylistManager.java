/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist with tracks taken from string-array resources, and
 * saves a playlist to a file, announcing each outcome as a local broadcast. Cancelling cannot wait
 * in that queue, so onStartCommand handles it on the main thread by flagging and cancelling the
 * loader or expander that the worker is using. Each status change goes through setStatus, which
 * keeps it in a field for broadcast extras and commits it to shared preferences for readStatus and
 * its helpers. The loaded or expanded playlist lives in the static currentPlaylist, which expand
 * and save read, so expand and save only have input after a load or expand has succeeded.
 */
package com.dallarix.klasikdj.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1623301022_bd4b8aa649_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Actions and broadcasts share this prefix, but extra keys use EXTRA_PREFIX, which lacks the
     * generated segment, so receivers must use the constants and not rebuild keys from the action
     * prefix.
     */
    private static final String ACTION_PREFIX = "com.dallarix.klasikdj.populer.Audioplayer_1623301022_bd4b8aa649.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String EXTRA_PREFIX = "com.dallarix.klasikdj.populer.PlaylistManager.extra.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or below turns the staleness check in loadPlaylist off; when the extra is
     * absent, one day applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS_FILENAME = "com.dallarix.klasikdj.populer.Audioplayer_1623301022_bd4b8aa649.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // One day
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * An in-memory copy of the last status, read by broadcastError and the NOT_LOADED broadcast;
     * the shared-preferences copy is the one other components read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true here, and nothing in this class resets it, so it lasts for the life of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and outlives the service; load and expand replace
     * it just before their success broadcast.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1623301022_bd4b8aa649_PlaylistManager() {
        super(Audioplayer_1623301022_bd4b8aa649_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is not cut short
        // by the service being destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent runs intents in order, so a cancel placed in that queue behind a long
        // load would only run after the load ended; here it takes effect at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The super call queues the intent for onHandleIntent, including the cancel intent, which
        // has no work there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the work starts so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

                Playlist playlist = null;
                // A null or empty filename skips loading and ends with ERROR_LOADING plus an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can land while loadPlaylist runs, so all three flags are checked
                    // after it returns; a set flag wins over whatever playlist came back.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent internalIntent = new Intent();
                        internalIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        internalIntent.putExtra(EXTRA_FILENAME, filename);
                        internalIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(internalIntent);
                    }
                } else {
                    Intent internalIntent = new Intent();
                    internalIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING, which lets receivers tell an expired file from a missing one.
                    internalIntent.putExtra(EXTRA_STATUS, status.name());
                    internalIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(internalIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; with none, it ends with
                // ERROR_EXPANDING and an error broadcast carrying no id.
                Playlist expandingPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (expandingPlaylist != null) {
                    playlistId = expandingPlaylist.id;
                    // All four ids must be supplied: the default 0 is never a valid resource id,
                    // so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still gives
                    // save true; savePlaylist then rejects it with ERROR_SAVING and an error
                    // broadcast.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // No expanded playlist results, and no error follows the cancel
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else if (expandingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before building so
                            // onStartCommand can cancel it mid-build; it takes the current
                            // playlist's metadata, and its tracks come from the four resource
                            // arrays.
                            playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
                            if (playlistExpander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = expandingPlaylist.description;
                                playlistExpander.coverImage = expandingPlaylist.coverImage;
                                playlistExpander.author = expandingPlaylist.author;
                                playlistExpander.language = expandingPlaylist.language;
                                expandedPlaylist = playlistExpander.setTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel may arrive while the expander is building, so this check follows
                    // the build and wins even when a playlist was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // currentPlaylist switches to the expanded one only below, just before the
                        // broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent internalIntent = new Intent();
                            internalIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            internalIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(internalIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; savePlaylist sets SAVING again and rejects a
                // null playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the built playlist only when the file loaded, was not cancelled or failed, and is
     * fresh; in each other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load.
                // Example: maxAgeMillis 86400000 and a timestamp two days earlier give age
                // 172800000, which is above the limit, so status is STALE and null is returned.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = timeNow - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp after now, also counts as stale; with
                    // maxAgeMillis 0, as from createLoadIntent, any age is accepted.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // Checked apart from the branch above so a failed load ends as ERROR_LOADING.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the given playlist and stored in the field, where
            // onStartCommand and onDestroy can reach it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every transition is both kept in memory and committed synchronously, so readStatus from
     * another component sees it straight after; commit blocks on disk, which runs here on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(PREF_STATUS, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever written; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            String sStatus = PlaylistStatus.UNKNOWN.name();
            if (settings.contains(PREF_STATUS)) {
                sStatus = settings.getString(PREF_STATUS, sStatus);
                ret = PlaylistStatus.valueOf(sStatus);
            }
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a max age of 0, so the file is used however old its timestamp is.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(Audioplayer_1623301022_bd4b8aa649_PlaylistManager.ACTION_LOAD, null, c, Audioplayer_1623301022_bd4b8aa649_PlaylistManager.class);
        intent.putExtra(Audioplayer_1623301022_bd4b8aa649_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1623301022_bd4b8aa649_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent internalIntent = new Intent();
        internalIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        internalIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(internalIntent);
    }

    /**
     * The current status goes with every error so receivers can tell a cancel from a failure;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent internalIntent = new Intent();
        internalIntent.setAction(BROADCAST_ERROR);
        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        internalIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            internalIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            internalIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(internalIntent);
    }
}
