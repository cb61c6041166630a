/*
 * Shows albums in a RecyclerView, one row per LocalMusicInfo with album name, artist name and a
 * songs label, and loads each cover asynchronously with Picasso. createItemViewHolder inflates
 * each row once and wires its clicks. bindViewHolder fills the row whenever RecyclerView binds a
 * position. The bound album becomes the tag of both the row and its edit button. onClick hands
 * that tag, with the clicked view, to the single AlbumItemClickListener, so the listener can tell
 * the row from the button by the view.
 */
package com.pelnotra.music.free.mainui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.musiclib.LocalMusicInfo;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private LayoutInflater 			inflater;
    private Context					context;
    private List<LocalMusicInfo> items;
    /**
     * Stays null until setItemClickListener is called, and clicks before then are ignored.
     */
    private AlbumItemClickListener listener = null;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AlbumViewHolder)holder, position);
    }

    public AlbumAdapter(Context context, List<LocalMusicInfo> items) {
        this.context = context;
        this.items   = items;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Only swaps the list reference, so the RecyclerView shows the new rows once the caller
     * notifies the adapter of the change.
     */
    public void setItems(List<LocalMusicInfo> items){
        this.items = items;
    }

    public AlbumViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.music_album_listview_item, parent, false);
        // The adapter handles clicks on both the edit button and the whole row, so one onClick
        // serves both.
        convertView.findViewById(R.id.edit_btn).setOnClickListener(this);
        convertView.setOnClickListener(this);
        return new AlbumViewHolder(convertView);
    }

    public void bindViewHolder(final AlbumViewHolder holder, int position) {
        final LocalMusicInfo album = items.get(position);
        if (album != null) {
            holder.titleArtist.setText(items.get(position).getAlbumName());
            holder.subtitleAlbum.setText(items.get(position).getArtistName()+"...");
            holder.subtitleSongs.setText(items.get(position).getId()+context.getResources().getString(R.string.artist_tab_item_songs));
            // The anonymous Target belongs to this one request and writes straight into this
            // holder's icon. onPrepareLoad and onBitmapFailed put the default icon over any art a
            // recycled row still shows.
            Picasso.with(context)
                    .load(items.get(position).getAlbumArtUri())
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            // A recycled row now tagged with another album keeps that album's art.
                            if (holder.itemView.getTag() == album)
                                holder.albumIcon.setImageDrawable(new BitmapDrawable(bitmap));
                        }

                        @Override
                        public void onBitmapFailed(Drawable drawable) {
                            holder.albumIcon.setImageResource(R.mipmap.music_default_icon_small);
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {
                            holder.albumIcon.setImageResource(R.mipmap.music_default_icon_small);
                        }
                    });
        }
        // Set even when the entry is null. onClick reads this tag, and the Target above compares
        // against it before drawing.
        holder.itemView.setTag(items.get(position));
        holder.editButton.setTag(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty RecyclerView instead of an exception.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View view) {
        if(listener != null) {
            listener.onItemClick(view, view.getTag());
        }
    }

    public void setItemClickListener(AlbumItemClickListener listener) {
        this.listener = listener;
    }

    public interface AlbumItemClickListener {
        void onItemClick(View view, Object object);
    }
}
