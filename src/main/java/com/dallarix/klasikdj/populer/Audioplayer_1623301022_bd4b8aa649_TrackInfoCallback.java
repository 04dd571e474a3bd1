/*
 * Shows a tapped track's info once a request returns it: handleResult calls onResult, which closes
 * progress dialog 3, takes the title and description from the item and the artist, album and genre
 * from the TrackInfo, then opens dialog 2.
 */
package com.dallarix.klasikdj.populer;

final class Audioplayer_1623301022_bd4b8aa649_TrackInfoCallback
        implements ResultCallback {

    final Audioplayer_1623301022_bd4b8aa649 player;

    final AudioItem item;

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        player.removeDialog(3);
        Audioplayer_1623301022_bd4b8aa649.resetTrackState(player);
        player.infoTitle = item.title;
        // A null TrackInfo still opens the dialog, with those three fields empty.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1623301022_bd4b8aa649.updateTrackView(player);
        player.showTrackInfo = true;
        // Without this, showDialog would reuse the previous track's dialog.
        Audioplayer_1623301022_bd4b8aa649.prepareDialog(player);
        // Shown last, after every info field and showTrackInfo are set, so the dialog sees
        // complete values.
        player.showDialog(2);
    }

    Audioplayer_1623301022_bd4b8aa649_TrackInfoCallback(final Audioplayer_1623301022_bd4b8aa649 player,
                                         final AudioItem item) {
        this.player = player;
        this.item = item;
    }
}
