/*
 * Holds one audio file found on the device, as stored in the local music table and shown in lists.
 * Title, album and artist back the PlayableMusic display accessors, and the path serves as the
 * file path. The mediaId is turned into a content URI for album art. fetchInfo answers
 * asynchronously on the main thread with the file path itself as the playable URI, so no lookup is
 * needed.
 */
package com.pelnotra.music.free.musiclib;

import com.pelnotra.music.free.App;

public class LocalMusicInfo implements PlayableMusic{
    private Long id;
    private String path;
    private String title;
    private String album;
    private String artist;
    private long size;
    private long mediaId;
    private long lastModified;

    public LocalMusicInfo(Long id, String path, String title, String album, String artist, long size, long mediaId, long lastModified) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.size = size;
        this.mediaId = mediaId;
        this.lastModified = lastModified;
    }

    public LocalMusicInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getAlbumName() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public String getArtistName() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public String toString() {
        // Appending an empty string turns a null title into the text "null" instead of returning
        // null.
        return title + "";
    }

    @Override
    public String getFilePath() {
        return getPath();
    }

    @Override
    public String getAlbumArtUri() {
        // Built from the MediaStore row id: for mediaId 42 the result ends in
        // "/media/42/albumart".
        return "content://media/external/audio/media/" + mediaId + "/albumart";
    }

    @Override
    public void fetchInfo(final MusicInfoCallback callback) {
        // A null callback is rejected at once rather than failing later inside the posted task.
        if (callback == null)
            throw new IllegalArgumentException();
        // The callback runs through a task posted to the main thread, not inside this call,
        // matching the asynchronous delivery of remote tracks.
        App.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onInfoLoaded(LocalMusicInfo.this, getFilePath());
            }
        });
    }
}
