/*
 * EditText that takes its typeface from a layout attribute, reusing CustomFontTextView's font
 * logic in every constructor that receives attributes.
 */
package com.pelnotra.music.free.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomFontEditText extends EditText {

    public CustomFontEditText(Context context) {
        // Built without attributes, so no custom font is applied.
        super(context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same font loading as CustomFontTextView: it reads the font attribute and sets the
        // typeface from FontCache.
        CustomFontTextView.applyCustomFont(this, context, attrs);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontTextView.applyCustomFont(this, context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomFontEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        CustomFontTextView.applyCustomFont(this, context, attrs);
    }
}
