package com.brivoro.ArashBrokenAngelMP3Offline;

/**
 * Stand-in for the app's player service, which is not among these files: it only records the
 * playlist that the player is to play.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
