package com.pelnotra.music.free.musiclib;

/**
 * Common view of local and cloud tracks, used by the library lists and by recents.
 */
public interface PlayableMusic {

    /**
     * Get the local file path, or the page url for cloud music.
     */
    String getFilePath();

    String getAlbumArtUri();

    /**
     * Get the title which would be displayed in Ui.
     */
    String getDisplayTitle();

    /**
     * Resolve the playable uri and notify the callback when finished.
     */
    void fetchInfo(MusicInfoCallback callback);

    /**
     * May return null; cloud tracks always do.
     */
    String getAlbumName();

    String getArtistName();
}
