/*
 * Fills the activity's track-info fields from the chosen AudioItem and, when present, a TrackInfo,
 * then refreshes the track view and shows dialog 2. Dialog 3 is removed and track state reset
 * first.
 */
package com.dallarix.klasikdj.populer;

final class AudioplayerTrackInfoCallback
    implements ResultCallback
{

    AudioplayerTrackInfoCallback(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        AudioplayerActivity.resetTrackState(outer);
        outer.infoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings rather than leaving them
        // null.
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.location;
        AudioplayerActivity.updateTrackView(outer);
        outer.infoReady = true;
        AudioplayerActivity.prepareDialog(outer);
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
