/*
 * Runs a subclass's SQL text against an SQLCipher database and turns the rows into objects through
 * mapRow. Each public method issues a fresh rawQuery from buildQuery and closes its cursor through
 * use.
 */
package com.soltavia.csg4.services.database

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

abstract class CsgAbstractLoader<T>(private val database: SQLiteDatabase) {

    open fun queryAll(): List<T> {
        val list = ArrayList<T>()
        database.rawQuery(buildQuery(), null).use {
            while (it.moveToNext()) {
                list.add(mapRow(it))
            }
        }
        return list
    }

    fun count(): Long {
        return database.rawQuery(buildQuery(), null).use { it.count }.toLong()
    }

    fun queryOne(): T =
        database.rawQuery(buildQuery(), null).use {
            // An empty result throws CsgEmptyCursorException instead of returning null, and only
            // the first row is mapped.
            if (!it.moveToNext()) {
                throw CsgEmptyCursorException()
            }
            mapRow(it)
        }

    abstract fun buildQuery(): String
    abstract fun mapRow(cursor: Cursor): T
}
