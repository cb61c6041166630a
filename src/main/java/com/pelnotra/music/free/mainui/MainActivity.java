/*
 * Hosts the home screen: a tab pager of music lists and a small player bar that is kept in step
 * with the shared PlayerClient. onCreate builds the tabs, requests storage permission, starts the
 * library scan, binds the bar views and registers playerListener. Player callbacks store the
 * MediaPlayer and song in fields and post a message to handler, so updatePlayerControls or
 * updateProgress redraws the bar on the main thread. onResume also posts a delayed full sync. The
 * static playerController, currentSong and playSource let other screens switch the play source,
 * remove songs and ask which song is current, which needs onCreate of an instance to have run
 * first.
 */
package com.pelnotra.music.free.mainui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.RemoteConfig;
import com.pelnotra.music.free.StatReporter;
import com.pelnotra.music.free.base.BaseFragment;
import com.pelnotra.music.free.base.BaseFragmentActivity;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayableMusic;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.musiclib.PlayerService;
import com.pelnotra.music.free.search.SearchActivity;
import com.pelnotra.music.free.utils.PermissionUtils;
import com.pelnotra.music.free.utils.UiUtils;
import com.pelnotra.music.free.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseFragmentActivity {

    /**
     * tab 标签切换
     */
    private MainTabAdapter tabAdapter;
    private ViewPager contentPager;
    private TabLayout tabLayout;
    /**
     * The player client, which talks to PlayerService.
     */
    private static PlayerClient playerController;
    /**
     * player button
     */
    private ImageView playButton, nextButton, albumImage;
    /**
     * player text
     */
    private CustomFontTextView mediaNameText, authorNameText;
    /**
     * progress bar
     */
    private ProgressBar progressBar;
    /**
     * MediaPlayer
     */
    private MediaPlayer mediaPlayer;
    /**
     * app name view
     */
    private View appNameView;

    /**
     * Static, so it outlives this instance and is read by getCurrentSong and isCurrentSong from
     * other screens; it is written by the player callbacks and by syncPlayerState.
     */
    private static PlayableMusic currentSong;

    /**
     * Message codes for handler: 1 redraws buttons and text, 2 redraws the progress bar and play
     * icon, and 3 refetches player and song first and then does both.
     */
    private final int MSG_UPDATE_PLAYER = 1;
    private final int MSG_UPDATE_PROGRESS = 2;
    private final int MSG_SYNC_PLAYER = 3;

    /**
     * Source mode of the last switchPlaySource call, starting at 1; it is compared with the new
     * mode to decide whether MusicLibManager gets setMode and how the queue is loaded.
     */
    private static int playSource = 1;

    /*
      tab页面选择事件
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public MainActivity() {
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UiUtils.setStatusBarTheme(this);
        // onResume later reads contentPager, so setupTabs has to run here in onCreate before the
        // first resume.
        setupTabs();
        // 申请权限
        PermissionUtils.requestStoragePermissions(this, 110);
        MusicLibManager.getInstance().startScan();
        StatReporter.startStats();
        StatReporter.reportActivityClass(1, "进入首页报1级活跃");

        bindPlayerViews();
        // initPlayer registers playerListener, whose callbacks fill mediaPlayer and currentSong;
        // until one arrives or the delayed sync runs, the static currentSong may still hold a song
        // set by an earlier instance.
        initPlayer();
        findViewById(R.id.bt_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        // The sync is queued before super.onResume and reaches syncPlayerState about 300 ms later
        // on the main thread, which refreshes the bar after returning from another screen.
        postDelayedSync();
        super.onResume();
        StatReporter.reportNumberEvent("v1ac", "v1mas", 1);
        // Reports the visible page as if it were reached by tap (isSlide false), so each resume
        // counts the cloud, artist or album tab once more if it is showing.
        trackTabSelection(contentPager.getCurrentItem(), false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * One tab: its title string resource and the fragment class that the adapter instantiates.
     */
    private class MainTabInfo {
        int titleResId;
        Class<? extends BaseFragment> fragmentClass;
    }

    /**
     * Pager adapter over a fixed list of MainTabInfo; the order of the list is the order of the
     * pages.
     */
    private class MainTabAdapter extends FragmentPagerAdapter {

        List<MainTabInfo> tabs;

        MainTabAdapter(FragmentManager fm, List<MainTabInfo> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are shown upper-cased in the default locale, so a title resource reading
            // Album shows as ALBUM.
            return getString(tabs.get(position).titleResId).toUpperCase();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            try {
                // Fragments are built by reflection with the no-argument constructor; if that
                // throws, the error is printed and null is returned to the pager.
                result = tabs.get(position).fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }
    }

    /**
     * Page index of the cloud tab, or -1 when it is not added, so trackTabSelection never matches
     * it; the artist and album indexes are set in setupTabs from the list size at insertion.
     */
    private int cloudTabIndex = -1;
    private int artistTabIndex;
    private int albumTabIndex;

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.view_tab_layout);
        List<MainTabInfo> tabs = new ArrayList<>();
        // With remote config on, the pages are cloud 0, local 1, recents 2, artist 3 and album 4;
        // with it off, they are local 0, recents 1, artist 2 and album 3.
        if (RemoteConfig.isScEnabled()) {
            cloudTabIndex = 0;
            MainTabInfo cloudTabInfo = new MainTabInfo();
            cloudTabInfo.titleResId = R.string.main_tab_cloud;
            cloudTabInfo.fragmentClass = CloudFragment.class;
            tabs.add(cloudTabInfo);
        }
        MainTabInfo localTabInfo = new MainTabInfo();
        localTabInfo.titleResId = R.string.main_tab_local;
        localTabInfo.fragmentClass = PlaylistFragment.class;
        tabs.add(localTabInfo);
        MainTabInfo recentTabInfo = new MainTabInfo();
        recentTabInfo.titleResId = R.string.main_tab_recents;
        recentTabInfo.fragmentClass = AllMusicFragment.class;
        tabs.add(recentTabInfo);
        artistTabIndex = tabs.size();
        MainTabInfo artistTabInfo = new MainTabInfo();
        artistTabInfo.titleResId = R.string.main_tab_artist;
        artistTabInfo.fragmentClass = ArtistListFragment.class;
        tabs.add(artistTabInfo);
        albumTabIndex = tabs.size();
        MainTabInfo albumTabInfo = new MainTabInfo();
        albumTabInfo.titleResId = R.string.main_tab_album;
        albumTabInfo.fragmentClass = AlbumListFragment.class;
        tabs.add(albumTabInfo);

        contentPager = (ViewPager) findViewById(R.id.content_pager);
        tabAdapter = new MainTabAdapter(getSupportFragmentManager(), tabs);
        contentPager.setAdapter(tabAdapter);
        contentPager.addOnPageChangeListener(pageChangeListener);
        // The limit equals the tab count, so the pager keeps every page alive instead of
        // rebuilding pages as the user moves away.
        contentPager.setOffscreenPageLimit(tabs.size());
        tabLayout.setupWithViewPager(contentPager);
        tabLayout.setTabsFromPagerAdapter(tabAdapter);
        // This listener calls setCurrentItem itself, so a tapped tab moves the pager from here and
        // also reports statistics.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                contentPager.setCurrentItem(position);
                // Counts the frames on the current call stack: a depth below 30 is treated as a
                // slide and a deeper one as a tap, and only slides send the second event in
                // trackTabSelection.
                boolean isSlide = new Throwable().getStackTrace().length < 30;
                trackTabSelection(position, isSlide);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * 确保只统计顶部tab，只区分“滑动”和“点击”进入
     */
    private void trackTabSelection(int position, boolean isSlide) {
        // Each tracked tab sends its own select event, plus a second event when isSlide is true;
        // the local and recents pages send nothing. For example, with the cloud tab on, position 3
        // is the artist tab, and a slide there sends both artist events.
        if (position == cloudTabIndex) {
            StatReporter.reportNumberEvent("v2ac", "v2tsg", 1);
            if (isSlide) {
                StatReporter.reportNumberEvent("v2ac", "v2tcg", 1);
            }
        } else if (position == artistTabIndex) {
            StatReporter.reportNumberEvent("v2ac", "v2tsar", 1);
            if (isSlide) {
                StatReporter.reportNumberEvent("v2ac", "v2tcar", 1);
            }
        } else if (position == albumTabIndex) {
            StatReporter.reportNumberEvent("v2ac", "v2tsal", 1);
            if (isSlide) {
                StatReporter.reportNumberEvent("v2ac", "v2tcal", 1);
            }
        }
    }

    /**
     * The play and next buttons, the album image and the whole small-player area share
     * controlClickListener, which branches on the view id.
     */
    void bindPlayerViews() {
        playButton = (ImageView) findViewById(R.id.btn_player_play);
        playButton.setOnClickListener(controlClickListener);
        nextButton = (ImageView) findViewById(R.id.btn_player_next);
        nextButton.setOnClickListener(controlClickListener);
        albumImage = (ImageView) findViewById(R.id.ic_album);
        albumImage.setOnClickListener(controlClickListener);
        mediaNameText = (CustomFontTextView) findViewById(R.id.txt_media_name);
        authorNameText = (CustomFontTextView) findViewById(R.id.txt_author_name);
        progressBar = (ProgressBar) findViewById(R.id.pb_player_controller);
        findViewById(R.id.view_small_player).setOnClickListener(controlClickListener);
        appNameView = findViewById(R.id.tv_app_name);
    }

    /**
     * The listener added to the shared client here is removed again in onDestroy.
     */
    void initPlayer() {
        playerController = PlayerClient.getInstance();
        playerController.addListener(playerListener);
    }

    /**
     * 播放页
     */
    void openPlayerDetail() {
        Intent intent = new Intent(this, PlayerDetailActivity.class);
        startActivity(intent);
    }

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks do nothing until a MediaPlayer has been received from a callback or a sync,
            // so the bar does not respond before the first player state arrives.
            if (mediaPlayer == null) {
                return;
            }
            // Tapping the bar or the album image opens PlayerDetailActivity, while next and
            // play/pause go to the player client; every branch sends the same click event.
            switch (v.getId()) {
                case R.id.view_small_player:
                    //展开播放界面
                    openPlayerDetail();
                    StatReporter.reportNumberEvent("v1ac", "v1csm", 1);
                    break;
                case R.id.ic_album:
                    openPlayerDetail();
                    StatReporter.reportNumberEvent("v1ac", "v1csm", 1);
                    break;
                case R.id.btn_player_next:
                    //skip to the next
                    playerController.playNext();
                    StatReporter.reportEvent("psbck", "psbcn");
                    StatReporter.reportNumberEvent("v1ac", "v1csm", 1);
                    break;
                case R.id.btn_player_play:
                    //play or pause
                    playerController.togglePlayPause();
                    StatReporter.reportEvent("psbck", "psbcpop");
                    StatReporter.reportNumberEvent("v1ac", "v1csm", 1);
                    break;
            }
        }
    };

    /**
     * 更新播放器的封面和文字内容
     */
    void updatePlayerControls() {
        //buttons and text
        if (mediaPlayer != null) {
            boolean playing = false;
            // If isPlaying throws IllegalStateException, the MediaPlayer is fetched again from the
            // client and the check is retried once; a second failure is not caught here.
            try {
                playing = playerController.isPlaying();
            } catch (IllegalStateException e) {
                mediaPlayer = playerController.getMediaPlayer();
                playing = playerController.isPlaying();
            }
            //set button
            playButton.setImageResource(playing ? R.mipmap.ic_pause : R.mipmap.ic_play);
        } else {
            playButton.setImageResource(R.mipmap.ic_play);
        }

        // A null song, or one with an empty file path, counts as nothing playing: the app name
        // replaces the title and artist, and the default cover is shown.
        if (currentSong == null || TextUtils.isEmpty(currentSong.getFilePath())) {
            //not playing
            mediaNameText.setText("");
            authorNameText.setText("");
            appNameView.setVisibility(View.VISIBLE);
            mediaNameText.setVisibility(View.GONE);
            authorNameText.setVisibility(View.GONE);
            // 显示默认图片
            albumImage.setImageResource(R.mipmap.ic_album_default_small);
        } else {
            appNameView.setVisibility(View.GONE);
            mediaNameText.setVisibility(View.VISIBLE);
            authorNameText.setVisibility(View.VISIBLE);
            mediaNameText.setText(currentSong.getDisplayTitle());
            authorNameText.setText(currentSong.getArtistName());
            // 显示专辑图
            String albumArtUri = currentSong.getAlbumArtUri();
            // The literal text null is treated like an empty URI; otherwise Picasso loads the art,
            // showing the default cover while loading and on failure.
            if (!TextUtils.isEmpty(albumArtUri) && !"null".equals(albumArtUri)) {
                Picasso.with(this)
                        .load(albumArtUri)
                        .placeholder(R.mipmap.ic_album_default_small)
                        .error(R.mipmap.ic_album_default_small)
                        .into(albumImage);
            } else {
                albumImage.setImageResource(R.mipmap.ic_album_default_small);
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener first stops callbacks from posting redraws for this activity;
        // after that, the client's play history is handed to the recents list.
        playerController.removeListener(playerListener);
        // 添加到最近播放
        MusicLibManager.getInstance().addToRecents(playerController.getPlayHistory());
        super.onDestroy();
    }

    void postDelayedSync() {
        // The wait runs on a plain thread and the result goes through handler, which its
        // no-argument constructor bound to the main looper when the activity was built, so views
        // are only touched on the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(300);
                    Message message = Message.obtain();
                    message.what = MSG_SYNC_PLAYER;
                    handler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }.start();
    }

    /**
     * Needs both a player and a song. Progress comes from the client, and an IllegalStateException
     * gets one retry after the MediaPlayer is refetched.
     */
    void updateProgress() {
        if (mediaPlayer == null || currentSong == null) {
            return;
        }
        try {
            progressBar.setProgress(playerController.getProgress());
            boolean playing = playerController.isPlaying();
            playButton.setImageResource(playing ? R.mipmap.ic_pause : R.mipmap.ic_play);
        } catch (IllegalStateException e) {
            mediaPlayer = playerController.getMediaPlayer();
            progressBar.setProgress(playerController.getProgress());
            boolean playing = playerController.isPlaying();
            playButton.setImageResource(playing ? R.mipmap.ic_pause : R.mipmap.ic_play);
        }
    }


    /**
     * Pulls the player and song from the client instead of waiting for a callback, then redraws
     * both the controls and the progress.
     */
    void syncPlayerState() {
        mediaPlayer = playerController.getMediaPlayer();
        currentSong = playerController.getCurrentMusic();
        updatePlayerControls();
        updateProgress();
    }

    /**
     * Receives the three MSG codes from the player callbacks and from postDelayedSync; unknown
     * codes are ignored.
     */
    private android.os.Handler handler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PLAYER:
                    updatePlayerControls();
                    break;
                case MSG_UPDATE_PROGRESS:
                    updateProgress();
                    break;
                case MSG_SYNC_PLAYER:
                    syncPlayerState();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * 播放器状态回调
     */
    private PlayerService.PlayStateListener playerListener = new PlayerService.PlayStateListener() {
        // Callbacks only store the new player and song and post a message, leaving all view work
        // to handler; progress ticks and state changes use different codes.
        @Override
        public void onProgressChanged(MediaPlayer mp, PlayableMusic music) {
            mediaPlayer = mp;
            currentSong = music;
            Message message = Message.obtain();
            message.what = MSG_UPDATE_PROGRESS;
            handler.sendMessage(message);
        }

        @Override
        public void onStateChanged(MediaPlayer mp, PlayableMusic music) {
            mediaPlayer = mp;
            currentSong = music;
            Message message = Message.obtain();
            message.what = MSG_UPDATE_PLAYER;
            handler.sendMessage(message);
        }
    };


    /**
     * 切换播放列表
     */
    public static void switchPlaySource(int mode, int current) {
        // Rules: a changed mode is passed to MusicLibManager; repeating mode 1 sets the player's
        // history mode to 1; loading the queue when empty is off only when mode 2 is repeated and
        // on otherwise; then playback starts at current and the mode is remembered. Example: last
        // mode 1, called with 2 gives setMode(2) and loading on; called with 2 again gives it off.
        if (mode != playSource) {
            MusicLibManager.getInstance().setMode(mode);
        }

        if (mode == playSource && playSource == 1) {
            playerController.setHistoryMode(1);
        }

        if (mode == playSource && playSource == 2) {
            playerController.setLoadQueueWhenEmpty(false);
        } else {
            playerController.setLoadQueueWhenEmpty(true);
        }
        // playIndex runs after the mode and queue settings above, and playSource is updated last
        // so that each comparison above sees the previous mode.
        playerController.playIndex(current);
        playSource = mode;
    }

    /**
     * 从播放列表移除歌曲
     */
    public static void removeFromPlaylist(PlayableMusic music) {
        // Uses the static client, so it works from other screens only after a MainActivity has run
        // initPlayer.
        playerController.removeMusic(music);
    }

    /**
     * 获取当前播放的歌曲
     */
    public static PlayableMusic getCurrentSong() {
        return currentSong;
    }

    public static boolean isCurrentSong(PlayableMusic music) {
        // Compares against the song last stored by this activity's callbacks or sync; UiUtils
        // decides what counts as the same song.
        return UiUtils.isSameMusic(currentSong, music);
    }


}
