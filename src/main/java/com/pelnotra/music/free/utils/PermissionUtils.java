/*
 * Wraps Android runtime permission checks and requests; before API 23 (M), permissions are granted
 * at install time and are treated as held.
 */
package com.pelnotra.music.free.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.pelnotra.music.free.App;

public class PermissionUtils {

    public static boolean hasPermission(String permission) {
        // Below M there is no runtime grant, so every permission counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(App.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermissions(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only READ_EXTERNAL_STORAGE is checked, but when it is missing both it and
            // READ_PHONE_STATE are requested. The outcome is delivered to the activity's
            // permission callback under requestCode.
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
                }, requestCode);
            }
        }
    }
}
