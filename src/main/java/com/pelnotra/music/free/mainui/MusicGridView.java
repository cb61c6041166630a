/*
 * Grid that is measured with the largest size a MeasureSpec can hold (Integer.MAX_VALUE shifted
 * right by two, because the top two bits store the mode) in AT_MOST mode, so it takes the full
 * height of all its rows.
 */
package com.pelnotra.music.free.mainui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MusicGridView extends GridView {

    public MusicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicGridView(Context context) {
        super(context);
    }

    public MusicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
