/*
 * Shows tracks in a selectable edit list, drawing each row's check button from a selection map
 * shared with the caller. bindViewHolder reads each item's state from that map and writes it back
 * as an explicit true or false, so every item that has been bound has an entry. Row clicks pass
 * the bound track to a MusicAdapter.MusicItemActionListener through onItemClick.
 */
package com.pelnotra.music.free.mainui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.musiclib.PlayableMusic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private LayoutInflater 			inflater;
    private Context					context;
    private List<? extends PlayableMusic> items;
    /**
     * The constructor replaces this empty map with the caller's map, so both sides see changes
     * made through it.
     */
    private Map<PlayableMusic, Boolean> selections = new HashMap<>();
    private MusicAdapter.MusicItemActionListener listener = null;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((EditViewHolder)holder, position);
    }

    public EditAdapter(Context context, List<? extends PlayableMusic> items, Map<PlayableMusic, Boolean> selections) {
        this.context = context;
        this.items   = items;
        this.inflater = LayoutInflater.from(this.context);
        this.selections = selections;
    }

    public EditViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.music_edit_listview_item, parent, false);
        // Only the row is clickable here, since this layout has no edit button.
        convertView.setOnClickListener(this);
        return new EditViewHolder(convertView);
    }

    public void bindViewHolder(EditViewHolder holder, int position) {
        PlayableMusic music = items.get(position);
        if (music != null) {
            holder.title.setText(items.get(position).getDisplayTitle());
            holder.subtitle.setText(items.get(position).getArtistName());
        }
        // An item with no entry counts as unselected and is stored as false, e.g. a newly bound
        // track gets selections.put(track, false).
        if (isSelected(music)) {
            holder.editCheckButton.setSelected(true);
            selections.put(items.get(position), true);
        } else {
            holder.editCheckButton.setSelected(false);
            selections.put(items.get(position), false);
        }
        holder.itemView.setTag(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View view) {
        if(listener != null) {
            listener.onItemClick(view, view.getTag());
        }
    }

    public void setItemActionListener(MusicAdapter.MusicItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false when the map is null or holds no entry for the item, and otherwise unboxes the
     * stored Boolean.
     */
    private boolean isSelected(PlayableMusic music) {
        return (selections != null && selections.get(music) != null ? selections.get(music) : false);
    }
}
