package com.pelnotra.music.free.musiclib;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * Maps MusicFileRef to RECENTS_MUSIC_INFO. The entity's size property is stored in the playtime
 * column.
 */
public class RecentsMusicInfoDao extends b.a.a.a_2 {

    public static final String TABLENAME = "RECENTS_MUSIC_INFO";

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKey((MusicFileRef) entity, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (MusicFileRef) entity);
    }

    @Override
    protected void a(b.a.a.a.c stmt, Object entity) {
        bindValues(stmt, (MusicFileRef) entity);
    }

    @Override
    public boolean a(Object entity) {
        return hasKey((MusicFileRef) entity);
    }

    @Override
    public Object b(Object entity) {
        return getKey((MusicFileRef) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public RecentsMusicInfoDao(b.a.a.c.a_2 config, MusicLibSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Column order _id, path, playtime must match the bind indexes 1 to 3 and the cursor offsets 0
     * to 2 below.
     */
    public static void createTable(b.a.a.a.a_2 db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.a("CREATE TABLE " + constraint + "\"RECENTS_MUSIC_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"path\" TEXT," + // 1: path
                "\"playtime\" INTEGER);"); // 2: playtime
    }

    /**
     * Null fields stay unbound after clearing, so they are stored as NULL. A null id lets SQLite
     * assign the row id, which updateKey then writes back.
     */
    protected final void bindValues(b.a.a.a.c stmt, MusicFileRef entity) {
        stmt.c();

        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.a(2, path);
        }

        Long size = entity.getSize();
        if (size != null) {
            stmt.a(3, size);
        }
    }

    /**
     * Must stay in step with the other bindValues overload.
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

        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(3, size);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public MusicFileRef readEntity(Cursor cursor, int offset) {
        MusicFileRef entity = new MusicFileRef(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // playtime
        );
        return entity;
    }

    protected final Long updateKey(MusicFileRef entity, long rowId) {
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

    public boolean hasKey(MusicFileRef entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean a() {
        return true;
    }

    /**
     * Ordinals 0 to 2 match the column positions used in readEntity.
     */
    public static class Properties {
        public final static b.a.a.g Id = new b.a.a.g(0, Long.class, "id", true, "_id");
        public final static b.a.a.g Path = new b.a.a.g(1, String.class, "path", false, "path");
        public final static b.a.a.g Playtime = new b.a.a.g(2, Long.class, "playtime", false, "playtime");
    }

}
