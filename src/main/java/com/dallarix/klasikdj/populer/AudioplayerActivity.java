package com.dallarix.klasikdj.populer;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;

/**
 * The launcher screen: the tracks of AudioplayerPlaylistManager's playlist, and a tapped track's
 * info with its location.
 */
public class AudioplayerActivity extends PlayerScreen {
    /** The saved playlist's file name. */
    static final String FILENAME = "audioplayer";

    String errorMessage;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation;
    /** Set once the info fields are complete; dialog 2 is built only then. */
    boolean infoReady;

    public AudioplayerActivity() {
        super("audioplayer", AudioplayerPlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent() {
        return AudioplayerPlaylistManager.createLoadIntent(this, FILENAME);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void onTrackClick(AudioItem item) {
        showDialog(3);
        if (TextUtils.isEmpty(item.location))
            handler.post(new AudioplayerNoLocationInfo(this, item));
        else
            new ApiRequest(item, new AudioplayerInfoRequestListener(this, item)).start();
    }

    /** A null result means the request failed. */
    void handleResult(AudioItem item, ApiResult result) {
        if (result == null)
            handler.post(new AudioplayerInfoFailedToast(this));
        else
            new AudioplayerTrackInfoCallback(this, item).onResult(result.trackInfo);
    }

    /** Clears the info fields and infoReady. */
    static void resetTrackState(AudioplayerActivity a) {
        a.infoTitle = a.infoArtist = a.infoAlbum = a.infoYear = a.infoComment = a.infoLocation = null;
        a.infoReady = false;
    }

    /** Shows the track's title and artist. */
    static void updateTrackView(AudioplayerActivity a) {
        a.trackView.setText(lines(a.infoTitle, a.infoArtist));
    }

    /** Drops dialog 2, so that showDialog(2) builds it from the fields. */
    static void prepareDialog(AudioplayerActivity a) {
        a.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2)
            return super.onCreateDialog(id);
        if (!infoReady)
            return null;
        return createInfoDialog(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }
}
