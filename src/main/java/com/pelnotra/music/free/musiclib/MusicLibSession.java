/*
 * Groups the three DAOs for recent plays, local files and cached remote tracks over one database,
 * each with its own identity scope. Other classes reach the DAOs through the getters, and the
 * session's runInTx wraps work across them in one transaction.
 */
package com.pelnotra.music.free.musiclib;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class MusicLibSession extends AbstractDaoSession {

    private final DaoConfig recentsConfig;
    private final DaoConfig localConfig;
    private final DaoConfig cloudConfig;

    private final RecentsMusicInfoDao recentsDao;
    private final LocalMusicInfoDao localDao;
    private final MediaCloudInfoDao cloudDao;

    public MusicLibSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Each DAO gets its own config from the map entry for its DAO class, and
        // initIdentityScope(type) is applied to it. A missing entry throws NullPointerException
        // here.
        recentsConfig = daoConfigMap.get(RecentsMusicInfoDao.class).clone();
        recentsConfig.initIdentityScope(type);
        localConfig = daoConfigMap.get(LocalMusicInfoDao.class).clone();
        localConfig.initIdentityScope(type);
        cloudConfig = daoConfigMap.get(MediaCloudInfoDao.class).clone();
        cloudConfig.initIdentityScope(type);

        // Each DAO is built from the config prepared above, so the identity scope must be set up
        // before this point.
        recentsDao = new RecentsMusicInfoDao(recentsConfig, this);
        localDao = new LocalMusicInfoDao(localConfig, this);
        cloudDao = new MediaCloudInfoDao(cloudConfig, this);

        // Registering maps each entity class to its DAO, so session-level operations on an entity
        // reach the right table.
        registerDao(MusicFileRef.class, recentsDao);
        registerDao(LocalMusicInfo.class, localDao);
        registerDao(RemoteMusicInfo.class, cloudDao);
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
