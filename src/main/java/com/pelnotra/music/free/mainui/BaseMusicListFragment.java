/*
 * Base for the local music list screens: it binds the shared list layout, switches it between
 * empty, loading and content states, and plays a song from a list. Subclasses must call initViews
 * through super before they use the views or showState, because every view field is null until
 * then. playSongAt plays only when the chosen local file still exists; otherwise it removes that
 * entry from the library and reports nothing.
 */
package com.pelnotra.music.free.mainui;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.StatReporter;
import com.pelnotra.music.free.base.BaseFragment;
import com.pelnotra.music.free.musiclib.LocalMusicInfo;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayableMusic;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.utils.ToastUtils;
import com.pelnotra.music.free.widget.LoadingProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 音乐列表基类，包含以下显示状态：
 * 1、没有本地音乐；
 * 2、正在加载；
 * 3、显示本地音乐；
 */
public abstract class BaseMusicListFragment extends BaseFragment {

    protected View loadingLayout;
    protected RecyclerView recyclerView;
    protected LoadingProgressBar loadingProgressBar;
    protected View dividerLine;
    protected View noMusicView;
    protected View randomPlayView;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_music;
    }

    @Override
    protected void initViews() {
        super.initViews();

        recyclerView = (RecyclerView) findView(R.id.mRecyclerView);
        loadingProgressBar = (LoadingProgressBar) findView(R.id.image_loading);
        loadingLayout = findView(R.id.image_loading_layout);
        dividerLine = findView(R.id.view_divider_line);
        noMusicView = findView(R.id.view_no_music);
        randomPlayView = findView(R.id.view_random_play);
        ((TextView)findView(R.id.textView)).getPaint().setFakeBoldText(true);
    }

    /**
     * Ignores a null list or an out-of-range position; for example, position 3 in a list of 3
     * songs returns without doing anything.
     */
    protected void playSongAt(List<PlayableMusic> musicList, int position) {
        if (musicList == null || position < 0 || musicList.size() <= position) {
            return;
        }
        PlayableMusic song = musicList.get(position);
        // Only local songs are checked on disk; any other PlayableMusic goes straight to playback.
        if (song instanceof LocalMusicInfo && !new File(song.getFilePath()).exists()) {
            ToastUtils.showShort(App.getInstance(), R.string.no_music_file);

            List<PlayableMusic> toDelete = new ArrayList<>();
            toDelete.add(song);
            // Asks the library to delete the entry whose file is missing, passing no callback.
            MusicLibManager.getInstance().deleteLocalFiles(toDelete, null);
        } else {
            PlayerClient.getInstance().playList(musicList, position);

            reportPageEvent();
        }
    }

    /**
     * Counts a play only when the host activity is the album or artist screen; plays from any
     * other activity report nothing.
     */
    private void reportPageEvent() {
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        String from = act.getClass().getName();
        if (TextUtils.isEmpty(from)) {
            return;
        }
        String key = null;
        if (from.equals(MusicAlbumActivity.class.getName())) {
            key = "v2alup";
        } else if (from.equals(MusicArtistActivity.class.getName())) {
            key = "v2arup";
        }
        if (key != null) {
            StatReporter.reportNumberEvent("v2ac", key, 1);
        }
    }

    /**
     * 显示状态
     */
    protected static final int STATE_SHOW_NONE = 1;      //没音乐
    protected static final int STATE_SHOW_PROGRESS = 2;  //正在加载
    protected static final int STATE_SHOW_CONTENT = 3;   //显示内容
    /**
     * Any value other than the three constants leaves every visibility unchanged; recyclerView
     * itself is never hidden here.
     */
    protected void showState(int state) {
        switch (state) {
            case STATE_SHOW_NONE: {
                noMusicView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);

                randomPlayView.setVisibility(View.GONE);
                break;
            }
            case STATE_SHOW_PROGRESS: {
                dividerLine.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                noMusicView.setVisibility(View.GONE);

                randomPlayView.setVisibility(View.GONE);
                break;
            }
            case STATE_SHOW_CONTENT: {
                dividerLine.setVisibility(View.VISIBLE);
                // The random-play button appears only with content, so it is never offered for an
                // empty list.
                randomPlayView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                noMusicView.setVisibility(View.GONE);
                break;
            }
        }
    }

}
