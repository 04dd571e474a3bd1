package com.dallarix.klasikdj.populer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded in the cache AUDIO_CACHE_FILENAME, which need not be the
 * current one: in its registered map if there is one, else in its private file (created if
 * missing). It saves that file and broadcasts SAVED with KEY, PATH and the autoplay extras, or
 * ERROR with KEY. Started with startForegroundService, so it stays in the foreground while it
 * works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.dallarix.klasikdj.populer.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.dallarix.klasikdj.populer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent i;
        try {
            File file = getFileStreamPath(name);
            AudioCacheMap map = AudioCacheService.findCache(name);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists())
                    map.readFrom(file);
            }
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
            Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            i = new Intent("com.dallarix.klasikdj.populer.AudioCacheUpdater.broadcast.SAVED")
                    .putExtra(EXTRA + "PATH", intent.getStringExtra(EXTRA + "PATH"))
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            i = new Intent("com.dallarix.klasikdj.populer.AudioCacheUpdater.broadcast.ERROR");
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
