/*
 * Sets up a greenDAO session over a database with PacketDao as its only DAO for Packet, cloning
 * that DAO's config from the given map and preparing an identity scope of the requested type.
 */
package com.fenrorex.ai.local.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {


    private final DaoConfig packetDaoConfig;
    private final PacketDao packetDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        packetDaoConfig = daoConfigMap.get(PacketDao.class).clone();
        packetDaoConfig.initIdentityScope(type);

        // The DAO is built on the scoped clone, so it uses the same cache that clear empties.
        packetDao = new PacketDao(packetDaoConfig, this);

        registerDao(Packet.class, packetDao);
    }

    public void clear() {
        packetDaoConfig.clearIdentityScope();
    }

    public PacketDao getPacketDao() {
        return packetDao;
    }

}
