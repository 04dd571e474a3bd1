/*
 * Keeps one named in-memory audio cache map selected, starts downloads into it, and saves and
 * loads maps by starting FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater,
 * whose results come back as local broadcasts. Four receivers registered in onCreate turn those
 * broadcasts into status changes on currentCache, AudioCache re-broadcasts, and bookkeeping of
 * pendingUrls and activeDownloads; while that count is above zero the service runs in the
 * foreground, and when it returns to zero the service saves if dirty and leaves the foreground.
 * Saves and loads are deduplicated per name through savingName and loadingName, and a non-empty
 * pendingLoadName is loaded once the running save ends in any way. Maps are shared through a
 * static registry keyed by file name, and dirtiness is the comparison of lastLoadTime, bumped by
 * loads and every status change, with lastSaveTime.
 */
package com.dallarix.klasikdj.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
	//region Member variables and methods to control the service
	// Receiver for status change broadcasts from FileDownloader
	private FileDownloaderReceiver downloaderReceiver;
	// Receiver for status change broadcasts from AudioCacheSaver
	private AudioCacheSaverReceiver saverReceiver;
	// Receiver for broadcasts from AudioCacheLoader
	private AudioCacheLoaderReceiver loaderReceiver;
	// Receiver for broadcasts from AudioCacheUpdater
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Class to handle local broadcasts
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the selected cache; stays empty until selectCache or switchCache sets it. It is the
	 * default file name for the SAVE_CACHE and LOAD_CACHE actions and the name that downloader and
	 * loader broadcasts are matched against.
	 */
	private String currentName = "";
	/**
	 * Name of the save in flight, or empty when none; startSave will not start a second save under
	 * the same name.
	 */
	private String savingName;
	/**
	 * Name of the load in flight, or empty when none. Loads started by loadAndMerge do not set it,
	 * so only plain loads are matched against it.
	 */
	private String loadingName;
	/**
	 * A cache name to load as soon as the running save reports SAVED, CANCELLED or ERROR; empty
	 * means nothing waits.
	 */
	private String pendingLoadName = "";
	/**
	 * Set on a completed load or merge and on every status change reported through cacheCallback,
	 * so any of these makes needsSave true.
	 */
	private long lastLoadTime;
	/**
	 * Start time of the last save that reported SAVED for savingName.
	 */
	private long lastSaveTime;
	/** When the running save was started; its SAVED broadcast makes this lastSaveTime. */
	private long saveStartTime;
    /**
     * Number of downloads holding the foreground notification. showForeground adds one per started
     * download; completion, cancel or error of a current or pending key takes one away, clamped at
     * zero, and reaching zero saves if dirty and calls stopForeground.
     */
    private int activeDownloads;
	private NotificationManager notificationManager;
	/**
	 * Built lazily and reused, so progress updates and new downloads all change the same
	 * notification under one id.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Optional second receiver of status changes; cacheCallback forwards to it only when it is
	 * non-null.
	 */
	private StatusCallback statusListener;

	/**
	 * Registry shared by every instance of the service, filled lazily by registerCache. A
	 * ConcurrentHashMap, so lookups need no outside lock.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From Android 8 a notification needs a channel; the id "audio_cache" must match the one
		// getNotificationBuilder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// The field initializer already built a map; it is replaced only when it is null or the
		// EMPTY instance.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		// cacheCallback is declared after currentCache, so field initializers in text order leave
		// the first map without it; it is attached here so status changes reach the broadcasts and
		// the dirty check.
		currentCache.statusCallback = cacheCallback;

		// Each receiver is created and registered at most once per instance and removed again in
		// onDestroy.
		if (downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.dallarix.klasikdj.populer.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.dallarix.klasikdj.populer.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.dallarix.klasikdj.populer.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.dallarix.klasikdj.populer.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.dallarix.klasikdj.populer.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saveFilter = new IntentFilter("com.dallarix.klasikdj.populer.AudioCacheSaver.broadcast.SAVED");
			saveFilter.addAction("com.dallarix.klasikdj.populer.AudioCacheSaver.broadcast.CANCELLED");
			saveFilter.addAction("com.dallarix.klasikdj.populer.AudioCacheSaver.broadcast.ERROR");
			saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saveFilter);
				// Starts with no save in flight, so SAVED, CANCELLED and ERROR results match
				// nothing until startSave names one.
				savingName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loadFilter = new IntentFilter("com.dallarix.klasikdj.populer.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.dallarix.klasikdj.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.dallarix.klasikdj.populer.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.dallarix.klasikdj.populer.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loadFilter);
				loadingName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updateFilter = new IntentFilter("com.dallarix.klasikdj.populer.AudioCacheUpdater.broadcast.SAVED");
			updateFilter.addAction("com.dallarix.klasikdj.populer.AudioCacheUpdater.broadcast.CANCELLED");
			updateFilter.addAction("com.dallarix.klasikdj.populer.AudioCacheUpdater.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, updateFilter);
		}
	}

	/**
	 * Size argument given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

    /**
     * Maps FileDownloader events to the current cache. A download counts as current when its
     * AUDIO_CACHE_FILENAME extra equals currentName; downloadFile attaches the name selected at
     * start, so a download begun before a switch is no longer current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheName = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.AUDIO_CACHE_FILENAME");
			// Events for other caches are still applied to currentCache when it tracks the key, as
			// checked in each branch below.
			boolean isCurrent = (cacheName != null && cacheName.equals(currentName));
			if ("com.dallarix.klasikdj.populer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Ignored when neither the download's cache is selected nor the key is tracked
					// here.
					if (!isCurrent && !currentCache.isTracked(key)) return;
					String path = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.TO_PATH");
					currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
					// Marking the key pending makes its later DOWNLOADED, CANCELLED or ERROR event
					// count as a foreground download.
					addPending(key);
					Intent i = new Intent();
					i.setAction("com.dallarix.klasikdj.populer.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dallarix.klasikdj.populer.extra.FROM_URI", key);
					i.putExtra("com.dallarix.klasikdj.populer.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(i);
				}
			}
			if ("com.dallarix.klasikdj.populer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || currentCache.isTracked(key)) {
						String path = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.TO_PATH");
						// The downloaded flag is set before the status, so a STATUS_CHANGE
						// listener already sees the entry as downloaded.
						currentCache.setDownloaded(key, true);
						currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
						// The autoplay PendingIntent comes from the downloader's broadcast; if it
						// has been cancelled, the exception is caught and playback is simply not
						// triggered.
						boolean doAutoplay = intent.getBooleanExtra("com.dallarix.klasikdj.populer.extra.AUTOPLAY", false);
						if (doAutoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.dallarix.klasikdj.populer.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
							}
						}
						// Computed before the key leaves pendingUrls, since isPending would be
						// false afterwards.
						boolean foregroundDownload = (isCurrent || isPending(key));
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						notifyDownloaded(key, path);
                        // Only foreground downloads are counted, matching the increment in
                        // showForeground. Example: two running downloads give 2; the first
                        // DOWNLOADED leaves 1, the second reaches 0, saves if dirty and removes
                        // the notification.
                        if (foregroundDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
					}
					// This can run after the branch above when the selected cache also tracks the
					// key: the current map is updated here, and the updater stores the file in the
					// cache named by the download.
					if (!isCurrent) {
						// The download belongs to another cache, let the updater store it there
						String path = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.TO_PATH");
						// The updater gets nothing unless the cache name, key and path are all
						// non-empty.
						if (cacheName != null && !cacheName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent i = new Intent("com.dallarix.klasikdj.populer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.dallarix.klasikdj.populer.extra.AUDIO_CACHE_FILENAME", cacheName);
							i.putExtra("com.dallarix.klasikdj.populer.extra.KEY", key);
							i.putExtra("com.dallarix.klasikdj.populer.extra.PATH", path);
							// The updater is started as a foreground service, so it can run while
							// the app is in the background on Android 8 and later.
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
				return;
			}
			// Only refreshes the notification; cache status is untouched. The file name is the
			// part after the last '/' or, failing that, the last '\\'. Example:
			// "/music/a/song.mp3" shows "song.mp3", and a path with neither separator shows as it
			// is.
			if ("com.dallarix.klasikdj.populer.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FROM_URI");
				if (key == null) return;
				if (key.length() <= 0) return;
				if (!isCurrent && !currentCache.isTracked(key)) return;
				long progress = intent.getLongExtra("com.dallarix.klasikdj.populer.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.dallarix.klasikdj.populer.extra.TOTAL_BYTES", 0);
				String fileName = "";
				String path = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.TO_PATH");
				if (path != null) {
					int index = path.lastIndexOf('/');
					if (index < 0)
						index = path.lastIndexOf('\\');
					if (index >= 0)
						fileName = path.substring(index + 1);
					else
						fileName = path;
				}
				NotificationCompat.Builder builder = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int) total, (int) progress, false);
				Notification notification = builder.build();
				// Uses the same id as startForeground, so it updates the foreground notification
				// rather than adding a second one.
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}
			if ("com.dallarix.klasikdj.populer.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FROM_URI");
				if (key == null) return;
				if (key.length() <= 0) return;
				if (!isCurrent && !currentCache.isTracked(key)) return;
				// The entry is marked cancelled whenever it belongs here, but the foreground count
				// changes only for current or pending downloads.
				currentCache.setStatus(key, CacheItem.Status.CANCELLED);
				if (isCurrent || isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
				}
				return;
			}
			if ("com.dallarix.klasikdj.populer.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FROM_URI");
				if (key == null) return;
				if (key.length() <= 0) return;
				if (!isCurrent && !currentCache.isTracked(key)) return;
				currentCache.setStatus(key, CacheItem.Status.ERROR);
				String error = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.ERROR_MESSAGE");
				// A non-empty message goes out in the FILE extra of the ERROR broadcast. Without
				// one, notifyError sends ERROR with an empty FILE.
				if (error != null && error.length() > 0) {
					Intent i = new Intent();
					i.setAction("com.dallarix.klasikdj.populer.AudioCache.broadcast.ERROR");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dallarix.klasikdj.populer.extra.FILE", error);
					broadcastManager.sendBroadcast(i);
				}
				else
					notifyError();
				if (isCurrent || isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
				}
				return;
			}
		}
	}

	/**
	 * Handles loader results. Loads started by loadAndMerge carry MERGE_AND_DELETE and are handled
	 * apart from loadingName; plain loads count only when their name equals loadingName or
	 * currentName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dallarix.klasikdj.populer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String f = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FILENAME");
				if (f != null && f.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.dallarix.klasikdj.populer.extra.MERGE_AND_DELETE", false);
					if (merge) {
						// Merging the selected cache into itself is skipped.
						if (f.equals(currentName)) return;
						// The map comes from the registry; if the loaded name has no registered
						// map, nothing is merged.
						AudioCacheMap map = findCache(f);
						if (map == null) return;
						if (map != null) {
							map.deleteListener = mapListener;
							map.statusCallback = cacheCallback;
							// The loaded map takes in the current map's entries and then replaces
							// it as the selected map.
							if (map != currentCache && currentCache != null)
								map.mergeFrom(currentCache);
							currentCache = map;
						}
						// currentName now points at the merged map, so the next save writes the
						// merged entries under the current name.
						registerCache(currentName, currentCache);
						// The merged cache file is no longer needed
						File file = getFileStreamPath(f);
						String path = file.getAbsolutePath();
						if (file.exists()) {
							// The merged file is deleted on a background task, and the delete
							// result is not used.
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onComplete(boolean result) {
								}
							});
							task.execute(path);
						}
						// Flagging the file stops loadAndMerge from requesting the same merge
						// again, and removing it from the registry drops the loaded map under its
						// old name.
						markNotFound(AudioCacheService.this, f);
						if (cacheMaps != null) {
							cacheMaps.remove(f);
						}
						// Marks the cache dirty, so the next saveIfChanged persists the merged
						// map.
						lastLoadTime = System.currentTimeMillis();
						notifyLoaded(f);

					} else {
						// A plain load is applied only if its name is still the selected one.
						// switchCache reattaches the registered map; loadingName is cleared only
						// afterwards, so if switchCache calls startLoad for f while loadingName
						// still equals f, no second load starts.
						if (f.equals(currentName)) {
							switchCache(f, true);
							if (f.equals(pendingLoadName))
								pendingLoadName = "";
							lastLoadTime = System.currentTimeMillis();
							notifyLoaded(f);
							loadingName = "";
						}
					}
				}
				return;
			}
			if ("com.dallarix.klasikdj.populer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FILENAME");
				// Only the load in flight is reported, so a cancelled load the service has moved
				// on from raises no broadcast.
				if (name != null && name.equals(loadingName)) {
					notifyCancelled(name);
					loadingName = "";
				}
				return;
			}
			if ("com.dallarix.klasikdj.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String name = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.dallarix.klasikdj.populer.extra.MERGE_AND_DELETE", false);
				// A merge source that does not exist is flagged, so loadAndMerge skips it from
				// then on.
				if (merge) {
					markNotFound(AudioCacheService.this, name);
					return;
				}
				if (name != null && name.equals(loadingName)) {
					notifyError();
					loadingName = "";
				}
				return;
			}
			if ("com.dallarix.klasikdj.populer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.dallarix.klasikdj.populer.extra.MERGE_AND_DELETE", false);
				// A failed merge load is not flagged, so a later loadAndMerge for the same name
				// tries again.
				if (merge) {
					return;
				}
				if (name != null && name.equals(loadingName)) {
					notifyError();
					loadingName = "";
				}
				return;
			}
		}
	}

	/**
	 * All three outcomes apply only to the save named by savingName. Each one clears it and then
	 * starts a waiting load, so a load never runs while that save is writing.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dallarix.klasikdj.populer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String name = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FILENAME");
				if (name != null && name.equals(savingName)) {
					// Uses the save's start time, not now. Example: the save starts at t=100, a
					// status change at t=150 sets lastLoadTime, and SAVED at t=200 sets
					// lastSaveTime to 100, so needsSave stays true for the change made during the
					// save.
					lastSaveTime = saveStartTime;
					Intent i = new Intent();
					i.setAction("com.dallarix.klasikdj.populer.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dallarix.klasikdj.populer.extra.FILENAME", name);
					broadcastManager.sendBroadcast(i);
					savingName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						// pendingLoadName is cleared even when startLoad skips the load because
						// that name is already loading.
						startLoad(pendingLoadName);
						pendingLoadName = "";
					}
				}
				return;
			}
			if ("com.dallarix.klasikdj.populer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FILENAME");
				if (name != null && name.equals(savingName)) {
					notifyCancelled(name);
					savingName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoad(pendingLoadName);
						pendingLoadName = "";
					}
				}
				return;
			}
			if ("com.dallarix.klasikdj.populer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FILENAME");
				if (name != null && name.equals(savingName)) {
					notifyError();
					savingName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoad(pendingLoadName);
						pendingLoadName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles results of updates forwarded from FileDownloaderReceiver for caches that were not
	 * selected. A key is still pending here when its DOWNLOADED event was neither current nor
	 * tracked, so its foreground count is settled here instead.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dallarix.klasikdj.populer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.PATH");
					boolean doAutoplay = intent.getBooleanExtra("com.dallarix.klasikdj.populer.extra.AUTOPLAY", false);
					// Autoplay uses the AUTOPLAY extras carried by the updater's broadcast.
					if (doAutoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.dallarix.klasikdj.populer.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						notifyDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Keys that are not pending are still reported as downloaded, without
						// touching the foreground count.
						notifyDownloaded(key, path);
					}
				}
				return;
			}
			else if ("com.dallarix.klasikdj.populer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.KEY");
				// Only pending keys change the foreground count; for other keys a cancelled or
				// failed update is not reported.
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			else if ("com.dallarix.klasikdj.populer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Settings that callers apply to the shared builder stay on it for later builds, which is why
	 * downloadFile clears the content text before showing it again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The receivers are removed first, so results of saves, loads and downloads still running no
	 * longer reach this instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The final save starts with no saver receiver left, so its result is not observed here;
		// startSave registers the map under its name first, so the map stays reachable through the
		// static registry after currentCache is cleared.
		saveIfChanged();
		if (currentCache != null) {
			// The map can outlive the service in the registry, so its callbacks are detached to
			// stop it from calling into this instance.
			currentCache.statusCallback = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

    @Override
    public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// without a new start request.
		int result = START_NOT_STICKY;
		final String action = intent.getAction();

		if (action.equals("com.dallarix.klasikdj.populer.AudioCache.action.START")) {
			// Start the service
		}
		else if (action.equals("com.dallarix.klasikdj.populer.AudioCache.action.SAVE_CACHE")) {
			String f = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FILENAME");
			// An empty file name falls back to currentName; if both are empty, startSave ignores
			// the request.
			if ((f == null || f.length() == 0) && currentName != null && currentName.length() > 0)
				f = currentName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.dallarix.klasikdj.populer.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save happens only when needsSave is true; without it,
			// the save always starts.
			if (!onlyIfChanged || needsSave())
				saveCache(f);
		}
		else if (action.equals("com.dallarix.klasikdj.populer.AudioCache.action.LOAD_CACHE")) {
			String f = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FILENAME");
			if ((f == null || f.length() == 0) && currentName != null && currentName.length() > 0)
				f = currentName;
			startLoad(f);
		}
		else if (action.equals("com.dallarix.klasikdj.populer.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		}
		else if (action.equals("com.dallarix.klasikdj.populer.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dallarix.klasikdj.populer.extra.OVERWRITE", false);
			boolean doAutoplay = intent.getBooleanExtra("com.dallarix.klasikdj.populer.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.dallarix.klasikdj.populer.extra.AUTOPLAY_INTENT");
			// The boolean result of downloadFile is not used, so an offline request ends here with
			// no broadcast.
			downloadFile(key, overwrite, doAutoplay, pendingIntent);
		}
		else if (action.equals("com.dallarix.klasikdj.populer.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.dallarix.klasikdj.populer.extra.FROM_URI");
			deleteCache(key);
		}
		return result;
	}

    /**
     * Every call must be matched by one decrement in the receivers, or the service stays in the
     * foreground. Calling startForeground again with the same id replaces the notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

	/**
	 * Saves the selected map under currentName; nothing is saved while currentName is empty.
	 */
	private void saveIfChanged() {
		if (needsSave()) {
			startSave(currentName, currentCache);
		}
	}

	private void saveCache(String f) {
		startSave(f, currentCache);
	}

	/**
	 * Skips empty names, a missing map and a name already being saved. A save under a different
	 * name replaces savingName, so the earlier save's result no longer matches and is not
	 * reported.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingName)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The map is registered under the name before the saver starts, since only the name
			// travels in the intent.
			registerCache(filename, map);
			intent.putExtra("com.dallarix.klasikdj.populer.extra.FILENAME", filename);
			savingName = filename;
			saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A load of the name already loading is skipped. The loader is started as a plain service, not
	 * a foreground one.
	 */
	final void startLoad(String f) {
		if (f != null && f.length() > 0 && (!f.equals(loadingName))) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.dallarix.klasikdj.populer.extra.FILENAME", f);
			loadingName = f;
			this.startService(intent);
			if (f.equals(pendingLoadName))
				pendingLoadName = "";
		}
	}

	/**
	 * An empty name is ignored; a null map removes the name's entry.
	 */
	public static void registerCache(String f, AudioCacheMap m) {
		if (f != null && f.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (m != null)
					cacheMaps.put(f, m);
				else
					cacheMaps.remove(f);
			}
		}
	}

	public static AudioCacheMap findCache(String f) {
		return (f != null && f.length() > 0 && cacheMaps != null) ? cacheMaps.get(f) : null;
	}

	/**
	 * Writes notfound_<filename> to the private preferences file "AudioCacheService" with apply,
	 * which writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * f must not be null. A name that is flagged as not found, or that equals currentName, is not
	 * loaded; otherwise the loader runs with MERGE_AND_DELETE and loadingName is left alone.
	 */
	public final void loadAndMerge(String f) {
		if (f.length() > 0) {
			boolean notFound = false;
			if (f.length() > 0) {
				SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (pref != null) {
					notFound = pref.getBoolean("notfound_" + f, false);
				}
			}
			if (!notFound && !f.equals(currentName)) {
				Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				i.putExtra("com.dallarix.klasikdj.populer.extra.FILENAME", f);
				i.putExtra("com.dallarix.klasikdj.populer.extra.MERGE_AND_DELETE", true);
				startService(i);
			}
		}
	}

	/**
	 * An unregistered name gets a fresh map, which first takes the current cache's entries if
	 * merge is set. It is registered at once so the loader can fill it,
	 * and a load is started. currentName is set last; the LOADED handler accepts only loads whose
	 * name equals currentName.
	 */
	private void switchCache(String f, boolean merge) {
		AudioCacheMap map = findCache(f);
		if (map == null) {
			AudioCacheMap previous = currentCache;
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			if (merge && previous != null)
				currentCache.mergeFrom(previous);
			currentCache.statusCallback = cacheCallback;
			registerCache(f, currentCache);
			startLoad(f);
		}
		else {
			// A map found in the registry is reused without loading; its listeners are pointed
			// back at this instance, since onDestroy may have cleared them.
			map.deleteListener = mapListener;
			map.statusCallback = cacheCallback;
			if (merge && currentCache != null && map != currentCache)
				map.mergeFrom(currentCache);
			currentCache = map;
		}
		currentName = f;
	}

	/**
	 * f must not be null. Example: with "a" selected, selecting "b" registers and saves "a", then
	 * switches to "b" without merging. With no name selected yet, the unnamed entries merge into
	 * "b", and selecting "a" again does nothing.
	 */
	public final void selectCache(String f) {
		if (f.length() > 0) {
			if (currentCache != null) {
				if (f.equals(currentName))
					return;
				if (currentName == null || currentName.length() <= 0) {
					switchCache(f, true);
					return;
				}
    			registerCache(currentName, currentCache);
				saveCache(currentName);
			}
			switchCache(f, false);
		}
	}

	/**
	 * True when anything was loaded or changed after the last successful save began. Only a SAVED
	 * broadcast for savingName updates lastSaveTime, so a cancelled or failed save leaves this
	 * true.
	 */
	private boolean needsSave() {
		// Both times start at zero, so a new instance counts as clean until something loads or
		// changes.
		return (lastLoadTime > lastSaveTime);
	}

	/**
	 * Keys of downloads started or seen by this instance; kept null when empty, because every
	 * removal sets the field to null once the set is empty.
	 */
	private Set<String> pendingUrls;

	private void addPending(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	final boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * A plain request with no overwrite and no autoplay.
	 */
	public final boolean enqueueDownload(String url) {
		return downloadFile(url, false, false, null);
	}

	/**
	 * Starts downloading the given url into the current cache.
	 * @return true if the url is already pending, already cached or its download was started
	 */
	public final boolean downloadFile(String url, boolean overwrite, boolean doAutoplay, PendingIntent pendingIntent) {
		// A key already pending returns at once, so a repeated request neither starts a second
		// download nor adds to activeDownloads.
		if (isPending(url))
			return true;
        if (currentCache != null && url != null && url.length() > 0) {
            // A cache hit counts only if the file is still on disk; a missing file falls through
            // to a new download.
            if (!overwrite && currentCache.contains(url)) {
                String path = currentCache.getPath(url);
                if ((new File(path)).exists()) {
                	currentCache.setStatus(url, CacheItem.Status.READY);
                    notifyAlreadyCached(url, path);
                	return true;
                }
            }
            // Offline, nothing changes and false is returned.
            if (ConnectivityCheck.isConnected()) {
				// The foreground notification and count come before the downloader starts, so they
				// are in place before its first broadcast can arrive.
				showForeground(
						getNotificationBuilder()
						.setContentText("")
						.build());
				currentCache.setStatus(url, CacheItem.Status.QUEUED);
                (new File(currentCache.getDirectory())).mkdirs();
                // The entry records a temp path, while the downloader is given the final path from
                // getPath.
                String tempPath = currentCache.createTempPath(url);
                currentCache.setTempPath(url, tempPath);

                Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                i.putExtra("com.dallarix.klasikdj.populer.extra.FROM_URI", url);
                i.putExtra("com.dallarix.klasikdj.populer.extra.TO_PATH", currentCache.getPath(url));
                i.putExtra("com.dallarix.klasikdj.populer.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.dallarix.klasikdj.populer.extra.AUTOPLAY", doAutoplay);
				// Lets the receivers tell whether the finished download belongs to the cache
				// selected at that time.
				i.putExtra("com.dallarix.klasikdj.populer.extra.AUDIO_CACHE_FILENAME", currentName);
				i.putExtra("com.dallarix.klasikdj.populer.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null)
					i.putExtra("com.dallarix.klasikdj.populer.extra.AUTOPLAY_INTENT", pendingIntent);
                i.putExtra("com.dallarix.klasikdj.populer.extra.OVERWRITE", overwrite);
                ArrayList<String> text = new ArrayList<>();
                text.add("text/html");
                // A response of type text/html counts as unacceptable to the downloader.
                i.putStringArrayListExtra("com.dallarix.klasikdj.populer.extra.UNACCEPTABLE_MIME_TYPES", text);
				startService(i);
				addPending(url);
                return true;
            }
        }
		return false;
    }

    public final void cancelDownload(String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(url);
            // Only queued or running downloads are cancelled; the outcome comes back as a
            // CANCELLED broadcast handled by FileDownloaderReceiver.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.dallarix.klasikdj.populer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.dallarix.klasikdj.populer.extra.FROM_URI", url);
				intent.putExtra("com.dallarix.klasikdj.populer.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.dallarix.klasikdj.populer.extra.AUDIO_CACHE_FILENAME", currentName);
                startService(intent);
            }
        }
    }

	/**
	 * Deletes the cached file of the given url and resets its entry.
	 * @return true if the current cache contains the url
	 */
	public final boolean deleteCache(String url) {
		// Needs a connection as well as a selected map. True is returned whenever the map contains
		// the url, even if the path is empty and nothing changes.
		if (currentCache != null && url != null && url.length() > 0 && ConnectivityCheck.isConnected()) {
			if (currentCache.contains(url)) {
				final String path = currentCache.getPath(url);
				if (path != null && path.length() > 0) {
					if ((new File(path)).exists()) {
						// The file is deleted on a background task; the entry is reset and DELETED
						// sent only when the callback reports success.
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onComplete(boolean result) {
								if (result) {
									currentCache.setDownloaded(url, false);
									currentCache.setStatus(url, CacheItem.Status.READY);
									notifyDeleted(url, path);
								} else {
									notifyErrorFor(url, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					} else {
						// A file already missing just resets the entry, with no DELETED broadcast.
						currentCache.setDownloaded(url, false);
						currentCache.setStatus(url, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

    /**
     * The accessors below return empty values when no map is selected, which is the case after
     * onDestroy.
     */
    public final String getCurrentPath() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    public final CacheItem getItem(String url) {
        if (currentCache != null)
            return currentCache.getItem(url);
        return CacheItem.empty();
    }

    public final boolean isItemTracked(String url) {
        if (currentCache != null)
            return currentCache.isTracked(url);
        return false;
    }

    public final boolean containsItem(String url) {
        if (currentCache != null)
            return currentCache.contains(url);
        return false;
    }

	/**
	 * Passes the flag to setDownloaded; does nothing while no map is selected.
	 */
	public final void setItemMerged(String url, boolean downloaded) {
		if (currentCache != null)
			currentCache.setDownloaded(url, downloaded);
	}

	public final void setItemSize(String url, int value) {
        if (currentCache != null)
			currentCache.setSize(url, value);
	}

	public final void setItemStatus(String url, CacheItem.Status status) {
		if (currentCache != null)
			currentCache.setStatus(url, status);
	}

    public final void setItemSizeStatus(String url, int size, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setSizeAndStatus(url, size, status);
    }

	public final String getItemPath(String url) {
        if (currentCache != null)
            return currentCache.getPath(url);
        return "";
	}

	public final String getItemTempPath(String url) {
		if (currentCache != null)
			return currentCache.getTempPath(url);
        return "";
	}

    /**
     * Every AudioCache broadcast is local and carries CATEGORY_DEFAULT, so filters that name that
     * category match it.
     */
    final void notifyDownloaded(String url, String path) {
		Intent i = new Intent();
		i.setAction("com.dallarix.klasikdj.populer.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallarix.klasikdj.populer.extra.FROM_URI", url);
		i.putExtra("com.dallarix.klasikdj.populer.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

    private void notifyAlreadyCached(String url, String path) {
        Intent i = new Intent();
        i.setAction("com.dallarix.klasikdj.populer.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dallarix.klasikdj.populer.extra.FROM_URI", url);
        i.putExtra("com.dallarix.klasikdj.populer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    final void notifyDeleted(String url, String path) {
        Intent i = new Intent();
        i.setAction("com.dallarix.klasikdj.populer.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dallarix.klasikdj.populer.extra.FROM_URI", url);
        i.putExtra("com.dallarix.klasikdj.populer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

	final void notifyLoaded(String f) {
		Intent i = new Intent();
		i.setAction("com.dallarix.klasikdj.populer.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallarix.klasikdj.populer.extra.FILENAME", f);
		broadcastManager.sendBroadcast(i);
	}

	final void notifyCancelled(String f) {
		Intent i = new Intent();
		i.setAction("com.dallarix.klasikdj.populer.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallarix.klasikdj.populer.extra.FILENAME", f);
		broadcastManager.sendBroadcast(i);
	}

    /**
     * A generic error: the FILE extra is empty and there is no ERROR_MESSAGE.
     */
    final void notifyError() {
        Intent i = new Intent();
        i.setAction("com.dallarix.klasikdj.populer.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dallarix.klasikdj.populer.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

	/**
	 * Unlike the downloader error path, the url goes in FILE and the message in ERROR_MESSAGE.
	 */
	final void notifyErrorFor(String source, String target) {
		Intent i = new Intent();
		i.setAction("com.dallarix.klasikdj.populer.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dallarix.klasikdj.populer.extra.ERROR_MESSAGE", target);
		i.putExtra("com.dallarix.klasikdj.populer.extra.FILE", source);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Declared before currentCache, whose initializer passes it to the first map; field
	 * initializers run in text order, so it is already set then.
	 */
	final private AudioCacheMap.FileDeleteListener mapListener =
			new AudioCacheMap.FileDeleteListener() {
				@Override
				public final void onFileDeleted(String url, String path, boolean deleted) {
					if (deleted) {
						notifyDeleted(url, path);
                    }
					else {
						notifyErrorFor(url, getString(R.string.unable_to_delete_file, path));
                    }
				}
			};

	// Map of the currently selected cache
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

	/**
	 * Every status change marks the cache dirty by updating lastLoadTime, then broadcasts the
	 * status by its enum name together with the url.
	 */
	final private CacheStatusListener.StatusCallback cacheCallback = new CacheStatusListener.StatusCallback() {
		@Override
		public void onStatusChanged(String url, CacheItem.Status status) {
			lastLoadTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.dallarix.klasikdj.populer.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.dallarix.klasikdj.populer.extra.STATUS", status.name());
			i.putExtra("com.dallarix.klasikdj.populer.extra.FILE", url);
			broadcastManager.sendBroadcast(i);
			if (statusListener != null)
				statusListener.onStatusChanged(url, status);
        }
    };
	//endregion
}
