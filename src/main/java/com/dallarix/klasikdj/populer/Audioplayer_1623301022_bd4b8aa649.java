package com.dallarix.klasikdj.populer;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;

/**
 * The tracks of Audioplayer_1623301022_bd4b8aa649_PlaylistManager's playlist, and a tapped
 * track's info with its genre and description.
 */
public class Audioplayer_1623301022_bd4b8aa649 extends PlayerScreen {
    /** The saved playlist's file name. */
    static final String FILENAME = "bd4b8aa649";

    String errorMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    /** Set once the info fields are complete; dialog 2 is built only then. */
    boolean showTrackInfo;

    public Audioplayer_1623301022_bd4b8aa649() {
        super("bd4b8aa649", Audioplayer_1623301022_bd4b8aa649_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1623301022_bd4b8aa649_PlaylistManager.createLoadIntent(this, FILENAME);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1623301022_bd4b8aa649_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1623301022_bd4b8aa649_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void onTrackClick(AudioItem item) {
        showDialog(3);
        if (TextUtils.isEmpty(item.location))
            handler.post(new Audioplayer_1623301022_bd4b8aa649_NoLocationInfo(this, item));
        else
            new ApiRequest(item, new Audioplayer_1623301022_bd4b8aa649_InfoRequestListener(this, item)).start();
    }

    /** A null result means the request failed. */
    static void handleResult(Audioplayer_1623301022_bd4b8aa649 a, AudioItem item, ApiResult result) {
        if (result == null)
            a.handler.post(new Audioplayer_1623301022_bd4b8aa649_InfoFailedToast(a));
        else
            new Audioplayer_1623301022_bd4b8aa649_TrackInfoCallback(a, item).onResult(result.trackInfo);
    }

    /** Clears the info fields and showTrackInfo. */
    static void resetTrackState(Audioplayer_1623301022_bd4b8aa649 a) {
        a.infoTitle = a.infoArtist = a.infoAlbum = a.infoGenre = a.infoComment = a.infoDescription = null;
        a.showTrackInfo = false;
    }

    /** Shows the track's title and artist. */
    static void updateTrackView(Audioplayer_1623301022_bd4b8aa649 a) {
        a.trackView.setText(lines(a.infoTitle, a.infoArtist));
    }

    /** Drops dialog 2, so that showDialog(2) builds it from the fields. */
    static void prepareDialog(Audioplayer_1623301022_bd4b8aa649 a) {
        a.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2)
            return super.onCreateDialog(id);
        if (!showTrackInfo)
            return null;
        return createInfoDialog(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
