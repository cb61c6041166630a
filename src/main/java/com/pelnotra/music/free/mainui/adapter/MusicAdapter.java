/*
 * Lists tracks in a RecyclerView with title and artist, and highlights the row MainActivity
 * reports as the current song. Clicks on both the row and its edit button come to this adapter,
 * and each carries the bound PlayableMusic as its tag. onClick routes by view id: edit-button
 * clicks go to onEditClick and all other clicks go to onItemClick of the single
 * MusicItemActionListener.
 */
package com.pelnotra.music.free.mainui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.mainui.MainActivity;
import com.pelnotra.music.free.musiclib.PlayableMusic;

import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private LayoutInflater 			inflater;
    private Context					context;
    private List<PlayableMusic> items;
    private MusicItemActionListener listener = null;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MusicViewHolder)holder, position);
    }

    public MusicAdapter(Context context, List<PlayableMusic> items) {
        this.context = context;
        this.items   = items;
        this.inflater = LayoutInflater.from(this.context);
    }

    public MusicViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.music_listview_item, parent, false);
        convertView.findViewById(R.id.edit_btn).setOnClickListener(this);
        convertView.setOnClickListener(this);
        return new MusicViewHolder(convertView);
    }

    public void bindViewHolder(MusicViewHolder holder, int position) {
        final PlayableMusic music = items.get(position);
        // Both branches set a background, which resets rows reused from a previously highlighted
        // position.
        if (MainActivity.isCurrentSong(music)) {
            holder.itemView.setBackgroundResource(R.color.music_listview_item_pressed);
        } else {
            holder.itemView.setBackgroundResource(R.color.music_listview_item_white);
        }
        if (music != null) {
            holder.title.setText(items.get(position).getDisplayTitle());
            holder.subtitle.setText(items.get(position).getArtistName());
        }
        // onClick reads these tags back, so the callback receives the item bound at this position,
        // or null for a null entry.
        holder.itemView.setTag(items.get(position));
        holder.editButton.setTag(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.edit_btn) {
            if(listener != null) {
                listener.onEditClick(view, view.getTag());
            }
            // Returning here keeps each click to one callback, never both onEditClick and
            // onItemClick.
            return;
        }
        if(listener != null) {
            listener.onItemClick(view, view.getTag());
        }
    }

    public void setItemActionListener(MusicItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * EditAdapter also uses this interface and calls only onItemClick.
     */
    public interface MusicItemActionListener {
        void onItemClick(View view, Object object);
        void onEditClick(View view, Object object);
    }

}
