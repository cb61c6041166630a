/*
 * Caches remote tracks in the cloud table and keeps it bounded. Callers can read the newest insert
 * time to know where to resume fetching, store a fetched batch with saveAndTrim, and read back the
 * newest entries. saveAndTrim first removes rows for the incoming page URLs. It then either clears
 * rows no longer referenced by recent plays or trims the oldest rows by insert time. Every method
 * works through the DAO of the shared session.
 */
package com.pelnotra.music.free.musiclib;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelnotra.music.free.App;

import java.util.LinkedList;
import java.util.List;

public class MusicCloudCache {

    private static MediaCloudInfoDao getCloudDao() {
        return MusicLibHelper.getInstance(App.getInstance()).getSession().getCloudDao();
    }

    public static String getLatestInsertTime() {
        String insertTime = null;
        MediaCloudInfoDao cloudDao = getCloudDao();
        // MAX over the insert time column yields a single row that holds null when the table is
        // empty, so an empty cache returns null just as a failed query does.
        String sql = "SELECT MAX(" + MediaCloudInfoDao.Properties.InsertTime.columnName + ") from " + cloudDao.getTablename();
        Cursor cursor = null;
        try {
            cursor = cloudDao.getDatabase().rawQuery(sql, null);
        } catch (Exception ignored) {
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    insertTime = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return insertTime;
    }

    public static void saveAndTrim(final List<RemoteMusicInfo> entries, final int targetCount) {
        if (entries == null || entries.isEmpty() || targetCount <= 0)
            throw new IllegalArgumentException();

        MediaCloudInfoDao cloudDao = getCloudDao();
        // A track fetched again (created_at[from] includes the newest cached one) replaces its row.
        for (RemoteMusicInfo entry : entries)
            cloudDao.queryBuilder().where(MediaCloudInfoDao.Properties.PageUrl.eq(entry.getPageUrl())).buildDelete().executeDeleteWithoutDetachingEntities();
        // A batch at least as large as the target replaces the cache: every row not referenced by
        // a cloud recent play is removed before the batch goes in.
        if (entries.size() >= targetCount) {
            removeStaleEntries();
            cloudDao.insertInTx(entries);
        } else {
            cloudDao.insertInTx(entries);
            // Reading targetCount + 1 rows newest first finds the first row beyond the limit. With
            // targetCount 20 and 25 rows, the 21st row's insert time becomes the cutoff and every
            // row at or before it is deleted, leaving 20 when times are distinct and fewer when
            // rows share the cutoff time.
            List<RemoteMusicInfo> preparedForRemove = cloudDao.queryBuilder().orderDesc(MediaCloudInfoDao.Properties.InsertTime).limit(targetCount + 1).list();
            if (preparedForRemove.size() > targetCount) {
                cloudDao.queryBuilder().where(MediaCloudInfoDao.Properties.InsertTime.le(preparedForRemove.get(preparedForRemove.size() - 1).getInsertTime())).buildDelete().executeDeleteWithoutDetachingEntities();
            }
        }
    }

    /**
     * Remove cached entries that are not referenced by the current recent records.
     */
    private static void removeStaleEntries() {
        List<MusicFileRef> recentRecords = MusicLibManager.getInstance().getRecentRecords();
        final List<String> paths = new LinkedList<>();
        for (MusicFileRef recent : recentRecords) {
            if (recent.isRelativePath() && !TextUtils.isEmpty(recent.getPath()))
                paths.add(recent.getPath());
        }

        // The candidates are read before the deleting Runnable is handed to
        // getSession().runInTx(...). Entries still in recents are kept.
        final List<RemoteMusicInfo> staleCandidates = getCloudDao().queryBuilder().list();
        // Deletes run in one transaction; a cached row survives only when its page URL equals the
        // path of a relative-path recent record.
        getCloudDao().getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (RemoteMusicInfo entry : staleCandidates) {
                    if (entry != null && !paths.contains(entry.getPageUrl()))
                        getCloudDao().delete(entry);
                }
            }
        });
    }

    public static List<RemoteMusicInfo> getRecentEntries(int limit) {
        if (limit <= 0)
            throw new IllegalArgumentException();

        // Newest first by insert time, at most limit rows; a limit of zero or less is rejected.
        return getCloudDao().queryBuilder()
                .orderDesc(MediaCloudInfoDao.Properties.InsertTime)
                .limit(limit)
                .build().list();
    }
}
