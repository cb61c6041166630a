/*
 * List that is measured in AT_MOST mode with the biggest size that fits beside the two mode bits
 * of a MeasureSpec, so it is as tall as all its rows rather than a scrolling window.
 */
package com.pelnotra.music.free.mainui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MusicListView extends ListView {
    public MusicListView(Context context) {
        super(context);
    }

    public MusicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
