/*
 * Plain holder for a music file's id, path and play time, with a check for whether the stored path
 * is relative.
 */
package com.pelnotra.music.free.musiclib;

import android.text.TextUtils;

/**
 * File reference with boxed fields, so id and play time may be null.
 */
public class MusicFileRef {
    private Long id;
    private String path;
    private Long playTime;
    public MusicFileRef() {
    }

    public MusicFileRef(Long id, String path, Long playTime) {
        this.id = id;
        this.path = path;
        this.playTime = playTime;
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

    public Long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(Long playTime) {
        this.playTime = playTime;
    }

    /**
     * True only for a non-empty path that does not start with "/": "music/a.mp3" gives true,
     * "/sdcard/a.mp3" gives false, and a null or empty path gives false.
     */
    public boolean isRelativePath() {
        return !TextUtils.isEmpty(path) && !path.startsWith("/");
    }
}
