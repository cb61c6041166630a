package com.pelnotra.music.free.musiclib;

import android.text.TextUtils;

/**
 * File reference with boxed fields, so id and size may be null.
 */
public class MusicFileRef {
    private Long id;
    private String path;
    private Long size;
    public MusicFileRef() {
    }

    public MusicFileRef(Long id, String path, Long size) {
        this.id = id;
        this.path = path;
        this.size = size;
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

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * Null or empty paths count as absolute. "Music/a.mp3" gives true and "/sdcard/a.mp3" gives
     * false.
     */
    public boolean isRelativePath() {
        return !TextUtils.isEmpty(path) && !path.startsWith("/");
    }
}
