/*
 * TextView whose typeface comes from a font name given as a layout attribute. The name is resolved
 * through FontCache, and the static helper is shared with CustomFontEditText.
 */
package com.pelnotra.music.free.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnotra.music.free.AppAttributes;
import com.pelnotra.music.free.utils.FontCache;

public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context) {
        // No AttributeSet here, so the default typeface is kept.
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(this, context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(this, context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyCustomFont(this, context, attrs);
    }

    /**
     * Reads the first attribute of the CustomFontTextView styleable as a font name and applies the
     * matching cached typeface. An empty name or a null lookup leaves the view's current typeface.
     */
    public static void applyCustomFont(TextView textView, Context context, AttributeSet attrs) {
        // Skipped in the layout editor's preview, where runtime font loading is not done.
        if (textView == null || textView.isInEditMode()) {
            return;
        }
        TypedArray array = context.obtainStyledAttributes(attrs, AppAttributes.Styleables.CustomFontTextView);
        String customFont = array.getString(0);
        if (!TextUtils.isEmpty(customFont)) {
            Typeface tf = FontCache.getTypeface(customFont);
            if (tf != null) {
                textView.setTypeface(tf);
            }
        }
        // Recycled on every path past the edit-mode check, so the TypedArray is returned for
        // reuse.
        array.recycle();
    }
}
