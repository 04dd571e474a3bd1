package com.dallarix.klasikdj.populer;

/**
 * Outcome of an ApiRequest: the track info, or null when the audio has no tags.
 */
public class ApiResult {
    public final TrackInfo trackInfo;

    public ApiResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
