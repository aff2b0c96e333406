/*
 * Maps DbBaseConversationItem entities to and from rows of the DB_BASE_CONVERSATION_ITEM table for
 * greenDAO's AbstractDao, which calls these hooks during inserts, loads and updates. bindValues
 * fills a reused prepared statement's 18 parameters. readEntity rebuilds an entity from a cursor
 * row, starting at a given column offset. updateKeyAfterInsert and getKey keep the entity's id in
 * step with the SQLite row id. The ordinals in Properties fix the column order that both
 * directions depend on. The constructor stores the session so that attachEntity can hand it to
 * each entity.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

import net.sqlcipher.database.SQLiteStatement;

/**
 * DAO for table "DB_BASE_CONVERSATION_ITEM".
*/
public class DbBaseConversationItemDao extends AbstractDao<DbBaseConversationItem, Long> {

    public static final String TABLENAME = "DB_BASE_CONVERSATION_ITEM";

    /**
     * Properties of entity DbBaseConversationItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is its column ordinal. readEntity reads column offset +
         * ordinal, and bindValues binds parameter ordinal + 1 because SQLite statement parameters
         * are 1-based, so Id (0) is parameter 1 and ContactId (16) is parameter 17. Reordering
         * these entries without changing both methods shifts every column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_BASE_CONVERSATION_ITEM");
        public final static Property TypeCode = new Property(1, int.class, "typeCode", false, "TYPE_CODE", "DB_BASE_CONVERSATION_ITEM");
        public final static Property SubTypeCode = new Property(2, Integer.class, "subTypeCode", false, "SUB_TYPE_CODE", "DB_BASE_CONVERSATION_ITEM");
        public final static Property Incoming = new Property(3, boolean.class, "incoming", false, "INCOMING", "DB_BASE_CONVERSATION_ITEM");
        public final static Property TimestampServer = new Property(4, Date.class, "timestampServer", false, "TIMESTAMP_SERVER", "DB_BASE_CONVERSATION_ITEM");
        public final static Property TimestampCreated = new Property(5, Date.class, "timestampCreated", false, "TIMESTAMP_CREATED", "DB_BASE_CONVERSATION_ITEM");
        public final static Property RequestId = new Property(6, String.class, "requestId", false, "REQUEST_ID", "DB_BASE_CONVERSATION_ITEM");
        public final static Property Guid = new Property(7, String.class, "guid", false, "GUID", "DB_BASE_CONVERSATION_ITEM");
        public final static Property TimestampGate = new Property(8, Date.class, "timestampGate", false, "TIMESTAMP_GATE", "DB_BASE_CONVERSATION_ITEM");
        public final static Property TimestampTombstone = new Property(9, Date.class, "timestampTombstone", false, "TIMESTAMP_TOMBSTONE", "DB_BASE_CONVERSATION_ITEM");
        public final static Property TimestampReceived = new Property(10, Date.class, "timestampReceived", false, "TIMESTAMP_RECEIVED", "DB_BASE_CONVERSATION_ITEM");
        public final static Property TimestampRead = new Property(11, Date.class, "timestampRead", false, "TIMESTAMP_READ", "DB_BASE_CONVERSATION_ITEM");
        public final static Property Read = new Property(12, boolean.class, "read", false, "READ", "DB_BASE_CONVERSATION_ITEM");
        public final static Property BehalfOfUid = new Property(13, String.class, "behalfOfUid", false, "BEHALF_OF_UID", "DB_BASE_CONVERSATION_ITEM");
        public final static Property StatusCode = new Property(14, Integer.class, "statusCode", false, "STATUS_CODE", "DB_BASE_CONVERSATION_ITEM");
        public final static Property ConversationId = new Property(15, long.class, "conversationId", false, "CONVERSATION_ID", "DB_BASE_CONVERSATION_ITEM");
        public final static Property ContactId = new Property(16, Long.class, "contactId", false, "CONTACT_ID", "DB_BASE_CONVERSATION_ITEM");
        public final static Property EcsNotificationId = new Property(17, long.class, "ecsNotificationId", false, "ECS_NOTIFICATION_ID", "DB_BASE_CONVERSATION_ITEM");
    }

    /**
     * Session given to the constructor; it may be null, and attachEntity copies it onto each
     * entity it attaches.
     */
    public DaoSession daoSession;


    public DbBaseConversationItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, DbBaseConversationItem entity) {
        // The statement is reused, so clearing it first makes every nullable field skipped below
        // bind as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Columns bound without a null check here are the same ones readEntity reads without an
        // isNull test; the type code comes from getTypeCodeValue().
        stmt.bindLong(2, entity.getTypeCodeValue());
 
        Integer subTypeCode = entity.subTypeCode;
        if (subTypeCode != null) {
            stmt.bindLong(3, subTypeCode);
        }
        // Booleans are stored as 1 or 0, and readEntity turns them back with getShort(...) != 0.
        stmt.bindLong(4, entity.incoming ? 1L: 0L);
 
        Date timestampServer = entity.timestampSent;
        if (timestampServer != null) {
            // Dates are stored as milliseconds since the epoch via getTime(). A Date of 1,000 ms
            // becomes 1000, and readEntity rebuilds it with new Date(1000).
            stmt.bindLong(5, timestampServer.getTime());
        }
        // This timestamp is bound unconditionally, so getTimestampCreated() must return a non-null
        // Date here or getTime() throws NullPointerException.
        stmt.bindLong(6, entity.getTimestampCreated().getTime());
 
        String requestId = entity.text;
        if (requestId != null) {
            stmt.bindString(7, requestId);
        }
 
        String guid = entity.subject;
        if (guid != null) {
            stmt.bindString(8, guid);
        }
 
        Date timestampGate = entity.timestampRead;
        if (timestampGate != null) {
            stmt.bindLong(9, timestampGate.getTime());
        }
 
        Date timestampTombstone = entity.timestampDelivered;
        if (timestampTombstone != null) {
            stmt.bindLong(10, timestampTombstone.getTime());
        }
 
        Date timestampReceived = entity.timestampExpires;
        if (timestampReceived != null) {
            stmt.bindLong(11, timestampReceived.getTime());
        }
 
        Date timestampRead = entity.timestampUpdated;
        if (timestampRead != null) {
            stmt.bindLong(12, timestampRead.getTime());
        }
        stmt.bindLong(13, entity.read ? 1L: 0L);
 
        String behalfOfUid = entity.behalfOfUid;
        if (behalfOfUid != null) {
            stmt.bindString(14, behalfOfUid);
        }
 
        Integer statusCode = entity.statusCode;
        if (statusCode != null) {
            stmt.bindLong(15, statusCode);
        }
        // conversationId is a primitive long, so it is always bound and never NULL.
        stmt.bindLong(16, entity.conversationId);
 
        Long contactId = entity.contactId;
        if (contactId != null) {
            stmt.bindLong(17, contactId);
        }
        stmt.bindLong(18, entity.extraFlags);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 relative to offset; a NULL id yields null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbBaseConversationItem readEntity(Cursor cursor, int offset) {
        // Arguments follow the Properties ordinals 0 to 17 relative to offset, so a row can be
        // read when its columns start partway through a wider cursor. Nullable columns are tested
        // with isNull first, so a NULL stays null instead of becoming a number or an epoch Date.
        DbBaseConversationItem entity = new DbBaseConversationItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // typeCode
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // subTypeCode
            cursor.getShort(offset + 3) != 0, // incoming
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // timestampServer
            new java.util.Date(cursor.getLong(offset + 5)), // timestampCreated
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // requestId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // guid
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // timestampGate
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // timestampTombstone
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // timestampReceived
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // timestampRead
            cursor.getShort(offset + 12) != 0, // read
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // behalfOfUid
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // statusCode
            cursor.getLong(offset + 15), // conversationId
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // contactId
            cursor.getLong(offset + 17) // ecsNotificationId
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(DbBaseConversationItem entity, long rowId) {
        // Called after an insert: storing the SQLite row id on the entity lets later updates and
        // deletes find the row through getKey.
        entity.id = rowId;
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DbBaseConversationItem entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.id;
        } else {
            return null;
        }
    }
    
    /**
     * Gives the entity this DAO's session, possibly null, which the entity later uses to resolve
     * its relations.
     */
    @Override
    public void attachEntity(DbBaseConversationItem entity) {
        DaoSession daoSession = this.daoSession;
        entity.daoSession = daoSession;
        if (daoSession != null) {
            DbBaseConversationItemDao dao = daoSession.baseConversationItemDao;
        }
    }
    
}
