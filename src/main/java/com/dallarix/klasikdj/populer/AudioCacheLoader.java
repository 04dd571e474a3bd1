package com.dallarix.klasikdj.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into the map registered under that name, or into a new
 * map that it then registers, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.dallarix.klasikdj.populer.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String name = intent.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(name);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            AudioCacheMap map = AudioCacheService.findCache(name);
            if (map == null)
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.readFrom(file);
                AudioCacheService.registerCache(name, map);
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.dallarix.klasikdj.populer.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", name);
        i.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
