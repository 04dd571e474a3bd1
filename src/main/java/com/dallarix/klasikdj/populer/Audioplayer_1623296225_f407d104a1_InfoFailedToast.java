/*
 * Runs only on failure: handleResult posts it when the ApiRequest result is null.
 */
package com.dallarix.klasikdj.populer;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audioplayer_1623296225_f407d104a1_InfoFailedToast implements Runnable {
    final Audioplayer_1623296225_f407d104a1 player;

    Audioplayer_1623296225_f407d104a1_InfoFailedToast(Audioplayer_1623296225_f407d104a1 dallarixPlayer) {
        this.player = dallarixPlayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is the one onTrackClick opened while the request ran, so it is closed before
        // the toast appears.
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
