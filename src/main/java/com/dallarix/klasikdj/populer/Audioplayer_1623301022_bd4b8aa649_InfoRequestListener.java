/*
 * Listens for the result of an API request made for a single item. On error it records the message
 * on the player, but only for codes -3 and -1.
 */
package com.dallarix.klasikdj.populer;

/**
 * Tied to one item: results are passed on, with that item, to handleResult of the player.
 */
final class Audioplayer_1623301022_bd4b8aa649_InfoRequestListener
        implements ApiRequest.ResultListener {

    final Audioplayer_1623301022_bd4b8aa649 player;

    final AudioItem item;

    @Override
    public final void onResult(final ApiResult result) {
        Audioplayer_1623301022_bd4b8aa649.handleResult(player, item, result);
    }

    @Override
    public final void onError(final String err, final int errCode) {
        // Any other error code leaves errorMessage unchanged.
        if (errCode == -3 || errCode == -1) {
            player.errorMessage = err;
        }
    }

    Audioplayer_1623301022_bd4b8aa649_InfoRequestListener(final Audioplayer_1623301022_bd4b8aa649 player,
                                         final AudioItem item) {
        this.player = player;
        this.item = item;
    }
}
