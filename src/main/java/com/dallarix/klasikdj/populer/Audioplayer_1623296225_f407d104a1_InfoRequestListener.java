/*
 * Hands the result of an info request for one audio item back to the player; on error it keeps the
 * message only for status -3 or -1 and ignores all other statuses.
 */
package com.dallarix.klasikdj.populer;

final class Audioplayer_1623296225_f407d104a1_InfoRequestListener implements ApiRequest.ResultListener {
    final Audioplayer_1623296225_f407d104a1 player;
    final AudioItem item;

    Audioplayer_1623296225_f407d104a1_InfoRequestListener(Audioplayer_1623296225_f407d104a1 dallarixPlayer, AudioItem audioItem) {
        this.player = dallarixPlayer;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int status) {
        if (status == -3 || status == -1) {
            this.player.lastErrorMessage = message;
        }
    }

    @Override
    public final void onResult(ApiResult apiResult) {
        Audioplayer_1623296225_f407d104a1.handleResult(this.player, this.item, apiResult);
    }
}
