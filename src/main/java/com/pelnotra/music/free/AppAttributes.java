package com.pelnotra.music.free;

/**
 * Attribute arrays for obtainStyledAttributes in the widgets, declared in res/values/attrs.xml.
 * aapt orders each styleable by attribute id, which follows the declaration order there, so the
 * indexes the widgets read are:
 * <ul>
 * <li>CustomFontTextView: 0 customFont (string, font file under assets/fonts)</li>
 * <li>LoadingProgressBar: 0 loadingSize (enum: large = 1, small = 2), 1 loadingTint (color)</li>
 * <li>SlideUnlockHintView: 0 slideHint (string, not read), 1 slideHintColor (color),
 * 2 slideHintSize (dimension)</li>
 * </ul>
 */
public class AppAttributes {

    public static class Styleables {
        public static final int[] CustomFontTextView = R.styleable.CustomFontTextView;
        public static final int[] LoadingProgressBar = R.styleable.LoadingProgressBar;
        public static final int[] SlideUnlockHintView = R.styleable.SlideUnlockHintView;
    }
}
