package com.dallarix.klasikdj.populer;

import android.app.Activity;

// SKELETON: replaced by the screens work (issue 5)
public class Audioplayer_1623301022_bd4b8aa649 extends Activity {
    String errorMessage, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean showTrackInfo;
    static void access$2900(Audioplayer_1623301022_bd4b8aa649 a, AudioItem item, ApiResult result) { }
    static void access$4500(Audioplayer_1623301022_bd4b8aa649 a) { }
    static void access$4300(Audioplayer_1623301022_bd4b8aa649 a) { }
    static void access$4700(Audioplayer_1623301022_bd4b8aa649 a) { }
}
