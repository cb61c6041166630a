/*
 * Drives the main screen and the artist, album and edit screens through a Device over six WAV
 * files written into a temporary folder. The tests check what the library lists, plays, deletes
 * and records as recent. start() writes the files with modification times one minute apart,
 * launches MainActivity and gives the scan time to fill the lists before any tab is tapped. The
 * helpers turn each tap into a tap plus a wait. They read back the screen texts, the
 * PlayerClient's current title and the recents records as file names, which the assertions compare
 * in order.
 */
package com.pelnotra.music.free.mainui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.host.Device;
import com.pelnotra.music.free.host.WavWriter;
import com.pelnotra.music.free.musiclib.MusicFileRef;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayableMusic;
import com.pelnotra.music.free.musiclib.PlayerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library screens from the app's start, on WAV files written for each test (oldest first). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LibraryScreensTest {
    /**
     * Each entry is file|seconds|title|artist|album, and an empty tag field is written as no tag.
     * The lists asserted below never show Short One, so the 169 s file is expected to stay out of
     * the library while the 175 s and longer ones are kept.
     */
    private static final String[] SONGS = {
            "a.wav|180|Morning Light|Ana Ray|First Album", "b.wav|200|Night Drive|Ana Ray|First Album",
            "c.wav|190|Rain Song|Ana Ray|Second Album", "d.wav|210|Blue Hour|Ben Stone|Harbor",
            "untagged.wav|175|||", "short.wav|169|Short One|Ben Stone|Harbor"};
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Device device;

    @Before
    public void start() throws Exception {
        for (int i = 0; i < SONGS.length; i++) {
            // The limit -1 keeps trailing empty fields, so untagged.wav|175||| still yields five
            // parts; without it split drops them and s[2] would be out of bounds.
            String[] s = SONGS[i].split("\\|", -1);
            File f = WavWriter.write(new File(tmp.getRoot(), s[0]), Integer.parseInt(s[1]),
                    s[2].isEmpty() ? null : s[2], s[3].isEmpty() ? null : s[3], s[4].isEmpty() ? null : s[4]);
            // Array order becomes age: a.wav gets the base time and each later entry 60 s more. So
            // untagged.wav (index 4) is newer than d.wav (index 3), which is why the local list
            // reads untagged, Blue Hour, Rain Song, Night Drive, Morning Light.
            assertTrue(f.setLastModified(1_600_000_000_000L + i * 60_000L));
        }
        device = new Device(tmp.getRoot());
        device.start(MainActivity.class);
        device.realWait(2500); // the scan thread, and the player listener's bind retry
    }

    @After
    public void close() {
        device.close();
    }

    private void tab(String title) {
        device.tapText(title);
        device.waitMs(600);
    }

    private void play(String title) {
        device.tapText(title);
        device.waitMs(300);
        device.realWait(200);
    }

    /**
     * Deletes through a row's own menu. From the local, artist and album lists the file goes even
     * with box false. From the recents list, false only drops the record and true also deletes the
     * file. In the local list a song that is playing is left in place.
     */
    private void menuDelete(String title, boolean box) {
        device.tapIn("edit_btn", title);
        device.tap("del_layout");
        if (box) device.tap("checkbox");
        device.tap("btn_continue");
        device.realWait(500);
        device.waitMs(100);
    }

    private File file(String name) {
        return new File(tmp.getRoot(), name);
    }

    private String current() {
        PlayableMusic m = PlayerClient.getInstance().getCurrentMusic();
        return m == null ? null : m.getDisplayTitle();
    }

    /** The texts from the first of them on, in screen order. */
    private List<String> texts(String from) {
        List<String> t = device.texts();
        // indexOf gives -1 for a text not on screen and subList then throws, so a missing text
        // fails the test here rather than in the comparison.
        return t.subList(t.indexOf(from), t.size());
    }

    private List<String> recents() {
        List<String> out = new ArrayList<>();
        // Record paths reduced to file names, in the order getRecentRecords returns them.
        for (MusicFileRef r : MusicLibManager.getInstance().getRecentRecords()) out.add(new File(r.getPath()).getName());
        return out;
    }

    @Test
    public void scanStoresLongMusicWithFallbacksAndListenersShowIt() {
        List<String> titles = new ArrayList<>();
        // Five songs, newest file first; untagged falls back to its file name without .wav and an
        // empty artist, and short.wav is absent.
        for (PlayableMusic m : MusicLibManager.getInstance().getLocalMusic()) titles.add(m.getDisplayTitle() + "/" + m.getArtistName());
        assertEquals(Arrays.asList("untagged/", "Blue Hour/Ben Stone", "Rain Song/Ana Ray", "Night Drive/Ana Ray",
                "Morning Light/Ana Ray"), titles);
        tab("ARTIST"); // filled through onLocalChanged
        // Rows are name, album count and song count; the empty artist comes first under the
        // Unknown artist label.
        assertEquals(Arrays.asList("Unknown artist", "1Album", "1 songs", "Ana Ray", "2Album", "3 songs", "Ben Stone",
                "1Album", "1 songs"), texts("Unknown artist").subList(0, 9));
    }

    @Test
    public void localTabPlaysDeletesDropsMissingFilesRandomPlaysAndEdits() {
        tab("LOCAL");
        assertEquals(Arrays.asList("untagged", "Blue Hour", "Ben Stone", "Rain Song"), texts("untagged").subList(0, 4));
        play("Rain Song");
        play("Blue Hour");
        assertEquals("Blue Hour", current());
        menuDelete("Blue Hour", false); // playing: left as it is
        assertTrue(file("d.wav").exists());
        menuDelete("Rain Song", false);
        assertFalse(file("c.wav").exists());
        assertFalse(device.texts().contains("Rain Song"));
        // c.wav was played before it was deleted, so deleting the file also removed its recents
        // record, leaving only the playing d.wav.
        assertEquals(Arrays.asList("d.wav"), recents());

        // Removing a.wav behind the library's back: tapping its row then shows the no_music_file
        // toast and drops the row.
        assertTrue(file("a.wav").delete());
        device.tapText("Morning Light");
        device.realWait(500);
        assertEquals(device.app.getString(R.string.no_music_file), ShadowToast.getTextOfLatestToast());
        assertFalse(device.texts().contains("Morning Light"));

        device.tap("view_random_play");
        device.waitMs(300);
        // The enum name without its PLAY_TYPE_ prefix, so random play has set PLAY_TYPE_RANDOM.
        assertEquals("RANDOM", PlayerClient.getInstance().getPlayType().name().replace("PLAY_TYPE_", ""));
        device.tap("edit_btn");
        assertEquals(MusicEditActivity.fromAll, device.top().getIntent().getIntExtra(MusicEditActivity.extraFrom, 0));
    }

    @Test
    public void recentsListPlayedSongsRemoveThemAndDeleteFilesWithTheBox() {
        tab("LOCAL");
        play("Morning Light");
        play("Blue Hour");
        play("Night Drive");
        tab("RECENTS");
        assertEquals(Arrays.asList("Night Drive", "Ana Ray", "Blue Hour", "Ben Stone", "Morning Light"),
                texts("Night Drive").subList(0, 5));
        play("Blue Hour");
        assertEquals("Blue Hour", current());
        // From recents without the box only the record goes: b.wav stays, yet recents() below no
        // longer lists it.
        menuDelete("Night Drive", false);
        assertTrue(file("b.wav").exists());
        menuDelete("Morning Light", true);
        assertFalse(file("a.wav").exists());
        assertEquals(Arrays.asList("d.wav"), recents());
        assertFalse(device.texts().contains("Morning Light"));
        device.tap("edit_btn");
        assertEquals(MusicEditActivity.fromRecents, device.top().getIntent().getIntExtra(MusicEditActivity.extraFrom, 0));
    }

    @Test
    public void artistScreenListsSongsWithAlbumAndSizeAndDeletes() {
        tab("ARTIST");
        device.tapText("Ana Ray");
        assertTrue(device.top() instanceof MusicArtistActivity);
        // Ana Ray's songs newest first, each with its album and file size; the 190 s c.wav shows
        // 1.4M and the 200 s b.wav 1.5M.
        assertEquals(Arrays.asList("Rain Song", "Second Album   1.4M", "Night Drive", "First Album   1.5M"),
                texts("Rain Song").subList(0, 4));
        play("Night Drive");
        assertEquals("Night Drive", current());
        menuDelete("Rain Song", false);
        assertFalse(file("c.wav").exists());
        assertFalse(device.texts().contains("Rain Song"));
        tab("ALBUM");
        // Second Album lost its only song, so from First Album to the end of the screen nothing
        // else follows.
        assertEquals(Arrays.asList("First Album", "Ana Ray...", "2 songs"), texts("First Album"));
    }

    @Test
    public void albumScreenListsItsSongsPlaysAndDeletes() {
        tab("ALBUM");
        assertEquals(Arrays.asList("First Album", "Ana Ray...", "2 songs", "Harbor", "Ben Stone...", "1 songs"),
                texts("First Album").subList(0, 6));
        device.tapText("First Album");
        assertEquals(Arrays.asList("Night Drive", "First Album   1.5M", "Morning Light", "First Album   1.4M"),
                texts("Night Drive"));
        menuDelete("Night Drive", false); // before anything has played
        assertFalse(file("b.wav").exists());
        assertEquals(Arrays.asList("Morning Light", "First Album   1.4M"), texts("Morning Light"));
        play("Morning Light");
        assertEquals("Morning Light", current());
    }

    @Test
    public void batchEditSelectsAllLeavesThePlayingSongAndDeletes() {
        tab("LOCAL");
        play("Blue Hour");
        device.tap("edit_btn");
        String[] rows = {"untagged", "Blue Hour", "Rain Song", "Night Drive", "Morning Light"};
        for (String row : rows) device.tapText(row);
        // The text after Close is the select-all toggle: all five rows checked make it read
        // Deselect all, and unchecking one turns it back.
        assertEquals("Deselect all", texts("Close").get(1));
        device.tapText("Rain Song");
        assertEquals("Select all", texts("Close").get(1));
        device.tap("select_all_btn");
        assertEquals("Deselect all", texts("Close").get(1));
        device.tap("del_click_area");
        // Five rows are selected but the prompt counts 4, as the playing Blue Hour is left out of
        // the deletion.
        assertTrue(device.texts().toString(), device.texts().contains("Delete 4 song(s) from this device?"));
        device.tap("btn_continue");
        device.realWait(500);
        // Only the playing song remains in the edit list, followed by the Delete label.
        assertEquals(Arrays.asList("Blue Hour", "Ben Stone", "Delete"), texts("Blue Hour"));
        assertTrue(file("d.wav").exists() && !file("c.wav").exists() && !file("untagged.wav").exists());
        device.tap("close_btn");
        assertTrue(device.top() instanceof MainActivity);
    }
}
