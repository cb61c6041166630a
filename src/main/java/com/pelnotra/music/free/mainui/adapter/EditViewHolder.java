/*
 * Holds the title, subtitle and check button of one edit row, found once at inflation. EditAdapter
 * sets the check button's selected state to show whether the track is chosen.
 */
package com.pelnotra.music.free.mainui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.pelnotra.music.free.R;
import com.pelnotra.music.free.widget.CustomFontTextView;

public class EditViewHolder extends RecyclerView.ViewHolder {
    public CustomFontTextView    title;
    public CustomFontTextView    subtitle;
    public ImageView 			 editCheckButton;

    public EditViewHolder(View convertView) {
        super(convertView);
        this.title         = (CustomFontTextView)convertView.findViewById(R.id.title);
        this.subtitle      = (CustomFontTextView)convertView.findViewById(R.id.subtitle);
        this.editCheckButton       = (ImageView) convertView.findViewById(R.id.edit_check_btn);
    }
}
