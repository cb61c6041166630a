/*
 * Checks the library's rules below the screens. These cover what LocalMusicScanner keeps, how
 * artists, albums and recents are built from the tables, that closed screens unregister from
 * MusicLibManager, and how the edit screen counts unseen rows. setUp gives each test a fresh
 * Device over its own temporary folder, and tearDown closes it. Tests either write WAV files for
 * the scanner or insert rows straight through the session's DAOs. Loads that report through a
 * callback are read with await().
 */
package com.pelnotra.music.free.musiclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.host.Device;
import com.pelnotra.music.free.host.WavWriter;
import com.pelnotra.music.free.mainui.MainActivity;
import com.pelnotra.music.free.mainui.MusicAlbumActivity;
import com.pelnotra.music.free.mainui.MusicArtistActivity;
import com.pelnotra.music.free.mainui.MusicEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Device device;
    /**
     * The shared manager singleton, queried by every test.
     */
    private final MusicLibManager lib = MusicLibManager.getInstance();

    @Before
    public void setUp() throws Exception {
        device = new Device(tmp.getRoot());
    }

    @After
    public void tearDown() {
        device.close();
    }

    private static LocalMusicInfo song(String path, String album, String artist) {
        // The path doubles as the title; the numeric fields are all 1.
        return new LocalMusicInfo(null, path, path, album, artist, 1, 1, 1);
    }

    private static List<String> paths(List<? extends PlayableMusic> list) {
        List<String> out = new ArrayList<>();
        for (PlayableMusic m : list) out.add(m.getFilePath());
        return out;
    }

    private <T> T await(AtomicReference<T> result) {
        // Up to 100 waits of 50 ms; on timeout it returns null, which fails the caller when it
        // iterates or sizes the result.
        for (int i = 0; i < 100 && result.get() == null; i++) device.realWait(50);
        return result.get();
    }

    @Test
    public void scanKeepsLongPresentNewMusicWithFallbacksForUnknownTags() throws Exception {
        WavWriter.write(tmp.newFile("tagged.wav"), 200, "Tide", "Ben", "Harbor");
        WavWriter.write(tmp.newFile("song.live.wav"), 170, null, null, null);
        WavWriter.write(tmp.newFile("short.wav"), 169, "Short", "Ben", "Harbor");
        LocalMusicInfoDao dao = MusicLibHelper.getInstance(App.getInstance()).getSession().getLocalDao();

        shadowOf(App.getInstance()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without READ_EXTERNAL_STORAGE the scan reports false; once the permission is granted it
        // reports true.
        assertFalse(LocalMusicScanner.scan());
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(LocalMusicScanner.scan());
        // Two rows: the 169 s short.wav is dropped while the 170 s file is kept.
        assertEquals(2, dao.count());
        LocalMusicInfo live = lib.findLocalByPath(new File(tmp.getRoot(), "song.live.wav").getPath());
        // An untagged file takes its name without the last extension as title, and an empty
        // artist.
        assertEquals("song.live", live.getDisplayTitle());
        assertEquals("", live.getArtistName());
        LocalMusicInfo tagged = lib.findLocalByPath(new File(tmp.getRoot(), "tagged.wav").getPath());
        assertEquals("Tide|Ben|Harbor", tagged.getDisplayTitle() + "|" + tagged.getArtistName() + "|" + tagged.getAlbumName());
        // a second scan finds the paths stored already
        assertFalse(LocalMusicScanner.scan());
        assertEquals(2, dao.count());
    }

    @Test
    public void artistAndAlbumCountsComeFromTheLocalTable() {
        LocalMusicInfoDao dao = MusicLibHelper.getInstance(App.getInstance()).getSession().getLocalDao();
        dao.insert(song("/m/1", "A", "Ana"));
        dao.insert(song("/m/2", "A", "Ana"));
        dao.insert(song("/m/3", "B", "Ana"));
        dao.insert(song("/m/4", "H", "Ben"));
        dao.insert(song("/m/5", "U", ""));

        AtomicReference<List<Artist>> artists = new AtomicReference<>();
        lib.loadArtists(artists::set);
        StringBuilder rows = new StringBuilder();
        for (Artist a : await(artists)) rows.append(a.getName()).append(a.getAlbumCount()).append(a.getSongCount()).append(' ');
        // Rows read name, album count, song count. The empty artist sorts first with 1 album and 1
        // song, Ana has albums A and B with 3 songs, and Ben has 1 and 1.
        assertEquals("11 Ana23 Ben11 ", rows.toString());

        AtomicReference<List<LocalMusicInfo>> all = new AtomicReference<>(), ana = new AtomicReference<>();
        lib.loadAlbums(all::set, null);
        lib.loadAlbums(ana::set, "Ana");
        rows.setLength(0);
        for (LocalMusicInfo a : await(all)) rows.append(a.getAlbumName()).append(a.getId()).append(' ');
        // Each album row carries its song count in getId: A has 2 songs, the others 1; filtering
        // by Ana leaves A and B.
        assertEquals("A2 B1 H1 U1 ", rows.toString());
        assertEquals(2, await(ana).size());
    }

    @Test
    public void recentsComeNewestFirstResolvingAbsolutePathsLocallyAndOthersInTheCloud() {
        MusicLibSession session = MusicLibHelper.getInstance(App.getInstance()).getSession();
        session.getLocalDao().insert(song("/m/a.wav", "A", "Ana"));
        session.getLocalDao().insert(song("/m/b.wav", "A", "Ana"));
        RemoteMusicInfo cloud = new RemoteMusicInfo();
        cloud.pageUrl = "tracks/7";
        session.getCloudDao().insert(cloud);
        RecentsMusicInfoDao recents = session.getRecentsDao();
        recents.insert(new MusicFileRef(null, "/m/a.wav", 100L));
        recents.insert(new MusicFileRef(null, "tracks/7", 200L));
        recents.insert(new MusicFileRef(null, "/m/b.wav", 300L));
        recents.insert(new MusicFileRef(null, "/m/gone.wav", 400L));
        recents.insert(new MusicFileRef(null, "tracks/gone", 500L));
        // Newest play time first. Paths starting with / are looked up in the local table and the
        // others by cloud page URL, and the two records matching neither table are left out.
        assertEquals(Arrays.asList("/m/b.wav", "tracks/7", "/m/a.wav"), paths(lib.getRecentMusic()));

        // playing a again replaces its record and moves it to the top
        lib.updateRecent(new MusicFileRef(null, "/m/a.wav", 600L));
        // The update lands asynchronously, so this polls until the newest record carries 600 and
        // the count is still 5, since a's old record is replaced rather than kept beside the new
        // one.
        for (int i = 0; i < 100 && recents.queryBuilder().orderDesc(RecentsMusicInfoDao.Properties.Playtime)
                .limit(1).list().get(0).getPlayTime() != 600L || recents.count() != 5; i++) device.realWait(50);
        assertEquals(Arrays.asList("/m/a.wav", "/m/b.wav", "tracks/7"), paths(lib.getRecentMusic()));
    }

    private int listeners() throws Exception {
        // The private listeners list is read by reflection to count registrations.
        java.lang.reflect.Field f = MusicLibManager.class.getDeclaredField("listeners");
        f.setAccessible(true);
        return ((List<?>) f.get(MusicLibManager.getInstance())).size();
    }

    private void close(Activity activity) {
        activity.finish();
        // settle() lets the destroy callbacks run before the listeners are counted.
        device.settle();
    }

    @Test
    public void closedScreensLeaveNoLibraryListenersBehind() throws Exception {
        // Compared against this baseline rather than zero, so only what the screens added counts.
        int idle = listeners();
        Activity main = device.start(MainActivity.class);
        device.app.startActivity(new Intent(device.app, MusicArtistActivity.class)
                .putExtra(MusicArtistActivity.EXTRA_ARTIST_NAME, "Ben").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.settle();
        close(device.top());
        device.app.startActivity(new Intent(device.app, MusicAlbumActivity.class)
                .putExtra(MusicAlbumActivity.EXTRA_ALBUM_NAME, "Harbor").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.settle();
        close(device.top());
        close(main);
        assertEquals(idle, listeners());
    }

    @Test
    public void batchEditCountsRowsNotYetShownAsUnchecked() throws Exception {
        LocalMusicInfoDao dao = MusicLibHelper.getInstance(App.getInstance()).getSession().getLocalDao();
        // Twenty rows, so some are not yet shown when the edit screen opens.
        for (int i = 0; i < 20; i++) dao.insert(new LocalMusicInfo(null, "/m/" + i + ".wav", "Song " + i, "Album", "Ben", 1, i, i));
        device.start(MusicEditActivity.class);
        // Only the rows on screen are tapped; the toggle must still read Select all because the
        // rows not yet shown count as unchecked.
        for (String text : device.texts()) if (text.startsWith("Song ")) device.tapText(text);
        TextView selectAll = (TextView) device.find("select_all_btn");
        assertEquals(device.app.getString(com.pelnotra.music.free.R.string.select_all), selectAll.getText().toString());
    }
}
