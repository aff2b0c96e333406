/*
 * Maps DbDownloadMetaData entities to rows of DB_DOWNLOAD_META_DATA for the greenDAO AbstractDao
 * base class. bindValues writes eleven columns in property order, and readEntity reads them back
 * from a cursor offset in the same order. updateKeyAfterInsert stores the row id SQLite generated
 * in the entity, and readKey and getKey return that Long key. Property index n is read from cursor
 * position offset+n and bound to statement slot n+1. For example, DownloadId has index 9, is bound
 * to slot 10 and is read at offset+9.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import net.sqlcipher.database.SQLiteStatement;

/** 
 * DAO for table "DB_DOWNLOAD_META_DATA".
*/
public class DbDownloadMetaDataDao extends AbstractDao<DbDownloadMetaData, Long> {

    public static final String TABLENAME = "DB_DOWNLOAD_META_DATA";

    /**
     * Properties of entity DbDownloadMetaData.
    */
    public static class Properties {
        /**
         * Primary key column _id; a null id lets SQLite assign one on insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_DOWNLOAD_META_DATA");
        /**
         * The three int columns are bound and read as plain numbers and are never null.
         */
        public final static Property DownloadStatus = new Property(1, int.class, "downloadStatus", false, "DOWNLOAD_STATUS", "DB_DOWNLOAD_META_DATA");
        public final static Property RequestType = new Property(2, int.class, "requestType", false, "REQUEST_TYPE", "DB_DOWNLOAD_META_DATA");
        public final static Property NumRetries = new Property(3, int.class, "numRetries", false, "NUM_RETRIES", "DB_DOWNLOAD_META_DATA");
        /**
         * The four string columns are bound without a null check, unlike the Long columns from
         * FILE_SIZE on.
         */
        public final static Property SourceUri = new Property(4, String.class, "sourceUri", false, "SOURCE_URI", "DB_DOWNLOAD_META_DATA");
        public final static Property DestUri = new Property(5, String.class, "destUri", false, "DEST_URI", "DB_DOWNLOAD_META_DATA");
        public final static Property TargetUid = new Property(6, String.class, "targetUid", false, "TARGET_UID", "DB_DOWNLOAD_META_DATA");
        public final static Property AuthHeader = new Property(7, String.class, "authHeader", false, "AUTH_HEADER", "DB_DOWNLOAD_META_DATA");
        /**
         * FILE_SIZE, DOWNLOAD_ID and NUM_BYTES_DOWNLOADED are nullable Longs; a NULL column comes
         * back as null.
         */
        public final static Property FileSize = new Property(8, Long.class, "fileSize", false, "FILE_SIZE", "DB_DOWNLOAD_META_DATA");
        public final static Property DownloadId = new Property(9, Long.class, "downloadId", false, "DOWNLOAD_ID", "DB_DOWNLOAD_META_DATA");
        public final static Property NumBytesDownloaded = new Property(10, Long.class, "numBytesDownloaded", false, "NUM_BYTES_DOWNLOADED", "DB_DOWNLOAD_META_DATA");
    };


    public DbDownloadMetaDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, DbDownloadMetaData entity) {
        // Clears bindings left from the previous use of this reused statement, so the optional
        // slots that are skipped below become NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 NULL so the database generates the key.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.downloadStatus);
        stmt.bindLong(3, entity.requestType);
        stmt.bindLong(4, entity.numRetries);
        // Strings go into slots 5 to 8 unconditionally, so the entity needs all four set before it
        // is bound.
        stmt.bindString(5, entity.sourceUri);
        stmt.bindString(6, entity.destUri);
        stmt.bindString(7, entity.targetUid);
        stmt.bindString(8, entity.authHeader);
 
        Long fileSize = entity.fileSize;
        if (fileSize != null) {
            // Each optional Long is bound only when present; otherwise its slot stays NULL from
            // clearBindings.
            stmt.bindLong(9, fileSize);
        }
 
        Long downloadId = entity.downloadId;
        if (downloadId != null) {
            stmt.bindLong(10, downloadId);
        }
 
        Long numBytesDownloaded = entity.numBytesDownloaded;
        if (numBytesDownloaded != null) {
            stmt.bindLong(11, numBytesDownloaded);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's columns, at the offset itself.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbDownloadMetaData readEntity(Cursor cursor, int offset) {
        // The string columns are read with getString directly, while the nullable Long columns are
        // checked with isNull so a NULL becomes null and not 0.
        DbDownloadMetaData entity = new DbDownloadMetaData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // downloadStatus
            cursor.getInt(offset + 2), // requestType
            cursor.getInt(offset + 3), // numRetries
            cursor.getString(offset + 4), // sourceUri
            cursor.getString(offset + 5), // destUri
            cursor.getString(offset + 6), // targetUid
            cursor.getString(offset + 7), // authHeader
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // fileSize
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // downloadId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // numBytesDownloaded
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(DbDownloadMetaData entity, long rowId) {
        // Copies the generated row id into the entity and returns it as the key.
        entity.id = rowId;
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DbDownloadMetaData entity) {
        // A null entity has no key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
