/*
 * Keeps whichever playlist the manager last loaded or expanded, in a volatile static field that
 * any thread reads up to date.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

/**
 * Told of each playlist the playlist manager loads or expands. No code of the app plays audio,
 * so the hooks only keep the playlist they are handed.
 */
public class AudioService {
    // The playlist last handed over
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
