/*
 * Relays one item's ApiRequest answer, which arrives on the main thread, to AudioplayerActivity:
 * when the request fails, onError runs first and then onResult(null).
 */
package com.dallarix.klasikdj.populer;

final class AudioplayerInfoRequestListener
    implements ApiRequest.ResultListener
{

    AudioplayerInfoRequestListener(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(ApiResult result)
    {
        // handleResult treats a null result from a failed request as its cue to show the failure
        // toast.
        outer.handleResult(item, result);
    }

    @Override
    public final void onError(String message, int status)
    {
        // Only statuses -3 and -1 store the message. Any other error status is ignored.
        if(status == -3 || status == -1)
            outer.errorMessage = message;
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
