/*
 * Runnable that removes the activity's dialog 3, then shows a long toast reporting that track info
 * could not be obtained.
 */
package com.dallarix.klasikdj.populer;

import android.widget.Toast;

final class AudioplayerInfoFailedToast
    implements Runnable
{

    AudioplayerInfoFailedToast(AudioplayerActivity activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioplayerActivity outer;
}
