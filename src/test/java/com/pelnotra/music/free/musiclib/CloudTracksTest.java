/*
 * Exercises the cloud track feed end to end: the loader's start-up fetch into MusicCloudCache, the
 * cloud tab's grid and list, and playback gated by network type. It also covers retries across
 * configured client ids, the eight-hour refresh schedule, cache trimming against recents, and
 * removing client_id from stream URLs. Every test that needs the app first calls device(...),
 * which puts the cache and the request log of device.api in a known state. close() waits for any
 * fetch still running before closing the device. The request log is read through trackRequests(),
 * which keeps only the track-list paths.
 */
package com.pelnotra.music.free.musiclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelnotra.music.free.AppPrefs;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.RemoteConfig;
import com.pelnotra.music.free.host.Device;
import com.pelnotra.music.free.mainui.MainActivity;
import com.pelnotra.music.free.mainui.NetworkDialog;
import com.pelnotra.music.free.soundcloud.SoundCloudTrackLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CloudTracksTest {
    /**
     * The track path a refresh uses once the cache holds entries: created_at[from] carries the
     * newest cached creation time, URL-encoded, and each test appends the client id.
     */
    private static final String FROM_NEWEST = "/tracks?created_at[from]=2024/05/09%2017:40:52%20+0000&client_id=";
    private Device device;

    /**
     * A device whose start-up fetch (App's schedule) has filled the emptied cache, with the API's
     * log cleared; emptyCache empties it again.
     */
    private Device device(boolean emptyCache) throws Exception {
        // Emptied before the Device exists, so the start-up fetch writes into an empty table and
        // the counts below come from the feed alone.
        cloudDao().deleteAll();
        device = new Device(null);
        until(() -> !SoundCloudTrackLoader.isLoading());
        if (emptyCache) cloudDao().deleteAll();
        // Cleared last, so assertions on trackRequests() see only what the test itself triggers.
        device.api.requests.clear();
        return device;
    }

    @After
    public void close() {
        if (device == null) return;
        until(() -> !SoundCloudTrackLoader.isLoading());
        device.close();
    }

    private void until(BooleanSupplier done) {
        // Polls at most 200 rounds of 20 ms on both waits, then asserts, so a condition that never
        // holds fails the test instead of hanging it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            device.realWait(20);
            device.waitMs(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void hours(long h) {
        // Advancing the main looper by whole hours runs delayed posts such as the scheduled
        // refresh; settle() then lets their effects finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(h));
        device.settle();
    }

    private static MediaCloudInfoDao cloudDao() {
        return MusicLibHelper.getInstance(com.pelnotra.music.free.App.getInstance()).getSession().getCloudDao();
    }

    private void playing(String title, String id) {
        PlayerClient player = PlayerClient.getInstance();
        until(() -> player.isPlaying() && title.equals(player.getCurrentMusic().getDisplayTitle()));
        // the 302's Location with client_id taken out and the stand-in's port kept
        assertEquals(DataSource.toDataSource(device.api.baseUrl() + "/audio/" + id + ".wav"),
                shadowOf(player.getMediaPlayer()).getDataSource());
    }

    @Test
    public void cloudTabShowsTheTracksPlaysOnWifiAsksOnMobileAndRefreshesWithTheNextClientId() throws Exception {
        device(false).start(MainActivity.class);
        AdapterView<?> grid = (AdapterView<?>) device.find("recent_grid");
        AdapterView<?> list = device.top().findViewById(android.R.id.list);
        // The feed fills six grid cells and four list rows.
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals(4, list.getAdapter().getCount());
        List<String> texts = device.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Rain Check", "Odile Penhallow Trio", "Paper Kites (Acoustic)")));
        assertFalse(texts.toString().contains("http"));
        // each field is cached from its own key of the feed
        RemoteMusicInfo rain = MusicCloudCache.getRecentEntries(1).get(0);
        assertEquals("Rain Check", rain.getTitle());
        assertEquals(229610, rain.getDuration());
        assertEquals(9184400, rain.getFileSize());
        // The cached stream URL carries no client_id; the request made on playing adds the first
        // configured id.
        assertEquals(device.api.baseUrl() + "/stream/731904302", rain.getStreamUrl());
        assertEquals(device.api.baseUrl() + "/art/731904302.png", rain.getAlbumArtUri());

        device.tapText("Rain Check");
        playing("Rain Check", "731904302");
        assertTrue(device.api.requests.contains("/stream/731904302?client_id=standin-client-1"));

        // On mobile data a tap only opens the NetworkDialog; the old song keeps playing until
        // btn_continue is tapped.
        device.network("mobile");
        device.tapText("Paper Kites (Acoustic)");
        assertTrue(ShadowDialog.getLatestDialog() instanceof NetworkDialog);
        assertEquals("Rain Check", PlayerClient.getInstance().getCurrentMusic().getDisplayTitle());
        device.tap("btn_continue");
        playing("Paper Kites (Acoustic)", "731904088");

        // With no network the tap is refused with a toast and the current song does not change.
        device.network("none");
        device.tapText("Slow Tide");
        assertEquals(device.app.getString(R.string.network_invalidate_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("Paper Kites (Acoustic)", PlayerClient.getInstance().getCurrentMusic().getDisplayTitle());

        // 8 hours on, the refresh asks only for tracks since the newest cached one, passing a
        // refused first client id over; the cache keeps one row per track
        device.network("wifi");
        RemoteConfig.setClientIds(Arrays.asList("wrong-id", "standin-client-1"));
        device.api.requests.clear();
        hours(8);
        until(() -> !SoundCloudTrackLoader.isLoading());
        assertEquals(Arrays.asList(FROM_NEWEST + "wrong-id", FROM_NEWEST + "standin-client-1"), trackRequests());
        // Ten rows after the refresh, counted with a limit of 56 so the limit cannot hide any.
        assertEquals(10, MusicCloudCache.getRecentEntries(56).size());

        // a new row made while the screen is finishing is still a row
        device.top().finish();
        assertTrue(list.getAdapter().getView(0, null, list) != null && grid.getAdapter().getView(0, null, grid) != null);
    }

    @Test
    public void refusedClientIdsEndTheRetriesAndTheTabShowsFailedOrOfflineViews() throws Exception {
        device(true);
        RemoteConfig.setClientIds(Arrays.asList("wrong-1", "wrong-2"));
        hours(8);
        until(() -> !SoundCloudTrackLoader.isLoading());
        // The cache is empty, so neither request carries created_at[from]. Both ids are refused,
        // the retries end after the second, and the index is left on it (1).
        assertEquals(Arrays.asList("/tracks?client_id=wrong-1", "/tracks?client_id=wrong-2"), trackRequests());
        assertEquals(1, RemoteConfig.getClientIdIndex());

        device.start(MainActivity.class);
        TextView failed = (TextView) device.find("tv_load_failed");
        // A fresh MainActivity shows the failure text; with the network off, a second start shows
        // the offline variant.
        assertEquals(device.app.getString(R.string.failed_to_load), failed.getText().toString());
        device.network("none");
        device.start(MainActivity.class);
        failed = (TextView) device.find("tv_load_failed");
        assertEquals(device.app.getString(R.string.failed_to_load_no_network), failed.getText().toString());
    }

    @Test
    public void refreshComesEightHoursAfterTheLastFetchOrAtOnceAfterAFutureOne() throws Exception {
        device(false);
        // Moving the last fetch 3 h back leaves 8 - 3 = 5 h to wait: at 4 h 59 min nothing is
        // requested, and one more minute brings exactly one request.
        AppPrefs.setLastFetchTime(AppPrefs.getLastFetchTime() - Duration.ofHours(3).toMillis());
        SoundCloudTrackLoader.scheduleNextRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5).minusMinutes(1));
        assertFalse(SoundCloudTrackLoader.isLoading());
        assertTrue(trackRequests().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        until(() -> trackRequests().size() == 1 && !SoundCloudTrackLoader.isLoading());

        // A last fetch 1 h in the future is not waited for: the next idle of the main looper
        // already brings the second request.
        AppPrefs.setLastFetchTime(AppPrefs.getLastFetchTime() + Duration.ofHours(1).toMillis());
        SoundCloudTrackLoader.scheduleNextRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        until(() -> trackRequests().size() == 2 && !SoundCloudTrackLoader.isLoading());
    }

    private static List<RemoteMusicInfo> tracks(String name, int count, int day) {
        List<RemoteMusicInfo> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            RemoteMusicInfo info = new RemoteMusicInfo();
            info.pageUrl = name + i;
            // Index i becomes the minute on the given day, so within a batch a higher index is
            // newer, and a later day beats any earlier batch.
            info.insertTime = String.format("2024/06/%02d 10:%02d:00 +0000", day, i);
            list.add(info);
        }
        return list;
    }

    private static List<String> cachedPages() {
        List<String> pages = new ArrayList<>();
        // Up to the 100 newest entries as page URLs, newest first.
        for (RemoteMusicInfo info : MusicCloudCache.getRecentEntries(100)) pages.add(info.getPageUrl());
        return pages;
    }

    @Test
    public void saveAndTrimKeepsTheNewestAndWhatRecentsReference() throws Exception {
        device(true);
        MusicCloudCache.saveAndTrim(tracks("a", 50, 1), 50);
        MusicLibHelper.getInstance(device.app).getSession().getRecentsDao().insert(new MusicFileRef(null, "a10", 1L));
        // a batch of 50 drops the cached entries first, except those recents still point at
        MusicCloudCache.saveAndTrim(tracks("b", 50, 2), 50);
        List<String> pages = cachedPages();
        // 51 rows: the 50 b entries plus a10, which is the oldest and so comes last.
        assertEquals(51, pages.size());
        assertEquals("a10", pages.get(50));
        // a smaller batch is added, then only the newest 50 are kept
        MusicCloudCache.saveAndTrim(tracks("c", 2, 3), 50);
        pages = cachedPages();
        assertEquals(50, pages.size());
        // The newest 50 of 52: c1, c0, then b49 down to b2, so b1, b0 and a10 fall out.
        assertEquals(Arrays.asList("c1", "c0", "b49"), pages.subList(0, 3));
        assertEquals("b2", pages.get(49));
    }

    @Test
    public void stripClientIdKeepsTheOtherParametersAndThePort() throws Exception {
        // stripClientId is private and static, so it is reached by reflection and invoked with a
        // null target.
        Method strip = RemoteMusicInfo.class.getDeclaredMethod("stripClientId", String.class);
        strip.setAccessible(true);
        // client_id is removed from the front of the query, keeping the other parameters and the
        // port; when it is the only parameter, the whole query goes, ? included.
        assertEquals("http://127.0.0.1:8080/a.wav?sig=x1&e=9",
                strip.invoke(null, "http://127.0.0.1:8080/a.wav?client_id=c&sig=x1&e=9"));
        assertEquals("https://cdn.example/a.mp3", strip.invoke(null, "https://cdn.example/a.mp3?client_id=c"));
    }

    /** The track list requests (art requests from image loading come in between at any time). */
    private List<String> trackRequests() {
        // Copied under the list's lock, as image loading can add art requests while the test
        // reads.
        synchronized (device.api.requests) {
            List<String> out = new ArrayList<>();
            for (String uri : device.api.requests) if (uri.startsWith("/tracks")) out.add(uri);
            return out;
        }
    }
}
