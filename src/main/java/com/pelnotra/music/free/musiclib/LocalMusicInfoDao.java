/*
 * Stores LocalMusicInfo objects in the SQLite table LOCAL_MUSIC_INFO through greenDAO. createTable
 * builds the schema, bindValues writes an entity into a prepared insert or update statement, and
 * readKey and the two readEntity forms rebuild entities from cursor rows. Columns, bind indexes 1
 * to 8, cursor offsets 0 to 7 and the Properties ordinals all share one fixed order, so a column
 * that is added or moved must change every one of them together. The id is SQLite's row id: an
 * entity saved without one gets the assigned value back through updateKeyAfterInsert.
 */
package com.pelnotra.music.free.musiclib;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps LocalMusicInfo to LOCAL_MUSIC_INFO.
 */
public class LocalMusicInfoDao extends AbstractDao<LocalMusicInfo, Long> {

    /**
     * greenDAO builds its own SQL with this name, so it must equal the table name written in
     * createTable.
     */
    public static final String TABLENAME = "LOCAL_MUSIC_INFO";

    public LocalMusicInfoDao(DaoConfig config, MusicLibSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Column order _id, path, title, album, artist, size, media_id, last_modified must match the
     * bind indexes 1 to 8 and the cursor offsets 0 to 7 below.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is kept instead of the statement failing, so
        // the call can run on a database that already has the table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_MUSIC_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"path\" TEXT," + // 1: path
                "\"title\" TEXT," + // 2: title
                "\"album\" TEXT," + // 3: album
                "\"artist\" TEXT," + // 4: artist
                "\"size\" INTEGER NOT NULL ," + // 5: size
                "\"media_id\" INTEGER NOT NULL ," + // 6: mediaId
                "\"last_modified\" INTEGER NOT NULL );"); // 7: lastModified
    }

    protected final void bindValues(DatabaseStatement stmt, LocalMusicInfo entity) {
        // The statement is reused between entities, and a null field below skips its bind; without
        // clearing, that slot would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves _id unbound, so on insert SQLite's INTEGER PRIMARY KEY column takes the
        // next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }

        String title = entity.getDisplayTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String album = entity.getAlbumName();
        if (album != null) {
            stmt.bindString(4, album);
        }

        String artist = entity.getArtistName();
        if (artist != null) {
            stmt.bindString(5, artist);
        }
        // size, media_id and last_modified are NOT NULL columns read from primitive getters, so
        // they are always bound and never skipped.
        stmt.bindLong(6, entity.getSize());
        stmt.bindLong(7, entity.getMediaId());
        stmt.bindLong(8, entity.getLastModified());
    }

    protected final void bindValues(SQLiteStatement stmt, LocalMusicInfo entity) {
        // Wraps the raw SQLite statement so both overloads go through the same binding code.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /**
     * offset is where this entity's columns begin in the cursor row: 0 for a plain query on this
     * table, larger when other tables' columns come first in a joined row.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public LocalMusicInfo readEntity(Cursor cursor, int offset) {
        // Text columns and the id map SQL NULL to Java null; the three NOT NULL columns are read
        // as longs with no isNull check.
        LocalMusicInfo entity = new LocalMusicInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // album
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // artist
                cursor.getLong(offset + 5), // size
                cursor.getLong(offset + 6), // mediaId
                cursor.getLong(offset + 7) // lastModified
        );
        return entity;
    }

    /**
     * Refreshes an existing object in place, using the same offsets as the constructor form above,
     * so the two must change together.
     */
    public void readEntity(Cursor cursor, LocalMusicInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAlbum(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setArtist(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSize(cursor.getLong(offset + 5));
        entity.setMediaId(cursor.getLong(offset + 6));
        entity.setLastModified(cursor.getLong(offset + 7));
    }

    protected final Long updateKeyAfterInsert(LocalMusicInfo entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so later update and delete calls
        // find the row; for example, inserting with no id when the largest id is 4 typically sets
        // the entity's id to 5.
        entity.setId(rowId);
        return rowId;
    }

    public Long getKey(LocalMusicInfo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    public boolean hasKey(LocalMusicInfo entity) {
        // An entity that has an id counts as already stored; one without counts as new.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO update stored rows and refresh entities in place rather than treating them
        // as read-only.
        return true;
    }

    /**
     * Ordinals 0 to 7 match the column positions used in readEntity.
     */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, field name, whether it is the primary key, and
         * column name; query conditions are built from these.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Path = new Property(1, String.class, "path", false, "path");
        public final static Property Title = new Property(2, String.class, "title", false, "title");
        public final static Property Album = new Property(3, String.class, "album", false, "album");
        public final static Property Artist = new Property(4, String.class, "artist", false, "artist");
        public final static Property Size = new Property(5, long.class, "size", false, "size");
        /**
         * The field name mediaId and the column name media_id differ, so hand-written SQL must use
         * the column name.
         */
        public final static Property MediaId = new Property(6, long.class, "mediaId", false, "media_id");
        public final static Property LastModified = new Property(7, long.class, "lastModified", false, "last_modified");
    }

}
