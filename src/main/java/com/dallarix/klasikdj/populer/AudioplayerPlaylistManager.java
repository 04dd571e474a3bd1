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

/**
 * Background service that handles all active work related to playlists, including loading,
 * expanding, and saving.
 * The handling of these tasks is exposed as API's, which parent activities can launch
 * and know this service will handle them asynchronously.
 * <p />
 * This service performs the following functions:
 * <li>Loading a playlist from a local file
 * <li>Expanding a playlist with track data taken from string-array resources
 * <li>Saving a playlist to a local file
 * <p />
 * Parent activities can get the current status of this service at any time by calling
 * <code>AudioplayerPlaylistManager.getStatus()</code>.
 * <p />
 * Parent activities can create a load request with
 * <code>AudioplayerPlaylistManager.createLoadIntent()</code>.
 */
public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every caller and service instance. It is replaced only after a
     * successful load or expand, so a failed or cancelled request leaves the previous playlist in
     * place.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread that reads them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor.
     */
    public AudioplayerPlaylistManager() {
        // This name labels the worker thread that IntentService creates.
        super("Audioplayer_1623296151_d68fcc790f_PlaylistManager");
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist to become the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     *
     * @return the current playlist, or null if no playlist has been set or loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // ---- BEGIN - Service life cycle methods ----

    /**
     * Sets up the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers always find this
        // set. Broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels work in progress when the service is being destroyed.
     */
    @Override
    public void onDestroy() {
        // only cancel if not already in the middle of saving the playlist (too risky!)
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // The expander is cancelled whatever the status. Only the loader is spared while SAVING.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles the passed intent to see if it involves a CANCEL action.
     * If so, the loading or expanding that's currently in progress is cancelled and
     * the service is stopped.
     *
     * @param intent the intent sent by the user, indicating what work to perform
     * @param flags  the flags associated with this intent
     * @param startId the start ID for related work also being performed
     * @return the usual flags value returned by the service when work starts
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as the intent arrives, so CANCEL takes effect
        // while a LOAD or EXPAND is still running on the worker. onHandleIntent would only see it
        // after the current job ends.
        if ((intent != null) &&
            ("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // The flag stays set for the life of this instance, so LOAD and EXPAND requests
            // already queued to it also end as cancelled.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued to the worker, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }


    // ---- END - Service life cycle methods ----

    /**
     * Callback method for this intent service. Called asynchronously in a separate thread
     * whenever a request is made to save, load, or expand a playlist.
     *
     * @param intent the intent sent by the user, indicating what work to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.action.LOAD".equals(action)) {
                // Status is persisted before any work starts, so getStatus() callers see LOADING
                // while the load runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.FILENAME");
                // With no extra, the age limit is 86400000 ms, which is 24 h. createLoadIntent
                // passes 0 instead, which turns the age check off.
                long maxAgeMilliSecs = intent.getLongExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked only after loading returns, so a playlist that
                    // loaded despite a cancel is dropped and currentPlaylist is left unchanged.
                    if (cancelled ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist() get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // This is reached when loadPlaylist returned null without a cancel. STATUS
                        // carries the status loadPlaylist left behind, such as STALE or NOT_FOUND.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of the current playlist. With no current playlist,
                // the request ends as ERROR_EXPANDING with no playlist ID.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistID = null;
                if (playlist != null) {
                    playlistID = playlist.id;
                    // All four IDs must name string-array resources. The extras default to 0 when
                    // absent.
                    int filesResID = intent.getIntExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.FILENAME");
                    // Saving needs the extra set to true and a filename that is not empty. A null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                    Resources resources = null;
                    // A CANCEL received before this request started skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.publisher = playlist.publisher;
                                expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes before the result check, so a cancel during build()
                    // reports CANCELLED_EXPANDING even when a playlist came back.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before the optional save, and the save's own status
                        // (SAVED or ERROR_SAVING) then overwrites it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.action.SAVE".equals(action)) {
                // This saves whatever currentPlaylist holds when the intent is handled. If it is
                // null, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.action.CANCEL".equals(action)) {
                // This was already handled by onStartCommand()
            }
        }
    }

    // ---- These methods represent the core work of this intent service ----

    /**
     * Loads a playlist from local storage.
     * If a playlist is ultimately loaded, it is compared to the specified maximum age.
     * If the playlist is current enough, it is returned.
     * If it is not current enough, status is set to stale and a null value is returned.
     * Status is also set to reflect success or failure of this method.
     *
     * @param filename  the local filename to load the playlist from
     * @param maxAgeMilliSecs  the maximum age of the playlist, expressed in milleseconds
     * @return the newly loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent loading does not count toward
                // the playlist's age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A load that failed without an exception sets ERROR_LOADING and returns null.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long loadedTimeMilliSecs = loader.timestamp;
                    long ageMilliSecs = currentTimeMilliSecs - loadedTimeMilliSecs;
                    // A max age of 0 or less disables the check. A negative age, meaning a
                    // timestamp in the future, counts as stale. Example: a 24 h limit with a
                    // timestamp 25 h old gives an age of 90000000 ms, which exceeds 86400000, so
                    // the playlist is STALE.
                    if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >=0) && (ageMilliSecs <= maxAgeMilliSecs))) {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException xcptn) {
                // This catch must come before IOException, its superclass. The reverse order does
                // not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException xcptn) {
                xcptn.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to local storage.
     *
     * @param playlist the playlist to be saved
     * @param filename the local filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))  {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this loader during SAVING and leaves
            // it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error status set below.
                return;
            } catch (IOException xcptn) {
                xcptn.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status (state) of playlist handling.
     *
     * @param status the playlist state to be set to
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is persisted, so getStatus() can read it from any ContextWrapper,
        // even after this service has stopped.
        saveStatus("STATUS", status);
    }

    /**
     * Saves the status (state) of playlist handling to shared preferences.
     *
     * @param key the key to associate with the status being saved
     * @param status the status to be saved
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager",
                                                          Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() blocks until the write finishes. That is acceptable here because
                // setStatus is only called from the worker thread.
                editor.commit();
            }
        }
    }


    // ---- BEGIN - Static helper methods ----

    /**
     * Returns the status (state) of playlist handling. Returns UNKNOWN if no status
     * has been saved yet.
     *
     * @param contextWrapper needed to access this app's shared preferences
     * @return the saved status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager",
                                                                         Context.MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored string names no constant.
            // Within this class, only setStatus writes this key.
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        settings.getString("STATUS",
                                           PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Helpful convenience method to determine whether a playlist is being (or has just been)
     * expanded.
     * A return value of true informs the caller that a previous call to expand a playlist
     * has not yet finished.
     *
     * @param contextWrapper needed to access this app's shared preferences
     * @return true, if playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reads the persisted status, so it stays true until some other status is written,
        // even after the service stops.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helpful convenience method to determine whether a playlist is being (or has just been)
     * loaded or expanded.
     * A return value of true informs the caller that a previous call to load or expand
     * a playlist has not yet finished.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Helpful convenience method to determine whether a playlist is being (or has just been)
     * saved or expanded.
     * A return value of true informs the caller that a previous call to save or expand
     * a playlist has not yet finished.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Helper method used to create an intent to load a playlist from local storage,
     * with no limit on the playlist's age.
     *
     * @param context the context of the parent creating the intent
     * @param filename the local filename to load the playlist from
     * @return the newly created intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.action.LOAD", null, context,
                                   AudioplayerPlaylistManager.class);
        intent.putExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.FILENAME", filename);
        // Passing 0 turns off the age check in loadPlaylist, unlike the 24 h default used when the
        // extra is absent.
        intent.putExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // ---- END - Static helper methods ----

    // ---- BEGIN - Broadcast helper methods ----

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the status in effect at broadcast time, which lets receivers tell
        // cancels, missing files and save failures apart.
        errorIntent.putExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            errorIntent.putExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(errorIntent);
    }

    // ---- END - Broadcast helper methods ----

    /**
     * Gets the action prefix used for actions defined by this service.
     */
    public static String getActionPrefix() {
        // Every action and broadcast string in this class begins with this prefix.
        return "com.dallarix.klasikdj.populer.Audioplayer_1623296151_d68fcc790f.PlaylistManager.";
    }

}
