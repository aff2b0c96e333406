/*
 * Maps DbCall entities to and from rows of the DB_CALL table for greenDAO's AbstractDao.
 * bindValues writes the 13 columns into a reused prepared statement. readEntity builds a DbCall
 * through its row constructor from a cursor at a given offset. updateKeyAfterInsert and getKey
 * keep DbCall.id tied to the SQLite row id. The ordinals in Properties fix the column order both
 * directions use, and attachEntity hands the stored session to loaded entities so their relation
 * getters can load.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

import net.sqlcipher.database.SQLiteStatement;

/**
 * DAO for table "DB_CALL".
*/
public class DbCallDao extends AbstractDao<DbCall, Long> {

    public static final String TABLENAME = "DB_CALL";

    /**
     * Properties of entity DbCall.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal n is read at cursor offset + n and bound as parameter n + 1; for example,
         * ContactId at 6 is parameter 7.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_CALL");
        public final static Property Type = new Property(1, int.class, "type", false, "TYPE", "DB_CALL");
        public final static Property Incoming = new Property(2, boolean.class, "incoming", false, "INCOMING", "DB_CALL");
        public final static Property TimestampServer = new Property(3, Date.class, "timestampServer", false, "TIMESTAMP_SERVER", "DB_CALL");
        public final static Property TimestampSort = new Property(4, Date.class, "timestampSort", false, "TIMESTAMP_SORT", "DB_CALL");
        public final static Property ConversationId = new Property(5, long.class, "conversationId", false, "CONVERSATION_ID", "DB_CALL");
        public final static Property ContactId = new Property(6, Long.class, "contactId", false, "CONTACT_ID", "DB_CALL");
        public final static Property DisconnectCause = new Property(7, int.class, "disconnectCause", false, "DISCONNECT_CAUSE", "DB_CALL");
        public final static Property Ip = new Property(8, String.class, "ip", false, "IP", "DB_CALL");
        public final static Property Port = new Property(9, Integer.class, "port", false, "PORT", "DB_CALL");
        public final static Property TimestampStarted = new Property(10, Date.class, "timestampStarted", false, "TIMESTAMP_STARTED", "DB_CALL");
        public final static Property TimestampEnded = new Property(11, Date.class, "timestampEnded", false, "TIMESTAMP_ENDED", "DB_CALL");
        public final static Property Read = new Property(12, boolean.class, "read", false, "READ", "DB_CALL");
    }

    public DaoSession daoSession;


    public DbCallDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, DbCall entity) {
        // Clearing the reused statement makes every nullable value skipped below bind as NULL
        // rather than carry over from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.type);
        stmt.bindLong(3, entity.incoming ? 1L: 0L);
 
        Date timestampServer = entity.timestampServer;
        if (timestampServer != null) {
            stmt.bindLong(4, timestampServer.getTime());
        }
        // timestampSort is bound unconditionally as epoch milliseconds, so it must be set before
        // saving, for example through DbCall.setDate; otherwise getTime() throws
        // NullPointerException.
        stmt.bindLong(5, entity.timestampSort.getTime());
        stmt.bindLong(6, entity.conversationId);
 
        Long contactId = entity.contactId;
        if (contactId != null) {
            stmt.bindLong(7, contactId);
        }
        // Stored as the numeric code written by DbCall.setDisconnectCause, or 0 when the field was
        // never set.
        stmt.bindLong(8, entity.disconnectCause);
 
        String ip = entity.ip;
        if (ip != null) {
            stmt.bindString(9, ip);
        }
 
        Integer port = entity.port;
        if (port != null) {
            stmt.bindLong(10, port);
        }
 
        Date timestampStarted = entity.timestampStarted;
        if (timestampStarted != null) {
            stmt.bindLong(11, timestampStarted.getTime());
        }
 
        Date timestampEnded = entity.timestampEnded;
        if (timestampEnded != null) {
            stmt.bindLong(12, timestampEnded.getTime());
        }
        stmt.bindLong(13, entity.read ? 1L: 0L);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 relative to offset, and a NULL id yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbCall readEntity(Cursor cursor, int offset) {
        // Argument order matches the DbCall row constructor and the Properties ordinals. Columns
        // bound without a null check are read without isNull. Booleans come back as getShort(...)
        // != 0 from the 1 or 0 written by bindValues.
        DbCall entity = new DbCall( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // type
            cursor.getShort(offset + 2) != 0, // incoming
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // timestampServer
            new java.util.Date(cursor.getLong(offset + 4)), // timestampSort
            cursor.getLong(offset + 5), // conversationId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // contactId
            cursor.getInt(offset + 7), // disconnectCause
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // ip
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // port
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // timestampStarted
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // timestampEnded
            cursor.getShort(offset + 12) != 0 // read
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(DbCall entity, long rowId) {
        // Copying the new row id into the entity lets a later update or delete of this object find
        // its row.
        entity.id = rowId;
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DbCall entity) {
        if(entity != null) {
            return entity.id;
        } else {
            return null;
        }
    }
    
    /**
     * Puts the session on the entity; with a null session, DbCall.getSender and getConversation
     * throw DaoException once they need to load.
     */
    @Override
    public void attachEntity(DbCall entity) {
        DaoSession daoSession = this.daoSession;
        entity.daoSession = daoSession;
        if (daoSession != null) {
            DbCallDao dao = daoSession.callDao;
        }
    }
    
}
