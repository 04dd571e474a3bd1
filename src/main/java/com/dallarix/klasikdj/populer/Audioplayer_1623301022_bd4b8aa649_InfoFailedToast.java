/*
 * Posted to the main thread by handleResult when a track's info request yields no result: it
 * closes progress dialog 3 and then toasts that the info is unavailable.
 */
package com.dallarix.klasikdj.populer;

import android.widget.Toast;

final class Audioplayer_1623301022_bd4b8aa649_InfoFailedToast implements Runnable {

    final Audioplayer_1623301022_bd4b8aa649 player;

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1623301022_bd4b8aa649_InfoFailedToast(final Audioplayer_1623301022_bd4b8aa649 player) {
        this.player = player;
    }
}
