/*
 * Lists the local songs of one artist, loading them on a worker thread and applying them on the
 * handler's thread. The artist comes in through setArtistName. initViews starts the first load,
 * and the library listener and the edit menu each start another. handleMessage replaces the list
 * contents and builds a new adapter on each non-empty result. Play-state changes only redraw the
 * current adapter, and listeners and pending load messages are dropped in onDestroy and onDetach.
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
import com.pelnotra.music.free.mainui.adapter.MusicSizeAdapter;
import com.pelnotra.music.free.musiclib.LocalMusicInfo;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayableMusic;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.musiclib.PlayerService;
import com.pelnotra.music.free.utils.UiUtils;
import com.pelnotra.music.free.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ArtistMusicFragment extends BaseMusicListFragment implements ArtistNameReceiver {
    private List<PlayableMusic> musicList = new ArrayList<>();
    private MusicSizeAdapter adapter;
    /**
     * Message code for load results; onDestroy removes pending messages with this code.
     */
    private int loadType = 1;
    private String artistName;
    /**
     * Static, so all instances share it; each bindPlayer call overwrites it.
     */
    private static PlayerClient playerManager;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * lists found on the load threads are applied to views on that thread, not on the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            musicList.clear();
            musicList.addAll((List<PlayableMusic>) msg.obj);
            if (musicList != null && musicList.size() > 0) {
                dividerLine.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                loadingProgressBar.setVisibility(View.INVISIBLE);
                // Each non-empty load makes a new adapter and item listener; the adapter field
                // stays null until the first non-empty result, which the play-state listener
                // checks for.
                adapter = new MusicSizeAdapter(App.getInstance(), musicList);

                recyclerView.setAdapter(adapter);
                adapter.setItemActionListener(new MusicSizeAdapter.MusicSizeItemActionListener() {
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
                    }

                    @Override
                    public void onEditClick(View view, Object item) {
                        // Items are cast to LocalMusicInfo here, so the list is expected to hold
                        // only local songs.
                        showMusicMenu((LocalMusicInfo) item);
                    }
                });
                adapter.notifyDataSetChanged();
            } else {
                // On an empty result the loading layout is reused as the no-music message: the
                // spinner is hidden and the text is replaced; any earlier adapter stays attached
                // to the now cleared list.
                loadingLayout.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
                CustomFontTextView noMusicText = (CustomFontTextView)findView(R.id.loading_textView);
                noMusicText.setText(App.getInstance().getResources().getString(R.string.no_music_tips));
            }
            super.handleMessage(msg);
        }
    };

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            {
                Message message = new Message();
                // Runs on a worker thread and reads artistName as it stands at that moment, so
                // setArtistName must be called before initViews starts the first load if that load
                // is to use the artist.
                message.obj = MusicLibManager.getInstance().getLocalMusicByArtist(artistName);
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

        // Each call starts its own thread; overlapping loads each send a message, and whichever is
        // handled last decides the list.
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
                toEdit.putExtra(MusicEditActivity.extraFrom, MusicEditActivity.fromArtist);
                toEdit.putExtra(MusicArtistActivity.EXTRA_ARTIST_NAME, artistName);

                getContext().startActivity(toEdit);
                StatReporter.reportNumberEvent("v1ac","v1cmm", 1);
            }
        });
        findView(R.id.view_random_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerClient.getInstance().setPlayType(PlayerService.PlayType.PLAY_TYPE_RANDOM);
                // Random play passes musicList straight to PlayerClient from index 0, instead of
                // switching the play source through MainActivity.
                PlayerClient.getInstance().playList(musicList, 0);
            }
        });
    }

    private MusicLibManager.ScanListener libraryListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        MusicLibManager.getInstance().removeListener(libraryListener);
        if (handler != null) {
            // Drops load results not yet handled, so a queued list is not applied after
            // destruction.
            handler.removeMessages(loadType);
        }
    }

    private void showMusicMenu(final LocalMusicInfo music) {
        UiUtils.showMusicEditDialog(getActivity(), music, new UiUtils.BooleanCallback() {
            @Override
            public void onResult(boolean result) {

                // The dialog's boolean is not read: if the song is not current, its local file is
                // deleted and the list reloaded.
                if (MainActivity.isCurrentSong(music)) {
                    return;
                }

                List<PlayableMusic> list = new ArrayList<>();
                // A second check against MainActivity.getCurrentSong via isSameMusic; only when
                // both checks pass is the file deleted, with no callback, and the song removed
                // from the playlist.
                if(!UiUtils.isSameMusic(music, MainActivity.getCurrentSong())) {
                    list.add(music);
                    MusicLibManager.getInstance().deleteLocalFiles(new LinkedList<>(list), null);
                    MainActivity.removeFromPlaylist(music);
                }
                // The reload runs even when the second check skipped the delete.
                new Thread(loadRunnable).start();
            }
        }, false);
    }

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
            // Only redraws rows; the list contents change only through the load runnable.
            App.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the posted runnable, on the main thread, because adapter
                    // stays null until the first non-empty load.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        playerManager.removeListener(playerListener);
    }

    @Override
    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }
}
