/*
 * Blurs a bitmap in place through the native blur library when it has loaded; otherwise it lays
 * half-transparent black over the bitmap and ignores the radius.
 */
package com.pelnotra.music.free.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BlurNative {
    private static native void c(Bitmap bitmap, int radius);
    private static boolean loaded = false;
    static {
        // Any load failure leaves loaded false, so blur uses the fallback.
        try {
            System.loadLibrary("blur");
            loaded = true;
        } catch (Throwable t) {
            loaded = false;
        }
    }

    public static void blur(Bitmap bitmap, int radius) {
        if (loaded) {
            c(bitmap, radius);
        } else {
            fallbackBlur(bitmap);
        }
    }

    private static void fallbackBlur(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x80000000);
    }
}
