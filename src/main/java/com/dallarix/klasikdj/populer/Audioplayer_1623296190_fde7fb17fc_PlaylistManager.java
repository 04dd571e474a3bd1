/*
 * Runs playlist load, save and expand requests one at a time on the service's worker thread,
 * choosing the work by intent action, and reports each outcome as a local broadcast. Progress goes
 * both into a volatile field and into private shared preferences, so other components can poll it
 * through the static readStatus helpers without binding. The loaded or expanded playlist sits in a
 * static field; saving and expanding act on it, so a load or setLoadedPlaylist must come first. A
 * cancel intent is acted on in onStartCommand, before queuing, so it can reach a loader or
 * expander already running.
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

public class Audioplayer_1623296190_fde7fb17fc_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dallarix.klasikdj.populer.Audioplayer_1623296190_fde7fb17fc.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Defaulting to 24 hours = 60 seconds x 60 minutes x 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 60 * 60 * 24 * 1000;

	private static final String EXTRA_FILENAME = "com.dallarix.klasikdj.populer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dallarix.klasikdj.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.dallarix.klasikdj.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dallarix.klasikdj.populer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dallarix.klasikdj.populer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dallarix.klasikdj.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dallarix.klasikdj.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.dallarix.klasikdj.populer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dallarix.klasikdj.populer.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.dallarix.klasikdj.populer.Audioplayer_1623296190_fde7fb17fc.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Mirrors the value last passed to setStatus; broadcastError and broadcastPlaylistNotLoaded
	 * put its name in the status extra so receivers learn why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set by a cancel intent and never cleared in this instance, so every request still queued
	 * behind it in the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audioplayer_1623296190_fde7fb17fc_PlaylistManager() {
		super("Audioplayer_1623296190_fde7fb17fc_PlaylistManager");
	}

	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, because savePlaylist reuses the loader field for
		// the save, and that save should finish rather than be marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker thread is busy with
			// the current request and would only see this intent after it ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent matches none of its actions, so it
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECONDS);
				Playlist newPlaylist = null;
				// A missing or empty filename skips loading and reports ERROR_LOADING straight
				// away.
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loading because a cancel can arrive from the main thread
					// meanwhile; a cancel wins even over a playlist that was built.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result covers NOT_FOUND, STALE and ERROR_LOADING; receivers tell them
					// apart by the status extra.
					if (newPlaylist != null) {
						broadcastPlaylistLoaded(newPlaylist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the statically held playlist; if none is held, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistIDToExpand = playlistToExpand.id;
				// The four ids name string-array resources read below; callers must supply all
				// four, since 0 is not a valid resource id.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save flag is read only when a filename is given, though savePlaylist still
				// rejects a null or empty name.
				boolean saveAfterExpanding = false;
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// Bail out before touching resources if a cancel already came in.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander copies id, title, description, artist, genre and image URL
						// from the current playlist and takes its tracks from the four parallel
						// resource arrays.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id,
								playlistToExpand.title);
						if (expander != null) {
							String[] filenames = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(
									descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							expander.description = playlistToExpand.description;
							expander.artist = playlistToExpand.artist;
							expander.genre = playlistToExpand.genre;
							expander.imageUrl = playlistToExpand.imageUrl;
							expandedPlaylist = expander.setTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during build discards the result even if a playlist was produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told first, then broadcast receivers;
					// broadcastPlaylistExpanded also replaces loadedPlaylist with the expanded
					// one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					// A failed save here reports ERROR_SAVING after EXPANDED has already been
					// broadcast.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIDToExpand);
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loaded = null;
		// Stored in the field so a cancel from the main thread can reach this loader while load
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A file that is no playlist sets ERROR_LOADING; the caller reports the cancel or the
				// not-loaded result.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return loaded;
				// With the default maximum, a file stamped at 10,000,000 and loaded at now =
				// 100,000,000 is 90,000,000 ms old, over 86,400,000, so it is STALE; a maximum of
				// 0 turns the age check off.
				long ageAtLoadMilliSecs = now - loader.timestamp;
				if (maxAgeMilliSecs > 0 &&
						(ageAtLoadMilliSecs < 0 || ageAtLoadMilliSecs > maxAgeMilliSecs)) {
					// A playlist older than the maximum age, or with a
					// timestamp in the future, is not returned
					setStatus(PlaylistStatus.STALE);
				} else {
					loaded = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loaded);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Wraps the playlist in a loader to write it; every path that does not reach a successful save
	 * ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		boolean saved = false;
		if (toSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader == null)
				return;
			else {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change is both kept in memory and persisted, so the broadcasts and the static
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the request
				// moves on.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise parses the enum name that
	 * saveStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (Audioplayer_1623296190_fde7fb17fc_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = Audioplayer_1623296190_fde7fb17fc_PlaylistManager.readStatus(context);
		return (current == PlaylistStatus.LOADING ||
				current == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = Audioplayer_1623296190_fde7fb17fc_PlaylistManager.readStatus(context);
		return (current == PlaylistStatus.SAVING ||
				current == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A maximum age of 0 disables the staleness check, so this load accepts a playlist file
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filenameWithoutDotM3U) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null,
				context, Audioplayer_1623296190_fde7fb17fc_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filenameWithoutDotM3U);
		loadIntent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must expect either to be
	 * absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist,
			String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here is what lets later save and expand requests act on it.
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
}
