/*
 * Data access object that reads and writes rows of an id, a file path and a play time in
 * milliseconds through greenDAO. Writes go through bindValues using statement slots 1 to 3, and
 * reads go through readKey and readEntity using cursor columns offset, offset+1 and offset+2.
 * Properties ties each column to its ordinal and name for building queries. The column order in
 * createTable, the bind slots and the cursor offsets must stay in step.
 */
package com.pelnotra.music.free.musiclib;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps MusicFileRef to RECENTS_MUSIC_INFO.
 */
public class RecentsMusicInfoDao extends AbstractDao<MusicFileRef, Long> {

    public static final String TABLENAME = "RECENTS_MUSIC_INFO";

    public RecentsMusicInfoDao(DaoConfig config, MusicLibSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates only the three columns, with no index or unique constraint on path, so the table
     * itself allows the same path in many rows.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"RECENTS_MUSIC_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"path\" TEXT," + // 1: path
                "\"playtime\" INTEGER);"); // 2: playtime
    }

    /**
     * Null fields stay unbound after clearing, so they are stored as NULL. A null id lets SQLite
     * assign the row id, which updateKeyAfterInsert then writes back.
     */
    protected final void bindValues(DatabaseStatement stmt, MusicFileRef entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }

        Long playTime = entity.getPlayTime();
        if (playTime != null) {
            stmt.bindLong(3, playTime);
        }
    }

    /**
     * Binds exactly like the DatabaseStatement overload, but on the raw Android statement; both
     * overloads must change together if a column is added.
     */
    protected final void bindValues(SQLiteStatement stmt, MusicFileRef entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }

        Long playTime = entity.getPlayTime();
        if (playTime != null) {
            stmt.bindLong(3, playTime);
        }
    }

    /**
     * offset points at the _id column within the cursor row, so an entity can also be read from a
     * wider query.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Column positions relative to offset follow the createTable order, 0 id, 1 path, 2 playtime,
     * and NULL cells become null fields.
     */
    public MusicFileRef readEntity(Cursor cursor, int offset) {
        MusicFileRef entity = new MusicFileRef(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // playtime
        );
        return entity;
    }

    /**
     * Refills an existing entity in place, overwriting all three fields, including setting them to
     * null.
     */
    public void readEntity(Cursor cursor, MusicFileRef entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPlayTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    /**
     * rowId is the id SQLite assigned to the new row; storing it makes hasKey true, so later
     * updates and deletes can find the row.
     */
    protected final Long updateKeyAfterInsert(MusicFileRef entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    public Long getKey(MusicFileRef entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this needs a non-null entity.
     */
    public boolean hasKey(MusicFileRef entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * The first argument of each Property is the column ordinal that matches the cursor offsets,
     * and only Id is marked as the primary key.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Path = new Property(1, String.class, "path", false, "path");
        public final static Property Playtime = new Property(2, Long.class, "playtime", false, "playtime");
    }

}
