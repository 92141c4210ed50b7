package com.quaneza.app;

/**
 * The hooks through which the playlist manager hands the audio player its playlist. The player
 * itself is not part of this app's code; it plays the playlist kept here.
 */
public class AudioService {

    /**
     * The playlist the player is to use.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
