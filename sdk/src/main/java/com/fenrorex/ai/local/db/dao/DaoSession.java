/*
 * Creates and exposes the one greenDAO data access object for Packet entities over a given
 * database; the constructor builds the config and identity scope that both getPacketDao and clear
 * rely on.
 */
package com.fenrorex.ai.local.db.dao;

import com.fenrorex.ai.local.entity.Packet;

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

        // The config is cloned so that identity-scope setup leaves the map's shared entry
        // untouched; a map with no PacketDao entry fails here.
        packetDaoConfig = daoConfigMap.get(PacketDao.class).clone();
        packetDaoConfig.initIdentityScope(type);

        packetDao = new PacketDao(packetDaoConfig, this);

        registerDao(Packet.class, packetDao);
    }

    public void clear() {
        // Empties only the in-memory cache of Packet entities; the database rows stay as they are.
        packetDaoConfig.clearIdentityScope();
    }

    public PacketDao getPacketDao() {
        return packetDao;
    }

}
