/*
 * Shows a plain list of playable tracks, one title per row, for any list whose elements extend
 * PlayableMusic. createItemViewHolder inflates the rows and bindViewHolder gives them their text.
 * Each bound item is stored as the tag of the row and of its title view, so outside code can map a
 * view back to its track.
 */
package com.pelnotra.music.free.mainui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.musiclib.PlayableMusic;

import java.util.List;

public class DetailListAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private LayoutInflater 			inflater;
    private Context					context;
    /**
     * The wildcard lets callers pass a List of any PlayableMusic subtype, and the adapter only
     * reads from it.
     */
    private List<? extends PlayableMusic> items;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DetailViewHolder)holder, position);
    }

    public DetailListAdapter(Context context, List<? extends PlayableMusic> items) {
        this.context = context;
        this.items   = items;
        this.inflater = LayoutInflater.from(this.context);
    }

    public DetailViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.detail_listview_item, parent, false);
        return new DetailViewHolder(convertView);
    }

    public void bindViewHolder(DetailViewHolder holder, int position) {
        PlayableMusic music = items.get(position);
        if (music != null) {
            holder.musicName.setText(items.get(position).getDisplayTitle());
        }
        // The tags are set even when the entry is null, so a recycled row never keeps the previous
        // track as its tag.
        holder.itemView.setTag(items.get(position));
        holder.musicName.setTag(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View view) {

    }
}
