/*
 * Lists all local songs, loading them on worker threads and applying each result on the handler's
 * thread. A load sends the library list at once and again once scanning finishes. Library changes
 * and the edit menu start further loads. Play-state changes only redraw the adapter, and listeners
 * and pending messages are removed in onDestroy and onDetach.
 */
package com.pelnotra.music.free.mainui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.StatReporter;
import com.pelnotra.music.free.mainui.adapter.MusicAdapter;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayableMusic;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.musiclib.PlayerService;
import com.pelnotra.music.free.utils.UiUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PlaylistFragment extends BaseMusicListFragment {
    private List<PlayableMusic> musicList = new ArrayList<>();
    private MusicAdapter adapter;
    /**
     * Message code for load results; both the runnable and onDestroy remove pending messages with
     * this code.
     */
    private int loadType = 1;

    /**
     * Bound to the looper of the thread that constructs the fragment, so views change there and
     * not on the load thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            musicList.clear();
            musicList.addAll((List<PlayableMusic>) msg.obj);
            if (musicList != null && musicList.size() > 0) {
                showState(STATE_SHOW_CONTENT);
                // Each non-empty result makes a new adapter; the field stays null until then,
                // which the play-state listener checks for.
                adapter = new MusicAdapter(App.getInstance(), musicList);

                recyclerView.setAdapter(adapter);
                adapter.setItemActionListener(new MusicAdapter.MusicItemActionListener() {
                    @Override
                    public void onItemClick(View view, Object item) {
                        // Lookup by file path: the last match wins, and no match plays position 0.
                        int clickPosition = 0;
                        for (int i = 0; i < musicList.size(); i++) {
                            if (musicList.get(i).getFilePath().equals(((PlayableMusic) item).getFilePath())) {
                                clickPosition = i;
                            }
                        }
                        playSongAt(musicList, clickPosition);
                        StatReporter.reportNumberEvent("v1ac","v1picl", 1);
                    }

                    @Override
                    public void onEditClick(View view, Object item) {
                        showMusicMenu((PlayableMusic) item);
                    }
                });
                adapter.notifyDataSetChanged();
            } else {
                // On an empty result any earlier adapter stays attached to the now cleared list.
                showState(STATE_SHOW_NONE);
            }



            super.handleMessage(msg);
        }
    };

    /**
     * Sends the current list right away, then checks isScanFinished() once per second. The wait ends
     * only once it returns true, and only then is the second list sent. If scanning never starts,
     * this thread keeps sleeping.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            {
                Message message = new Message();
                //把list数据传递中handler中

                message.obj = MusicLibManager.getInstance().getLocalMusic();

                message.what = loadType;
                handler.sendMessage(message);
            }
            // Poll the library once per second, then send the list again
            while (!MusicLibManager.getInstance().isScanFinished()) {
                try {
                    // An interrupt is only printed and the loop goes on, so it does not end the
                    // wait.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Drops the first list if it has not been handled yet, so an early list is not applied
            // just before the final one; if the scan ends in under a second while the main thread
            // is busy, only the second list is shown.
            handler.removeMessages(loadType);
            {
                Message message = new Message();
                //把list数据传递中handler中

                message.obj = MusicLibManager.getInstance().getLocalMusic();

                message.what = loadType;
                handler.sendMessage(message);
            }
        }
    };

    @Override
    protected void initViews() {
        super.initViews();
        bindPlayer();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        loadingLayout.setVisibility(View.VISIBLE);

        // Each start runs a separate thread; several may wait on the scan together, and each sends
        // its own pair of messages.
        new Thread(loadRunnable).start();

        // Storing the listener in the field while registering it lets onDestroy remove that same
        // object.
        MusicLibManager.getInstance().addListener(libraryListener = new MusicLibManager.ScanListener() {
            @Override
            public void onLocalChanged() {
                new Thread(loadRunnable).start();
            }
        });

        findView(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toEdit = new Intent(getContext(), MusicEditActivity.class);
                toEdit.putExtra(MusicEditActivity.extraFrom, MusicEditActivity.fromAll);
                getContext().startActivity(toEdit);
                StatReporter.reportNumberEvent("v1ac","v1cmm", 1);
            }
        });
        findView(R.id.view_random_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerClient.getInstance().setPlayType(PlayerService.PlayType.PLAY_TYPE_RANDOM);
                MainActivity.switchPlaySource(1, 0);
            }
        });
    }

    private MusicLibManager.ScanListener libraryListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        MusicLibManager.getInstance().removeListener(libraryListener);
        if (handler != null) {
            // Discards results still queued, so none is applied after destruction.
            handler.removeMessages(loadType);
        }
    }

    private void showMusicMenu(final PlayableMusic music) {
        UiUtils.showMusicEditDialog(getActivity(), music, new UiUtils.BooleanCallback() {
            @Override
            public void onResult(boolean result) {

                // The dialog's boolean is not read, and unlike the artist list there is no second
                // isSameMusic check: if the song is not current, it is deleted, removed from the
                // playlist, and the list is reloaded.
                if (MainActivity.isCurrentSong(music)) {
                    return;
                }

                List<PlayableMusic> list = new ArrayList<>();
                list.add(music);
                MusicLibManager.getInstance().deleteLocalFiles(new LinkedList<>(list), null);
                MainActivity.removeFromPlaylist(music);
                // If the scan has already finished, the wait loop is skipped and this load sends
                // the list twice in quick succession.
                new Thread(loadRunnable).start();
            }
        }, false);
    }

    /**
     * Static, so all instances share one reference; each bindPlayer call overwrites it.
     */
    private static PlayerClient playerManager;

    void bindPlayer() {
        playerManager = PlayerClient.getInstance();
        playerManager.addListener(playerListener);
    }

    private PlayerService.PlayStateListener playerListener = new PlayerService.PlayStateListener() {
        @Override
        public void onProgressChanged(MediaPlayer mediaPlayer, PlayableMusic music) {

        }

        @Override
        public void onStateChanged(MediaPlayer mediaPlayer, PlayableMusic music) {
            // The null check runs on the listener's thread; an adapter created after it is not
            // notified of this change.
            if (adapter != null) {
                App.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        playerManager.removeListener(playerListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
