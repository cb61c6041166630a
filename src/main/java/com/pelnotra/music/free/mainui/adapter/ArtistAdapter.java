/*
 * Lists artists in a RecyclerView, each row showing the artist name, an album count and a song
 * count. createItemViewHolder inflates rows and wires their clicks, and bindViewHolder fills them.
 * The bound Artist is stored as the tag of both the row and its edit button. onClick forwards that
 * tag, with the clicked view, to one ArtistItemClickListener.
 */
package com.pelnotra.music.free.mainui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.musiclib.Artist;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private LayoutInflater 			inflater;
    private Context					context;
    private List<Artist> items;
    private ArtistItemClickListener listener = null;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ArtistViewHolder)holder, position);
    }

    public ArtistAdapter(Context context, List<Artist> items) {
        this.context = context;
        this.items   = items;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Replaces only the reference, so the caller must notify the adapter for the list to redraw.
     */
    public void setItems(List<Artist> items){
        this.items = items;
    }

    public ArtistViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.music_artist_listview_item, parent, false);
        convertView.findViewById(R.id.edit_btn).setOnClickListener(this);
        convertView.setOnClickListener(this);
        return new ArtistViewHolder(convertView);
    }

    public void bindViewHolder(ArtistViewHolder holder, int position) {
        Artist artist = items.get(position);
        if (artist != null) {
            String artistName = items.get(position).getName();
            // A null or empty name, checked by TextUtils.isEmpty, shows the artist_unknown string
            // instead.
            if (TextUtils.isEmpty(artistName)) {
                artistName = context.getString(R.string.artist_unknown);
            }
            holder.titleArtist.setText(artistName);
            // Each count is joined directly to its localized label, e.g. an album count of 3 gives
            // "3" followed by the main_tab_album string with no separator.
            holder.subtitleAlbum.setText(items.get(position).getAlbumCount()+context.getResources().getString(R.string.main_tab_album));
            holder.subtitleSongs.setText(items.get(position).getSongCount()+context.getResources().getString(R.string.artist_tab_item_songs));
        }
        holder.itemView.setTag(items.get(position));
        holder.editButton.setTag(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View view) {
        // Without a listener, clicks are dropped silently.
        if(listener != null) {
            listener.onItemClick(view, view.getTag());
        }
    }

    public void setItemClickListener(ArtistItemClickListener listener) {
        this.listener = listener;
    }

    public interface ArtistItemClickListener {
        void onItemClick(View view, Object object);
    }
}
