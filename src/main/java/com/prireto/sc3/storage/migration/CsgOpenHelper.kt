/*
 * Opens the SQLCipher database at schema version 44. For a new file it builds the full current
 * schema in one pass; for an existing file it steps the schema up one version at a time. onCreate
 * runs a fixed sequence of CREATE TABLE and CREATE INDEX statements and hands one table to
 * DbContactProfileCardDao.createTable. onUpgrade walks from the stored version to the requested
 * one, picks one Migration per step by its target version and calls migrate on the same database
 * handle. The constant 44 in the constructor, the highest branch in onUpgrade and the schema built
 * in onCreate must all describe the same version.
 */
package com.prireto.sc3.storage.migration

import android.content.Context
import androidx.transition.ViewGroupUtilsApi14
import com.prireto.sc3.storage.dao.DbContactProfileCardDao
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

/**
 * Passes the application context so the helper does not keep a shorter-lived context alive, a null
 * cursor factory for the default cursors, and 44 as the version an existing file is upgraded to;
 * name is the database file name.
 */
class CsgOpenHelper(context: Context, name: String) : SQLiteOpenHelper(context.applicationContext, name, null, 44) {

    /**
     * The helper calls this only when the database has no schema yet, and since it builds the
     * version 44 layout directly, a fresh install never runs the migrations. No table declares
     * REFERENCES, so no constraint forces the creation order. Every INTEGER PRIMARY KEY column
     * aliases the SQLite rowid, and the three tables declared AUTOINCREMENT do not reuse a deleted
     * row's id. UNIQUE columns such as DB_CONTACT.UID, DB_CONVERSATION.CONTACT_ID and
     * DB_SETTING.SETTING_NAME reject duplicate inserts, while the UNIQUE REQUEST_ID columns still
     * accept any number of NULLs.
     */
    override fun onCreate(database: SQLiteDatabase) {
        // Each statement below joins a prefix string with the table or index body and runs it
        // through execSQL one at a time, so a failing statement throws and stops the rest.
        // DB_KEY_EXCHANGE, DB_MESSAGE and DB_ATTACHMENT repeat the same leading columns from TYPE
        // through ARCHIVER_MESSAGE_TYPE and differ only after them, and DB_CALL shares the first
        // six of those. TIMESTAMP_SORT, TYPE and CONTENT are the names that
        // CsgConversationPreviewQueryBuilder returns, and all three exist in DB_MESSAGE.
        ViewGroupUtilsApi14.logDebug(this, "Creating new database")

        // Create tables
        "CREATE TABLE ${""}".plus("\"DB_CONTACT\" (\"_id\" INTEGER PRIMARY KEY ,\"UID\" TEXT NOT NULL UNIQUE ,\"ORIGIN\" INTEGER NOT NULL ,\"TIMESTAMP\" INTEGER,\"OPTIONS\" INTEGER,\"CONTACT_STATUS\" INTEGER NOT NULL ,\"NOTIFICATIONS_ENABLED\" INTEGER NOT NULL ,\"CONTACT_DIRECTION\" TEXT NOT NULL ,\"PROFILE_CARD_ID\" INTEGER NOT NULL ,\"PROFILE_PICTURE_ID\" INTEGER NOT NULL );").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_CONTACT_UID ON DB_CONTACT (\"UID\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_CONTACT_ORIGIN ON DB_CONTACT (\"ORIGIN\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_CONTACT_CONTACT_STATUS ON DB_CONTACT (\"CONTACT_STATUS\");").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_CONTACT_KEY\" (\"_id\" INTEGER PRIMARY KEY ,\"CORE_IDENTIFIER\" TEXT NOT NULL ,\"CORE_VERSION\" TEXT NOT NULL ,\"KEY\" BLOB NOT NULL ,\"TIMESTAMP\" INTEGER NOT NULL ,\"VERIFIED\" INTEGER NOT NULL ,\"CONTACT_ID\" INTEGER NOT NULL );").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_CONTACT_KEY_CORE_IDENTIFIER ON DB_CONTACT_KEY (\"CORE_IDENTIFIER\");").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_CONVERSATION\" (\"_id\" INTEGER PRIMARY KEY ,\"CONTACT_ID\" INTEGER NOT NULL UNIQUE ,\"HIDDEN\" INTEGER NOT NULL ,\"UNREAD_MESSAGES\" INTEGER NOT NULL ,\"PREVIEW_TEXT\" TEXT,\"PREVIEW_TIMESTAMP\" INTEGER);").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_CONTACT_ALIAS\" (\"_id\" INTEGER PRIMARY KEY ,\"NAME\" TEXT,\"CONTACT_ID\" INTEGER NOT NULL );").let { database.execSQL(it) }
        // The profile card table is the only one created through its DAO instead of a literal
        // statement here, with false as the second argument. It is created after DB_CONTACT_ALIAS
        // and before DB_CONTACT_PROFILE_PICTURE.
        DbContactProfileCardDao.createTable(database, false)

        "CREATE TABLE ${""}".plus("\"DB_CONTACT_PROFILE_PICTURE\" (\"_id\" INTEGER PRIMARY KEY ,\"PROFILE_IMAGE\" BLOB,\"PROFILE_IMAGE_KEY_MATERIAL\" BLOB,\"PROFILE_IMAGE_URI\" TEXT,\"PROFILE_IMAGE_DOWNLOAD_URI\" TEXT,\"AUTH_TOKEN\" TEXT);").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_CALL\" (\"_id\" INTEGER PRIMARY KEY ,\"TYPE\" INTEGER NOT NULL ,\"INCOMING\" INTEGER NOT NULL ,\"TIMESTAMP_SERVER\" INTEGER,\"TIMESTAMP_SORT\" INTEGER NOT NULL ,\"CONVERSATION_ID\" INTEGER NOT NULL ,\"CONTACT_ID\" INTEGER,\"DISCONNECT_CAUSE\" INTEGER NOT NULL ,\"IP\" TEXT,\"PORT\" INTEGER,\"TIMESTAMP_STARTED\" INTEGER,\"TIMESTAMP_ENDED\" INTEGER,\"READ\" INTEGER NOT NULL );").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_CALL_TYPE ON DB_CALL (\"TYPE\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_CALL_DISCONNECT_CAUSE ON DB_CALL (\"DISCONNECT_CAUSE\");").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_KEY_EXCHANGE\" (\"_id\" INTEGER PRIMARY KEY ,\"TYPE\" INTEGER NOT NULL ,\"INCOMING\" INTEGER NOT NULL ,\"TIMESTAMP_SERVER\" INTEGER,\"TIMESTAMP_SORT\" INTEGER NOT NULL ,\"CONVERSATION_ID\" INTEGER NOT NULL ,\"CONTACT_ID\" INTEGER,\"REQUEST_ID\" TEXT UNIQUE ,\"MESSAGE_STATUS\" INTEGER NOT NULL ,\"GUID\" TEXT,\"TIMESTAMP_SENT\" INTEGER,\"TIMESTAMP_DELIVERED\" INTEGER,\"TIMESTAMP_RECEIVED\" INTEGER,\"TIMESTAMP_READ\" INTEGER,\"READ\" INTEGER NOT NULL ,\"BEHALF_OF_UID\" TEXT,\"ARCHIVER_RECIPIENT\" TEXT,\"ARCHIVER_TIMESTAMP\" REAL,\"ARCHIVER_MESSAGE_TYPE\" TEXT,\"KEY_TYPE\" INTEGER NOT NULL ,\"FINGERPRINT\" TEXT NOT NULL );").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_KEY_EXCHANGE_TYPE ON DB_KEY_EXCHANGE (\"TYPE\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_KEY_EXCHANGE_GUID ON DB_KEY_EXCHANGE (\"GUID\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_KEY_EXCHANGE_KEY_TYPE ON DB_KEY_EXCHANGE (\"KEY_TYPE\");").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_MESSAGE\" (\"_id\" INTEGER PRIMARY KEY ,\"TYPE\" INTEGER NOT NULL ,\"INCOMING\" INTEGER NOT NULL ,\"TIMESTAMP_SERVER\" INTEGER,\"TIMESTAMP_SORT\" INTEGER NOT NULL ,\"CONVERSATION_ID\" INTEGER NOT NULL ,\"CONTACT_ID\" INTEGER,\"REQUEST_ID\" TEXT UNIQUE ,\"MESSAGE_STATUS\" INTEGER NOT NULL ,\"GUID\" TEXT,\"TIMESTAMP_SENT\" INTEGER,\"TIMESTAMP_DELIVERED\" INTEGER,\"TIMESTAMP_RECEIVED\" INTEGER,\"TIMESTAMP_READ\" INTEGER,\"READ\" INTEGER NOT NULL ,\"BEHALF_OF_UID\" TEXT,\"ARCHIVER_RECIPIENT\" TEXT,\"ARCHIVER_TIMESTAMP\" REAL,\"ARCHIVER_MESSAGE_TYPE\" TEXT,\"CONTENT\" TEXT NOT NULL );").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_MESSAGE_TYPE ON DB_MESSAGE (\"TYPE\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_MESSAGE_GUID ON DB_MESSAGE (\"GUID\");").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_ATTACHMENT\" (\"_id\" INTEGER PRIMARY KEY ,\"TYPE\" INTEGER NOT NULL ,\"INCOMING\" INTEGER NOT NULL ,\"TIMESTAMP_SERVER\" INTEGER,\"TIMESTAMP_SORT\" INTEGER NOT NULL ,\"CONVERSATION_ID\" INTEGER NOT NULL ,\"CONTACT_ID\" INTEGER,\"REQUEST_ID\" TEXT UNIQUE ,\"MESSAGE_STATUS\" INTEGER NOT NULL ,\"GUID\" TEXT,\"TIMESTAMP_SENT\" INTEGER,\"TIMESTAMP_DELIVERED\" INTEGER,\"TIMESTAMP_RECEIVED\" INTEGER,\"TIMESTAMP_READ\" INTEGER,\"READ\" INTEGER NOT NULL ,\"BEHALF_OF_UID\" TEXT,\"ARCHIVER_RECIPIENT\" TEXT,\"ARCHIVER_TIMESTAMP\" REAL,\"ARCHIVER_MESSAGE_TYPE\" TEXT,\"PATH\" TEXT,\"ATTACHMENT_STATUS\" INTEGER NOT NULL ,\"EXPORTED_URI\" TEXT,\"URI\" TEXT,\"MIME_TYPE\" TEXT NOT NULL ,\"THUMBNAIL\" BLOB,\"IMAGE_QUALITY\" REAL,\"FILE_SIZE\" INTEGER,\"KEY_MATERIAL\" TEXT,\"AUTH_TOKEN\" TEXT,\"FILENAME\" TEXT NOT NULL ,\"TIMESTAMP_CREATED\" INTEGER,\"TTL\" INTEGER,\"ALREADY_ARCHIVED\" INTEGER,\"ARCHIVER_ATTACHMENT_URI\" TEXT,\"VOICE_NOTE_DURATION\" INTEGER NOT NULL );").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_ATTACHMENT_TYPE ON DB_ATTACHMENT (\"TYPE\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_ATTACHMENT_GUID ON DB_ATTACHMENT (\"GUID\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_ATTACHMENT_ATTACHMENT_STATUS ON DB_ATTACHMENT (\"ATTACHMENT_STATUS\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_ATTACHMENT_MIME_TYPE ON DB_ATTACHMENT (\"MIME_TYPE\");").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_PBX_EXTENSION\" (\"ID\" TEXT PRIMARY KEY NOT NULL ,\"PBX_ALIAS\" TEXT NOT NULL ,\"PBX_UID\" TEXT NOT NULL ,\"NAME\" TEXT NOT NULL ,\"EXTENSION\" TEXT NOT NULL );").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_ENCRYPTION_KEY\" (\"ID\" TEXT PRIMARY KEY NOT NULL ,\"FILE\" TEXT NOT NULL ,\"NAME\" TEXT NOT NULL ,\"EXTENSION\" TEXT NOT NULL ,\"KEY\" BLOB NOT NULL ,\"IV\" BLOB NOT NULL );").let { database.execSQL(it) }

        "CREATE TABLE ${""}".plus("\"DB_BASE_CONVERSATION_ITEM\" (\"_id\" INTEGER PRIMARY KEY ,\"TYPE_CODE\" INTEGER NOT NULL ,\"SUB_TYPE_CODE\" INTEGER,\"INCOMING\" INTEGER NOT NULL ,\"TIMESTAMP_SERVER\" INTEGER,\"TIMESTAMP_CREATED\" INTEGER NOT NULL ,\"REQUEST_ID\" TEXT UNIQUE ,\"GUID\" TEXT,\"TIMESTAMP_GATE\" INTEGER,\"TIMESTAMP_TOMBSTONE\" INTEGER,\"TIMESTAMP_RECEIVED\" INTEGER,\"TIMESTAMP_READ\" INTEGER,\"READ\" INTEGER NOT NULL ,\"BEHALF_OF_UID\" TEXT,\"STATUS_CODE\" INTEGER,\"CONVERSATION_ID\" INTEGER NOT NULL ,\"CONTACT_ID\" INTEGER,\"ECS_NOTIFICATION_ID\" INTEGER NOT NULL );").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_BASE_CONVERSATION_ITEM_TYPE_CODE ON DB_BASE_CONVERSATION_ITEM (\"TYPE_CODE\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_BASE_CONVERSATION_ITEM_SUB_TYPE_CODE ON DB_BASE_CONVERSATION_ITEM (\"SUB_TYPE_CODE\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_BASE_CONVERSATION_ITEM_GUID ON DB_BASE_CONVERSATION_ITEM (\"GUID\");").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_BASE_CONVERSATION_ITEM_STATUS_CODE ON DB_BASE_CONVERSATION_ITEM (\"STATUS_CODE\");").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_ECS_NOTIFICATION\" (\"_id\" INTEGER PRIMARY KEY ,\"UID\" TEXT NOT NULL );").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_USER_DETAILS\" (\"_id\" INTEGER PRIMARY KEY ,\"CORE_VERSION\" TEXT NOT NULL ,\"CORE_TYPE\" TEXT NOT NULL ,\"PRIVATE_KEY\" BLOB NOT NULL ,\"PUBLIC_KEY\" BLOB NOT NULL ,\"TIMESTAMP\" INTEGER NOT NULL );").let { database.execSQL(it) }
        "CREATE INDEX ${""}".plus("IDX_DB_USER_DETAILS_CORE_TYPE ON DB_USER_DETAILS (\"CORE_TYPE\");").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_DOWNLOAD_META_DATA\" (\"_id\" INTEGER PRIMARY KEY ,\"DOWNLOAD_STATUS\" INTEGER NOT NULL ,\"REQUEST_TYPE\" INTEGER NOT NULL ,\"NUM_RETRIES\" INTEGER NOT NULL ,\"SOURCE_URI\" TEXT NOT NULL ,\"DEST_URI\" TEXT NOT NULL ,\"TARGET_UID\" TEXT NOT NULL ,\"AUTH_HEADER\" TEXT NOT NULL ,\"FILE_SIZE\" INTEGER,\"DOWNLOAD_ID\" INTEGER,\"NUM_BYTES_DOWNLOADED\" INTEGER);").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_PROFILE_DOWNLOAD_META_DATA\" (\"_id\" INTEGER PRIMARY KEY ,\"KEY_MATERIAL\" TEXT NOT NULL );").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_GROUP_MEMBER\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"GROUP_UID\" TEXT NOT NULL ,\"UID\" TEXT NOT NULL ,\"NAME\" TEXT,\"ALIAS\" TEXT NOT NULL ,\"PERMISSION\" INTEGER,\"MEMBER_STATUS\" INTEGER);").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_ECS_REQUEST\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"VERSION\" INTEGER NOT NULL ,\"REQUEST_ID\" TEXT NOT NULL ,\"ACTION\" TEXT NOT NULL ,\"GROUP_UID\" TEXT,\"GROUP_ACCESSIBILITY\" TEXT,\"GROUP_NAME\" TEXT,\"MEMBERS\" TEXT,\"GROUP_DIRECTION\" TEXT);").let { database.execSQL(it) }
        "CREATE TABLE ${""}".plus("\"DB_SETTING\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"SETTING_NAME\" TEXT NOT NULL UNIQUE ,\"SETTING_VALUE\" TEXT);").let { database.execSQL(it) }
    }

    /**
     * Receives the version stored in the file and the constructor's 44. For example, oldVersion 40
     * gives four passes that run MigrateV40ToV41, MigrateV41ToV42, MigrateV42ToV43 and
     * MigrateV43ToV44 in that order, and equal versions run nothing.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        var version = oldVersion
        ViewGroupUtilsApi14.logDebug(this, "Starting database upgrade. Current version is $version")
        // A stored version above the target is rejected outright, because every step here only
        // goes upward.
        if (version > newVersion) {
            throw RuntimeException("Cannot update from $version to $newVersion")
        }

        // Each pass advances version by exactly one, so the loop ends after newVersion minus
        // oldVersion passes.
        while (version < newVersion) {
            val fromVersion = version
            // The pre-increment both advances the counter and yields this step's target, so
            // fromVersion is always toVersion minus one.
            val toVersion = ++version

            ViewGroupUtilsApi14.logDebug(this, "Upgrading from $fromVersion to $toVersion")

            // Left unassigned here; every when branch either assigns it or throws, which lets the
            // compiler accept its use at migrate.
            val migration: Migration

            // Steps are keyed by target version. The lowest target handled is 5, so a file stored
            // at version 3 reaches target 4 on its first pass and fails in the else branch before
            // any migration runs; lower versions fail the same way.
            when (toVersion) {
                5 -> migration = MigrateV4ToV5()
                6 -> migration = MigrateV5ToV6()
                7 -> migration = MigrateV6ToV7()
                8 -> migration = MigrateV7ToV8()
                9 -> migration = MigrateV8ToV9()
                10 -> migration = MigrateV9ToV10()
                11 -> migration = MigrateV10ToV11()
                12 -> migration = MigrateV11ToV12()
                13 -> migration = MigrateV12ToV13()
                14 -> migration = MigrateV13ToV14()
                15 -> migration = MigrateV14ToV15()
                16 -> migration = MigrateV15ToV16()
                17 -> migration = MigrateV16ToV17()
                18 -> migration = MigrateV17ToV18()
                19 -> migration = MigrateV18ToV19()
                20 -> migration = MigrateV19ToV20()
                21 -> migration = MigrateV20ToV21()
                22 -> migration = MigrateV21ToV22()
                23 -> migration = MigrateV22ToV23()
                24 -> migration = MigrateV23ToV24()
                25 -> migration = MigrateV24ToV25()
                26 -> migration = MigrateV25ToV26()
                27 -> migration = MigrateV26ToV27()
                28 -> migration = MigrateV27ToV28()
                29 -> migration = MigrateV28ToV29()
                30 -> migration = MigrateV29ToV30()
                31 -> migration = MigrateV30ToV31()
                32 -> migration = MigrateV31ToV32()
                33 -> migration = MigrateV32ToV33()
                34 -> migration = MigrateV33ToV34()
                35 -> migration = MigrateV34ToV35()
                36 -> migration = MigrateV35ToV36()
                37 -> migration = MigrateV36ToV37()
                38 -> migration = MigrateV37ToV38()
                39 -> migration = MigrateV38ToV39()
                40 -> migration = MigrateV39ToV40()
                41 -> migration = MigrateV40ToV41()
                42 -> migration = MigrateV41ToV42()
                43 -> migration = MigrateV42ToV43()
                // The highest target matches the constructor's 44. Raising the schema version
                // means adding a Migration class and a branch here, changing the constructor's
                // number and updating the statements in onCreate to match.
                44 -> migration = MigrateV43ToV44()

                else -> throw RuntimeException("No migration for version $toVersion")
            }

            // Each migration receives the schema left by the one before it, so the steps must run
            // in ascending order and none can be skipped. An exception here leaves the loop with
            // the later steps unrun.
            migration.migrate(database)

            // Runs only after migrate returns, so this message marks a completed step; a step that
            // throws never reaches it.
            ViewGroupUtilsApi14.logDebug(this, "Migrated to $toVersion successfully")
        }
    }

}
