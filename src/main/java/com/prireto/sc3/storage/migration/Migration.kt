package com.prireto.sc3.storage.migration

import net.sqlcipher.database.SQLiteDatabase

/** One schema step, from version n to n + 1; CsgOpenHelper runs them in order. */
interface Migration {
    fun migrate(database: SQLiteDatabase)
}
