/*
 * Represents a remote track cached in the cloud table and looked up by its page URL throughout the
 * library. The page URL doubles as the file path and the recent-play key, and the cover URL serves
 * as album art. fetchInfo resolves a stream URL through SoundCloudTrackLoader and hands it to the
 * callback with any client_id query parameter removed.
 */
package com.pelnotra.music.free.musiclib;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnotra.music.free.soundcloud.SoundCloudTrackLoader;

public class RemoteMusicInfo implements PlayableMusic {

    public Long id;
    public long duration;
    public String title;
    public String album;
    public String artist;
    public String coverUrl;
    public String streamUrl;
    public String pageUrl;
    /**
     * Kept as a string; MusicCloudCache orders, trims and takes the maximum by this value.
     */
    public String insertTime;
    public long fileSize;
    public long updatedAt;

    public RemoteMusicInfo(Long id, long duration, String title, String album, String artist, String coverUrl, String streamUrl, String pageUrl, String insertTime, long fileSize, long updatedAt) {
        this.id = id;
        this.duration = duration;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.coverUrl = coverUrl;
        this.streamUrl = streamUrl;
        this.pageUrl = pageUrl;
        this.insertTime = insertTime;
        this.fileSize = fileSize;
        this.updatedAt = updatedAt;
    }

    public RemoteMusicInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getInsertTime() {
        return insertTime;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public String getFilePath() {
        return pageUrl;
    }

    /**
     * Album and artist are held in the fields but not exposed through these PlayableMusic
     * accessors, which return null for remote tracks.
     */
    @Override
    public String getAlbumName() {
        return null;
    }

    @Override
    public String getArtistName() {
        return null;
    }

    @Override
    public String getAlbumArtUri() {
        return coverUrl;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public void fetchInfo(final MusicInfoCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException();
        SoundCloudTrackLoader.resolveStreamUrl(pageUrl, new SoundCloudTrackLoader.StreamUrlCallback() {
            @Override
            public void onResolved(String pageUrl, String streamUrl) {
                // A result for a different page URL is ignored, and the callback is then never
                // invoked for this request.
                if (pageUrl.equals(RemoteMusicInfo.this.pageUrl))
                    callback.onInfoLoaded(RemoteMusicInfo.this, stripClientId(streamUrl));
            }
        });
    }

    private static String stripClientId(String streamUrl) {
        // Null or empty input is returned unchanged. The fragment is not carried into the rebuilt
        // URL.
        if (!TextUtils.isEmpty(streamUrl)) {
            Uri uri = Uri.parse(streamUrl);
            String scheme = uri.getScheme();
            String authority = uri.getEncodedAuthority();
            String path = uri.getEncodedPath();
            // The query is rebuilt as "?" plus each kept parameter followed by "&", then the last
            // character is dropped. "?a=1&client_id=x&b=2" yields "?a=1&b=2", while a URL whose
            // only parameter is client_id, or that has no query, ends up with no "?" at all.
            String query = "?";
            // The query is split as sent, so encoded values and repeated keys stay as they were.
            if (uri.getEncodedQuery() != null)
                for (String param : uri.getEncodedQuery().split("&"))
                    query += param.startsWith("client_id=") ? "" : param + "&";
            // The encoded authority and path are reused so escapes are not applied twice; user
            // info and port stay inside the authority.
            streamUrl = String.format("%s://%s%s%s", scheme, authority, path, query.substring(0, query.length() - 1));
        }
        return streamUrl;
    }
}
