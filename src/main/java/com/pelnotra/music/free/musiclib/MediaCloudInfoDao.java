/*
 * Stores RemoteMusicInfo objects in the SQLite table MEDIA_CLOUD_INFO through greenDAO.
 * createTable builds the eleven-column schema, bindValues turns an entity into statement
 * parameters, and readKey and the two readEntity forms turn cursor rows back into entities. One
 * column order ties together the CREATE TABLE text, the bind indexes 1 to 11, the cursor offsets 0
 * to 10 and the Properties ordinals, so all of them must move together when a column changes. A
 * row saved without an id gets SQLite's row id, which updateKeyAfterInsert copies back into the
 * entity.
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
 * Maps RemoteMusicInfo to MEDIA_CLOUD_INFO.
 */
public class MediaCloudInfoDao extends AbstractDao<RemoteMusicInfo, Long> {

    /**
     * greenDAO uses this name when it builds its own SQL, so it has to match the table that
     * createTable creates.
     */
    public static final String TABLENAME = "MEDIA_CLOUD_INFO";

    /**
     * The session is handed to the greenDAO base class together with the config.
     */
    public MediaCloudInfoDao(DaoConfig config, MusicLibSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Columns follow the RemoteMusicInfo constructor's order and must match the bind indexes 1 to
     * 11 and the cursor offsets 0 to 10 below.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, a table that is already there is left as it is instead of making
        // the statement fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Unlike LOCAL_MUSIC_INFO, duration comes straight after _id, so it binds at index 2 and
        // reads at offset 1; the three numeric columns are NOT NULL and the six text columns may
        // hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"MEDIA_CLOUD_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"duration\" INTEGER NOT NULL ," + // 1: duration
                "\"title\" TEXT," + // 2: title
                "\"album\" TEXT," + // 3: album
                "\"artist\" TEXT," + // 4: artist
                "\"cover_url\" TEXT," + // 5: coverUrl
                "\"stream_url\" TEXT," + // 6: streamUrl
                "\"page_url\" TEXT," + // 7: pageUrl
                "\"insert_time\" TEXT," + // 8: insertTime
                "\"file_size\" INTEGER NOT NULL ," + // 9: fileSize
                "\"updated_at\" INTEGER NOT NULL );"); // 10: updatedAt
    }

    protected final void bindValues(DatabaseStatement stmt, RemoteMusicInfo entity) {
        // The statement is reused, and each null text field below skips its bind; clearing first
        // makes that slot NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves _id unbound, so on insert SQLite gives the row its next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // duration is a NOT NULL column taken from a primitive getter, so it is always bound.
        stmt.bindLong(2, entity.getDuration());

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String album = entity.getAlbum();
        if (album != null) {
            stmt.bindString(4, album);
        }

        String artist = entity.getArtist();
        if (artist != null) {
            stmt.bindString(5, artist);
        }

        String coverUrl = entity.getCoverUrl();
        if (coverUrl != null) {
            stmt.bindString(6, coverUrl);
        }

        String streamUrl = entity.getStreamUrl();
        if (streamUrl != null) {
            stmt.bindString(7, streamUrl);
        }

        String pageUrl = entity.getPageUrl();
        if (pageUrl != null) {
            stmt.bindString(8, pageUrl);
        }

        // insertTime is stored as the TEXT the entity holds; it is bound as given with no parsing
        // or conversion.
        String insertTime = entity.getInsertTime();
        if (insertTime != null) {
            stmt.bindString(9, insertTime);
        }
        // file_size and updated_at are NOT NULL columns from primitive getters and are always
        // bound, closing the parameter list at index 11.
        stmt.bindLong(10, entity.getFileSize());
        stmt.bindLong(11, entity.getUpdatedAt());
    }

    protected final void bindValues(SQLiteStatement stmt, RemoteMusicInfo entity) {
        // Wraps the raw SQLite statement so both overloads use the same binding code.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /**
     * offset is where this entity's columns begin in the row: 0 for a plain query on this table,
     * larger when a joined query puts other columns first.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public RemoteMusicInfo readEntity(Cursor cursor, int offset) {
        // The arguments follow the RemoteMusicInfo constructor's parameter order; text columns and
        // the id map SQL NULL to Java null, while duration, fileSize and updatedAt are read as
        // longs with no isNull check.
        RemoteMusicInfo entity = new RemoteMusicInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // duration
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // album
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // artist
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // coverUrl
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // streamUrl
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // pageUrl
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // insertTime
                cursor.getLong(offset + 9), // fileSize
                cursor.getLong(offset + 10) // updatedAt
        );
        return entity;
    }

    /**
     * RemoteMusicInfo has no setters besides setId, so its public fields are written directly.
     */
    public void readEntity(Cursor cursor, RemoteMusicInfo entity, int offset) {
        // Uses the same offsets as the constructor form above; a change to either one must be made
        // in both.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.duration = cursor.getLong(offset + 1);
        entity.title = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.album = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.artist = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.coverUrl = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.streamUrl = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.pageUrl = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.insertTime = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        entity.fileSize = cursor.getLong(offset + 9);
        entity.updatedAt = cursor.getLong(offset + 10);
    }

    protected final Long updateKeyAfterInsert(RemoteMusicInfo entity, long rowId) {
        // Copies the row id SQLite assigned back into the entity so later update and delete calls
        // reach the same row; for example, inserting with no id when the largest id is 9 typically
        // sets the entity's id to 10.
        entity.setId(rowId);
        return rowId;
    }

    public Long getKey(RemoteMusicInfo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    public boolean hasKey(RemoteMusicInfo entity) {
        // An entity with an id counts as already stored; one without counts as new.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO update stored rows and refresh entities in place.
        return true;
    }

    /**
     * Ordinals 0 to 10 match the column positions used in readEntity.
     */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, field name, whether it is the primary key, and
         * column name; query conditions are built from these.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Duration = new Property(1, long.class, "duration", false, "duration");
        public final static Property Title = new Property(2, String.class, "title", false, "title");
        public final static Property Album = new Property(3, String.class, "album", false, "album");
        public final static Property Artist = new Property(4, String.class, "artist", false, "artist");
        /**
         * From here on several field names differ from their column names (coverUrl and cover_url,
         * for example), so hand-written SQL must use the column names.
         */
        public final static Property CoverUrl = new Property(5, String.class, "coverUrl", false, "cover_url");
        public final static Property StreamUrl = new Property(6, String.class, "streamUrl", false, "stream_url");
        public final static Property PageUrl = new Property(7, String.class, "pageUrl", false, "page_url");
        public final static Property InsertTime = new Property(8, String.class, "insertTime", false, "insert_time");
        public final static Property FileSize = new Property(9, long.class, "fileSize", false, "file_size");
        public final static Property UpdatedAt = new Property(10, long.class, "updatedAt", false, "updated_at");
    }

}
