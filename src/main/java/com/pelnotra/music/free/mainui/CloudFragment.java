/*
 * Shows cached cloud tracks, the first few in a grid and the rest in a list, and plays a tapped
 * track after checking the network. refreshContent picks the no-network, loading, failed or
 * content view from the network, the loader and the cache, and registers tracksListener while
 * there is nothing to show. That listener refreshes again when a load starts or finishes and
 * unregisters after a successful finish; onDestroy unregisters it as well. Both adapters route
 * taps to playCloudSong.
 */
package com.pelnotra.music.free.mainui;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.pelnotra.music.free.App;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.base.BaseFragment;
import com.pelnotra.music.free.musiclib.MusicCloudCache;
import com.pelnotra.music.free.musiclib.PlayerClient;
import com.pelnotra.music.free.musiclib.RemoteMusicInfo;
import com.pelnotra.music.free.soundcloud.SoundCloudTrackLoader;
import com.pelnotra.music.free.utils.NetworkUtils;
import com.pelnotra.music.free.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class CloudFragment extends BaseFragment {

    private View loadingView;
    private View contentView;
    private LinearLayout failedView;
    private MusicGridView gridView;
    private ImageView failedIcon;
    private TextView failedText;

    /**
     * Upper bound on the entries read from the cache in each refresh.
     */
    private final int maxCachedItems = 56;
    /**
     * The first this many cached entries go to the grid; the rest go to the list.
     */
    private final int maxGridItems = 6;

    public CloudFragment() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.mf_fragment_cloud;
    }

    @Override
    protected void initViews() {
        contentView = findView(R.id.ll_content);
        failedView = ((LinearLayout) findView(R.id.ll_failed_to_load));
        gridView = ((MusicGridView) findView(R.id.recent_grid));
        failedIcon = (ImageView) findView(R.id.iv_load_failed);
        failedText = (TextView) findView(R.id.tv_load_failed);
        loadingView = findView(R.id.image_loading);

        // The views are looked up first because refreshContent uses them in every branch.
        refreshContent();
    }


    /**
     * Checked in order: no network wins over an ongoing load, and an ongoing load wins over
     * whatever the cache holds.
     */
    private void refreshContent() {

        if (!NetworkUtils.isConnected(App.getInstance())) {
            failedView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            failedIcon.setImageResource(R.mipmap.no_network_connection);
            failedText.setText(R.string.failed_to_load_no_network);
            // Registering here lets a later load start or finish redraw the screen through
            // tracksListener.
            SoundCloudTrackLoader.addListener(tracksListener);
        } else if (SoundCloudTrackLoader.isLoading()) {
            failedView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            SoundCloudTrackLoader.addListener(tracksListener);
        } else {
            // Reads up to maxCachedItems entries from the cache; an empty result shows the generic
            // failure view instead of the content.
            List<RemoteMusicInfo> all = MusicCloudCache.getRecentEntries(maxCachedItems);
            if (all.size() == 0) {
                failedView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                failedIcon.setImageResource(R.mipmap.ic_failed_to_load);
                failedText.setText(R.string.failed_to_load);
                SoundCloudTrackLoader.addListener(tracksListener);
            } else {
                loadingView.setVisibility(View.GONE);
                failedView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);

                List<RemoteMusicInfo> gridList = new ArrayList<>();
                List<RemoteMusicInfo> others = new ArrayList<>();
                // Splits by position: with 10 entries, indexes 0 to 5 fill the grid and 6 to 9 the
                // list; with 3 entries, all go to the grid and the list is empty.
                for (int index = 0; index < all.size(); index++) {
                    if (index < maxGridItems) {
                        gridList.add(all.get(index));
                    } else {
                        others.add(all.get(index));
                    }
                }
                // New adapters are built on each content refresh, so a finished load replaces the
                // data of both views.
                MusicListView listView = (MusicListView) findView(android.R.id.list);
                MusicListAdapter adapter = new MusicListAdapter(others);
                listView.setOnItemClickListener(adapter);
                listView.setAdapter(adapter);

                GridAdapter gridAdapter = new GridAdapter(gridList);
                gridView.setOnItemClickListener(gridAdapter);
                gridView.setAdapter(gridAdapter);
                gridView.setVerticalScrollBarEnabled(false);
            }
        }
    }


    private SoundCloudTrackLoader.TracksListener tracksListener = new SoundCloudTrackLoader.TracksListener() {
        @Override
        public void onLoadStarted() {
            // Redraws from the current state, which shows the loading view if the loader reports
            // it is busy.
            refreshContent();
        }

        @Override
        public void onLoadFinished(boolean success) {
            // Unregistered only when the finished load reports success. Otherwise it stays
            // registered for later loads until onDestroy.
            if (success) {
                SoundCloudTrackLoader.removeListener(tracksListener);
            }
            refreshContent();
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SoundCloudTrackLoader.removeListener(tracksListener);
    }


    private void playCloudSong(final List<RemoteMusicInfo> musicInfos, final int position) {
        // Requires the fragment to be attached, because getActivity() is used without a null
        // check.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // devices without Wi-Fi or mobile radio return no info for that type
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A missing info becomes a null state; if Wi-Fi is not connected and either state is
            // null, none of the branches below matches and nothing happens.
            NetworkInfo.State wifiState = wifiInfo != null ? wifiInfo.getState() : null;
            NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : null;
            // Three cases in order: only mobile connected opens the dialog and plays only if the
            // user continues; both known and neither connected shows a toast; Wi-Fi connected
            // plays at once, whatever the mobile state.
            if (wifiState != null && mobileState != null
                    && NetworkInfo.State.CONNECTED != wifiState
                    && NetworkInfo.State.CONNECTED == mobileState) {
                //手机网络连接

                NetworkDialog networkDialog = new NetworkDialog(getContext(), new NetworkDialog.OnContinueListener() {
                    @Override
                    public void onContinue() {
                        PlayerClient.getInstance().playListAndStart(musicInfos, position, false);
                    }
                });
                networkDialog.show();
            } else if (wifiState != null && mobileState != null
                    && NetworkInfo.State.CONNECTED != wifiState
                    && NetworkInfo.State.CONNECTED != mobileState) {
                //手机没有任何的网络
                Toast.makeText(App.getInstance(), R.string.network_invalidate_toast, Toast.LENGTH_SHORT).show();
            } else if (wifiState != null
                    && NetworkInfo.State.CONNECTED == wifiState) {
                //WIFI连接上
                PlayerClient.getInstance().playListAndStart(musicInfos, position, false);
            }
        }
    }


    /**
     * Backs the list part of the screen; it holds only the entries that come after the grid items.
     */
    private class MusicListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private final List<RemoteMusicInfo> items;

        MusicListAdapter(List<RemoteMusicInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; no stable id is kept per track.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Activity activity = getActivity();
            // While the activity is detached or finishing, a recycled view is returned as is; a
            // new row is still made and bound, with the list's own context.
            if ((activity == null || activity.isFinishing()) && convertView != null) {
                return convertView;
            }
            final ListViewHolder holder;
            // Rows are inflated once and their child views kept in a ListViewHolder tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mf_cloud_list_item, parent, false);
                holder = new ListViewHolder();
                holder.cover = (ImageView) convertView.findViewById(android.R.id.icon);
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(android.R.id.content);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            // A cover URL that is empty or the literal text "null" counts as missing and shows the
            // small default icon.
            RemoteMusicInfo info = items.get(position);
            // Bind the data efficiently with the holder.
            if (!TextUtils.isEmpty(info.coverUrl) && !"null".equals(info.coverUrl)) {
                Picasso.with(parent.getContext()).load(info.coverUrl).placeholder(R.mipmap.music_default_icon_small).error(R.mipmap.music_default_icon_small).into(holder.cover);
            } else {
                holder.cover.setImageResource(R.mipmap.music_default_icon_small);
            }
            if (TextUtils.isEmpty(info.getDisplayTitle())) {
                // INVISIBLE rather than GONE keeps the field's space in the row layout when its
                // text is empty.
                holder.title.setVisibility(View.INVISIBLE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(info.getDisplayTitle());
            }
            if (TextUtils.isEmpty(info.artist)) {
                holder.subtitle.setVisibility(View.INVISIBLE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(info.artist);
            }
            return convertView;
        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes this adapter's own items, so position indexes the list part and the play
            // queue is only that part: tapping row 0 plays the seventh cached entry, the first
            // after the six grid items.
            playCloudSong(items, position);
        }
    }

    /**
     * Child views of one list row, stored as the row's tag.
     */
    private static class ListViewHolder {
        ImageView cover;
        TextView title;
        TextView subtitle;
    }


    /**
     * Backs the grid of up to maxGridItems entries, with the same binding rules as the list
     * adapter but a different item layout and larger default covers.
     */
    private class GridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private final List<RemoteMusicInfo> items;

        GridAdapter(List<RemoteMusicInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Activity activity = getActivity();
            // The same detached-activity shortcut as the list adapter: a recycled view is returned
            // without binding.
            if ((activity == null || activity.isFinishing()) && convertView != null) {
                return convertView;
            }
            final GridViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_release, parent, false);
                holder = new GridViewHolder();
                holder.cover = (ImageView) convertView.findViewById(R.id.img_grid_album);
                holder.title = (CustomFontTextView) convertView.findViewById(R.id.title_release_grid);
                holder.subtitle = (CustomFontTextView) convertView.findViewById(R.id.desc_release_grid);
                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            RemoteMusicInfo info = items.get(position);

            if (!TextUtils.isEmpty(info.coverUrl) && !"null".equals(info.coverUrl)) {
                Picasso.with(parent.getContext()).load(info.coverUrl).placeholder(R.mipmap.music_default_icon).error(R.mipmap.music_default_icon).into(holder.cover);
            } else {
                holder.cover.setImageResource(R.mipmap.music_default_icon);
            }
            if (TextUtils.isEmpty(info.getDisplayTitle())) {
                holder.title.setVisibility(View.INVISIBLE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(info.getDisplayTitle());
            }
            if (TextUtils.isEmpty(info.artist)) {
                holder.subtitle.setVisibility(View.INVISIBLE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(info.artist);
            }
            return convertView;
        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Plays from the grid items only, so the queue holds at most maxGridItems tracks.
            playCloudSong(items, position);
        }
    }

    /**
     * Child views of one grid cell, stored as the cell's tag.
     */
    private static class GridViewHolder {
        ImageView cover;
        CustomFontTextView title;
        CustomFontTextView subtitle;
    }

}
