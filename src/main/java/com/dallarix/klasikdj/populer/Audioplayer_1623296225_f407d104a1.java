package com.dallarix.klasikdj.populer;

import android.app.Activity;

// SKELETON: replaced by the screens work (issue 5)
public class Audioplayer_1623296225_f407d104a1 extends Activity {
    String lastErrorMessage, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    boolean infoDialogRequested;
    static void access$2900(Audioplayer_1623296225_f407d104a1 a, AudioItem item, ApiResult result) { }
    static void access$4500(Audioplayer_1623296225_f407d104a1 a) { }
    static void access$4300(Audioplayer_1623296225_f407d104a1 a) { }
    static void access$4700(Audioplayer_1623296225_f407d104a1 a) { }
}
