/*
 * Thin helpers that build and show Android toasts.
 */
package com.pelnotra.music.free.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * The showShort overloads always use Toast.LENGTH_SHORT; only show lets the caller pick the
 * duration.
 */
public class ToastUtils {

    public static void showShort(Context context, int resId) {
        // Resolves the string resource through the given context before showing it.
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showShort(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, CharSequence text, int duration) {
        makeToast(context, text, duration).show();
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        // Returns the toast without showing it, so a caller can adjust it before calling show.
        return Toast.makeText(context, text, duration);
    }
}
