/*
 * Shows every artist from the music library in a RecyclerView and reloads on each local library
 * change. initViews and the scan listener each start a thread that sends a message to loadHandler,
 * whose handleMessage requests the artists, installs the adapter and makes a tap open the artist
 * screen. The listener is added in initViews and removed in onDestroy; the random-play button and
 * the hidden edit button are set up the same way as in the album list.
 */
package com.pelnotra.music.free.mainui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.mainui.adapter.ArtistAdapter;
import com.pelnotra.music.free.musiclib.Artist;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.musiclib.PlayerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArtistListFragment extends BaseMusicListFragment {
    private ArtistAdapter artistAdapter = new ArtistAdapter(App.getInstance(), Collections.<Artist>emptyList());
    private List<Artist> artists = new ArrayList<>();
    private int loadWhat = 1;
    /**
     * Posts to the looper of the thread that constructs the fragment, so loads started from
     * background threads are handled there.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //加载歌手
            MusicLibManager.getInstance().loadArtists(new MusicLibManager.ArtistsCallback() {
                @Override
                public void onArtistsLoaded(List<Artist> items) {
                    // Null leaves the old artists in place and shows the empty state; an empty
                    // list clears them and shows it too.
                    if (items != null) {
                        artists.clear();
                        artists.addAll(items);
                        showState(artists.size() > 0 ? STATE_SHOW_CONTENT : STATE_SHOW_NONE);

                        if (artistAdapter != null) {
                            artistAdapter.notifyDataSetChanged();
                        }
                    }else {
                        showState(STATE_SHOW_NONE);
                    }
                }
            });

            // Repeated on every load, so each library change installs the adapter and click
            // handler again.
            artistAdapter.setItems(artists);
            recyclerView.setAdapter(artistAdapter);
            artistAdapter.setItemClickListener(new ArtistAdapter.ArtistItemClickListener() {
                @Override
                public void onItemClick(View itemView, Object data) {
                    Intent intent = new Intent(App.getInstance(), MusicArtistActivity.class);
                    // Only the tapped artist's name is sent as the extra.
                    intent.putExtra(MusicArtistActivity.EXTRA_ARTIST_NAME, ((Artist)data).getName());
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

            // Starts a new thread that only sends a load message to loadHandler.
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
                PlayerClient.getInstance().setPlayType(PlayerService.PlayType.PLAY_TYPE_RANDOM);
                MainActivity.switchPlaySource(1, 0);
            }
        });
        findView(R.id.edit_btn).setVisibility(View.GONE);
        //添加扫描回调
        MusicLibManager.getInstance().addListener(libraryListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MusicLibManager.getInstance().removeListener(libraryListener);
    }
}
