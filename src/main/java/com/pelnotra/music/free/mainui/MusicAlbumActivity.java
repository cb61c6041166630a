/*
 * Lists the local songs of one album, chosen by the album and artist names passed in the intent,
 * and lets the user play or edit them. loadSongsTask loads the songs on a new thread and hands the
 * list to songsHandler on the main thread. That handler refills songs and shows either the empty
 * message or a fresh MusicSizeAdapter. The load runs again whenever MusicLibManager reports a
 * local change and after a song is deleted from the menu. The player listener only refreshes the
 * list on state changes, and onDestroy removes both listeners and drops queued load results.
 */
package com.pelnotra.music.free.mainui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.StatReporter;
import com.pelnotra.music.free.base.BaseFragmentActivity;
import com.pelnotra.music.free.mainui.adapter.MusicSizeAdapter;
import com.pelnotra.music.free.musiclib.LocalMusicInfo;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayableMusic;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.musiclib.PlayerService;
import com.pelnotra.music.free.utils.ToastUtils;
import com.pelnotra.music.free.utils.UiUtils;
import com.pelnotra.music.free.widget.CustomFontTextView;
import com.pelnotra.music.free.widget.LoadingProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MusicAlbumActivity extends BaseFragmentActivity {


    protected View loadingLayout, dividerLine;
    protected LoadingProgressBar loadingBar;
    /**
     * The player client, which talks to PlayerService.
     */
    private static PlayerClient playerController;
    /**
     * data 数据列表
     */
    private List<PlayableMusic> songs = new ArrayList<>();

    /**
     * 专辑名称
     */
    private CustomFontTextView albumNameText;

    /**
     * 专辑名称
     */
    private String albumName;

    /**
     * 歌手名称
     */
    private String artistName;

    /**
     * RecyclerView 列表
     */
    private RecyclerView recyclerView;

    /**
     * 数据适配器
     */
    private MusicSizeAdapter songAdapter;


    /**
     * Message code for load results; onDestroy removes queued messages that carry this code.
     */
    private int loadMessageId = 1;

    /**
     * Intent keys read in onCreate and passed on unchanged to MusicEditActivity when the edit
     * button is tapped.
     */
    public static String EXTRA_ALBUM_NAME = "album_extra";
    public static String EXTRA_ARTIST_NAME = "artist_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_album);
        // Either name is null when its extra is absent; both go unchanged into
        // getLocalMusicByAlbum.
        albumName = getIntent().getStringExtra(EXTRA_ALBUM_NAME);
        artistName = getIntent().getStringExtra(EXTRA_ARTIST_NAME);
        albumNameText = (CustomFontTextView) findViewById(R.id.album_name_txt);
        albumNameText.setText(albumName);
        loadingBar = (LoadingProgressBar) findViewById(R.id.image_loading);
        loadingLayout = findViewById(R.id.image_loading_layout);
        dividerLine = findViewById(R.id.view_divider_line);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        UiUtils.setStatusBarTheme(this);
        recyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        TextView randomPlayText = (TextView) findViewById(R.id.textView);
        randomPlayText.getPaint().setFakeBoldText(true);
        initSongList();

    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.reportNumberEvent("v2ac", "v2alus", 1);
    }

    protected void initSongList() {
        initPlayer();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The first load starts before the library listener is registered, and each later local
        // change starts another load thread.
        new Thread(loadSongsTask).start();
        MusicLibManager.getInstance().addListener(libraryListener = new MusicLibManager.ScanListener() {
            @Override
            public void onLocalChanged() {
                new Thread(loadSongsTask).start();
            }
        });
        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MusicAlbumActivity.this, MusicEditActivity.class);
                intent.putExtra(MusicEditActivity.extraFrom, MusicEditActivity.fromAlbum);
                intent.putExtra(EXTRA_ALBUM_NAME, albumName);
                intent.putExtra(EXTRA_ARTIST_NAME, artistName);
                startActivity(intent);
            }
        });
        findViewById(R.id.view_random_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Random play switches the shared client to random order and plays the whole
                // current list from index 0.
                PlayerClient.getInstance().setPlayType(PlayerService.PlayType.PLAY_TYPE_RANDOM);
                PlayerClient.getInstance().playList(songs, 0);
            }
        });
    }

    /**
     * song处理后的数据
     */
    private Handler songsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The list object is kept and only its contents are replaced, so item clicks and the
            // random-play button read the latest load.
            songs.clear();
            songs.addAll((List<PlayableMusic>) msg.obj);
            // An empty result shows the loading area with the no-music message and no spinner;
            // otherwise a new adapter is built each time data arrives.
            if (songs == null || songs.size() <= 0) {
                loadingLayout.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
                CustomFontTextView loadTextView = (CustomFontTextView) findViewById(R.id.loading_textView);
                loadTextView.setText(App.getInstance().getResources().getString(R.string.no_music_tips));
            } else {
                dividerLine.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);
                songAdapter = new MusicSizeAdapter(App.getInstance(), songs);
                recyclerView.setAdapter(songAdapter);
                songAdapter.setItemActionListener(new MusicSizeAdapter.MusicSizeItemActionListener() {
                    @Override
                    public void onItemClick(View view, Object item) {
                        //跳到该item对应的索引
                        int position = 0;
                        // Finds the clicked song by file path. The loop does not stop at a match,
                        // so the last match wins, and index 0 is played when nothing matches.
                        for (int i = 0; i < songs.size(); i++) {
                            if (songs.get(i).getFilePath().equals(((LocalMusicInfo) item).getPath())) {
                                position = i;
                            }
                        }
                        playFromList(songs, position);
                    }

                    @Override
                    public void onEditClick(View view, Object item) {
                        showMusicMenu((PlayableMusic) item);
                    }
                });
                songAdapter.notifyDataSetChanged();
            }

            super.handleMessage(msg);
        }
    };

    private void showMusicMenu(final PlayableMusic music) {
        UiUtils.showMusicEditDialog(this, music, new UiUtils.BooleanCallback() {
            @Override
            public void onResult(boolean checked) {
                // The dialog result is not checked. The song is deleted only when MainActivity
                // does not report it as current; it is then removed from the player queue and the
                // list is reloaded.
                if (!MainActivity.isCurrentSong(music)) {
                    List<LocalMusicInfo> toDelete = new ArrayList<>();
                    toDelete.add((LocalMusicInfo) music);
                    MusicLibManager.getInstance().deleteLocalFiles(new LinkedList<>(toDelete), null);
                    MainActivity.removeFromPlaylist(music);
                    new Thread(loadSongsTask).start();
                }
            }
        }, false);
    }

    /**
     * 耗时操作
     */
    private Runnable loadSongsTask = new Runnable() {
        @Override
        public void run() {
            // Runs on a background thread; only songsHandler touches views.
            Message message = new Message();
            message.obj = MusicLibManager.getInstance().getLocalMusicByAlbum(albumName, artistName);
            message.what = loadMessageId;
            songsHandler.sendMessage(message);
        }
    };

    void initPlayer() {
        playerController = PlayerClient.getInstance();
        playerController.addListener(playerListener);
    }

    /**
     * 播放器状态回调
     */
    private PlayerService.PlayStateListener playerListener = new PlayerService.PlayStateListener() {
        @Override
        public void onProgressChanged(MediaPlayer mp, final PlayableMusic music) {
        }

        @Override
        public void onStateChanged(MediaPlayer mp, PlayableMusic music) {
            // The redraw is posted to the main thread because the adapter changes views; progress
            // ticks are ignored here.
            App.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // 列表尚未加载时没有适配器
                    if (songAdapter != null) {
                        songAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    protected void playFromList(List<PlayableMusic> list, int currentIndex) {
        // Ignores a null list or an index outside 0 to size minus 1; for example, a list of 3
        // accepts only 0, 1 and 2.
        if (list == null || currentIndex < 0 || list.size() <= currentIndex) {
            return;
        }
        PlayableMusic playableMusic = list.get(currentIndex);
        // A song whose file is gone is not played: a toast is shown and the entry is deleted
        // through MusicLibManager.
        if (!new File(playableMusic.getFilePath()).exists()) {
            ToastUtils.showShort(App.getInstance(), R.string.no_music_file);
            List<PlayableMusic> musicList = new ArrayList<>();
            musicList.add(playableMusic);
            MusicLibManager.getInstance().deleteLocalFiles(musicList, null);
        } else {
            PlayerClient.getInstance().playList(list, currentIndex);
            StatReporter.reportNumberEvent("v2ac", "v2alup", 1);
        }
    }

    private MusicLibManager.ScanListener libraryListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        MusicLibManager.getInstance().removeListener(libraryListener);
        // Removing pending messages drops load results not yet handled, so the handler does not
        // refill a destroyed screen.
        if (songsHandler != null) {
            songsHandler.removeMessages(loadMessageId);
        }
        playerController.removeListener(playerListener);
    }
}
