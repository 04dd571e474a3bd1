package com.dallarix.klasikdj.populer;

final class Audioplayer_1623301022_bd4b8aa649$18 implements Runnable {

    final Audioplayer_1623301022_bd4b8aa649 this$0;

    final com.dallarix.klasikdj.populer.AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1623301022_bd4b8aa649.access$4500(this$0);
        Audioplayer_1623301022_bd4b8aa649.access$4700(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1623301022_bd4b8aa649.access$4300(this$0);
        this$0.showTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1623301022_bd4b8aa649$18(final Audioplayer_1623301022_bd4b8aa649 this$0,
                                         final com.dallarix.klasikdj.populer.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
