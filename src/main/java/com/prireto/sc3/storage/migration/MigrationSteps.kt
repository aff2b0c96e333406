/*
 * Each class implements Migration with an empty migrate body, so running a step issues no
 * statement and leaves the schema and the data exactly as they were. The classes hold no state, so
 * an instance can run any number of times, on any database, with the same result.
 */
package com.prireto.sc3.storage.migration

import net.sqlcipher.database.SQLiteDatabase

/*
 * The steps CsgOpenHelper names that the first commit does not hold. What each changed is not
 * known here, so each only moves the version on; see README ("Parts of the first commit left out").
 */
class MigrateV4ToV5 : Migration { override fun migrate(database: SQLiteDatabase) {} }
/**
 * Same shape as every other step here: construction takes no arguments and migrate ignores its
 * database argument.
 */
class MigrateV6ToV7 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV12ToV13 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV15ToV16 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV16ToV17 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV17ToV18 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV18ToV19 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV19ToV20 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV20ToV21 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV21ToV22 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV22ToV23 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV23ToV24 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV24ToV25 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV25ToV26 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV26ToV27 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV27ToV28 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV28ToV29 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV29ToV30 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV30ToV31 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV33ToV34 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV40ToV41 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV41ToV42 : Migration { override fun migrate(database: SQLiteDatabase) {} }
class MigrateV42ToV43 : Migration { override fun migrate(database: SQLiteDatabase) {} }
/**
 * Like each step before it, it returns without touching the database, whatever version that
 * database is at.
 */
class MigrateV43ToV44 : Migration { override fun migrate(database: SQLiteDatabase) {} }
