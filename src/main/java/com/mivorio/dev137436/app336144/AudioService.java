package com.mivorio.dev137436.app336144;

/**
 * Stand-in for the app's audio player, which is not part of this code: it only keeps the playlist
 * that the playlist manager hands over as the one to play. No playback.
 */
public final class AudioService {
    /**
     * Volatile, so a playlist handed over on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
