package com.cyralor.arbainnawawiarabdanterjemah;

/**
 * The audio player's side of the playlist. The player's own code is not in this source: these calls
 * make a playlist the one the player would play, and no more.
 */
final class AudioService {
  static volatile Playlist playlist;

  private AudioService() {}

  static void onPlaylistLoaded(Playlist loadedPlaylist) {
    playlist = loadedPlaylist;
  }

  static void onPlaylistExpanded(Playlist expandedPlaylist) {
    playlist = expandedPlaylist;
  }
}
