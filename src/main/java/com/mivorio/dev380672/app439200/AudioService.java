package com.mivorio.dev380672.app439200;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only keeps the
 * playlist that playback would use, as the playlist manager hands it on.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
