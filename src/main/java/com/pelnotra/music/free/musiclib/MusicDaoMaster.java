package com.pelnotra.music.free.musiclib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MusicDaoMaster extends b.a.a.b_2 {
    /**
     * Creates all three tables; any new DAO needs a line here and a registration in the
     * constructor.
     */
    public static void createAllTables(b.a.a.a.a_2 db, boolean ifNotExists) {
        RecentsMusicInfoDao.createTable(db, ifNotExists);
        LocalMusicInfoDao.createTable(db, ifNotExists);
        MediaCloudInfoDao.createTable(db, ifNotExists);
    }

    public abstract static class MusicOpenHelper extends b.a.a.a.b_2 {
        public MusicOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, MusicDaoMaster.SCHEMA_VERSION);
        }

        @Override
        public void a(b.a.a.a.a_2 db) {
            Log.i("greenDAO", "Creating tables for schema version " + MusicDaoMaster.SCHEMA_VERSION);
            // Uses plain CREATE TABLE, so it expects none of these tables to exist yet.
            createAllTables(db, false);
        }

    }

    /**
     * Passed to both the open helper and the master, so both always agree on the version.
     */
    public static final int SCHEMA_VERSION = 2;

    public MusicLibSession a() {
        return new MusicLibSession(a, b.a.a.b.d.Session, c);
    }

    public MusicDaoMaster(b.a.a.a.a_2 db) {
        super(db, SCHEMA_VERSION);
        a(RecentsMusicInfoDao.class);
        a(LocalMusicInfoDao.class);
        a(MediaCloudInfoDao.class);
    }

}
