package com.pelnotra.music.free;

/**
 * Records whether playback is paused; PlayerService updates it on every play/pause toggle.
 */
public class AppUsageTracker {
    private static final AppUsageTracker instance = new AppUsageTracker();

    private volatile boolean paused;

    private AppUsageTracker() {
    }

    public static AppUsageTracker getInstance() {
        return instance;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
