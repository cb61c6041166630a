/*
 * Host code: the device's wallpaper as WallpaperManager.getDrawable() reports it. Robolectric keeps
 * the image given to setBitmap but its getDrawable asks a system service that answers nothing;
 * here it returns that image (null when none is set). Named in robolectric.properties.
 */
package com.pelnotra.music.free.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@Implements(WallpaperManager.class)
public class ShadowDeviceWallpaper extends ShadowWallpaperManager {
    @Implementation
    protected Drawable getDrawable() {
        Bitmap image = getBitmap(WallpaperManager.FLAG_SYSTEM);
        return image == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), image);
    }
}
