/*
 * Maps attachment entities to and from rows of the DB_ATTACHMENT table for greenDAO over an
 * SQLCipher database. Writes go through bindValues, which binds each field to a 1-based statement
 * slot. Reads go through readEntity, which pulls the same columns from a cursor at an offset. The
 * Properties ordinals tie the two together: a column's cursor position is its ordinal, and its
 * bind slot is that ordinal plus one. findByConversationId reuses one lazily built query, while
 * loadDeep lazily builds a join with the conversation and contact tables, and loadCurrentDeep
 * splits that joined row back apart by column counts.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

public class DbAttachmentDao extends AbstractDao {

    public static final String TABLENAME = "DB_ATTACHMENT";
    /**
     * Session supplied at construction; attachEntity hands it to each entity, and loadDeep and
     * loadCurrentDeep use its conversation and contact DAOs for their column lists and row
     * reading.
     */
    public DaoSession daoSession;
    /**
     * Join SQL without its WHERE clause, built on the first loadDeep call and reused afterwards;
     * it ends in a space so the clause can be appended directly.
     */
    public String joinedSelectSql;
    /**
     * Shared query template for findByConversationId, built once under a lock on this DAO; callers
     * only run per-thread copies of it.
     */
    public Query<DbAttachment> conversationIdQuery;

    /**
     * Column descriptors in table order. Each ordinal is the column's position in a read cursor
     * (plus the offset) and one less than its slot in bindValues, so reordering one of these means
     * changing readEntity and bindValues to match.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_ATTACHMENT");
        public final static Property Type = new Property(1, Integer.TYPE, "type", false, "TYPE", "DB_ATTACHMENT");
        public final static Property Incoming = new Property(2, Boolean.TYPE, "incoming", false, "INCOMING", "DB_ATTACHMENT");
        public final static Property TimestampServer = new Property(3, Date.class, "timestampServer", false, "TIMESTAMP_SERVER", "DB_ATTACHMENT");
        public final static Property TimestampSort = new Property(4, Date.class, "timestampSort", false, "TIMESTAMP_SORT", "DB_ATTACHMENT");
        public final static Property ConversationId = new Property(5, Long.TYPE, "conversationId", false, "CONVERSATION_ID", "DB_ATTACHMENT");
        public final static Property ContactId = new Property(6, Long.class, "contactId", false, "CONTACT_ID", "DB_ATTACHMENT");
        public final static Property RequestId = new Property(7, String.class, "requestId", false, "REQUEST_ID", "DB_ATTACHMENT");
        public final static Property MessageStatus = new Property(8, Integer.TYPE, "messageStatus", false, "MESSAGE_STATUS", "DB_ATTACHMENT");
        public final static Property Guid = new Property(9, String.class, "guid", false, "GUID", "DB_ATTACHMENT");
        public final static Property TimestampSent = new Property(10, Date.class, "timestampSent", false, "TIMESTAMP_SENT", "DB_ATTACHMENT");
        public final static Property TimestampDelivered = new Property(11, Date.class, "timestampDelivered", false, "TIMESTAMP_DELIVERED", "DB_ATTACHMENT");
        public final static Property TimestampReceived = new Property(12, Date.class, "timestampReceived", false, "TIMESTAMP_RECEIVED", "DB_ATTACHMENT");
        public final static Property TimestampRead = new Property(13, Date.class, "timestampRead", false, "TIMESTAMP_READ", "DB_ATTACHMENT");
        public final static Property Read = new Property(14, Boolean.TYPE, "read", false, "READ", "DB_ATTACHMENT");
        public final static Property BehalfOfUid = new Property(15, String.class, "behalfOfUid", false, "BEHALF_OF_UID", "DB_ATTACHMENT");
        public final static Property ArchiverRecipient = new Property(16, String.class, "archiverRecipient", false, "ARCHIVER_RECIPIENT", "DB_ATTACHMENT");
        /**
         * Declared as archiverMessageType, but bindValues binds it from the entity field
         * archiverMessageTypeName.
         */
        public final static Property ArchiverTimestamp = new Property(17, Double.class, "archiverTimestamp", false, "ARCHIVER_TIMESTAMP", "DB_ATTACHMENT");
        public final static Property ArchiverMessageType = new Property(18, String.class, "archiverMessageType", false, "ARCHIVER_MESSAGE_TYPE", "DB_ATTACHMENT");
        public final static Property Path = new Property(19, String.class, "path", false, "PATH", "DB_ATTACHMENT");
        public final static Property AttachmentStatus = new Property(20, Integer.TYPE, "attachmentStatus", false, "ATTACHMENT_STATUS", "DB_ATTACHMENT");
        public final static Property ExportedUri = new Property(21, String.class, "exportedUri", false, "EXPORTED_URI", "DB_ATTACHMENT");
        public final static Property Uri = new Property(22, String.class, "uri", false, "URI", "DB_ATTACHMENT");
        public final static Property MimeType = new Property(23, String.class, "mimeType", false, "MIME_TYPE", "DB_ATTACHMENT");
        public final static Property Thumbnail = new Property(24, byte[].class, "thumbnail", false, "THUMBNAIL", "DB_ATTACHMENT");
        public final static Property ImageQuality = new Property(25, Float.class, "imageQuality", false, "IMAGE_QUALITY", "DB_ATTACHMENT");
        public final static Property FileSize = new Property(26, Long.class, "fileSize", false, "FILE_SIZE", "DB_ATTACHMENT");
        public final static Property KeyMaterial = new Property(27, String.class, "keyMaterial", false, "KEY_MATERIAL", "DB_ATTACHMENT");
        public final static Property AuthToken = new Property(28, String.class, "authToken", false, "AUTH_TOKEN", "DB_ATTACHMENT");
        public final static Property Filename = new Property(29, String.class, "filename", false, "FILENAME", "DB_ATTACHMENT");
        public final static Property TimestampCreated = new Property(30, Date.class, "timestampCreated", false, "TIMESTAMP_CREATED", "DB_ATTACHMENT");
        public final static Property Ttl = new Property(31, Long.class, "ttl", false, "TTL", "DB_ATTACHMENT");
        public final static Property AlreadyArchived = new Property(32, Boolean.class, "alreadyArchived", false, "ALREADY_ARCHIVED", "DB_ATTACHMENT");
        public final static Property ArchiverAttachmentUri = new Property(33, String.class, "archiverAttachmentUri", false, "ARCHIVER_ATTACHMENT_URI", "DB_ATTACHMENT");
        public final static Property VoiceNoteDuration = new Property(34, Integer.TYPE, "voiceNoteDuration", false, "VOICE_NOTE_DURATION", "DB_ATTACHMENT");
    }

    /**
     * Keeps its own reference to the session as well as passing it to the superclass, because the
     * entity-linking and join code read it from this field.
     */
    public DbAttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Links the entity to this DAO's session. */
    @Override
    public void attachEntity(Object o) {
        // Gives the entity this DAO's session so the entity can reach related DAOs; a null session
        // is copied too, leaving the entity unlinked.
        DbAttachment entity = (DbAttachment) o;
        DaoSession session = this.daoSession;
        entity.daoSession = session;
        if (session != null) {
            DbAttachmentDao dao = session.attachmentDao;
        }
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Object o) {
        DbAttachment entity = (DbAttachment) o;
        // Bindings are cleared first because the statement is reused across entities; a nullable
        // field that is null then skips its bind and stays SQL NULL instead of keeping the
        // previous entity's value.
        stmt.clearBindings();

        Long id = entity.id;
        // With no id bound, slot 1 stays NULL and the database assigns the key on insert, which
        // updateKeyAfterInsert then copies back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.type);
        // Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(3, entity.incoming ? 1L: 0L);

        Date timestampServer = entity.timestampServer;
        if (timestampServer != null) {
            // Dates are stored as epoch milliseconds from getTime, so a Date one second past the
            // epoch is stored as 1000 and rebuilt by readEntity with new Date(1000).
            stmt.bindLong(4, timestampServer.getTime());
        }
        // timestampSort is dereferenced without a null check, so it must be non-null before
        // binding; the primitive fields around it are bound unconditionally.
        stmt.bindLong(5, entity.timestampSort.getTime());
        stmt.bindLong(6, entity.conversationId);

        Long contactId = entity.contactId;
        if (contactId != null) {
            stmt.bindLong(7, contactId);
        }
 
        String requestId = entity.requestId;
        if (requestId != null) {
            stmt.bindString(8, requestId);
        }
        stmt.bindLong(9, entity.getMessageStatus());
 
        String guid = entity.guid;
        if (guid != null) {
            stmt.bindString(10, guid);
        }
 
        Date timestampSent = entity.timestampSent;
        if (timestampSent != null) {
            stmt.bindLong(11, timestampSent.getTime());
        }
 
        Date timestampDelivered = entity.timestampDelivered;
        if (timestampDelivered != null) {
            stmt.bindLong(12, timestampDelivered.getTime());
        }
 
        Date timestampReceived = entity.timestampReceived;
        if (timestampReceived != null) {
            stmt.bindLong(13, timestampReceived.getTime());
        }
 
        Date timestampRead = entity.timestampRead;
        if (timestampRead != null) {
            stmt.bindLong(14, timestampRead.getTime());
        }
        stmt.bindLong(15, entity.read ? 1L: 0L);
 
        String behalfOfUid = entity.behalfOfUid;
        if (behalfOfUid != null) {
            stmt.bindString(16, behalfOfUid);
        }
 
        String archiverRecipient = entity.archiverRecipient;
        if (archiverRecipient != null) {
            stmt.bindString(17, archiverRecipient);
        }
 
        Double archiverTimestamp = entity.archiverTimestamp;
        if (archiverTimestamp != null) {
            stmt.bindDouble(18, archiverTimestamp);
        }
 
        String archiverMessageType = entity.archiverMessageTypeName;
        if (archiverMessageType != null) {
            stmt.bindString(19, archiverMessageType);
        }
 
        String path = entity.path;
        if (path != null) {
            stmt.bindString(20, path);
        }
        stmt.bindLong(21, entity.attachmentStatus);
 
        String exportedUri = entity.exportedUri;
        if (exportedUri != null) {
            stmt.bindString(22, exportedUri);
        }
 
        String uri = entity.uri;
        if (uri != null) {
            stmt.bindString(23, uri);
        }
        // mimeType, like filename in slot 30, is bound with no null check, unlike the other
        // strings, so the entity is expected to carry both.
        stmt.bindString(24, entity.mimeType);
 
        byte[] thumbnail = entity.thumbnail;
        if (thumbnail != null) {
            stmt.bindBlob(25, thumbnail);
        }
 
        Float imageQuality = entity.imageQuality;
        if (imageQuality != null) {
            // The Float widens to a double for binding; readEntity narrows it back with getFloat.
            stmt.bindDouble(26, imageQuality);
        }
 
        Long fileSize = entity.fileSize;
        if (fileSize != null) {
            stmt.bindLong(27, fileSize);
        }
 
        String keyMaterial = entity.keyMaterial;
        if (keyMaterial != null) {
            stmt.bindString(28, keyMaterial);
        }
 
        String authToken = entity.authToken;
        if (authToken != null) {
            stmt.bindString(29, authToken);
        }
        stmt.bindString(30, entity.filename);
 
        Date timestampCreated = entity.timestampCreated;
        if (timestampCreated != null) {
            stmt.bindLong(31, timestampCreated.getTime());
        }
 
        Long ttl = entity.ttl;
        if (ttl != null) {
            stmt.bindLong(32, ttl);
        }
 
        Boolean alreadyArchived = entity.alreadyArchived;
        if (alreadyArchived != null) {
            // alreadyArchived is a nullable Boolean, so it has three stored states: NULL, 0 or 1.
            stmt.bindLong(33, alreadyArchived ? 1L: 0L);
        }
 
        String archiverAttachmentUri = entity.archiverAttachmentUri;
        if (archiverAttachmentUri != null) {
            stmt.bindString(34, archiverAttachmentUri);
        }
        // Last slot, matching the highest Properties ordinal plus one.
        stmt.bindLong(35, entity.voiceNoteDuration);
    }

    /** @inheritdoc */
    @Override
    public Object readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block; a NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Object readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order, which matches the Properties ordinals. The
        // offset lets the entity start partway into a row, as in loadCurrentDeep. Columns that
        // bindValues always writes are read without isNull checks.
        DbAttachment entity = new DbAttachment( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // type
            cursor.getShort(offset + 2) != 0, // incoming
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // timestampServer
            new Date(cursor.getLong(offset + 4)), // timestampSort
            cursor.getLong(offset + 5), // conversationId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // contactId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // requestId
            cursor.getInt(offset + 8), // messageStatus
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // guid
            cursor.isNull(offset + 10) ? null : new Date(cursor.getLong(offset + 10)), // timestampSent
            cursor.isNull(offset + 11) ? null : new Date(cursor.getLong(offset + 11)), // timestampDelivered
            cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12)), // timestampReceived
            cursor.isNull(offset + 13) ? null : new Date(cursor.getLong(offset + 13)), // timestampRead
            cursor.getShort(offset + 14) != 0, // read
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // behalfOfUid
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // archiverRecipient
            cursor.isNull(offset + 17) ? null : cursor.getDouble(offset + 17), // archiverTimestamp
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // archiverMessageType
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // path
            cursor.getInt(offset + 20), // attachmentStatus
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // exportedUri
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // uri
            cursor.getString(offset + 23), // mimeType
            cursor.isNull(offset + 24) ? null : cursor.getBlob(offset + 24), // thumbnail
            cursor.isNull(offset + 25) ? null : cursor.getFloat(offset + 25), // imageQuality
            cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26), // fileSize
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // keyMaterial
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // authToken
            cursor.getString(offset + 29), // filename
            cursor.isNull(offset + 30) ? null : new Date(cursor.getLong(offset + 30)), // timestampCreated
            cursor.isNull(offset + 31) ? null : cursor.getLong(offset + 31), // ttl
            cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0, // alreadyArchived
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // archiverAttachmentUri
            cursor.getInt(offset + 34) // voiceNoteDuration
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public Object updateKeyAfterInsert(Object o, long rowId) {
        ((DbAttachment) o).id = rowId;
        // Stores the database-assigned row id on the entity so later updates and deletes find its
        // row, and returns it as the key.
        return rowId;
    }    

    /** @inheritdoc */
    @Override
    public Object getKey(Object o) {
        DbAttachment entity = (DbAttachment) o;
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.id;
        } else {
            return null;
        }
    }    

    public List<DbAttachment> findByConversationId(long conversationId) {
        // The template is built under this DAO's lock so concurrent first calls do not both build
        // it.
        synchronized (this) {
            if (conversationIdQuery == null) {
                QueryBuilder<DbAttachment> queryBuilder = new QueryBuilder<DbAttachment>(this);
                // The null is a placeholder for parameter 0, which each call fills in before
                // running the query.
                queryBuilder.whereCollector.add(Properties.ConversationId.eq(null));
                conversationIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter
        // cannot affect another thread's query. For example, findByConversationId(7) returns the
        // attachment rows whose CONVERSATION_ID is 7, or an empty list if there are none.
        Query<DbAttachment> query = conversationIdQuery.forCurrentThread();
        query.setParameter(0, conversationId);
        return query.list();
    }

    /** Loads the attachment with the given key, together with its conversation and contact. */
    public DbAttachment loadDeep(Long key) {
        // The WHERE clause below compares a single key column, so a multi-column key is rejected
        // first.
        assertSinglePk();
        // A null key returns null without querying the database.
        if (key == null) {
            return null;
        }
        if (joinedSelectSql == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            // Columns are listed as attachment, then conversation, then contact, under aliases T,
            // T0 and T1; this is the layout loadCurrentDeep reads by offset.
            SqlUtils.appendColumns(builder, "T", config.allColumns);
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.conversationDao.config.allColumns);
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.contactDao.config.allColumns);
            builder.append(" FROM DB_ATTACHMENT T");
            // LEFT JOINs keep the attachment row when no conversation or contact matches; those
            // columns then come back NULL.
            builder.append(" LEFT JOIN DB_CONVERSATION T0 ON T.\"CONVERSATION_ID\"=T0.\"_id\"");
            builder.append(" LEFT JOIN DB_CONTACT T1 ON T.\"CONTACT_ID\"=T1.\"_id\"");
            builder.append(' ');
            joinedSelectSql = builder.toString();
        }
        String sql = joinedSelectSql;
        // A fresh builder per call keeps the cached SQL free of the WHERE clause.
        StringBuilder builder = new StringBuilder(sql);
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", config.pkColumns);
        String selectSql = builder.toString();
        // The key fills the placeholder as a string selection argument, so key 42 is passed as
        // "42".
        String[] keyArray = new String[]{key.toString()};
        Cursor cursor = db.rawQuery(selectSql, keyArray);
        try {
            // No row for the key yields null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // A second row means the key matched more than one attachment; this is rejected, with
            // the row count in the message.
            if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closed in finally so the cursor is released on every return and on the exception.
            cursor.close();
        }
    }    

    /** Reads the attachment at the cursor's current position along with its joined conversation and contact. */
    public DbAttachment loadCurrentDeep(Cursor cursor, boolean lock) {
        // The attachment occupies the first columns of the joined row, so it is read at offset 0.
        DbAttachment attachment = (DbAttachment) loadCurrent(cursor, 0, lock);
        // Each entity starts after the previous one's columns. With the 35 columns listed in
        // Properties, the conversation starts at 35 and the contact at 35 plus the conversation's
        // column count.
        int offset = config.allColumns.length;
        DbConversation conversation = (DbConversation) daoSession.conversationDao.loadCurrent(cursor, offset, true);
        // The conversation is set only when one was found, but the contact below is set even when
        // it is null.
        if (conversation != null) {
            attachment.setConversation(conversation);  
        }
        offset += daoSession.conversationDao.config.allColumns.length;
        DbContact contact = (DbContact) daoSession.contactDao.loadCurrent(cursor, offset, true);
        attachment.setContact(contact);
        return attachment;
    }

}
