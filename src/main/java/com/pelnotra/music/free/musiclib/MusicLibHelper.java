/*
 * Lazily opens the music database once per process and exposes its single DAO session.
 */
package com.pelnotra.music.free.musiclib;

import android.content.Context;

import org.greenrobot.greendao.database.Database;

class MusicLibHelper {
    private static volatile MusicLibHelper instance;
    private Context context;
    private MusicLibSession session;

    private MusicLibHelper(Context context) {
        this.context = context.getApplicationContext();
        // The upgrade only creates the cloud table when going from version 1 to 2; existing tables
        // and data are kept, and other version steps change nothing.
        MusicDaoMaster.MusicOpenHelper openHelper = new MusicDaoMaster.MusicOpenHelper(this.context, "music_lib.db", null) {
            @Override
            public void onUpgrade(Database db, int oldVersion, int newVersion) {
                if (oldVersion == 1 && newVersion == 2)
                    MediaCloudInfoDao.createTable(db, true);
            }
        };
        session = new MusicDaoMaster(openHelper.getWritableDb()).newSession();
    }

    public static MusicLibHelper getInstance(Context context) {
        if (instance == null) {
            // Double-checked locking on the volatile field builds the helper once, even under
            // concurrent first calls.
            synchronized (MusicLibHelper.class) {
                if (instance == null)
                    instance = new MusicLibHelper(context);
            }
        }
        return instance;
    }

    MusicLibSession getSession() {
        return session;
    }
}
