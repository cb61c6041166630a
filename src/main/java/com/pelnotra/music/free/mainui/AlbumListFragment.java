/*
 * Shows the music library's albums in a RecyclerView and reloads them whenever the library reports
 * a local change. Both initViews and the scan listener start a thread that only sends a message to
 * loadHandler, so the loading request and all view work run on the handler's thread. Each handled
 * message requests albums for the current artistName, installs the adapter and sets a click
 * handler that opens the album screen. The scan listener is registered in initViews and removed in
 * onDestroy, so a reload can start at any time between the two.
 */
package com.pelnotra.music.free.mainui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.mainui.adapter.AlbumAdapter;
import com.pelnotra.music.free.musiclib.LocalMusicInfo;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.musiclib.PlayerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists albums, optionally limited to one artist. artistName is both the filter passed to
 * loadAlbums and the artist extra sent when an album is opened.
 */
public class AlbumListFragment extends BaseMusicListFragment implements ArtistNameReceiver{
    /**
     * Starts with an empty list so the adapter exists before any load; the handler later hands it
     * the albums list.
     */
    private AlbumAdapter albumAdapter = new AlbumAdapter(App.getInstance(), Collections.<LocalMusicInfo>emptyList());
    private List<LocalMusicInfo> albums = new ArrayList<>();
    private String artistName;
    /**
     * Tag put on each load message; handleMessage does not check it.
     */
    private int loadWhat = 1;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment, which moves work started by loadRunnable off the background thread.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //加载专辑
            MusicLibManager.getInstance().loadAlbums(new MusicLibManager.AlbumsCallback() {
                @Override
                public void onAlbumsLoaded(List<LocalMusicInfo> items) {
                    // A null result shows the empty state and keeps the previous albums; an empty
                    // list clears them and also shows the empty state.
                    if (items != null) {
                        // Cleared and refilled in place, so albums stays the same list object that
                        // is passed to setItems below.
                        albums.clear();
                        albums.addAll(items);
                        showState(albums.size() > 0 ? STATE_SHOW_CONTENT : STATE_SHOW_NONE);
                        if (albumAdapter != null) {
                            albumAdapter.notifyDataSetChanged();
                        }
                    }else {
                        showState(STATE_SHOW_NONE);
                    }
                }
            }, artistName);

            // Runs on every load, not just the first, so the adapter and its click handler are
            // installed again each time the library changes.
            albumAdapter.setItems(albums);
            recyclerView.setAdapter(albumAdapter);
            albumAdapter.setItemClickListener(new AlbumAdapter.AlbumItemClickListener() {
                @Override
                public void onItemClick(View itemView, Object item) {
                    Intent intent = new Intent(App.getInstance(), MusicAlbumActivity.class);
                    // Carries artistName as it is now, which is null if setArtistName was never
                    // called.
                    intent.putExtra(MusicAlbumActivity.EXTRA_ARTIST_NAME, artistName);
                    intent.putExtra(MusicAlbumActivity.EXTRA_ALBUM_NAME, ((LocalMusicInfo)item).getAlbumName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getInstance().startActivity(intent);
                }
            });

            super.handleMessage(msg);
        }
    };

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = loadWhat;
            loadHandler.sendMessage(msg);
        }
    };

    private MusicLibManager.ScanListener libraryListener = new MusicLibManager.ScanListener() {
        @Override
        protected void onLocalChanged() {
            super.onLocalChanged();

            // Each library change starts a fresh thread and a full reload.
            new Thread(loadRunnable).start();
        }
    };

    @Override
    public int getLayoutId() {
        return super.getLayoutId();
    }

    @Override
    protected void initViews() {
        super.initViews();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        //手动加载回调
        new Thread(loadRunnable).start();

        randomPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches playback to random order before changing the play source.
                PlayerClient.getInstance().setPlayType(PlayerService.PlayType.PLAY_TYPE_RANDOM);
                MainActivity.switchPlaySource(1, 0);
            }
        });
        findView(R.id.edit_btn).setVisibility(View.GONE);

        //添加扫描回调
        MusicLibManager.getInstance().addListener(libraryListener);
    }

    @Override
    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refreshes the rows when the tab becomes visible; albumAdapter is set when the fragment
        // is constructed, so it is not null here.
        if(isVisibleToUser){
            albumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MusicLibManager.getInstance().removeListener(libraryListener);
    }
}
