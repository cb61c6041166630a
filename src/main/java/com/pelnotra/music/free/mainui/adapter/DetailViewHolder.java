/*
 * Caches the single title view of a detail row, and the id must refer to a CustomFontTextView or
 * the constructor's cast fails.
 */
package com.pelnotra.music.free.mainui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.widget.CustomFontTextView;

public class DetailViewHolder extends RecyclerView.ViewHolder {
    public CustomFontTextView    musicName;

    public DetailViewHolder(View convertView) {
        super(convertView);
        this.musicName         = (CustomFontTextView)convertView.findViewById(R.id.music_name);
    }
}
