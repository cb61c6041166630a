/*
 * Caches the title, subtitle and edit button of a track row. MusicAdapter fills the subtitle with
 * the artist, and MusicSizeAdapter fills it with the album and size.
 */
package com.pelnotra.music.free.mainui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.widget.CustomFontTextView;

public class MusicViewHolder extends RecyclerView.ViewHolder {
    public CustomFontTextView title;
    public CustomFontTextView subtitle;
    public ImageView 			 editButton;

    public MusicViewHolder(View convertView) {
        super(convertView);
        this.title         = (CustomFontTextView)convertView.findViewById(R.id.title);
        this.subtitle      = (CustomFontTextView)convertView.findViewById(R.id.subtitle);
        this.editButton       = (ImageView) convertView.findViewById(R.id.edit_btn);
    }
}
