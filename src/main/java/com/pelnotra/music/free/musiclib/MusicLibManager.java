/*
 * Central entry point of the music library: a process-wide singleton that reads and writes the
 * local, recent and cloud tables through the shared session. Long work such as MediaStore scans,
 * album and artist aggregation, file deletion and recent-play updates runs on fresh threads.
 * Results and change events are posted back to the main thread for callbacks and registered
 * ScanListeners. Recent records point at a local file path or, when flagged relative, at a cloud
 * page URL, and getRecentMusic resolves them to playable items. The mode field picks which list
 * getCurrentMusic returns.
 */
package com.pelnotra.music.free.musiclib;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelnotra.music.free.App;
import com.pelnotra.music.free.utils.CollectionUtils;
import com.pelnotra.music.free.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MusicLibManager {

    private static MusicLibManager instance = new MusicLibManager();

    /**
     * Listeners are iterated on the main thread inside posted tasks; adding ignores null and
     * duplicates.
     */
    private List<ScanListener> listeners = new LinkedList<>();

    /**
     * Becomes true once a scan has completed.
     */
    private AtomicBoolean scanFinished;

    /**
     * Current displaying playlist mode
     */
    private int mode = 1;

    private MusicLibManager() {
    }

    public static MusicLibManager getInstance() {
        return instance;
    }

    private LocalMusicInfoDao getLocalDao() {
        return MusicLibHelper.getInstance(App.getInstance()).getSession().getLocalDao();
    }

    private RecentsMusicInfoDao getRecentsDao() {
        return MusicLibHelper.getInstance(App.getInstance()).getSession().getRecentsDao();
    }

    private MediaCloudInfoDao getCloudDao() {
        return MusicLibHelper.getInstance(App.getInstance()).getSession().getCloudDao();
    }

    /**
     * Exact path match; null or empty input returns null without a query. The scanner relies on
     * this to skip files already imported.
     */
    LocalMusicInfo findLocalByPath(String path) {
        if (TextUtils.isEmpty(path))
            return null;
        List<LocalMusicInfo> records = getLocalDao().queryBuilder().where(LocalMusicInfoDao.Properties.Path.eq(path)).limit(1).list();
        return CollectionUtils.isEmpty(records) ? null : records.get(0);
    }

    /**
     * Unlike the path lookup, the id is not checked before querying.
     */
    public LocalMusicInfo findLocalById(Long id) {
        List<LocalMusicInfo> records = getLocalDao().queryBuilder().where(LocalMusicInfoDao.Properties.Id.eq(id)).limit(1).list();
        return CollectionUtils.isEmpty(records) ? null : records.get(0);
    }

    /**
     * Cloud rows are found by page URL, the value remote items report as their file path and
     * recent records store as their path.
     */
    RemoteMusicInfo findCloudByKey(String key) {
        if (TextUtils.isEmpty(key))
            return null;
        List<RemoteMusicInfo> records = getCloudDao().queryBuilder().where(MediaCloudInfoDao.Properties.PageUrl.eq(key)).limit(1).list();
        return CollectionUtils.isEmpty(records) ? null : records.get(0);
    }

    /**
     * Takes the DAO as a parameter so callers inside a transaction reuse the one they hold; a
     * failing query is logged and treated as no match.
     */
    private MusicFileRef findRecentByPath(String path, RecentsMusicInfoDao dao) {
        if (TextUtils.isEmpty(path))
            return null;
        List<MusicFileRef> records = null;
        try {
            records = dao.queryBuilder().where(RecentsMusicInfoDao.Properties.Path.eq(path)).limit(1).list();
        } catch (Exception e) {
            LogUtils.log("MusicLibManager", e.toString());
        }
        return CollectionUtils.isEmpty(records) ? null : records.get(0);
    }

    public boolean isScanFinished() {
        // False until startScan has created the flag and a scan thread has finished.
        return scanFinished != null && scanFinished.get();
    }

    public void startScan() {
        // The first call creates the flag and starts a scan. Later calls start one only if the
        // previous scan finished, flipping the flag back to false atomically, so a call made while
        // a scan is running starts nothing.
        if (scanFinished == null) {
            scanFinished = new AtomicBoolean(false);
            runScanThread();
        } else if (scanFinished.compareAndSet(true, false)) {
            runScanThread();
        }
    }

    private void runScanThread() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                final boolean newFound = LocalMusicScanner.scan();
                // The flag is set even when scan returned early or failed, so the next startScan
                // can run again.
                scanFinished.set(true);
                // Listeners hear onLocalChanged only when rows were inserted.
                if (newFound) {
                    App.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ScanListener listener : listeners)
                                listener.onLocalChanged();
                        }
                    });
                }
            }
        }.start();
    }

    public void addListener(ScanListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ScanListener listener) {
        if (listener != null && listeners.contains(listener))
            listeners.remove(listener);
    }

    public List<? extends PlayableMusic> getLocalMusic() {
        return MusicLibHelper.getInstance(App.getInstance()).getSession().getLocalDao().queryBuilder().orderDesc(LocalMusicInfoDao.Properties.LastModified).list();
    }

    public List<? extends PlayableMusic> getLocalMusicByArtist(String artist) {
        return MusicLibHelper.getInstance(App.getInstance()).getSession().getLocalDao().queryBuilder()
                .where(LocalMusicInfoDao.Properties.Artist.eq(artist))
                .orderDesc(LocalMusicInfoDao.Properties.LastModified)
                .list();
    }

    public List<? extends PlayableMusic> getLocalMusicByAlbum(String album, String artist) {
        // A null artist matches the album name across all artists; otherwise both album and artist
        // must match exactly.
        if (artist != null)
            return MusicLibHelper.getInstance(App.getInstance()).getSession().getLocalDao().queryBuilder()
                    .where(LocalMusicInfoDao.Properties.Album.eq(album))
                    .where(LocalMusicInfoDao.Properties.Artist.eq(artist))
                    .orderDesc(LocalMusicInfoDao.Properties.LastModified)
                    .list();
        else
            return MusicLibHelper.getInstance(App.getInstance()).getSession().getLocalDao().queryBuilder()
                    .where(LocalMusicInfoDao.Properties.Album.eq(album))
                    .orderDesc(LocalMusicInfoDao.Properties.LastModified)
                    .list();
    }

    public void loadAlbums(final AlbumsCallback callback, final String artist) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Grouping by album yields one row per album. count(_id) lands in the id field as
                // the track count, so an album with 3 tracks gives id 3, while the other columns
                // take values from a row of that group. The artist filter is bound as a parameter.
                String sql = "select count(_id),path,title,album,artist,size,media_id,last_modified" +
                        " from 'LOCAL_MUSIC_INFO' " + (artist != null ? " where artist = ? " : "") + " group by album";
                Cursor cursor = MusicLibHelper.getInstance(App.getInstance()).getSession().getDatabase()
                        .rawQuery(sql, artist != null ? new String[]{artist} : null);
                final List<LocalMusicInfo> list = new ArrayList<>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        LocalMusicInfo info = new LocalMusicInfo();
                        info.setId(cursor.getLong(0));
                        info.setPath(cursor.getString(1));
                        info.setTitle(cursor.getString(2));
                        info.setAlbum(cursor.getString(3));
                        info.setArtist(cursor.getString(4));
                        info.setSize(cursor.getLong(5));
                        info.setMediaId(cursor.getLong(6));
                        info.setLastModified(cursor.getLong(7));
                        list.add(info);
                    } while (cursor.moveToNext());
                }
                if (cursor != null)
                    cursor.close();
                if (callback != null) {
                    App.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAlbumsLoaded(list);
                        }
                    });
                }
            }
        }.start();
    }

    public void deleteLocalFiles(final List<PlayableMusic> musics, final DeleteCallback callback) {
        if (CollectionUtils.isEmpty(musics))
            return;
        new Thread() {
            @Override
            public void run() {
                super.run();
                LocalMusicInfoDao localDao = getLocalDao();
                int deleteCount = 0;
                for (PlayableMusic music : musics) {
                    try {
                        // Each item is handled alone: the file delete result is not checked, and
                        // the row delete casts to LocalMusicInfo, so other item types throw. Any
                        // exception skips the count for that item.
                        File localFile = new File(music.getFilePath());
                        localFile.delete();
                        localDao.delete((LocalMusicInfo) music);
                        deleteCount++;
                    } catch (Exception ignored) {
                    }
                }
                // Recent records of the deleted items are cleared on a further thread, which sends
                // its own onRecentsChanged.
                removeFromRecents(musics);
                final int deletedCount = deleteCount;
                // The callback and onLocalChanged are posted even when nothing was deleted.
                App.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onDeleted(deletedCount);
                        for (ScanListener listener : listeners)
                            listener.onLocalChanged();
                    }
                });
            }
        }.start();
    }

    public List<? extends PlayableMusic> getCurrentMusic() {
        List<? extends PlayableMusic> playable;
        // Mode 1 lists local files, mode 2 lists recent plays, and any other value gives an empty
        // list.
        switch (mode) {
            case 1:
                playable = getLocalMusic();
                break;
            case 2:
                playable = getRecentMusic();
                break;
            default:
                playable = Collections.emptyList();
                break;
        }
        return playable;
    }

    public List<PlayableMusic> getRecentMusic() {
        List<PlayableMusic> completedMusic = new ArrayList<>();

        List<MusicFileRef> recents = MusicLibHelper.getInstance(App.getInstance()).getSession()
                .getRecentsDao()
                .queryBuilder()
                .orderDesc(RecentsMusicInfoDao.Properties.Playtime)
                .list();
        for (int i = 0; i < recents.size(); i++) {
            MusicFileRef recent = recents.get(i);
            if (recent != null) {
                String path = recent.getPath();
                if (!TextUtils.isEmpty(path)) {
                    PlayableMusic music;
                    // Relative-path records are cloud page URLs and resolve through the cloud
                    // table; others are local file paths. Records whose target is gone are
                    // dropped, so the result can be shorter than the record count.
                    if (recent.isRelativePath())
                        music = findCloudByKey(path);
                    else
                        music = findLocalByPath(path);
                    if (music != null)
                        completedMusic.add(music);
                }
            }
        }
        return completedMusic;
    }

    public List<MusicFileRef> getRecentRecords() {
        // Raw records, unresolved, most recent play first; MusicCloudCache reads them to decide
        // which cached rows to keep.
        return getRecentsDao().queryBuilder().orderDesc(RecentsMusicInfoDao.Properties.Playtime).list();
    }

    public void removeFromRecents(final List<PlayableMusic> musics) {
        if (CollectionUtils.isEmpty(musics))
            return;
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The removal loop runs as the Runnable handed to the session's runInTx(...), off
                // the calling thread.
                MusicLibHelper.getInstance(App.getInstance()).getSession().runInTx(new Runnable() {
                    @Override
                    public void run() {
                        RecentsMusicInfoDao recentsDao = getRecentsDao();

                        int removeCount = 0;
                        for (PlayableMusic music : musics) {
                            try {
                                final MusicFileRef file = findRecentByPath(music.getFilePath(), recentsDao);
                                if (file != null) {
                                    recentsDao.delete(file);
                                    removeCount++;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // Listeners are notified only when at least one record was removed.
                        if (removeCount > 0) {
                            App.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (ScanListener listener : listeners)
                                        listener.onRecentsChanged();
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    public void updateRecent(final MusicFileRef recent) {
        if (recent == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {

                RecentsMusicInfoDao recentsDao = getRecentsDao();
                MusicFileRef existed = findRecentByPath(recent.getPath(), recentsDao);

                // The older record was looked up before this insert, so deleting it afterwards
                // leaves one record for the path, carrying the new play time.
                recentsDao.insert(recent);

                if (existed != null) {
                    recentsDao.delete(existed);
                }
                // Listeners are notified even when no older record existed.
                App.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (ScanListener listener : listeners)
                            listener.onRecentsChanged();
                    }
                });
            }
        }).start();
    }

    public void addToRecents(final List<PlayableMusic> musics) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                MusicLibHelper.getInstance(App.getInstance()).getSession().runInTx(new Runnable() {
                    @Override
                    public void run() {

                        RecentsMusicInfoDao recentsDao = getRecentsDao();
                        for (PlayableMusic music : musics) {
                            if (music == null)
                                continue;
                            // Only paths that already have a record are refreshed with the current
                            // time; items with no record are not added, and each refresh posts its
                            // own onRecentsChanged.
                            MusicFileRef existed = findRecentByPath(music.getFilePath(), recentsDao);
                            if (existed != null) {
                                MusicFileRef recent = new MusicFileRef();
                                recent.setPath(music.getFilePath());
                                recent.setPlayTime(System.currentTimeMillis());
                                recentsDao.insert(recent);
                                recentsDao.delete(existed);
                                App.postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (ScanListener listener : listeners)
                                            listener.onRecentsChanged();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }).start();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql) {
        return MusicLibHelper.getInstance(App.getInstance()).getSession().getDatabase().rawQuery(sql, null);
    }

    public void loadArtists(final ArtistsCallback callback) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Subquery a has one row per artist and album pair, c counts those per artist, and
                // b counts tracks per artist. The left join pairs them, so an artist with 5 tracks
                // over 2 albums yields albumCount 2 and musicCount 5, sorted by artist name.
                String sql = "select c.artist , c.albumnum,b.musicnum from (select count(album) as albumnum ," +
                        "a.artist from\n" +
                        "(select album,artist from 'LOCAL_MUSIC_INFO' group by artist,album) as a " +
                        " group by a.artist) as c " +
                        "left join \n" +
                        "(select count(path) as musicnum ,artist from 'LOCAL_MUSIC_INFO'   group by artist) as b " +
                        " on c.artist = b.artist order by c.artist";
                Cursor cursor = rawQuery(sql);
                final List<Artist> list = new ArrayList<>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Artist artist = new Artist();
                        artist.name = cursor.getString(0);
                        artist.albumCount = cursor.getInt(1);
                        artist.musicCount = cursor.getInt(2);
                        list.add(artist);
                    } while (cursor.moveToNext());
                }
                if (cursor != null)
                    cursor.close();
                if (callback != null) {
                    App.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onArtistsLoaded(list);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Both hooks are empty by default, so subclasses override only the events they need; they are
     * called on the main thread.
     */
    public static class ScanListener {

        protected void onLocalChanged() {
        }

        protected void onRecentsChanged() {
        }
    }

    public interface DeleteCallback {
        void onDeleted(int count);
    }

    public interface ArtistsCallback {
        void onArtistsLoaded(List<Artist> artists);
    }

    public interface AlbumsCallback {
        void onAlbumsLoaded(List<LocalMusicInfo> albums);
    }
}
