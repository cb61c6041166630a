/*
 * Tests playback in PlayerService and PlayerClient. It covers controls, queue order in each play
 * type, progress, history, queue removal and interruptions, plus the mini player bar, the player
 * screen, the notification and the control broadcast. Tests start in one of two ways. startAndPlay
 * launches MainActivity over the three files written by songs() and taps a song in the Local tab,
 * while bare() builds a Device with no screens and drives svc and the client directly. Both set
 * svc to the Device's service, and queue positions are read back through at(), so expected titles
 * follow the service's own playlist rather than a fixed order.
 */
package com.pelnotra.music.free.musiclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.host.Device;
import com.pelnotra.music.free.host.WavWriter;
import com.pelnotra.music.free.mainui.MainActivity;
import com.pelnotra.music.free.mainui.NetworkDialog;
import com.pelnotra.music.free.mainui.PlayerDetailActivity;
import com.pelnotra.music.free.mainui.TranslucentActivity;
import com.pelnotra.music.free.musiclib.PlayerService.PlayType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Device device;
    /**
     * The Device's service, set by bare() or startAndPlay before any test reads it.
     */
    private PlayerService svc;
    private PlayerClient client() {
        return PlayerClient.getInstance();
    }

    @After
    public void close() {
        if (device != null) device.close();
    }

    /** Three songs of 180, 190 and 200 s: Alpha, Bravo, Charlie. */
    private List<PlayableMusic> songs() throws Exception {
        List<PlayableMusic> list = new ArrayList<>();
        String[] titles = {"Alpha", "Bravo", "Charlie"};
        for (int i = 0; i < 3; i++) {
            // Lengths are 180, 190 and 200 s, which the progress and time assertions below rely
            // on.
            File f = WavWriter.write(new File(tmp.getRoot(), titles[i] + ".wav"), 180 + 10 * i,
                    titles[i], "Artist " + titles[i], "Album");
            // Ids run 1 to 3 and the size is the written file's length, so these entries match the
            // files on disk.
            list.add(new LocalMusicInfo(i + 1L, f.getPath(), titles[i], "Album", "Artist " + titles[i], f.length(), i + 1, 0));
        }
        return list;
    }

    /** The device without screens, its service and PlayerClient bound. */
    private List<PlayableMusic> bare() throws Exception {
        List<PlayableMusic> songs = songs();
        device = new Device(null);
        svc = device.service;
        client();
        return songs;
    }

    /** Starts the app on the three songs and taps one in the Local tab, as a user would. */
    private void startAndPlay(String title) throws Exception {
        // The returned list is not needed; the files only have to exist before the Device is built
        // over the folder.
        songs();
        device = new Device(tmp.getRoot());
        svc = device.service;
        device.start(MainActivity.class);
        device.tapText("LOCAL");
        // Polls up to 100 × 50 ms until the row is on screen, then taps it.
        for (int i = 0; i < 100 && !shown(title); i++) device.waitMs(50);
        device.tapText(title);
        device.waitMs(100);
    }

    private boolean shown(String text) {
        try {
            // findText throws IllegalStateException for a missing text, which becomes false here.
            device.findText(text);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private String current() {
        return svc.getCurrentSong().getDisplayTitle();
    }

    /** The title offset songs away from the current one in the queue (wrapping). */
    private String at(int offset) {
        List<? extends PlayableMusic> q = svc.getPlaylist();
        // Adding the size keeps the dividend non-negative, since Java's % keeps its sign: with 3
        // songs, current index 0 and offset -1, (0 - 1 + 3) % 3 = 2.
        return q.get((q.indexOf(svc.getCurrentSong()) + offset + q.size()) % q.size()).getDisplayTitle();
    }

    private String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    private int image(String id) {
        // The resource id the shown drawable was created from, for comparing icons.
        return shadowOf(((ImageView) device.find(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playbackThroughClientAndService() throws Exception {
        startAndPlay("Bravo");
        PlayerClient client = client();
        assertEquals("Bravo", current());
        assertTrue(client.isPlaying());
        AudioManager am = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
        // The service itself is the registered audio focus listener.
        assertSame(svc, shadowOf(am).getLastAudioFocusRequest().listener);
        final AtomicInteger ticks = new AtomicInteger();
        client.addListener(new PlayerService.PlayStateListener() {
            public void onStateChanged(MediaPlayer player, PlayableMusic music) {
            }

            public void onProgressChanged(MediaPlayer player, PlayableMusic music) {
                ticks.incrementAndGet();
            }
        });
        device.realWait(2500);
        // Progress listeners are called repeatedly while playing: at least two calls in 2.5 s.
        assertTrue(ticks.get() >= 2);
        // Playing wrote the current song as the newest recents record.
        assertEquals(svc.getCurrentSong().getFilePath(), MusicLibManager.getInstance().getRecentRecords().get(0).getPath());

        client.togglePlayPause();
        assertFalse(client.isPlaying());
        client.togglePlayPause();
        assertTrue(client.isPlaying());
        String next = at(1);
        client.playNext();
        device.waitMs(100);
        assertEquals(next, current());
        client.playPrevious();
        device.waitMs(100);
        assertEquals("Bravo", current());
        // Seeking to 200 ms before the end lets the song complete, which moves on to the next one
        // and keeps playing.
        client.getMediaPlayer().seekTo(client.getMediaPlayer().getDuration() - 200);
        device.waitMs(500);
        assertEquals(next, current());
        assertTrue(client.isPlaying());

        client.togglePlayType();
        assertEquals(PlayType.PLAY_TYPE_ONE_LOOP, client.getPlayType());
        // In ONE_LOOP, next and previous both stay on the same index, so the song is unchanged.
        client.playNext();
        client.playPrevious();
        device.waitMs(100);
        assertEquals(next, current());
        client.togglePlayType();
        // Toggling cycles ALL_LOOP, ONE_LOOP, RANDOM and back to ALL_LOOP.
        assertEquals(PlayType.PLAY_TYPE_RANDOM, client.getPlayType());
        client.togglePlayType();
        assertEquals(PlayType.PLAY_TYPE_ALL_LOOP, client.getPlayType());

        // Three interruptions each pause: headphones unplugged, a ringing call and a lost audio
        // focus.
        device.broadcast(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertFalse(client.isPlaying());
        client.togglePlayPause();
        device.call("ringing");
        assertFalse(client.isPlaying());
        device.call("idle");
        client.togglePlayPause();
        device.audioFocus("loss");
        assertFalse(client.isPlaying());
        next = at(1);
        client.playNext(); // next after the player was released on the focus loss
        device.waitMs(100);
        assertEquals(next, current());
        assertTrue(client.isPlaying());
    }

    @Test
    public void miniPlayerBar() throws Exception {
        startAndPlay("Bravo");
        assertEquals("Bravo", text("txt_media_name"));
        assertEquals("Artist Bravo", text("txt_author_name"));
        assertEquals(View.GONE, device.top().findViewById(R.id.tv_app_name).getVisibility());
        // The button shows the pause icon while playing and the play icon once paused.
        assertEquals(R.mipmap.ic_pause, image("btn_player_play"));
        device.tap("btn_player_play");
        assertEquals(R.mipmap.ic_play, image("btn_player_play"));
        device.tap("btn_player_play");
        String next = at(1);
        device.tap("btn_player_next");
        device.waitMs(100);
        assertEquals(next, text("txt_media_name"));
        MediaPlayer mp = client().getMediaPlayer();
        mp.seekTo(mp.getDuration() / 2);
        device.realWait(1200);
        // Half of the song's length reads as 50 ± 1 on the bar once a progress update has come
        // within the 1.2 s wait.
        assertEquals(50, ((ProgressBar) device.find("pb_player_controller")).getProgress(), 1);
        device.tap("view_small_player");
        assertTrue(device.top() instanceof PlayerDetailActivity);
    }

    @Test
    public void playerScreen() throws Exception {
        startAndPlay("Bravo");
        device.tap("view_small_player");
        device.realWait(100);
        assertEquals("Bravo", text("txt_media_name"));
        assertEquals("Artist Bravo", text("txt_author"));
        // Bravo is 190 s, shown as 03:10.
        assertEquals("03:10", text("tv_total_time"));
        assertEquals(R.mipmap.ic_pause_detail, image("btn_play"));
        device.seek("seekbar", 50);
        // Seeking the bar to 50 puts the player at 190 × 50 / 100 = 95 s.
        assertEquals(95, client().getMediaPlayer().getCurrentPosition() / 1000);

        String prev = at(-1);
        device.tap("btn_play_pre");
        device.waitMs(100);
        assertEquals(prev, text("txt_media_name"));
        device.tap("btn_play_next");
        device.waitMs(100);
        assertEquals("Bravo", text("txt_media_name"));
        device.tap("btn_play");
        assertEquals(R.mipmap.ic_play_detail, image("btn_play"));
        assertFalse(client().isPlaying());

        device.tap("btn_play_mode");
        // From ALL_LOOP one tap on the mode button gives ONE_LOOP, reported as Repeat one.
        assertEquals("Repeat one", ShadowToast.getTextOfLatestToast());
        device.tap("btn_play_list");
        assertEquals("Repeat one", text("txt_play_list_type"));
        assertEquals(3, ((RecyclerView) device.find("detail_list")).getAdapter().getItemCount());
        device.back();
        // Back first closes the play list panel and leaves the player screen open.
        assertFalse(device.find("btn_play").getRootView().findViewById(R.id.ll_detail_edit).isShown());
        assertTrue(device.top() instanceof PlayerDetailActivity);

        device.network("none");
        device.tap("btn_play_next");
        // With no network, next is refused with a toast even for these local files, and the song
        // stays.
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertEquals("Bravo", current());
        device.network("mobile");
        device.tap("btn_play_next");
        // On mobile data the NetworkDialog is built on the player screen itself.
        assertSame(device.top(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        device.tap("btn_continue");
        device.waitMs(100);
        assertTrue(client().isPlaying());
        device.back();
        assertTrue(device.top() instanceof MainActivity);

        // with the player released on a focus loss, back still closes the screen
        device.audioFocus("loss");
        device.tap("view_small_player");
        device.tap("btn_back");
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void notification() throws Exception {
        startAndPlay("Bravo");
        device.realWait(200);
        List<String> texts = device.notificationTexts();
        // The notification shows the title, the artist, the pause icon while playing and a 96x96
        // bitmap as head icon.
        assertTrue(texts.toString(), texts.contains("Bravo") && texts.contains("Artist Bravo")
                && texts.contains("[mPlaySmallImg: icon_music_pause]") && texts.contains("[mHeadSmallicon: bitmap 96x96]"));
        device.tapNotification("mPlaySmallImg");
        device.realWait(200);
        assertFalse(client().isPlaying());
        assertTrue(device.notificationTexts().contains("[mPlaySmallImg: icon_music_play]"));
        device.tapNotification("mPlaySmallImg");
        assertTrue(client().isPlaying());

        String next = at(1);
        device.tapNotification("mNextSmallImg");
        device.waitMs(100);
        assertEquals(next, current());
        device.network("mobile");
        next = at(1);
        device.tapNotification("mNextSmallImg");
        // From the notification on mobile data, the NetworkDialog is hosted by a
        // TranslucentActivity, which closes after continue and leaves MainActivity on top.
        assertTrue(device.top() instanceof TranslucentActivity);
        assertTrue(ShadowDialog.getLatestDialog() instanceof NetworkDialog);
        device.tap("btn_continue");
        device.waitMs(100);
        assertEquals(next, current());
        assertTrue(device.top() instanceof MainActivity);
        device.network("none");
        device.tapNotification("mNextSmallImg");
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertEquals(next, current());

        device.network("wifi");
        device.tap("view_small_player");
        // Tapping the notification body from the player screen brings MainActivity to the top.
        device.tapNotification("content");
        assertTrue(device.top() instanceof MainActivity);
        device.tapNotification("mCloseSmallImg");
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Close removes every notification and stops playback.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertFalse(client().isPlaying());
    }

    @Test
    public void nextIndexWrapsBothWaysInEachMode() throws Exception {
        List<PlayableMusic> songs = bare();
        svc.setPlaylistAndStart(songs, 2, true);
        // ALL_LOOP over three songs: forward from 2 wraps to 0, backward from 0 wraps to 2, and
        // forward from 0 gives 1.
        assertEquals(0, svc.getNextIndex(2, true));
        assertEquals(2, svc.getNextIndex(0, false));
        assertEquals(1, svc.getNextIndex(0, true));
        svc.setPlayType(PlayType.PLAY_TYPE_ONE_LOOP);
        // ONE_LOOP returns the same index in either direction.
        assertEquals(2, svc.getNextIndex(2, true));
        assertEquals(0, svc.getNextIndex(0, false));
        svc.setPlayType(PlayType.PLAY_TYPE_RANDOM);
        // RANDOM is only checked to stay within 0 to 2, in both directions.
        for (int i = 0; i < 30; i++) {
            int n = svc.getNextIndex(i % 3, i % 2 == 0);
            assertTrue(n >= 0 && n < 3);
        }
    }

    @Test
    public void progressIsAPercentageWhilePlayingOrPausedByTheUser() throws Exception {
        List<PlayableMusic> songs = bare();
        client().playList(songs, 0);
        device.waitMs(100);
        client().getMediaPlayer().seekTo(45000);
        device.settle();
        // Alpha is 180 s, so 45 s in reads 45 / 180 = 25 %.
        assertEquals(25, client().getProgress());
        client().togglePlayPause();
        // A pause by the user keeps the percentage, while the noisy pause below resets it to 0.
        assertEquals(25, client().getProgress());
        client().togglePlayPause();
        device.broadcast(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertEquals(0, client().getProgress());
    }

    @Test
    public void aFetchResultForASongNoLongerCurrentIsDropped() throws Exception {
        List<PlayableMusic> songs = bare();
        svc.setPlaylist(songs, 0);
        svc.playNext(); // before the first song's path came back
        device.waitMs(100);
        // Only Bravo reached the history and the player, so the late result for Alpha was dropped.
        assertEquals(1, svc.getPlayHistory().size());
        assertSame(songs.get(1), svc.getPlayHistory().get(0));
        assertEquals(DataSource.toDataSource(songs.get(1).getFilePath()), shadowOf(svc.getMediaPlayer()).getDataSource());
        assertTrue(svc.isPlaying());
    }

    @Test
    public void historyModeTwoKeepsSongsOutOfRecents() throws Exception {
        List<PlayableMusic> songs = bare();
        client().setHistoryMode(2);
        client().playList(songs, 1);
        device.waitMs(100);
        device.realWait(300);
        assertTrue(client().isPlaying());
        // History mode 2 still records the play history, yet nothing is written to recents.
        assertEquals(1, client().getPlayHistory().size());
        assertTrue(MusicLibManager.getInstance().getRecentRecords().isEmpty());
    }

    @Test
    public void removingFromTheQueueKeepsTheCurrentSongAndItsIndex() throws Exception {
        List<PlayableMusic> songs = bare();
        List<PlayableMusic> queue = new ArrayList<>(songs);
        client().playList(queue, 2);
        device.waitMs(100);
        // Removing the current song leaves the queue at 3, and queue.size() shows the client edits
        // the list it was given.
        client().removeMusic(songs.get(2));
        assertEquals(3, queue.size());
        client().removeMusic(songs.get(0));
        assertEquals(2, queue.size());
        // Charlie stays current and now sits at index 1, the last of two, so next wraps to index
        // 0, Bravo.
        assertSame(songs.get(2), client().getCurrentMusic());
        client().playNext(); // next from the last index wraps to the first
        device.waitMs(100);
        assertSame(songs.get(1), client().getCurrentMusic());
    }

    @Test
    public void controlReceiverActsOnItsFlags() throws Exception {
        List<PlayableMusic> songs = bare();
        client().playList(songs, 0);
        device.waitMs(100);
        device.realWait(200);
        // Flag 1 pauses and resumes, 2 starts TranslucentActivity, and 4 starts MainActivity in a
        // new task. -1 does nothing, and 3 stops playback and removes the notification.
        send(1);
        assertFalse(svc.isPlaying());
        send(1);
        assertTrue(svc.isPlaying());
        send(2);
        assertEquals(TranslucentActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
        send(4);
        Intent main = shadowOf(device.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        send(-1);
        assertTrue(svc.isPlaying());
        // After -1 no further activity was started and playback goes on.
        assertEquals(null, shadowOf(device.app).getNextStartedActivity());
        send(3);
        assertFalse(svc.isPlaying());
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void rebindsKeepOneLibraryListenerAndCreateCopesWithNoWifiInterface() throws Exception {
        List<PlayableMusic> songs = bare();
        // Binding twice must not add a second library listener: one deletion gives exactly one
        // state change.
        svc.onBind(new Intent());
        svc.onBind(new Intent());
        final AtomicInteger changes = new AtomicInteger();
        svc.addListener(new PlayerService.PlayStateListener() {
            public void onStateChanged(MediaPlayer player, PlayableMusic music) {
                changes.incrementAndGet();
            }

            public void onProgressChanged(MediaPlayer player, PlayableMusic music) {
            }
        });
        MusicLibManager.getInstance().deleteLocalFiles(songs.subList(0, 1), null);
        // Polls up to 40 × 50 ms for the first change.
        for (int i = 0; i < 40 && changes.get() == 0; i++) device.realWait(50);
        assertEquals(1, changes.get());

        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no Wi-Fi NetworkInfo, a new service must still be created and destroyed without
        // throwing.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Robolectric.buildService(PlayerService.class).create().destroy();
    }

    private void send(int flag) {
        // The control broadcast carries its command in the FLAG extra; idling the main looper
        // delivers it before the test checks.
        device.app.sendBroadcast(new Intent("com.pelnotra.music.free.next.broadcast").putExtra("FLAG", flag));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
