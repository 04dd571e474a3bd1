package com.dallarix.klasikdj.populer;

/**
 * Stand-in for the player service, which is not part of this project: only the two hooks that
 * the playlist managers call. They keep the playlist they are handed for the player.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
