package com.pelnotra.music.free.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * show2 and show4 always use Toast.LENGTH_SHORT; only show3 lets the caller pick the duration.
 */
public class ToastUtils {

    public static void show2(Context context, int resId) {
        show3(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void show4(Context context, CharSequence text) {
        show3(context, text, Toast.LENGTH_SHORT);
    }

    public static void show3(Context context, CharSequence text, int duration) {
        makeToast(context, text, duration).show();
    }

    /**
     * Returns the toast unshown, so callers can change it before calling show().
     */
    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
