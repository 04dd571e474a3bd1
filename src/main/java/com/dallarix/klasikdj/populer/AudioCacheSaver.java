package com.dallarix.klasikdj.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to the app's private
 * file of that name, then broadcasts SAVED, or ERROR when there is no such map or the write
 * fails. Started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.dallarix.klasikdj.populer.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        if (intent == null)
            return;
        String name = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(name);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(name));
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        Intent i = new Intent("com.dallarix.klasikdj.populer.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
