package com.pelnotra.music.free.musiclib;

import b.a.a.c_2;

import java.util.Map;

/**
 * Session that owns one DAO per music table and registers each DAO under the entity class it
 * stores.
 */
public class MusicLibSession extends c_2 {

    private final b.a.a.c.a_2 recentsConfig;
    private final b.a.a.c.a_2 localConfig;
    private final b.a.a.c.a_2 cloudConfig;

    private final RecentsMusicInfoDao recentsDao;
    private final LocalMusicInfoDao localDao;
    private final MediaCloudInfoDao cloudDao;

    public MusicLibSession(b.a.a.a.a_2 db, b.a.a.b.d type, Map<Class<? extends b.a.a.a_2<?, ?>>, b.a.a.c.a_2> daoConfigMap) {
        super(db);
        // Each DAO gets its own config from the map entry for its DAO class, and a(type) is
        // applied to it. A missing entry throws NullPointerException here.
        recentsConfig = daoConfigMap.get(RecentsMusicInfoDao.class).a();
        recentsConfig.a(type);
        localConfig = daoConfigMap.get(LocalMusicInfoDao.class).a();
        localConfig.a(type);
        cloudConfig = daoConfigMap.get(MediaCloudInfoDao.class).a();
        cloudConfig.a(type);

        recentsDao = new RecentsMusicInfoDao(recentsConfig, this);
        localDao = new LocalMusicInfoDao(localConfig, this);
        cloudDao = new MediaCloudInfoDao(cloudConfig, this);

        // Recents rows are MusicFileRef objects, so that class is the key for the recents DAO.
        a(MusicFileRef.class, recentsDao);
        a(LocalMusicInfo.class, localDao);
        a(RemoteMusicInfo.class, cloudDao);
    }

    public RecentsMusicInfoDao getRecentsDao() {
        return recentsDao;
    }

    public LocalMusicInfoDao getLocalDao() {
        return localDao;
    }

    public MediaCloudInfoDao getCloudDao() {
        return cloudDao;
    }
}
