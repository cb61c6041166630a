package com.pelnotra.music.free.search;

/**
 * One search row: display title, type (1 song, 2 artist, 3 album) and, for songs, the media id.
 */
class SearchResult {
    String title;
    int type;
    Long mediaId;

    @Override
    public String toString() {
        return title + "|" + type + "|" + mediaId;
    }
}
