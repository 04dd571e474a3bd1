/*
 * Runs on the main thread when a tapped track has no location, so no request is made: it closes
 * progress dialog 3 and shows dialog 2 with only the item's title and description.
 */
package com.dallarix.klasikdj.populer;

final class Audioplayer_1623301022_bd4b8aa649_NoLocationInfo implements Runnable {

    final Audioplayer_1623301022_bd4b8aa649 player;

    final AudioItem item;

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1623301022_bd4b8aa649.resetTrackState(player);
        Audioplayer_1623301022_bd4b8aa649.prepareDialog(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1623301022_bd4b8aa649.updateTrackView(player);
        // This must come before showDialog(2), because onCreateDialog returns null for dialog 2
        // while this is false.
        player.showTrackInfo = true;
        player.showDialog(2);
    }

    Audioplayer_1623301022_bd4b8aa649_NoLocationInfo(final Audioplayer_1623301022_bd4b8aa649 player,
                                         final AudioItem item) {
        this.player = player;
        this.item = item;
    }
}
