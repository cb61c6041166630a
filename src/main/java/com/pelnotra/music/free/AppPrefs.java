package com.pelnotra.music.free;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own stored values, kept in SharedPreferences.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_STAG = "stag";
    private static final String KEY_LAST_FETCH_TIME = "last_fetch_time";

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The channel tag, or null when none has been stored.
     */
    public static String getStag() {
        return prefs().getString(KEY_STAG, null);
    }

    public static void setStag(String stag) {
        prefs().edit().putString(KEY_STAG, stag).apply();
    }

    /**
     * Time of the last successful cloud fetch in milliseconds since the epoch, 0 when never.
     */
    public static long getLastFetchTime() {
        return prefs().getLong(KEY_LAST_FETCH_TIME, 0);
    }

    public static void setLastFetchTime(long time) {
        prefs().edit().putLong(KEY_LAST_FETCH_TIME, time).apply();
    }
}
