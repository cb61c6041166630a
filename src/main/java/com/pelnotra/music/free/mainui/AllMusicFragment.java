/*
 * Shows the recently played songs and keeps the list in step with the music library and the
 * player. initViews wires the two buttons and the adapter, registers a recents listener and a
 * play-state listener, and then fills the list. Both listeners and the edit-dialog callback end in
 * loadMusic, which refills the one list the adapter was built on. The recents listener is removed
 * in onDestroy and the player listener in onDetach.
 */
package com.pelnotra.music.free.mainui;

import android.content.Intent;
import android.media.MediaPlayer;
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
import com.pelnotra.music.free.musiclib.RemoteMusicInfo;
import com.pelnotra.music.free.utils.ToastUtils;
import com.pelnotra.music.free.utils.UiUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AllMusicFragment extends BaseMusicListFragment {
    /**
     * The adapter is built on this very list object, so loadMusic clears and refills it in place;
     * putting a new list in this field would leave the adapter showing the old one.
     */
    private List<PlayableMusic> musicList = new ArrayList<>();
    private MusicAdapter adapter = new MusicAdapter(App.getInstance(), musicList);
    /**
     * Static, so every instance of this fragment shares one reference; each bindPlayer call
     * overwrites it, and onDetach removes this instance's listener through it.
     */
    private static PlayerClient playerManager;

    @Override
    protected void initViews() {
        super.initViews();
        bindPlayer();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        findView(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toEdit = new Intent(getContext(), MusicEditActivity.class);
                toEdit.putExtra(MusicEditActivity.extraFrom, MusicEditActivity.fromRecents);
                getContext().startActivity(toEdit);
                StatReporter.reportNumberEvent("v1ac","v1cmm", 1);
            }
        });
        findView(R.id.view_random_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play type is changed on PlayerClient before switchPlaySource runs, so random
                // mode is already set when the source switch happens.
                PlayerClient.getInstance().setPlayType(PlayerService.PlayType.PLAY_TYPE_RANDOM);
                MainActivity.switchPlaySource(2, 0);
            }
        });

        recyclerView.setAdapter(adapter);
        adapter.setItemActionListener(new MusicAdapter.MusicItemActionListener() {
            @Override
            public void onItemClick(View view, Object item) {
                // Finds the clicked item's index by file path rather than by object identity. The
                // loop never stops early, so with duplicate paths the last match wins, and with no
                // match position 0 is played; for example, paths [a, b, a] and a click on a give
                // 2.
                int clickPosition = 0;
                for (int i = 0; i < musicList.size(); i++) {
                    if (musicList.get(i).getFilePath().equals(((PlayableMusic) item).getFilePath())) {
                        clickPosition = i;
                    }
                }
                playSongAt(musicList, clickPosition);
                StatReporter.reportNumberEvent("v1ac","v1picr", 1);
            }

            @Override
            public void onEditClick(View view, Object item) {
                showMusicMenu((PlayableMusic) item);
            }
        });

        // Every recents change reaches loadMusic through musicChangeListener, until onDestroy
        // removes it.
        MusicLibManager.getInstance().addListener(musicChangeListener);
        loadMusic();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        MusicLibManager.getInstance().removeListener(musicChangeListener);
    }

    /**
     * Reused for each menu action: it is cleared, given the one song, and copied into a new
     * LinkedList for each library call.
     */
    List<PlayableMusic> selectedList = new ArrayList<>();
    private void showMusicMenu(final PlayableMusic music) {
        UiUtils.showMusicEditDialog(getActivity(), music, new UiUtils.BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                // The song now playing is left untouched whatever the dialog returned.
                if (MainActivity.isCurrentSong(music)) {
                    return;
                }

                selectedList.clear();
                selectedList.add(music);
                MusicLibManager.getInstance().removeFromRecents(new LinkedList<>(selectedList));
                // Only when getMode() returns 2 is the song also removed from MainActivity's
                // playlist; otherwise only the recents entry goes.
                if (MusicLibManager.getInstance().getMode() == 2) {
                    MainActivity.removeFromPlaylist(music);
                }
                // Files are deleted only for local songs, and only when the dialog returned true;
                // remote songs or a false result just drop the recents entry.
                if (!(music instanceof RemoteMusicInfo) && result) {
                    //  真正删除
                    MusicLibManager.getInstance().deleteLocalFiles(new LinkedList<>(selectedList), new MusicLibManager.DeleteCallback() {
                        @Override
                        public void onDeleted(final int count) {
                            ToastUtils.showShort(App.getInstance(), getString(R.string.delete_music_toast, String.valueOf(count)));
                        }
                    });
                }

                // The reload is posted to the main thread, where loadMusic changes the adapter's
                // list and the visible state.
                App.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        loadMusic();
                    }
                });
            }
        }, !(music instanceof RemoteMusicInfo));

    }

    /**
     * Overrides only onRecentsChanged, so other library events keep the base ScanListener
     * behaviour.
     */
    private MusicLibManager.ScanListener musicChangeListener = new MusicLibManager.ScanListener() {
        @Override
        protected void onRecentsChanged() {
            super.onRecentsChanged();
            loadMusic();
        }
    };

    /**
     * Clears and refills the list the adapter holds. It shows STATE_SHOW_CONTENT when there are
     * items and STATE_SHOW_NONE when the list is empty.
     */
    private void loadMusic() {
        musicList.clear();
        musicList.addAll(MusicLibManager.getInstance().getRecentMusic());

        if (musicList != null && musicList.size() > 0) {
            showState(STATE_SHOW_CONTENT);
            adapter.notifyDataSetChanged();
        } else {
            showState(STATE_SHOW_NONE);
        }
    }

    /**
     * Stores the PlayerClient instance in the static field and adds this fragment's listener;
     * onDetach removes it again.
     */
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
            // Every play state change posts a full reload of the recents list to the main thread,
            // not just a redraw of rows.
            if (adapter != null) {
                App.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        loadMusic();
                    }
                });
            }
        }
    };


    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the listener that bindPlayer added during initViews.
        playerManager.removeListener(playerListener);
    }
}
