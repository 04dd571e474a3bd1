/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a full playlist from four string-array resources
 * on top of the current skeleton playlist, and SAVE writes the current playlist to a file. Results
 * go out as app-local broadcasts whose action and extra names are built in the static initializer.
 * Each step's status is kept in a volatile field and also written to shared preferences, so
 * readStatus and its helpers can check it from another context. The loaded or expanded playlist is
 * held in a static field, so EXPAND and SAVE depend on an earlier LOAD, EXPAND or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand, before queued intents run, by flagging
 * the running loader and expander.
 */
package com.dallarix.klasikdj.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1623296225_f407d104a1_PlaylistManager extends IntentService {

    /**
     * Replaced by each load and each save, so CANCEL and onDestroy act on whichever of the two ran
     * last; volatile because onStartCommand on the main thread writes its state while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by EXPAND and never cleared, so its cancelled state is also checked by later LOAD
     * intents.
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Static, so it is kept beyond a single service instance; LOAD and EXPAND replace it, while
     * SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by CANCEL and never cleared within an instance, so once set, every later LOAD in
     * this instance reports CANCELLED_LOADING and every later EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Latest step status, mirrored to shared preferences by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PackageName = "com.dallarix.klasikdj.populer";

    private static final String Suffix = "Audioplayer_1623296225_f407d104a1";

    private static final String PlaylistManagerClassName;

    private static final String KEY_PREFIX;

    private static final String ACTION_PREFIX;

    private static final String ACTION_LOAD;

    private static final String ACTION_SAVE;

    private static final String ACTION_EXPAND;

    private static final String ACTION_CANCEL;

    // Broadcasts
    private static final String BROADCAST_PREFIX;

    private static final String BROADCAST_ERROR;

    private static final String BROADCAST_PLAYLIST_LOADED;

    private static final String BROADCAST_PLAYLIST_NOT_LOADED;

    private static final String BROADCAST_PLAYLIST_EXPANDED;

    private static final String BROADCAST_PLAYLIST_SAVED;

    private static final String EXTRA_PREFIX;

    private static final String EXTRA_STATUS;

    private static final String EXTRA_FILENAME;

    private static final String EXTRA_PLAYLIST_ID;

    private static final String EXTRA_MAX_AGE_MILLISECS;

    private static final String EXTRA_FILES_RES_ID;

    private static final String EXTRA_TITLES_RES_ID;

    private static final String EXTRA_DESCRIPTIONS_RES_ID;

    private static final String EXTRA_TRACK_TYPES_RES_ID;

    private static final String EXTRA_SAVE_AFTER_EXPANDING;

    /**
     * Created in onCreate; all broadcasts here go through it, so receivers must register with the
     * same LocalBroadcastManager to get them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Single preferences key for the status, so only the latest status is stored, not one per
     * playlist.
     */
    private static final String STATUS_AS_PLAYLIST_ID = "STATUS";

    static {
        // For example, ACTION_LOAD becomes
        // "com.dallarix.klasikdj.populer.Audioplayer_1623296225_f407d104a1.PlaylistManager.action.LOAD".
        KEY_PREFIX = PackageName + ".";
        PlaylistManagerClassName = KEY_PREFIX + Suffix + ".PlaylistManager";

        ACTION_PREFIX = PlaylistManagerClassName + ".";

        ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

        ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

        // Broadcasts
        BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

        BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

        BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

        BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

        BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

        // Extras use a shorter prefix without the suffix, e.g.
        // "com.dallarix.klasikdj.populer.PlaylistManager.extra.FILENAME".
        EXTRA_PREFIX = KEY_PREFIX + "PlaylistManager.extra.";

        EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

        EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audioplayer_1623296225_f407d104a1_PlaylistManager() {
        super("Audioplayer_1623296225_f407d104a1_PlaylistManager");

    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize our local broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone; otherwise a loader still loading or
        // saving has its state set to CANCELLED, and the expander below is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) { // Don't cancel saving

            // Cancel the loader/saver
            if (loader != null) {
                // *** TODO: what happens if you cancel the saver???
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        /**
         * Cancel the builder
         **/
        if (builder != null) {
            // Only an expander that has started or is still running is cancelled.
            if (builder.isStarted() || builder.isRunning())
                builder.cancel();
        }

        // Complete the destruction process
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can flag the
     * loader and expander while onHandleIntent is still busy with an earlier intent; the CANCEL
     * intent is then passed on to the queue, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // Stopping the service also leads to onDestroy, which repeats the cancel on the
                // loader and expander.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent and returns the service's start
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread for one queued intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                final Playlist playlist;
                // A missing or empty filename fails at once with ERROR_LOADING; with a null
                // filename the error broadcast carries no filename extra, while an empty one is
                // sent as is.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                }

                // Cancellation is checked only after the load returns, through the flag, the
                // loader, or an expander left from an earlier EXPAND; any of these turns the
                // result into CANCELLED_LOADING even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent intentOut = new Intent();
                        intentOut.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentOut.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save our reference and inform the UI
                        currentPlaylist = playlist;
                        intentOut.putExtra(EXTRA_FILENAME, filename);
                        intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentOut);
                    }
                } else {
                    // loadPlaylist returned null. EXTRA_STATUS gives the reason, e.g. STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Intent intentOut = new Intent();
                    intentOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                    intentOut.putExtra(EXTRA_STATUS, status.name());

                    intentOut.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intentOut);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist, EXPAND ends with ERROR_EXPANDING and an error
                // broadcast that carries neither filename nor playlist ID.
                final Playlist playlist = currentPlaylist; // *** should we take
                // in a playlist_id
                // extra instead of the
                // currentPlaylist?
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource ID extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for it, which is not caught here, so callers
                    // must pass all four IDs.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then ends with ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;

                    // The cancel flag is checked before any resource is read, so a cancelled
                    // EXPAND builds nothing.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // A new expander is made for each EXPAND, seeded with the skeleton
                                // playlist's id and title.
                                builder = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);
                                if (builder != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Copy the skeleton playlist's settings
                                    // to the builder
                                    builder.siteId = playlist.siteId;
                                    builder.siteName = playlist.siteName;
                                    builder.siteUrl = playlist.siteUrl;
                                    builder.siteIcon = playlist.siteIcon;

                                    expandedPlaylist = builder
                                            .setTracks(files, titles, descriptions,
                                                    trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // A cancel that reaches the expander during build wins over any playlist it
                    // returned.
                    if ((builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the UI broadcast and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent intentOut = new Intent();
                            intentOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save our reference and inform the UI
                            currentPlaylist = expandedPlaylist;
                            intentOut.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentOut);
                        }

                        // Save the expanded playlist if requested
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist so readStatus sees it at once; with no current
                // playlist or no filename, savePlaylist ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // We save the current playlist
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
                return;
            }
        }
    }

    /**
     * Returns a playlist only if the file loaded without cancel or error and is fresh. Otherwise
     * it returns null with status STALE, NOT_FOUND or ERROR_LOADING (also when the loader reports
     * an error), or with status unchanged on cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The age is measured from the time just before the read starts.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Check to see if the playlist is stale
                        final long lastModified = loader.timestamp;
                        final long ageMillis = now - lastModified;
                        // With maxAge one day (86400000), a file stamped 25 hours ago has
                        // ageMillis 90000000 and is stale; a timestamp in the future gives a
                        // negative age and is stale too; a maxAge of 0 or less turns the check
                        // off.
                        final boolean stale = (maxAge > 0)
                                && ((ageMillis < 0) || (ageMillis) > maxAge);
                        if (stale) {
                            // This file is too old and returns the status
                            // PlaylistStatus.STALE
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // Load actual playlist
                            playlist = loader.buildPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);

                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                    // A failed load skips the age check and ends here with ERROR_LOADING.
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader built from it; success sends PLAYLIST_SAVED, while
     * a null playlist, a null or empty filename, or an IOException all end with ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change is written to shared preferences at once, so readStatus in other
     * components sees it while this service is still working.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_AS_PLAYLIST_ID, status);
    }

    private void persistStatus(final String playlistId,
                               final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                PlaylistManagerClassName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(playlistId, playlistStatus.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing is stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context
                .getSharedPreferences(PlaylistManagerClassName, MODE_PRIVATE);

        if ((sharedPreferences != null)
                && sharedPreferences.contains(STATUS_AS_PLAYLIST_ID)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences
                    .getString(STATUS_AS_PLAYLIST_ID,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * These checks see only the latest stored status; after an EXPAND with save, for example, it
     * becomes SAVING, so isExpanding turns false while isSavingOrExpanding stays true.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads without
     * error is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1623296225_f407d104a1_PlaylistManager.class);
        intent.putExtra(Audioplayer_1623296225_f407d104a1_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1623296225_f407d104a1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name, so callers set the status first; filename and
     * playlist ID are added only when they are not null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast name here starts with this prefix; the extra names use a
     * different one.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
