package com.pelnotra.music.free.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.host.Device;
import com.pelnotra.music.free.host.WavWriter;
import com.pelnotra.music.free.mainui.MainActivity;
import com.pelnotra.music.free.mainui.MusicAlbumActivity;
import com.pelnotra.music.free.mainui.MusicArtistActivity;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayerClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Device device;
    private File music;

    private void startWithSongs() throws Exception {
        music = tmp.newFolder("music");
        WavWriter.write(new File(music, "a.wav"), 180, "Morning Light", "Ana Ray", "First Album");
        WavWriter.write(new File(music, "b.wav"), 200, "Night Drive", "Ana Ray", "First Album");
        WavWriter.write(new File(music, "c.wav"), 190, "Say \"Night\" Now", "Bo Lee", "Night Tales");
        WavWriter.write(new File(music, "d.wav"), 185, "River", "Night Owls", "Second Album");
        device = new Device(music);
        device.start(MainActivity.class);
        for (int i = 0; i < 100 && MusicLibManager.getInstance().getLocalMusic().size() < 4; i++) device.realWait(50);
        device.tap("bt_search");
    }

    /** Types a keyword, lets the 200 ms debounce and the query run, and returns the screen's texts. */
    private List<String> search(String keyword) {
        device.type("search_view", keyword);
        device.waitMs(200);
        device.realWait(300);
        return device.texts();
    }

    @Test
    public void searchListsSongsThenArtistsThenAlbumsAndOpensEachRow() throws Exception {
        startWithSongs();
        assertTrue(device.top() instanceof SearchActivity);
        // the arrow (›) shows on artist and album rows only
        assertEquals(Arrays.asList("[SearchActivity]", "night", "Night Drive", "Say \"Night\" Now",
                "Night Owls", "›", "Night Tales", "›"), search("night"));
        device.tapText("Night Owls");
        assertTrue(device.top() instanceof MusicArtistActivity);
        assertTrue(device.texts().contains("River"));
        device.back();
        device.tapText("Night Tales");
        assertTrue(device.top() instanceof MusicAlbumActivity);
        assertTrue(device.texts().contains("Say \"Night\" Now"));
        device.back();
        device.tapText("Night Drive");
        device.waitMs(300);
        assertEquals("Night Drive", PlayerClient.getInstance().getCurrentMusic().getDisplayTitle());
        assertTrue(PlayerClient.getInstance().isPlaying());
        device.tap("bt_clear");
        assertEquals(Arrays.asList("[SearchActivity]"), search(""));
        device.back();
        assertTrue(device.top() instanceof MainActivity);
        device.close();
    }

    @Test
    public void quotedKeywordFindsItsSongAndAMissingFileIsDroppedWithAToast() throws Exception {
        startWithSongs();
        assertEquals(Arrays.asList("[SearchActivity]", "\"Night\"", "Say \"Night\" Now"), search("\"Night\""));
        search("rive");
        assertTrue(new File(music, "d.wav").delete());
        device.tapText("River");
        device.realWait(300);
        assertEquals(device.app.getString(R.string.no_music_file), ShadowToast.getTextOfLatestToast());
        assertEquals(3, MusicLibManager.getInstance().getLocalMusic().size());
        assertNull(PlayerClient.getInstance().getCurrentMusic());
        device.close();
    }

    @Test
    public void aBusyTaskRunsOnlyTheNewestPendingKeywordAndCancelStopsDelivery() throws Exception {
        startWithSongs();
        final List<String> delivered = new ArrayList<>();
        SearchTask task = new SearchTask(new SearchTask.ResultCallback() {
            @Override
            public void onResults(List<SearchResult> results) {
                delivered.add(results.isEmpty() ? "-" : results.get(0).title + "|" + results.get(0).type);
            }
        });
        task.search("morning");
        task.search("night");
        task.search("owls");
        for (int i = 0; i < 40 && delivered.size() < 2; i++) device.realWait(50);
        device.realWait(200);
        assertEquals(Arrays.asList("Morning Light|1", "Night Owls|2"), delivered);

        // cancelled before the query ends, and after its result was posted to the main thread
        task.search("river");
        task.cancel();
        device.realWait(300);
        SearchTask posted = new SearchTask(new SearchTask.ResultCallback() {
            @Override
            public void onResults(List<SearchResult> results) {
                delivered.add("posted");
            }
        });
        posted.search("river");
        Thread.sleep(300);
        posted.cancel();
        device.settle();
        assertEquals(2, delivered.size());
        device.close();
    }
}
