package com.dallarix.klasikdj.populer;

import android.app.Activity;

// SKELETON: replaced by the screens work (issue 5)
public class AudioplayerActivity extends Activity {
    String errorMessage, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation;
    boolean infoReady;
    static void resetTrackState(AudioplayerActivity a) { }
    static void updateTrackView(AudioplayerActivity a) { }
    static void prepareDialog(AudioplayerActivity a) { }
    void handleResult(AudioItem item, ApiResult result) { }
}
