/*
 * Gives the app one shared handle on PlayerService and forwards playback commands and queries to
 * it. The first getInstance call binds the service with BIND_AUTO_CREATE. The connection callback
 * fills the service field once the bind completes and clears it on disconnect. Until then, and
 * after a disconnect, commands are dropped and queries return a fallback: false, null, 0, an empty
 * list or the all-loop play type. addListener is the one call that tries again if the service is
 * not bound yet.
 */
package com.pelnotra.music.free.musiclib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.pelnotra.music.free.App;

import java.util.Collections;
import java.util.List;

public class PlayerClient {
    private Context context;
    /**
     * Set on the first getInstance call, so the service bind in the constructor runs only then.
     */
    private static PlayerClient sInstance;
    private PlayerClient() {
        // The application context ties the binding to the app rather than to any one activity's
        // lifetime.
        context = App.getInstance().getApplicationContext();
        context.bindService(new Intent(context, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }
    public static PlayerClient getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerClient();
        }
        return sInstance;
    }

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; the methods
     * below check it before each use.
     */
    private PlayerService service;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            service = ((PlayerService.LocalBinder)iBinder).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };
    /**
     * If the service is unbound, a new thread waits 2000 ms and registers the listener only if the
     * service has bound by then; otherwise the listener is not added and no further attempt is
     * made.
     */
    public void addListener(final PlayerService.PlayStateListener listener) {
        if (service == null) {
            // Service may not be bound yet; retry once after a short delay
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(2000);
                        if (service != null) {
                            service.addListener(listener);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            service.addListener(listener);
        }
    }
    public void removeListener(final PlayerService.PlayStateListener listener) {
        if (service != null) {
            service.removeListener(listener);
        }
    }

    public void togglePlayPause() {
        if (service != null) {
            service.togglePlayPause();
        }
    }

    public void playNext() {
        if (service != null) {
            service.playNext();
        }
    }

    public void playPrevious() {
        if (service != null) {
            service.playPrevious();
        }
    }

    public void togglePlayType() {
        if (service != null) {
            service.togglePlayType();
        }
    }

    public void setPlayType(PlayerService.PlayType playType) {
        if (service != null) {
            service.setPlayType(playType);
        }
    }

    public PlayerService.PlayType getPlayType() {
        // Falls back to PLAY_TYPE_ALL_LOOP while unbound, so callers never get null here.
        return service == null ? PlayerService.PlayType.PLAY_TYPE_ALL_LOOP : service.getPlayType();
    }

    public MediaPlayer getMediaPlayer() {
        return service == null ? null : service.getMediaPlayer();
    }

    public boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    public boolean isPausedByUser() {
        return service != null && service.isPausedByUser();
    }

    /**
     * Percent of the track played, from 0 to 100, computed only while playing or paused by the
     * user. Multiplying before dividing keeps integer precision: position 30000 ms of 120000 ms
     * gives 100*30000/120000 = 25. A zero duration or a missing player yields 0.
     */
    public int getProgress() {
        int progress = 0;
        if (isPlaying() || isPausedByUser()) {
            MediaPlayer mp = getMediaPlayer();
            if (mp != null) {
                int duration = mp.getDuration();
                if (duration != 0) {
                    progress = 100 * mp.getCurrentPosition() / duration;
                }
            }
        }
        return progress;
    }

    public PlayableMusic getCurrentMusic() {
        return service == null ? null : service.getCurrentSong();
    }

    public List<? extends PlayableMusic> getQueue() {
        // While unbound this returns an immutable empty list rather than null.
        return service == null ? Collections.<PlayableMusic>emptyList() : service.getPlaylist();
    }

    public List<PlayableMusic> getPlayHistory() {
        return service == null ? Collections.<PlayableMusic>emptyList() : service.getPlayHistory();
    }
    public void setHistoryMode(int mode) {
        if (service != null) service.setHistoryMode(mode);
    }
    public void setLoadQueueWhenEmpty(boolean loadQueueWhenEmpty) {
        if (service != null) service.setLoadQueueWhenEmpty(loadQueueWhenEmpty);
    }
    public void removeMusic(PlayableMusic m) {
        if (service != null) service.removeFromPlaylist(m);
    }

    /**
     * Passes the list and start index to the service's setPlaylist; playListAndStart also passes
     * autoNext.
     */
    public void playList(List<? extends PlayableMusic> listData, int index) {
        if (service != null) service.setPlaylist(listData, index);
    }
    public void playListAndStart(List<? extends PlayableMusic> listData, int index, boolean autoNext) {
        if (service != null) service.setPlaylistAndStart(listData, index, autoNext);
    }
    public void playIndex(int index) {
        if (service != null) service.playAt(index);
    }
}
