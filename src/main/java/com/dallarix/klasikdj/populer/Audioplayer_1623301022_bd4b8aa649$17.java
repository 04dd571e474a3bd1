package com.dallarix.klasikdj.populer;

final class Audioplayer_1623301022_bd4b8aa649$17
        implements com.dallarix.klasikdj.populer.ResultCallback {

    final Audioplayer_1623301022_bd4b8aa649 this$0;

    final com.dallarix.klasikdj.populer.AudioItem val$item;

    @Override
    public final void onResult(final com.dallarix.klasikdj.populer.TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1623301022_bd4b8aa649.access$4500(this$0);
        this$0.infoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1623301022_bd4b8aa649.access$4300(this$0);
        this$0.showTrackInfo = true;
        Audioplayer_1623301022_bd4b8aa649.access$4700(this$0);
        // Shown last, after every info field and showTrackInfo are set, so the dialog sees
        // complete values.
        this$0.showDialog(2);
    }

    Audioplayer_1623301022_bd4b8aa649$17(final Audioplayer_1623301022_bd4b8aa649 this$0,
                                         final com.dallarix.klasikdj.populer.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
