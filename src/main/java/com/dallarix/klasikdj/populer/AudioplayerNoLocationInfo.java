package com.dallarix.klasikdj.populer;

final class AudioplayerNoLocationInfo
    implements Runnable
{

    AudioplayerNoLocationInfo(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This ends like the null-trackInfo path of AudioplayerTrackInfoCallback, but here
        // prepareDialog runs before the info fields are set rather than after.
        outer.removeDialog(3);
        AudioplayerActivity.resetTrackState(outer);
        AudioplayerActivity.prepareDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        AudioplayerActivity.updateTrackView(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
