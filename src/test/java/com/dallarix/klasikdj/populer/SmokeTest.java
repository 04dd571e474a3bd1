package com.dallarix.klasikdj.populer;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void expandSaveLoad() {
        StartedServices services = new StartedServices();
        Context app = RuntimeEnvironment.getApplication();
        List<String> got = new ArrayList<>();
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED","PLAYLIST_NOT_LOADED","PLAYLIST_EXPANDED","PLAYLIST_SAVED","ERROR"})
            f.addAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast." + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { got.add(i.getAction().replaceAll(".*\\.", "") + ":" + i.getStringExtra("com.dallarix.klasikdj.populer.PlaylistManager.extra.STATUS")); }
        }, f);
        app.startService(AudioplayerPlaylistManager.createLoadIntent(app, "pl"));
        services.runAll();
        Playlist p = new Playlist(); p.id = "x"; p.title = "T"; p.author = "me";
        AudioplayerPlaylistManager.setCurrentPlaylist(p);
        Intent e = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, app, AudioplayerPlaylistManager.class);
        String x = "com.dallarix.klasikdj.populer.PlaylistManager.extra.";
        e.putExtra(x + "FILES_RES_ID", R.array.playlist_files).putExtra(x + "TITLES_RES_ID", R.array.playlist_titles)
         .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(x + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
         .putExtra(x + "FILENAME", "pl").putExtra(x + "SAVE_AFTER_EXPANDING", true);
        app.startService(e);
        services.runAll();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        app.startService(AudioplayerPlaylistManager.createLoadIntent(app, "pl"));
        services.runAll();
        System.out.println(got);
        Playlist l = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(4, l.tracks.size());
        assertEquals("me", l.author);
        assertEquals("", l.tracks.get(3).location);
        assertEquals("Not released yet", l.tracks.get(3).description);
    }
}
