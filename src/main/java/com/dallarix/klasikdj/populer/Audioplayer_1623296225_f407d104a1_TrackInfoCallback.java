/*
 * Runs on the main thread from handleResult with a non-null ApiResult. Its trackInfo is null when
 * the audio has no tags. It refills the player's info fields from trackInfo and the item, then
 * rebuilds and reopens dialog 2 from them.
 */
package com.dallarix.klasikdj.populer;

/**
 * Fills the player's info fields for one item from the fetched track info, then shows dialog 2.
 */
final class Audioplayer_1623296225_f407d104a1_TrackInfoCallback implements ResultCallback {
    final Audioplayer_1623296225_f407d104a1 player;
    final AudioItem item;

    Audioplayer_1623296225_f407d104a1_TrackInfoCallback(Audioplayer_1623296225_f407d104a1 dallarixPlayer, AudioItem audioItem) {
        this.player = dallarixPlayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // Dialog 3 is removed first, whatever the result.
        this.player.removeDialog(3);
        // Clearing also resets infoDialogRequested, so onCreateDialog returns null for dialog 2
        // until the fields below are filled.
        Audioplayer_1623296225_f407d104a1.resetTrackState(this.player);
        this.player.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoYear = trackInfo.year;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1623296225_f407d104a1.updateTrackView(this.player);
        // The flag must be set before prepareDialog and showDialog(2), so that the dialog is
        // rebuilt from this track's fields and not reused from the previous one.
        this.player.infoDialogRequested = true;
        Audioplayer_1623296225_f407d104a1.prepareDialog(this.player);
        this.player.showDialog(2);
    }
}
