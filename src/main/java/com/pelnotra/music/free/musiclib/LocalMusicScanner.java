/*
 * Imports audio rows from the system MediaStore into the local music table. scan checks the
 * storage read permission and queries music entries oldest-modified first. It drops short,
 * pathless, missing and already-imported files, fixes up title and artist, and inserts one
 * LocalMusicInfo per remaining row through the session's local DAO. It runs on the caller's
 * thread; MusicLibManager calls it from a worker thread and uses the returned flag to decide
 * whether to notify listeners.
 */
package com.pelnotra.music.free.musiclib;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.utils.PermissionUtils;

import java.io.File;

class LocalMusicScanner {

    /**
     * @return If new content found, return true, or return false.
     */
    static boolean scan() {
        Cursor cursor = null;
        boolean newFound = false;
        Context context = App.getInstance();
        MusicLibSession session = MusicLibHelper.getInstance(App.getInstance()).getSession();
        LocalMusicInfoDao localDao = session.getLocalDao();
        try {
            // Without the permission nothing is queried and the result is false, the same as
            // finding nothing new.
            if (!PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
                return false;
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Media.IS_MUSIC + "!= 0", null, MediaStore.Audio.Media.DATE_MODIFIED + " ASC");

            if (cursor == null)
                return false;

            while (cursor.moveToNext()) {
                // DURATION is in milliseconds, so anything under 170000 ms (2 min 50 s) is
                // skipped.
                int duration = cursor
                        .getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                if (duration < 170000)
                    continue;

                String path = cursor
                        .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                if (TextUtils.isEmpty(path))
                    continue;
                File file = new File(path);
                if (!file.exists())
                    continue;

                // Deduplication is by exact path against rows already imported, so a file is
                // inserted once across scans, while a file moved to a new path is imported again.
                if (MusicLibManager.getInstance().findLocalByPath(path) != null)
                    continue;
                long mediaId = cursor
                        .getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                String title = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

                String album = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

                String artist = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

                long size = cursor.getLong(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

                if (artist == null || MediaStore.UNKNOWN_STRING.equals(artist))
                    artist = "";
                // Missing or unknown titles fall back to the display name without its last
                // extension, e.g. "live.set.mp3" becomes "live.set"; a name with no dot is kept
                // whole.
                if (title == null || MediaStore.UNKNOWN_STRING.equals(title)) {
                    title = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
                    int index = title.lastIndexOf(".");
                    if (index != -1)
                        title = title.substring(0, index);
                }

                LocalMusicInfo newInfo = new LocalMusicInfo();
                newInfo.setTitle(title);
                newInfo.setAlbum(album);
                newInfo.setArtist(artist);
                newInfo.setSize(size);
                newInfo.setPath(path);
                newInfo.setMediaId(mediaId);
                // The timestamp comes from the file system, not from the MediaStore row, and later
                // orders the local lists newest first.
                newInfo.setLastModified(file.lastModified());
                localDao.insert(newInfo);
                newFound = true;
            }
            return newFound;
        } catch (Exception e) {
            return newFound;
        } finally {
            // The cursor is closed on every exit path, including the early returns and the
            // exception path.
            if (cursor != null)
                cursor.close();
        }
    }

}
