package com.pelnotra.music.free.musiclib;

/**
 * One artist row from MusicLibManager.loadArtists, with its album and song counts.
 */
public class Artist {
    public String name;
    public int albumCount;
    public int musicCount;

    public String getName() {
        return name;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public int getSongCount() {
        return musicCount;
    }
}
