/*
 * Screen that searches the local music library as the user types and lists the matching songs,
 * artists and albums. Each edit reschedules searchRunnable, which either empties the list for a
 * blank field or passes the keyword to SearchTask. Results come back through the callback, replace
 * the shared results list and refresh ResultAdapter. Tapping a row plays a song or opens the
 * artist or album screen, depending on the row's type. onDestroy cancels SearchTask so late
 * results do not reach the list.
 */
package com.pelnotra.music.free.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.base.BaseActivity;
import com.pelnotra.music.free.mainui.MusicAlbumActivity;
import com.pelnotra.music.free.mainui.MusicArtistActivity;
import com.pelnotra.music.free.musiclib.MusicLibManager;
import com.pelnotra.music.free.musiclib.PlayableMusic;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.utils.ToastUtils;
import com.pelnotra.music.free.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends BaseActivity {
    private EditText searchInput;
    private SearchTask searchTask;
    private ResultAdapter adapter;
    /**
     * Read by the adapter, the holders and the search callback; it starts empty and is replaced as
     * a whole by each new result set.
     */
    private List<SearchResult> results = Collections.emptyList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        UiUtils.setStatusBarTheme(this);
        searchInput = (EditText) findViewById(R.id.search_view);
        searchTask  = new SearchTask(new SearchTask.ResultCallback() {
            @Override
            public void onResults(List<SearchResult> results) {
                // Results that land after the field was cleared are for an old keyword.
                if (TextUtils.isEmpty(searchInput.getText())) {
                    return;
                }
                // Takes over the list reference handed in by SearchTask, so the adapter reads that
                // list directly.
                SearchActivity.this.results = results;
                adapter.notifyDataSetChanged();
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: run the search 200 ms after the last edit
                App.removeFromMainThread(searchRunnable);
                App.postDelayedOnMainThread(searchRunnable, 200);
            }
        });
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new ResultAdapter();
        list.setAdapter(adapter);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires afterTextChanged, so the debounced run sees an empty keyword and
                // empties the list.
                searchInput.getText().clear();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops delivery of results from a query still in flight; a debounced searchRunnable that
        // fires later is held off by its isFinishing check.
        searchTask.cancel();
    }

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the work once the activity is finishing, since the 200 ms delay can outlast
            // finish().
            if (!isFinishing()) {
                String keyword = searchInput.getText().toString();
                if (TextUtils.isEmpty(keyword)) {
                    // For an empty field no query runs; the current list is emptied in place and
                    // the view is redrawn.
                    results.clear();
                    adapter.notifyDataSetChanged();
                } else {
                    searchTask.search(keyword);
                }
            }
        }
    };
    /**
     * Untyped adapter: onCreateViewHolder and onBindViewHolder delegate to createHolder and
     * bindHolder, which work with ResultViewHolder, and the item count follows the activity's
     * results list.
     */
    private class ResultAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ResultViewHolder) holder, position);
        }

        public ResultViewHolder createHolder(ViewGroup parent, int viewType) {
            // Every row uses the item_view_search layout; viewType is not used.
            View view = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.item_view_search, parent, false);
            return new ResultViewHolder(view);
        }

        public void bindHolder(ResultViewHolder holder, int position) {
            holder.bind(results.get(position));
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }

    private class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View arrowView;
        private TextView titleView;
        public ResultViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            arrowView = itemView.findViewById(R.id.view_arrow);
            itemView.setOnClickListener(this);
        }

        void bind(SearchResult r) {
            titleView.setText(r.title);
            // Type 1 rows are songs that start playing on tap, so they hide the arrow; artist and
            // album rows show it because tapping opens another screen.
            arrowView.setVisibility(r.type == 1 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Reads the row at the holder's current adapter position from the live results list.
            SearchResult r = results.get(getAdapterPosition());
            switch (r.type) {
                // Song row: mediaId holds the library _id and is looked up locally; an id that is
                // not found does nothing.
                case 1:
                    PlayableMusic m = MusicLibManager.getInstance().findLocalById(r.mediaId);
                    if (m != null) {
                        File file = new File(m.getFilePath());
                        // The file is gone from storage, so the user is told and the stale entry
                        // is removed from the library instead of being played.
                        if (!file.exists()) {
                            ToastUtils.showShort(App.getInstance(),R.string.no_music_file);
                            List<PlayableMusic> deleteList = new ArrayList<>();
                            deleteList.add(m);
                            MusicLibManager.getInstance().deleteLocalFiles(deleteList, null);
                        } else {
                            List<PlayableMusic> playList = new ArrayList<>();
                            playList.add(m);
                            // Sends a one-song playlist with start index 0 to the player.
                            PlayerClient.getInstance().playList(playList, 0);
                        }
                    }
                    break;
                case 2:
                    // For artist and album rows the name in title is the only key passed on; their
                    // mediaId is 0.
                    Intent artistIntent = new Intent(App.getInstance(), MusicArtistActivity.class);
                    artistIntent.putExtra(MusicArtistActivity.EXTRA_ARTIST_NAME, r.title);
                    artistIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(artistIntent);
                    break;
                case 3:
                    Intent albumIntent = new Intent(App.getInstance(), MusicAlbumActivity.class);
                    albumIntent.putExtra(MusicAlbumActivity.EXTRA_ALBUM_NAME, r.title);
                    albumIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(albumIntent);
                    break;
            }
        }
    }
}
