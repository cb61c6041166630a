/*
 * Sets up the greenDAO database layer for the recents, local and cloud music tables.
 * createAllTables runs each DAO's CREATE TABLE statement, and MusicOpenHelper calls it once when
 * the database file is first created. The constructor registers the same three DAO classes so that
 * sessions can build their DAOs from daoConfigMap. Every session from newSession shares the
 * master's Database and those configs, so the master must wrap an open database before any session
 * is made.
 */
package com.pelnotra.music.free.musiclib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class MusicDaoMaster extends AbstractDaoMaster {
    /**
     * The three calls must match the DAO classes registered in the constructor. With ifNotExists
     * false, each statement fails if its table already exists, which is why onCreate can pass
     * false only because the database is new.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        RecentsMusicInfoDao.createTable(db, ifNotExists);
        LocalMusicInfoDao.createTable(db, ifNotExists);
        MediaCloudInfoDao.createTable(db, ifNotExists);
    }

    public abstract static class MusicOpenHelper extends DatabaseOpenHelper {
        public MusicOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, MusicDaoMaster.SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + MusicDaoMaster.SCHEMA_VERSION);
            createAllTables(db, false);
        }

    }

    public static final int SCHEMA_VERSION = 2;

    public MusicLibSession newSession() {
        return new MusicLibSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public MusicLibSession newSession(IdentityScopeType type) {
        return new MusicLibSession(db, type, daoConfigMap);
    }

    public MusicDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(RecentsMusicInfoDao.class);
        registerDaoClass(LocalMusicInfoDao.class);
        registerDaoClass(MediaCloudInfoDao.class);
    }

}
