/*
 * Receives a track together with the URI to play it from.
 */
package com.pelnotra.music.free.musiclib;

public interface MusicInfoCallback {
    void onInfoLoaded(PlayableMusic music, String playableUri);
}
