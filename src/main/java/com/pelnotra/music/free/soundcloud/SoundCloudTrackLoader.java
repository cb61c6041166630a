/*
 * Refreshes a local cache of remote tracks on an eight-hour cycle and resolves stream addresses to
 * their redirect targets. scheduleNextRefresh posts refreshTask to the main thread after whatever
 * time remains in the window. The task starts a thread that runs fetchTracks and then reposts
 * itself eight hours ahead. Listeners receive start and finish through main-thread posts, and the
 * loading flag stops a refresh from starting while one is running. Fetches and stream resolution
 * share one ClientIdPool, which moves to the next client id after a 401.
 */
package com.pelnotra.music.free.soundcloud;

import android.text.TextUtils;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.AppPrefs;
import com.pelnotra.music.free.RemoteConfig;
import com.pelnotra.music.free.StatReporter;
import com.pelnotra.music.free.musiclib.MusicCloudCache;
import com.pelnotra.music.free.musiclib.RemoteMusicInfo;
import com.pelnotra.music.free.utils.HttpUtils;
import com.pelnotra.music.free.utils.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudTrackLoader {
    public interface TracksListener {
        void onLoadFinished(boolean success);

        void onLoadStarted();
    }

    /**
     * result is the redirect target for input, or null when none was obtained.
     */
    public interface StreamUrlCallback {
        void onResolved(String input, String result);
    }

    /**
     * Holds the active client id; its index is read from and written back to RemoteConfig.
     */
    private static class ClientIdPool {
        private String clientId;


        ClientIdPool() {
            List<String> ids = RemoteConfig.getClientIds();
            int n = RemoteConfig.getClientIdIndex();
            // An out-of-range index, such as 3 with only 2 ids, is reset to 0 both here and in
            // RemoteConfig.
            if (n >= ids.size()) {
                n = 0;
                RemoteConfig.setClientIdIndex(0);
            }
            clientId = ids.get(n);
        }

        String getClientId() {
            return clientId;
        }

        void reset() {
            RemoteConfig.setClientIdIndex(0);
            clientId = RemoteConfig.getClientIds().get(0);
        }

        /**
         * Returns false only when the index is already at the last id, which ends a chain of 401
         * retries. With 3 ids: 0 moves to 1, 1 moves to 2, and 2 returns false. A stale index of 5
         * wraps to 0 and returns true.
         */
        boolean advance() {
            List<String> ids = RemoteConfig.getClientIds();
            int n = RemoteConfig.getClientIdIndex();
            int last = ids.size() - 1;
            if (n < last) {
                clientId = ids.get(n + 1);
                RemoteConfig.setClientIdIndex(n + 1);
            } else if ( n == last){
                return false;
            } else if ( n > last){
                RemoteConfig.setClientIdIndex(0);
                clientId = ids.get(0);
            }
            return true;
        }
    }

    private static final int ONE_HOUR = 60 * 60 * 1000;
    private static final int SOUND_CLOUD_CACHE_CAPACITY = 50;

    private static final ClientIdPool clientIds;
    private static final ThreadPoolExecutor executor;
    private static final List<TracksListener> listeners;
    /**
     * Set in notifyLoadStarted and cleared in notifyLoadFinished; refreshIfNeeded checks it to
     * skip overlapping fetches.
     */
    private static boolean loading;

    static {
        clientIds = new ClientIdPool();
        // Runs resolveStreamUrl tasks. The queue is unbounded, so extra tasks wait behind the
        // three core threads.
        executor = new ThreadPoolExecutor(3,10,30, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
        listeners = new LinkedList<TracksListener>();
    }

    public static boolean isLoading() {
        return loading;
    }

    public static void addListener(TracksListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public static void removeListener(TracksListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (listeners.contains(listener)) {
                    listeners.remove(listener);
                }
            }
        }
    }

    public static void scheduleNextRefresh() {
        long last = AppPrefs.getLastFetchTime();
        long now = System.currentTimeMillis();
        long diff = now - last;
        // Example: if the last fetch was 3 hours ago, the refresh is posted 5 hours out. A fetch
        // more than 8 hours ago, or a stored time later than now, refreshes at once.
        if (diff < 0 || diff > 8 * ONE_HOUR) {
            postRefresh(0);
        } else {
            postRefresh(8 * ONE_HOUR - diff);
        }
    }

    private static Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshIfNeeded();

        }
    };

    private static void postRefresh(long delay) {
        // Removing the task first keeps at most one refresh pending, so repeated scheduling
        // replaces it rather than stacking it.
        App.removeFromMainThread(refreshTask);
        App.postDelayedOnMainThread(refreshTask, delay);
    }

    private static void refreshIfNeeded() {
        if (!RemoteConfig.isScEnabled()) {
            return;
        }
        if (loading) {
            return;
        }
        notifyLoadStarted();
        // The network fetch runs off the main thread, and the next refresh is posted eight hours
        // out once fetchTracks returns.
        Thread refreshThread = new Thread() {
            public void run() {
                fetchTracks();
                postRefresh(8 * ONE_HOUR);
            }
        };
        refreshThread.start();
    }

    private static void notifyLoadFinished(final boolean success) {
        loading = false;
        synchronized (listeners) {
            for (final TracksListener listener : listeners) {
                // Each callback is posted to the main thread even though this runs on the fetch
                // thread.
                App.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadFinished(success);
                    }
                });
            }
        }
    }

    private static void notifyLoadStarted() {
        loading = true;
        synchronized (listeners) {
            for (final TracksListener listener : listeners) {
                App.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadStarted();
                    }
                });
            }
        }
    }

    private static void fetchTracks() {
        String lastUploadTime = MusicCloudCache.getLatestInsertTime();
        String url;
        // When the cache has a newest insert time, only tracks created from then on are requested,
        // with spaces encoded as %20.
        if (!TextUtils.isEmpty(lastUploadTime)) {
            url = RemoteConfig.getApiHost() + "/tracks?created_at[from]=" + lastUploadTime.replace(" ", "%20") + "&client_id=" + clientIds.getClientId();
        } else {
            url = RemoteConfig.getApiHost() + "/tracks?client_id=" + clientIds.getClientId();
        }
        HttpUtils.HttpResponse response = HttpUtils.fetch(url);
        if (response == null) {
            // A null response counts as a failure, tagged by whether a network connection is
            // reported.
            StatReporter.reportNumberEvent("sclec", NetworkUtils.isConnected(App.getInstance()) ? "leffwn" : "leffwon", 1);
            notifyLoadFinished(false);
            return;
        }
        if (response.statusCode != HttpURLConnection.HTTP_OK) {
            // 401 时换下一个 client id 重试
            if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && clientIds.advance()) {
                fetchTracks();
            } else {
                // Other non-200 codes, or a 401 with no id left, report the status code and finish
                // with failure.
                StatReporter.reportNumberEvent("sclec", "ffc" + response.statusCode, 1);
                notifyLoadFinished(false);
            }
            return;
        }
        // Stored before parsing, so a body that fails to parse still counts as a fetch for
        // scheduleNextRefresh.
        AppPrefs.setLastFetchTime(System.currentTimeMillis());
        try {
            JSONArray jsonArray = new JSONArray(response.body);
            int length = jsonArray.length();
            List<RemoteMusicInfo> tracks = new ArrayList<>();
            // At most 50 entries are read, and an entry missing a required field is dropped
            // without failing the batch.
            for (int i = 0; i < length && i < SOUND_CLOUD_CACHE_CAPACITY; i++) {
                try {
                    tracks.add(parseTrack(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                }
            }
            MusicCloudCache.saveAndTrim(tracks, SOUND_CLOUD_CACHE_CAPACITY);
            notifyLoadFinished(true);
        } catch (Exception e) {
            notifyLoadFinished(false);
        }
        StatReporter.reportNumberEvent("sclec", "0",1);
    }

    public static void resetClientId() {
        clientIds.reset();
    }

    /**
     * getString and getLong throw when a key is missing, and fetchTracks then drops that track.
     * Fields come from the track object and its nested user object.
     */
    private static RemoteMusicInfo parseTrack(JSONObject obj) throws JSONException {
        RemoteMusicInfo info = new RemoteMusicInfo();
        info.title = obj.getString("title");
        JSONObject user = obj.getJSONObject("user");
        info.artist = user.getString("username");
        info.coverUrl = obj.getString("artwork_url");
        info.duration = obj.getLong("duration");
        info.album = obj.getString("title");
        info.streamUrl = obj.getString("stream_url");
        info.insertTime = obj.getString("created_at");
        info.pageUrl = obj.getString("stream_url");
        info.fileSize = obj.getLong("original_content_size");
        info.updatedAt = obj.getLong("original_content_size");
        return info;
    }

    /**
     * 获取真实的下载地址
     *
     * @param callback 结果回调，在后台线程调用
     */
    public static void resolveStreamUrl(final String input, final StreamUrlCallback callback) {
        // A null callback or an empty input is rejected on the caller's thread before any work is
        // queued.
        if (callback == null || TextUtils.isEmpty(input)) {
            throw new IllegalArgumentException();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The client id is added as the query string, so input must carry no query of its
                // own.
                String url = input + "?client_id=" + clientIds.getClientId();
                String result = null;
                String status = null;
                HttpURLConnection connection = null;
                try {
                    connection = HttpUtils.openConnection(url, false);
                    // Redirects are not followed, so the Location header of a 302 can be read as
                    // the result.
                    connection.setInstanceFollowRedirects(false);
                    connection.connect();
                    int code = connection.getResponseCode();
                    // Only a 302 yields a result. Any other code is recorded as ffc plus the code,
                    // for example ffc404, and an IOException as ffexcep.
                    if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                        result = connection.getHeaderField("Location");
                    } else {
                        status = "ffc" + code;
                    }
                } catch (IOException e) {
                    status = "ffexcep";
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // The status ends as 0 when a Location was read, and as ffunknown when neither a
                // result nor an error was recorded, for example a 302 without a Location header.
                if (TextUtils.isEmpty(result)) {
                    if (TextUtils.isEmpty(status)) {
                        status = "ffunknown";
                    }
                } else {
                    status = "0";
                }
                if (NetworkUtils.isConnected(App.getInstance())) {
                    StatReporter.reportNumberEvent("scpec",status, 1);
                }
                // Runs on the executor thread and passes null as the result on any failure.
                callback.onResolved(input, result);
            }
        });
    }
}
