/*
 * Caches the text views and edit button of one artist row so ArtistAdapter binds them without
 * repeated view lookups.
 */
package com.pelnotra.music.free.mainui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.widget.CustomFontTextView;

public class ArtistViewHolder extends RecyclerView.ViewHolder {
    public CustomFontTextView    titleArtist;
    public CustomFontTextView    subtitleAlbum;
    public CustomFontTextView    subtitleSongs;
    public ImageView 			 editButton;

    public ArtistViewHolder(View convertView) {
        super(convertView);
        // These casts only succeed if the artist row layout declares these ids as
        // CustomFontTextView.
        this.titleArtist         = (CustomFontTextView)convertView.findViewById(R.id.title_artist);
        this.subtitleAlbum       = (CustomFontTextView)convertView.findViewById(R.id.subtitle_album);
        this.subtitleSongs       = (CustomFontTextView)convertView.findViewById(R.id.subtitle_songs);
        // ArtistAdapter tags this button with the Artist on each bind, and that tag is how a click
        // on it identifies the row.
        this.editButton          = (ImageView) convertView.findViewById(R.id.edit_btn);
    }
}
