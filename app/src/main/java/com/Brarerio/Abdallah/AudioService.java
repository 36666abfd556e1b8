/*
 * Holds the playlist the playlist manager last loaded or expanded, for other code to read.
 */
package com.Brarerio.Abdallah;

/**
 * The app's audio service as far as the playlist manager calls it: it keeps the playlist it was
 * last told of. Playing it lies outside this part of the app.
 */
public class AudioService {

    /**
     * Volatile, so a write from the manager's worker thread is seen by other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
