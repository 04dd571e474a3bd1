package com.dallarix.klasikdj.populer;

/**
 * Receives the track info of one item on the main thread; null when there is none.
 */
interface ResultCallback {
    void onResult(TrackInfo trackInfo);
}
