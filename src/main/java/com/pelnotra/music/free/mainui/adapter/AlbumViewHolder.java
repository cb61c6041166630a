/*
 * Holds the views of one album row, looked up once when the row is inflated so each bind writes to
 * them without searching the layout again.
 */
package com.pelnotra.music.free.mainui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.widget.CustomFontTextView;

public class AlbumViewHolder extends RecyclerView.ViewHolder {
    public CustomFontTextView    titleArtist;
    public CustomFontTextView    subtitleAlbum;
    public CustomFontTextView    subtitleSongs;
    public ImageView 			 editButton;
    public ImageView             albumIcon;

    public AlbumViewHolder(View convertView) {
        super(convertView);
        // These casts need the album row layout to declare these ids as CustomFontTextView, or a
        // ClassCastException is thrown here.
        this.titleArtist         = (CustomFontTextView)convertView.findViewById(R.id.title_artist);
        this.subtitleAlbum       = (CustomFontTextView)convertView.findViewById(R.id.subtitle_album);
        this.subtitleSongs       = (CustomFontTextView)convertView.findViewById(R.id.subtitle_songs);
        this.editButton          = (ImageView) convertView.findViewById(R.id.edit_btn);
        // This icon is the view the Picasso callbacks in AlbumAdapter draw into.
        this.albumIcon           = (ImageView) convertView.findViewById(R.id.album_icon);
    }
}
