package com.dallarix.klasikdj.populer;

import android.widget.Toast;

final class Audioplayer_1623301022_bd4b8aa649$19 implements Runnable {

    final Audioplayer_1623301022_bd4b8aa649 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1623301022_bd4b8aa649$19(final Audioplayer_1623301022_bd4b8aa649 this$0) {
        this.this$0 = this$0;
    }
}
