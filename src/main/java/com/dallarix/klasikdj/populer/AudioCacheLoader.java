package com.dallarix.klasikdj.populer;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: replaced by the cache work (issue 3)
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }
    @Override protected void onHandleIntent(Intent intent) { }
}
