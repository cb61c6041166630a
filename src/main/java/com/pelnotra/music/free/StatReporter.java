package com.pelnotra.music.free;

import android.util.Log;

import com.pelnotra.music.free.utils.ChannelUtils;

import org.json.JSONObject;

/**
 * Plain stand-in for the analytics service: every report is written to the log under the tag
 * "StatReporter" and nothing is sent anywhere.
 */
public class StatReporter {
    private static final String TAG = "StatReporter";

    /**
     * Starts a session tagged with the install's channel (see ChannelUtils).
     */
    public static void startStats() {
        Log.i(TAG, "start channel=" + ChannelUtils.getChannel());
    }

    /**
     * Marks the user active at the given level; the description says what triggered it.
     */
    public static void reportActivityClass(int level, String description) {
        Log.i(TAG, "active level=" + level + " " + description);
    }

    public static void reportNumberEvent(String category, String key, int value) {
        Log.i(TAG, "event " + category + " " + key + "=" + value);
    }

    public static void reportEvent(String category, String key) {
        Log.i(TAG, "event " + category + " " + key);
    }

    public static void reportJsonEvent(String key, JSONObject data) {
        Log.i(TAG, "event " + key + " " + data);
    }
}
