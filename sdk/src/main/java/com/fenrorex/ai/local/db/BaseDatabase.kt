/*
 * Generic create, read, update and delete over a greenDAO DAO with Long keys; every call fetches
 * the DAO through getDao, so subclasses choose which DAO and database serve it.
 */
package com.fenrorex.ai.local.db

import org.greenrobot.greendao.AbstractDao

abstract class BaseDatabase<T, D : AbstractDao<T, Long>> {
    fun insert(entity: T): Long {
        return getDao().insert(entity)
    }

    open fun delete(entity: T) {
        getDao().delete(entity)
    }

    fun deleteAll() {
        getDao().deleteAll()
    }

    fun query(): MutableList<T> {
        return getDao().loadAll()
    }

    open fun update(entity: T) {
        getDao().update(entity)
    }

    abstract fun getDao(): D

}
