/*
 * Bound Android service that plays a list of PlayableMusic through one MediaPlayer, keeps an
 * ongoing foreground notification with play, next and close buttons, and sends state and
 * once-a-second progress to registered PlayStateListeners. Callers choose a playlist and index,
 * then startPlayback rebuilds the player, asks the song for a playable URI through fetchInfo,
 * prepares asynchronously and starts in onPrepared; onCompletion advances by getNextIndex
 * according to playType. playlist, playIndex, currentSong and mediaPlayer are shared by the main
 * thread, the progress Timer thread and the notification worker thread. Audio focus, unplugged
 * headphones, phone calls, screen-off and connectivity changes each adjust playback or flags
 * through receivers registered in onCreate and unregistered in onDestroy.
 */
package com.pelnotra.music.free.musiclib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.pelnotra.music.free.App;
import com.pelnotra.music.free.AppUsageTracker;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.StatReporter;
import com.pelnotra.music.free.lockscreen.LockScreenActivity;
import com.pelnotra.music.free.mainui.MainActivity;
import com.pelnotra.music.free.mainui.TranslucentActivity;
import com.pelnotra.music.free.utils.BitmapUtils;
import com.pelnotra.music.free.utils.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Replaced by a new instance on every startPlayback and set to null on a full focus loss or in
     * onDestroy, so code on other threads copies it to a local or checks it for null before use.
     */
    private MediaPlayer mediaPlayer;
    private Notification notification;
    private NotificationManager notificationManager;
    private ControlReceiver controlReceiver;
    private NetworkChangeReceiver networkReceiver;
    /**
     * True after onPrepared starts playback or togglePlayPause resumes; false after a pause or
     * before the player is rebuilt.
     */
    private boolean prepared;
    private TimerTask progressTask;
    private Timer progressTimer;
    /**
     * One id is shared by notify, startForeground and cancel, so each refresh replaces the same
     * notification rather than adding one.
     */
    private int notificationId = 1;
    private PlayableMusic currentSong;
    /**
     * When set, playAt (which passes a null list) reloads the library's current music instead of
     * reusing the existing playlist.
     */
    private boolean loadQueueWhenEmpty;

    /**
     * Runs before onCreate, so a player already exists and the progress timer is already ticking
     * before receivers and workHandler are set up; the timer only notifies while something is
     * playing.
     */
    public PlayerService() {
        super();
        initMediaPlayer();
        startProgressTimer();
    }

    /**
     * Every bind reloads the song at playIndex from the library list and replaces the library
     * listener.
     */
    @Override
    public IBinder onBind(Intent intent) {
        loadCurrentSong();
        registerPlaylistListener();
        return binder;
    }

    /**
     * Prepares synchronously from the raw file path rather than a fetchInfo URI, and does not
     * start playback. setDataSource or prepare failures are swallowed and leave the player reset
     * with no data. playIndex must lie within the freshly loaded list, since it goes straight to
     * get.
     */
    void loadCurrentSong() {
        playlist = MusicLibManager.getInstance().getCurrentMusic();
        if (playlist.size() > 0) {
            try {
                MediaPlayer player = getMediaPlayer();
                if (null != player) {
                    player.reset();
                    currentSong = playlist.get(playIndex);
                    player.setDataSource(currentSong.getFilePath());
                    player.prepare();
                }
            } catch (IOException | IllegalStateException e) {
            }
        }
    }

    /**
     * Held so the exact instance added on bind can be removed on the next bind and in onDestroy.
     */
    private MusicLibManager.ScanListener playlistListener;

    /**
     * A list change and a finished scan take the same refresh path. onDestroy removes the
     * listener.
     */
    void registerPlaylistListener() {
        // Removing the previous instance first keeps repeated binds from registering several
        // listeners on the library.
        MusicLibManager.getInstance().removeListener(playlistListener);
        MusicLibManager.getInstance().addListener(playlistListener = new MusicLibManager.ScanListener() {
            @Override
            protected void onRecentsChanged() {
                onPlaylistUpdated();
                notifyStateChanged();
            }

            @Override
            protected void onLocalChanged() {
                onPlaylistUpdated();
                notifyStateChanged();
            }
        });
    }

    void onPlaylistUpdated() {
    }

    private ScreenLockReceiver screenReceiver;

    /**
     * screenReceiver and the receivers from initReceivers are registered on this Context, and
     * onDestroy unregisters the same objects. checkNetworkState can only raise wifiConnected, so
     * it stays false when Wi-Fi is not connected.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        screenReceiver = new ScreenLockReceiver();
        screenReceiver.register();

        initReceivers();
        checkNetworkState();
    }

    /**
     * The partial wake lock keeps the CPU running while audio plays with the screen off, and
     * completion and error events are delivered back to this service.
     */
    public void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(App.getInstance(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * The TimerTask runs on the Timer's own thread, first immediately and then every 1000 ms, so
     * listeners receive onProgressChanged off the main thread, and only while isPlaying is true.
     */
    public void startProgressTimer() {
        progressTimer = new Timer();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                if (isPlaying()) {
                    notifyProgress();
                }
            }
        };
        progressTimer.schedule(progressTask, 0, 1000);
    }

    private boolean wifiConnected = false;

    /**
     * Only ever sets the flag to true; a null Wi-Fi NetworkInfo or any state other than CONNECTED
     * leaves it unchanged.
     */
    void checkNetworkState() {
        ConnectivityManager cManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifiState = wInfo == null ? null : wInfo.getState();

        if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
            wifiConnected = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Any value other than 2 makes recordHistory write plays to the recents table; with 2 they are
     * kept only in playHistory.
     */
    private int historyMode = 1;
    /**
     * Read by onCompletion to decide whether to advance. setPlaylist always resets it to true;
     * only setPlaylistAndStart can set it false.
     */
    private boolean autoNext = true;
    private PlayType playType = PlayType.PLAY_TYPE_ALL_LOOP;
    /**
     * A list passed in by a caller is kept by reference, not copied, so removeFromPlaylist changes
     * the caller's list as well.
     */
    private List<? extends PlayableMusic> playlist = new ArrayList<>();
    private int playIndex = 0;// 播放索引，指向第xx首歌曲
    private final ArrayList<PlayStateListener> listeners = new ArrayList<>();
    /**
     * Grows by one entry on each recordHistory call and nothing here trims it; getPlayHistory
     * hands out a copy.
     */
    private List<PlayableMusic> playHistory = new ArrayList<>();

    /**
     * Keeps the current playlist unless loadQueueWhenEmpty reloads it; index must be below that
     * list's size because it is used directly.
     */
    protected void playAt(int index) {
        setPlaylist(null, index);
    }

    /**
     * Example: with list null and loadQueueWhenEmpty false, the old playlist is kept and played
     * from index. If the resulting list is empty, the method returns before touching playIndex,
     * currentSong or the player.
     */
    protected void setPlaylist(List<? extends PlayableMusic> list, int index) {
        if (list != null) {
            this.playlist = list;
        } else {
            if (loadQueueWhenEmpty) {
                this.playlist = MusicLibManager.getInstance().getCurrentMusic();
            }
        }
        if (this.playlist.size() == 0) {
            return;
        }

        this.playIndex = index;
        this.currentSong = this.playlist.get(playIndex);
        this.autoNext = true;
        startPlayback();
    }

    /**
     * Unlike setPlaylist, this rejects a null or empty list and an index at or past the end, for
     * example index 3 with 3 songs, before changing any state.
     */
    protected void setPlaylistAndStart(List<? extends PlayableMusic> list, int index, boolean autoNext) {
        if (null == list || list.size() <= 0) {
            return;
        }

        if (index >= list.size()) {
            return;
        }
        this.playlist = list;
        this.playIndex = index;
        this.currentSong = this.playlist.get(playIndex);
        // autoNext does not stop playback from starting; it only decides whether onCompletion
        // moves on to the next song.
        this.autoNext = autoNext;
        startPlayback();
    }

    /**
     * Always discards the old player and builds a fresh one, so the first notification and state
     * callbacks see an idle player. The actual source arrives whenever fetchInfo calls back; the
     * synchronized block covers the setup here, not that later callback.
     */
    private void startPlayback() {
        synchronized (this) {
            if (null != mediaPlayer) {
                mediaPlayer.stop();
                prepared = false;
                // A new song starts regardless of an earlier user pause, so the pause mark is
                // cleared with the old player.
                pausedByUser = false;
                mediaPlayer.release();
                mediaPlayer = null;
            }

            initMediaPlayer();
            refreshNotification();
            notifyStateChanged();
            currentSong.fetchInfo(new MusicInfoCallback() {
                @Override
                public void onInfoLoaded(PlayableMusic music, String playableUri) {
                    // Drops stale callbacks: if the user moved to another song before this one's
                    // info arrived, currentSong no longer matches and the older fetch cannot start
                    // the wrong track. An empty URI also stops here, leaving the new player idle.
                    if (music != currentSong || TextUtils.isEmpty(playableUri)) {
                        return;
                    }

                    if (music instanceof LocalMusicInfo) {
                        // Only local songs are recorded; recordHistory reads
                        // playlist.get(playIndex), the entry currentSong was taken from.
                        recordHistory();
                    }
                    try {
                        // Reads the field again because a focus loss may have released and nulled
                        // the player between startPlayback and this callback.
                        MediaPlayer player = getMediaPlayer();
                        if (null != player) {
                            player.setDataSource(playableUri);
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer player) {
                                    // Audio focus is requested only once the data is ready to
                                    // play, just before start.
                                    player.seekTo(0);
                                    ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(PlayerService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                    player.start();
                                    prepared = true;
                                    refreshNotification();
                                    notifyStateChanged();
                                }
                            });
                            // Returns at once; playback begins in onPrepared. Errors from
                            // setDataSource or prepareAsync are swallowed, so the song stays
                            // unplayed and no listener is told.
                            player.prepareAsync();
                        }
                    } catch (IOException | IllegalStateException e) {
                    }
                }
            });
        }
    }

    /**
     * Decides by the player's real playing state, not by prepared. Pausing marks pausedByUser so a
     * user pause can be told from a system one; resuming reports usage and records the play again
     * for local songs, so each resume adds another history entry.
     */
    protected void togglePlayPause() {
        if (playlist.size() == 0) {
            return;
        }
        if (mediaPlayer != null) {
            if (isPlaying()) {
                mediaPlayer.pause();
                prepared = false;
                pausedByUser = true;
            } else {
                mediaPlayer.start();
                prepared = true;
                pausedByUser = false;
                StatReporter.reportActivityClass(3, "开始播放音乐报3级活跃");
                StatReporter.reportActivityClass(6, "开始播放音乐报6级活跃");
                if (getCurrentSong() instanceof LocalMusicInfo) {
                    recordHistory();
                }
            }

            // Passes the state after the toggle: true right after resuming, false right after
            // pausing.
            AppUsageTracker.getInstance().setPaused(isPlaying());
            refreshNotification();
        }
        // Listeners are notified even when the player is null, receiving a null player argument.
        notifyStateChanged();
    }

    /**
     * With ALL_LOOP the index wraps, e.g. index 4 of 5 songs becomes (4+1)%5 = 0. ONE_LOOP keeps
     * the same index, so next replays the current song, and RANDOM may pick it again.
     */
    protected void playNext() {
        if (playlist.size() == 0) {
            return;
        }
        // A playIndex at or past the end, left after the list shrank, blocks any advance.
        if (playIndex < playlist.size()) {
            playIndex = getNextIndex(playIndex, true);
            currentSong = playlist.get(playIndex);
            startPlayback();
        }
    }

    /**
     * ALL_LOOP example: index 0 of 5 songs gives (0-1+5)%5 = 4. RANDOM ignores the direction.
     */
    protected void playPrevious() {
        if (playlist.size() == 0) {
            return;
        }
        if (playIndex >= 0) {
            playIndex = getNextIndex(playIndex, false);
            currentSong = playlist.get(playIndex);
            startPlayback();
        }
    }

    /**
     * Returns false when there is no player or when isPlaying throws IllegalStateException, as it
     * does in states such as after release.
     */
    protected boolean isPlaying() {
        boolean isPlaying = false;
        // Read once: the timer thread calls this while the main thread may null the field.
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            try {
                isPlaying = player.isPlaying();
            } catch (IllegalStateException e) {
            }
        }
        return isPlaying;
    }

    /**
     * Set only by togglePlayPause; pauses from focus loss, phone calls, unplugging or the close
     * button leave it false.
     */
    private boolean pausedByUser;

    boolean isPausedByUser() {
        return pausedByUser;
    }

    /**
     * Returning false makes MediaPlayer go on to call onCompletion, so an error advances to the
     * next song when autoNext is set.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // GAIN after a full LOSS only creates an empty, unstarted player; the song has to be
        // restarted through startPlayback. GAIN after a transient loss resumes the existing player
        // and restores full volume after ducking.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mediaPlayer == null) {
                    initMediaPlayer();
                } else if (!isPlaying()) {
                    mediaPlayer.start();
                }
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and
                // release media player
                if (isPlaying()) {
                    mediaPlayer.stop();
                }
                // Releases whether or not it was playing. The current song stays selected, but the
                // next togglePlayPause sees a null player and only notifies listeners.
                mediaPlayer.release();
                mediaPlayer = null;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time: pause playback without
                // releasing the media player
                if (isPlaying())
                    mediaPlayer.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time: keep playing
                // at an attenuated level
                if (isPlaying())
                    mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    /**
     * Teardown covers the worker looper, player, receivers, progress timer, phone listener and
     * library listener, matching what onCreate, the constructor and onBind set up.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards notification work that was posted but has not run yet.
        workHandler.getLooper().quit();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (screenReceiver != null) {
            screenReceiver.unregister();
        }

        if (null != progressTask) {
            // Both the task and the Timer are cancelled; cancelling the Timer ends its thread, so
            // no further notifyProgress calls arrive.
            progressTask.cancel();
            progressTask = null;
        }

        if (null != progressTimer) {
            progressTimer.cancel();
            progressTimer = null;
        }

        playIndex = 0;

        // 取消监听电话
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(controlReceiver);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(noisyReceiver);
        MusicLibManager.getInstance().removeListener(playlistListener);
    }

    protected PlayableMusic getCurrentSong() {
        return currentSong;
    }

    /**
     * May return null, or a different instance after startPlayback, so callers should not hold the
     * result for long.
     */
    protected MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * togglePlayType cycles through these in declaration order: ALL_LOOP, ONE_LOOP, RANDOM, then
     * back to ALL_LOOP.
     */
    public enum PlayType {
        PLAY_TYPE_ALL_LOOP, PLAY_TYPE_ONE_LOOP, PLAY_TYPE_RANDOM
    }

    /**
     * Listeners are notified twice per toggle: once inside setPlayType and once after the switch.
     */
    protected void togglePlayType() {
        switch (playType) {
            case PLAY_TYPE_ALL_LOOP:
                setPlayType(PlayType.PLAY_TYPE_ONE_LOOP);
                break;
            case PLAY_TYPE_ONE_LOOP:
                setPlayType(PlayType.PLAY_TYPE_RANDOM);
                break;
            case PLAY_TYPE_RANDOM:
                setPlayType(PlayType.PLAY_TYPE_ALL_LOOP);
                break;
            default:
                break;
        }
        notifyStateChanged();
    }

    protected void setPlayType(PlayType playType) {
        this.playType = playType;
        notifyStateChanged();
    }

    protected PlayType getPlayType() {
        return playType;
    }

    /**
     * Also reached after an error, because onError returns false. With autoNext false, playback
     * simply stops at the end of the song.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (autoNext) {
            playNext();
        }
    }

    /**
     * ONE_LOOP returns the index unchanged in both directions. RANDOM draws uniformly from 0 to
     * size-1 with a new Random per call and needs a non-empty playlist, which playNext and
     * playPrevious check first.
     */
    int getNextIndex(int index, boolean isNext) {
        switch (playType) {
            case PLAY_TYPE_ONE_LOOP:
                break;
            case PLAY_TYPE_ALL_LOOP:
                if (CollectionUtils.size(playlist) > 0) {
                    if (isNext) {
                        index = (index + 1) % playlist.size();
                    } else {
                        index = (index - 1 + playlist.size()) % playlist.size();
                    }
                } else {
                    index = 0;
                }
                break;
            case PLAY_TYPE_RANDOM:
                Random random = new Random();
                index = random.nextInt(playlist.size());
                break;
        }
        return index;
    }

    /**
     * Reads playlist.get(playIndex), not currentSong. The recents entry stores the file path and
     * the current wall-clock time in milliseconds, and playHistory receives the entry whether or
     * not recents are written, even when it is null.
     */
    void recordHistory() {
        if (historyMode != 2) {
            PlayableMusic music = playlist.get(playIndex);
            if (null != music) {
                MusicFileRef fileRef = new MusicFileRef();
                fileRef.setPath(music.getFilePath());
                fileRef.setPlayTime(System.currentTimeMillis());
                MusicLibManager.getInstance().updateRecent(fileRef);
            }
        }

        playHistory.add(playlist.get(playIndex));
    }

    protected List<PlayableMusic> getPlayHistory() {
        // A copy, so callers can read or change it without affecting the service's own history.
        return new LinkedList<>(playHistory);
    }

    /**
     * The listeners list is locked for add, remove and both notify loops, so the Timer thread and
     * the main thread never change and walk it at the same time.
     */
    protected void addListener(PlayStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    protected void removeListener(PlayStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public interface PlayStateListener {
        void onStateChanged(MediaPlayer player, PlayableMusic music);

        void onProgressChanged(MediaPlayer player, PlayableMusic music);
    }

    /**
     * Callbacks run on whichever thread caused the change, such as the main thread for receivers.
     * A callback that adds or removes a listener during notification changes the list in the
     * middle of the for-each loop.
     */
    void notifyStateChanged() {
        synchronized (listeners) {
            for (PlayStateListener listener : listeners) {
                listener.onStateChanged(mediaPlayer, this.currentSong);
            }
        }
    }

    /**
     * Runs on the Timer thread and returns early when nothing is loaded, so listeners never
     * receive a null song here.
     */
    void notifyProgress() {
        if (this.playlist.size() == 0) {
            return;
        }

        if (null == currentSong) {
            return;
        }

        synchronized (listeners) {
            for (PlayStateListener listener : listeners) {
                listener.onProgressChanged(mediaPlayer, this.currentSong);
            }
        }
    }

    /**
     * ACTION_AUDIO_BECOMING_NOISY arrives when audio is about to switch to the speaker, for
     * example when headphones are unplugged. It pauses without setting pausedByUser and without
     * refreshing the notification.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    notifyStateChanged();
                }
            }
        }
    };

    /**
     * Any call-state change pauses playback, including the return to idle, and nothing here
     * resumes it afterwards.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (mediaPlayer != null && isPlaying()) {
                mediaPlayer.pause();
                refreshNotification();
                notifyStateChanged();
            }
        }
    };

    private Handler workHandler;

    /**
     * Must run before any postNotification, because workHandler is created here. The HandlerThread
     * ends in onDestroy when its looper quits.
     */
    private void initReceivers() {
        HandlerThread t = new HandlerThread("prepare_bitmap_for_update_noti");
        t.start();
        workHandler = new Handler(t.getLooper());

        notificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        controlReceiver = new ControlReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // These four actions come from the notification's PendingIntents; ControlReceiver tells
        // them apart by the FLAG extra, not by the action.
        intentFilter.addAction("com.pelnotra.music.free.topactivity.broadcast");
        intentFilter.addAction("com.pelnotra.music.free.pause.broadcast");
        intentFilter.addAction("com.pelnotra.music.free.next.broadcast");
        intentFilter.addAction("com.pelnotra.music.free.clear.broadcast");
        registerReceiver(controlReceiver, intentFilter);

        IntentFilter filter = new IntentFilter(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);

        networkReceiver = new NetworkChangeReceiver();
        IntentFilter networkChange = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, networkChange);

        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    // 刷新通知
    void refreshNotification() {
        // Does nothing until a song has been chosen.
        PlayableMusic music = getCurrentSong();
        if (null != music) {
            postNotification(music);
        }
    }

    /**
     * Read during field initialization, so App.getInstance() must already exist when the service
     * is constructed.
     */
    private int iconSize = App.getInstance().getResources().getDimensionPixelSize(R.dimen.noti_player_icon_size);

    /**
     * Work runs on workHandler's thread because Picasso's get() loads synchronously and may not be
     * called on the main thread. Each call rebuilds the RemoteViews and re-posts the same
     * notification id.
     */
    protected void postNotification(final PlayableMusic music) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap icon = null;
                String artUrl = music.getAlbumArtUri();
                // The literal text "null" is treated like a missing URL.
                if (!TextUtils.isEmpty(artUrl) && !"null".equals(artUrl)) {
                    try {
                        icon = Picasso
                                .with(App.getInstance())
                                .load(music.getAlbumArtUri()).get();
                    } catch (Error | Exception e) {
                        // ignore
                    }
                }
                // A failed or recycled download falls back to the default album bitmap; a good one
                // is scaled to an iconSize square.
                icon = icon == null || icon.isRecycled()
                        ? BitmapUtils.drawableToBitmap(getResources().getDrawable(R.mipmap.ic_album_default_small))
                        : BitmapUtils.scaleBitmap(icon, iconSize, iconSize);

                // The Notification is built once and reused, and only its contentView changes on
                // later refreshes, so the ticker keeps the first song's title.
                if (notification == null) {
                    Intent topIntent = new Intent("com.pelnotra.music.free.topactivity.broadcast");
                    topIntent.putExtra("FLAG", 4);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(PlayerService.this, 0, topIntent, 0);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(PlayerService.this);
                    builder.setContentIntent(pendingIntent);
                    builder.setTicker(music.getDisplayTitle());
                    builder.setSmallIcon(R.mipmap.ic_launcher_notification);
                    notification = builder.build();
                    // Assigning flags replaces any flags the builder set, leaving only
                    // FLAG_ONGOING_EVENT.
                    notification.flags = Notification.FLAG_ONGOING_EVENT;
                }

                notification.contentView = buildRemoteViews(icon, music.getDisplayTitle(), music.getArtistName());
                notificationManager.notify(notificationId, notification);
                // Calling startForeground on every refresh keeps the service in the foreground;
                // cancelNotification is what undoes it.
                startForeground(notificationId, notification);
                StatReporter.reportActivityClass(3, "3级活跃-通知栏展示");
            }
        });
    }

    /**
     * The play or pause icon reflects isPlaying at build time, so a refresh posted before
     * preparation finishes shows the play icon.
     */
    private RemoteViews buildRemoteViews(Bitmap icon, String songName, String artistName) {
        RemoteViews customRemoteViews = new RemoteViews(this.getPackageName(),
                R.layout.music_notification_layout);
        if (icon != null && !icon.isRecycled()) {
            customRemoteViews.setImageViewBitmap(R.id.mHeadSmallicon, icon);
        } else {
            customRemoteViews.setImageViewResource(R.id.mHeadSmallicon, R.mipmap.ic_album_default_small);
        }
        customRemoteViews.setTextViewText(R.id.mSongNameSmallTv, songName);
        customRemoteViews.setTextViewText(R.id.mSongerNameSmallTv, artistName);
        if (this.isPlaying()) {
            customRemoteViews.setImageViewResource(R.id.mPlaySmallImg,
                    R.mipmap.icon_music_pause);
        } else {
            customRemoteViews.setImageViewResource(R.id.mPlaySmallImg,
                    R.mipmap.icon_music_play);
        }

        Intent intentPause = new Intent("com.pelnotra.music.free.pause.broadcast");
        intentPause.putExtra("FLAG", 1);
        // All PendingIntents here use request code 0 but differ in action, so the system keeps
        // them apart. Flags 0 means an existing matching PendingIntent is returned as it is.
        PendingIntent pendingPause = PendingIntent
                .getBroadcast(this, 0, intentPause, 0);
        customRemoteViews.setOnClickPendingIntent(R.id.mPlaySmallImg,
                pendingPause);

        Intent intentNext = new Intent("com.pelnotra.music.free.next.broadcast");
        intentNext.putExtra("FLAG", 2);
        PendingIntent pendingNext = PendingIntent.getBroadcast(this, 0, intentNext, 0);
        customRemoteViews.setOnClickPendingIntent(R.id.mNextSmallImg, pendingNext);

        Intent intentClear = new Intent("com.pelnotra.music.free.clear.broadcast");
        intentClear.putExtra("FLAG", 3);
        PendingIntent pendingClear = PendingIntent.getBroadcast(
                this, 0, intentClear, 0);
        customRemoteViews.setOnClickPendingIntent(R.id.mCloseSmallImg, pendingClear);

        return customRemoteViews;
    }

    /**
     * FLAG 4 opens MainActivity, 1 toggles play and pause, 2 opens TranslucentActivity, and 3
     * dismisses; -1 or any other value is ignored. FLAG_ACTIVITY_NEW_TASK is required because the
     * activities are started from an application context.
     */
    private class ControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int flag = intent.getIntExtra("FLAG", -1);
            Log.d("PlayerService", "ControlReceiver:flag:" + flag);

            switch (flag) {
                case 4:
                    Intent mainIntent = new Intent(App.getInstance(), MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getInstance().startActivity(mainIntent);
                    break;
                case 1:
                    togglePlayPause();
                    break;
                case 2:
                    Intent translucentIntent = new Intent(App.getInstance(), TranslucentActivity.class);
                    translucentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getInstance().startActivity(translucentIntent);
                    break;
                case 3:
                    cancelNotification();
                    break;
            }

        }
    }

    /**
     * Removes foreground status and the notification, then pauses; mediaPlayer must be non-null
     * here. pausedByUser is left unchanged.
     */
    private void cancelNotification() {
        Log.d("PlayerService", "cancelNotification");
        stopForeground(true);
        notificationManager.cancel(notificationId);
        mediaPlayer.pause();
        notifyStateChanged();
    }

    /**
     * Registered at runtime because SCREEN_ON and SCREEN_OFF reach only receivers registered this
     * way. Only SCREEN_OFF acts, opening the lock screen while music plays; SCREEN_ON is received
     * and ignored.
     */
    private class ScreenLockReceiver {
        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    if (isPlaying()) {
                        Intent lock = new Intent(context, LockScreenActivity.class);
                        lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(lock);
                    }
                }

            }
        };

        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.setPriority(10000);
            registerReceiver(receiver, filter);
        }

        void unregister() {
            unregisterReceiver(receiver);
        }
    }

    private void onNetworkRestored() {
    }

    /**
     * Keeps wifiConnected tied to Wi-Fi: mobile-only or no connection lowers it, and Wi-Fi
     * connected raises it. If either NetworkInfo is null, the exception is caught and the flag
     * stays as it was.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ConnectivityManager cManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cManager != null) {
                    NetworkInfo wInfo = cManager
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobileInfo = cManager
                            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo.State wifiState = wInfo.getState();
                    NetworkInfo.State mobileState = mobileInfo.getState();

                    // Example: Wi-Fi DISCONNECTED with mobile CONNECTED clears the flag and calls
                    // onNetworkRestored, both not connected clears it without that call, and Wi-Fi
                    // CONNECTED sets it.
                    if ((wifiState != null && mobileState != null)
                            && (NetworkInfo.State.CONNECTED != wifiState && NetworkInfo.State.CONNECTED == mobileState)) {
                        wifiConnected = false;
                        onNetworkRestored();
                        return;
                    }

                    if ((wifiState != null && mobileState != null) &&
                            (NetworkInfo.State.CONNECTED != wifiState && NetworkInfo.State.CONNECTED != mobileState)) {
                        wifiConnected = false;
                        return;
                    }

                    if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
                        wifiConnected = true;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * One binder is shared by every client. getService returns the service itself, so clients in
     * the same package can call its protected methods.
     */
    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    protected List<? extends PlayableMusic> getPlaylist() {
        return this.playlist;
    }

    /**
     * Mode 2 turns off recents writes in recordHistory; any other value leaves them on.
     */
    protected void setHistoryMode(int mode) {
        historyMode = mode;
    }

    protected void setLoadQueueWhenEmpty(boolean autoLoad) {
        this.loadQueueWhenEmpty = autoLoad;
    }

    /**
     * The current song is matched by file path, so it is never removed; other songs are removed by
     * equals. Before anything has played there is no current song and nothing to remove.
     */
    protected void removeFromPlaylist(PlayableMusic music) {
        if (currentSong == null || music.getFilePath().equals(currentSong.getFilePath())) {
            return;// 不能移除当前正在播放歌曲
        }

        playlist.remove(music);
        // 更新playIndex
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.get(i).getFilePath()
                    .equals(currentSong.getFilePath())) {
                playIndex = i;
            }
        }
    }
}
