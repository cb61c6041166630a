/*
 * Lists tracks with title, album name and size, reusing the row layout and MusicViewHolder of the
 * plain track list. MainActivity.isCurrentSong decides which row is highlighted. The bound track
 * is tagged on the row and on its edit button. onClick sends edit-button clicks to onEditClick and
 * all other clicks to onItemClick of one MusicSizeItemActionListener.
 */
package com.pelnotra.music.free.mainui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.mainui.MainActivity;
import com.pelnotra.music.free.musiclib.LocalMusicInfo;
import com.pelnotra.music.free.musiclib.PlayableMusic;

import java.text.DecimalFormat;
import java.util.List;

public class MusicSizeAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private Context context;
    private List<PlayableMusic> items;
    private MusicSizeItemActionListener listener = null;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MusicViewHolder) holder, position);
    }

    public MusicSizeAdapter(Context context, List<PlayableMusic> items) {
        this.context = context;
        this.items = items;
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
        // Setting the background in both branches clears the highlight on recycled rows.
        if (MainActivity.isCurrentSong(music)) {
            holder.itemView.setBackgroundResource(R.color.music_listview_item_pressed);
        } else {
            holder.itemView.setBackgroundResource(R.color.music_listview_item_white);
        }
        if (music != null) {
            holder.title.setText(music.getDisplayTitle());
            // The "0.0" pattern always shows one decimal place, so a size of 0 prints as "0.0".
            DecimalFormat sizeFormat = new DecimalFormat("0.0");
            // Only LocalMusicInfo supplies a size here, so any other PlayableMusic shows 0.0M.
            long size = music instanceof LocalMusicInfo?((LocalMusicInfo)music).getSize():0;
            // Dividing by 1024*1024.0 works in floating point. For example, a size of 3,670,016
            // gives 3.5 and the subtitle reads the album name, three spaces and "3.5M". The double
            // literal keeps the division from truncating.
            holder.subtitle.setText(music.getAlbumName() + "   " + sizeFormat.format(size/(1024*1024.0d)) + "M");
        }
        holder.itemView.setTag(music);
        holder.editButton.setTag(music);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_btn) {
            if (listener != null) {
                listener.onEditClick(view, view.getTag());
            }
            // Stops the edit-button click from also reaching onItemClick.
            return;
        }
        if (listener != null) {
            listener.onItemClick(view, view.getTag());
        }
    }

    public void setItemActionListener(MusicSizeItemActionListener listener) {
        this.listener = listener;
    }

    public interface MusicSizeItemActionListener {
        void onItemClick(View view, Object object);

        void onEditClick(View view, Object object);
    }

}
