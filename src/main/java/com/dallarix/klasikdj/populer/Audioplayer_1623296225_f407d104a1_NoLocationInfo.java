/*
 * Fills the player's info fields from the audio item alone, taking its title and description and
 * blanking artist, album, year and comment, then swaps dialog 3 for dialog 2.
 */
package com.dallarix.klasikdj.populer;

final class Audioplayer_1623296225_f407d104a1_NoLocationInfo implements Runnable {
    final Audioplayer_1623296225_f407d104a1 player;
    final AudioItem item;

    Audioplayer_1623296225_f407d104a1_NoLocationInfo(Audioplayer_1623296225_f407d104a1 dallarixPlayer, AudioItem audioItem) {
        this.player = dallarixPlayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1623296225_f407d104a1.resetTrackState(this.player);
        Audioplayer_1623296225_f407d104a1.prepareDialog(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1623296225_f407d104a1.updateTrackView(this.player);
        // Set before showDialog so the flag is already true when dialog 2 is shown.
        this.player.infoDialogRequested = true;
        this.player.showDialog(2);
    }
}
