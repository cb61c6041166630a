package com.pelnotra.music.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelnotra.music.free.soundcloud.SoundCloudTrackLoader;

import java.util.Arrays;
import java.util.List;

/**
 * Plain local settings standing in for the remote config service: each value has a built-in
 * default and can be overridden through the setters (by a host program or a test, for example to
 * point the API at a local server). Values are kept in SharedPreferences.
 */
public class RemoteConfig {
    private static final String PREFS_NAME = "remote_config";
    private static final String KEY_SC_ENABLED = "sc_enabled";
    private static final String KEY_CLIENT_IDS = "client_ids";
    private static final String KEY_CLIENT_ID_INDEX = "client_id_index";
    private static final String KEY_API_HOST = "api_host";

    /**
     * Stand-in ids; the real list would come from the remote service.
     */
    private static final String DEFAULT_CLIENT_IDS = "default-client-id-1,default-client-id-2";
    /**
     * Scheme and host (and port, if any) that track requests go to, without a trailing slash.
     */
    private static final String DEFAULT_API_HOST = "https://api.soundcloud.com";

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Whether the cloud tab is shown and cloud tracks are fetched. Defaults to true.
     */
    public static boolean isScEnabled() {
        return prefs().getBoolean(KEY_SC_ENABLED, true);
    }

    /**
     * Client ids tried in order when a request is refused with 401.
     */
    public static List<String> getClientIds() {
        return Arrays.asList(prefs().getString(KEY_CLIENT_IDS, DEFAULT_CLIENT_IDS).split(","));
    }

    /**
     * Stores the ids (none may contain a comma) and restarts the rotation from the first one.
     */
    public static void setClientIds(List<String> clientIds) {
        prefs().edit().putString(KEY_CLIENT_IDS, TextUtils.join(",", clientIds)).apply();
        SoundCloudTrackLoader.resetClientId();
    }

    public static int getClientIdIndex() {
        return prefs().getInt(KEY_CLIENT_ID_INDEX, 0);
    }

    public static void setClientIdIndex(int index) {
        prefs().edit().putInt(KEY_CLIENT_ID_INDEX, index).apply();
    }

    /**
     * For example "https://api.example.com" or "http://127.0.0.1:8080".
     */
    public static String getApiHost() {
        return prefs().getString(KEY_API_HOST, DEFAULT_API_HOST);
    }

    public static void setApiHost(String apiHost) {
        prefs().edit().putString(KEY_API_HOST, apiHost).apply();
    }
}
