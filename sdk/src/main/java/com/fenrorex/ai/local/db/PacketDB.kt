/*
 * Stores Packet rows in the SQLite database named by LConstant.DB_NAME and looks them up by
 * language id and type. The constructor opens a writable database once, and each getDao call
 * builds a new DaoSession over that same connection. insertOrUpdate reuses the two-key lookup to
 * choose between insert and update.
 */
package com.fenrorex.ai.local.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.fenrorex.ai.local.LConstant
import com.fenrorex.ai.local.db.dao.DaoMaster
import com.fenrorex.ai.local.db.dao.PacketDao
import com.fenrorex.ai.local.entity.Packet

class PacketDB(context: Context) : BaseDatabase<Packet, PacketDao>() {
    private var sqlite: SQLiteDatabase

    init {
        // greenDAO's DevOpenHelper drops and recreates all tables when the schema version rises,
        // so stored rows are lost on upgrade.
        val helper = DaoMaster.DevOpenHelper(context, LConstant.DB_NAME)
        sqlite = helper.writableDatabase
    }

    /**
     * unique() returns null when no row matches and throws if several rows match.
     */
    fun query(langId: Int, type: Int): Packet? {
        return getDao().queryBuilder()
                .where(PacketDao.Properties.LangId.eq(langId), PacketDao.Properties.Type.eq(type))
                .build().unique()
    }

    fun query(langId: Int): MutableList<Packet>? {
        return getDao().queryBuilder()
                .where(PacketDao.Properties.LangId.eq(langId))
                .build().list()
    }

    fun delete(langId: Int, type: Int) {
        getDao().queryBuilder()
                .where(PacketDao.Properties.LangId.eq(langId), PacketDao.Properties.Type.eq(type))
                .buildDelete().executeDeleteWithoutDetachingEntities()
    }

    // Updates the existing row for the same language and type, otherwise inserts a new one
    fun insertOrUpdate(entity: Packet): Long {
        var item = query(entity.langId, entity.type)
        if (item == null) {
            return insert(entity)
        } else {
            // Copying the stored id makes update overwrite that row; for a stored id of 5, row 5
            // is rewritten and 5 is returned.
            entity.id = item.id
            update(entity)
            return item.id
        }
    }

    override fun getDao(): PacketDao {
        val daoSession = DaoMaster(sqlite).newSession()
        return daoSession.packetDao
    }

}
