package com.dallarix.klasikdj.populer;

/**
 * Tied to one item: results are passed on, with that item, to access$2900 on the outer instance.
 */
final class Audioplayer_1623301022_bd4b8aa649$16
        implements com.dallarix.klasikdj.populer.ApiRequest.ResultListener {

    final Audioplayer_1623301022_bd4b8aa649 this$0;

    final com.dallarix.klasikdj.populer.AudioItem val$item;

    @Override
    public final void onResult(final com.dallarix.klasikdj.populer.ApiResult result) {
        Audioplayer_1623301022_bd4b8aa649.access$2900(this$0, val$item, result);
    }

    @Override
    public final void onError(final String err, final int errCode) {
        // Only error codes -3 and -1 store the message in errorMessage. Other codes are ignored.
        if (errCode == -3 || errCode == -1) {
            this$0.errorMessage = err;
        }
    }

    Audioplayer_1623301022_bd4b8aa649$16(final Audioplayer_1623301022_bd4b8aa649 this$0,
                                         final com.dallarix.klasikdj.populer.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
