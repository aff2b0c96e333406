/*
 * Maps rows of the DB_MESSAGE table to DbMessage objects and back for the greenDAO base class,
 * through an SQLCipher statement. Properties lists the twenty columns in order. bindValues writes
 * them into statement slots 1 to 20 and readEntity reads them from cursor positions offset+0 to
 * offset+19, so all three must keep the same order. Dates are stored as epoch milliseconds and
 * booleans as 1 or 0. After an insert the base class passes the new row id to
 * updateKeyAfterInsert, and loadByConversationId runs a cached query filtered by conversation.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

public class DbMessageDao extends AbstractDao<DbMessage, Long> {

   public static final String TABLENAME = "DB_MESSAGE";
   /**
    * Session handed to the constructor; attachEntity copies it onto each entity the base class
    * attaches.
    */
   public DaoSession daoSession;
   /**
    * Properties of entity DbMessage.<br/>
    * Can be used for QueryBuilder and for referencing column names.
    */
   public static class Properties {
      /**
       * Ordinals run from 0 to 19 and match the cursor positions in readEntity. The bind slot is
       * one higher, so Content, ordinal 19, is slot 20. Id maps to the _id column.
       */
      public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_MESSAGE");
      public final static Property Type = new Property(1, int.class, "type", false, "TYPE", "DB_MESSAGE");
      public final static Property Incoming = new Property(2, boolean.class, "incoming", false, "INCOMING", "DB_MESSAGE");
      public final static Property TimestampServer = new Property(3, Date.class, "timestampServer", false, "TIMESTAMP_SERVER", "DB_MESSAGE");
      public final static Property TimestampSort = new Property(4, Date.class, "timestampSort", false, "TIMESTAMP_SORT", "DB_MESSAGE");
      public final static Property ConversationId = new Property(5, long.class, "conversationId", false, "CONVERSATION_ID", "DB_MESSAGE");
      public final static Property ContactId = new Property(6, Long.class, "contactId", false, "CONTACT_ID", "DB_MESSAGE");
      public final static Property RequestId = new Property(7, String.class, "requestId", false, "REQUEST_ID", "DB_MESSAGE");
      public final static Property MessageStatus = new Property(8, int.class, "messageStatus", false, "MESSAGE_STATUS", "DB_MESSAGE");
      public final static Property Guid = new Property(9, String.class, "guid", false, "GUID", "DB_MESSAGE");
      public final static Property TimestampSent = new Property(10, Date.class, "timestampSent", false, "TIMESTAMP_SENT", "DB_MESSAGE");
      public final static Property TimestampDelivered = new Property(11, Date.class, "timestampDelivered", false, "TIMESTAMP_DELIVERED", "DB_MESSAGE");
      public final static Property TimestampReceived = new Property(12, Date.class, "timestampReceived", false, "TIMESTAMP_RECEIVED", "DB_MESSAGE");
      public final static Property TimestampRead = new Property(13, Date.class, "timestampRead", false, "TIMESTAMP_READ", "DB_MESSAGE");
      public final static Property Read = new Property(14, boolean.class, "read", false, "READ", "DB_MESSAGE");
      public final static Property BehalfOfUid = new Property(15, String.class, "behalfOfUid", false, "BEHALF_OF_UID", "DB_MESSAGE");
      public final static Property ArchiverRecipient = new Property(16, String.class, "archiverRecipient", false, "ARCHIVER_RECIPIENT", "DB_MESSAGE");
      public final static Property ArchiverTimestamp = new Property(17, Double.class, "archiverTimestamp", false, "ARCHIVER_TIMESTAMP", "DB_MESSAGE");
      public final static Property ArchiverMessageType = new Property(18, String.class, "archiverMessageType", false, "ARCHIVER_MESSAGE_TYPE", "DB_MESSAGE");
      public final static Property Content = new Property(19, String.class, "content", false, "CONTENT", "DB_MESSAGE");
   }

   ;

   /**
    * Built once by loadByConversationId under the dao's lock and then reused; it stays null until
    * the first call.
    */
   public Query<DbMessage> conversationQuery;

   /**
    * Keeps the session in a field as well as passing it to the base class, so attachEntity can
    * hand it to entities.
    */
   public DbMessageDao(DaoConfig config, DaoSession daoSession) {
      super(config, daoSession);
      this.daoSession = daoSession;
   }

   /**
    * @inheritdoc
    */
   @Override
   public void bindValues(SQLiteStatement stmt, DbMessage entity) {
      // The statement is reused, so clearing comes first: a nullable field skipped below would
      // otherwise keep the value bound for the previous entity instead of becoming NULL.
      stmt.clearBindings();

      // A null id leaves slot 1 NULL. The key from an insert is later stored on the entity by
      // updateKeyAfterInsert(DbMessage, long).
      Long id = entity.id;
      if (id != null) {
         stmt.bindLong(1, id);
      }
      stmt.bindLong(2, entity.type);
      // Booleans are stored as 1 or 0, and readEntity turns any nonzero value back into true.
      stmt.bindLong(3, entity.isIncoming() ? 1L : 0L);

      Date timestampServer = entity.timestampServer;
      if (timestampServer != null) {
         // Dates are stored as milliseconds since the epoch: a Date(1000) is written as 1000, and
         // readEntity rebuilds it with new Date(1000).
         stmt.bindLong(4, timestampServer.getTime());
      }
      // timestampSort has no null check, so a null value throws NullPointerException here;
      // readEntity also always builds a Date from this column.
      stmt.bindLong(5, entity.timestampSort.getTime());
      // conversationId is a primitive long and is always written; loadByConversationId filters on
      // this column.
      stmt.bindLong(6, entity.conversationId);

      Long contactId = entity.contactId;
      if (contactId != null) {
         stmt.bindLong(7, contactId);
      }

      String requestId = entity.getRequestId();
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
      stmt.bindLong(15, entity.read ? 1L : 0L);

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
         // archiverTimestamp is the only floating-point column and goes through bindDouble.
         stmt.bindDouble(18, archiverTimestamp);
      }

      String archiverMessageType = entity.archiverMessageType;
      if (archiverMessageType != null) {
         stmt.bindString(19, archiverMessageType);
      }
      // content is bound without a null check, unlike the other string columns.
      stmt.bindString(20, entity.content);
   }

   /**
    * @inheritdoc
    */
   @Override
   public Long getKey(DbMessage entity) {
      // Returns null for a null entity and also for an entity not yet inserted, whose id is still
      // null.
      if (entity != null) {
         return entity.id;
      } else {
         return null;
      }
   }

   /**
    * @inheritdoc
    */
   @Override
   public DbMessage readEntity(Cursor cursor, int offset) {
      // Reads positions offset+0 to offset+19 in Properties order. Nullable columns are checked
      // with isNull first, while type, incoming, timestampSort, conversationId, messageStatus,
      // read and content are read directly. With offset 3, for example, content comes from cursor
      // column 22.
      DbMessage entity = new DbMessage( //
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
            cursor.getString(offset + 19) // content
      );
      return entity;
   }

   /**
    * @inheritdoc
    */
   @Override
   public Long updateKeyAfterInsert(DbMessage entity, long rowId) {
      // Stores the row id from the insert on the entity so later updates and getKey see it, and
      // returns the same value as the key.
      entity.id = rowId;
      return rowId;
   }

   /**
    * @inheritdoc
    */
   @Override
   public Long readKey(Cursor cursor, int offset) {
      // Reads only the id column at offset; a NULL there gives a null key.
      return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
   }

   /**
    * @inheritdoc
    */
   @Override
   public void attachEntity(DbMessage entity) {
      // Gives each attached entity the session this dao holds, which may be null.
      entity.daoSession = daoSession;
      if (daoSession != null) {
         DbMessageDao targetDao = daoSession.messageDao;
      }
   }

   /**
    * Returns the messages of the given conversation, using a lazily built and cached query.
    */
   public List<DbMessage> loadByConversationId(long conversationId) {
      // Locking on the dao means two threads calling at the same time still build the query only
      // once.
      synchronized (this) {
         if (conversationQuery == null) {
            QueryBuilder<DbMessage> queryBuilder = new QueryBuilder<>(this);
            // This single equality on CONVERSATION_ID becomes parameter 0 of the built query,
            // which setParameter fills on each call.
            queryBuilder.whereCollector.add(Properties.ConversationId.eq((Object) null), new WhereCondition[0]);
            conversationQuery = queryBuilder.build();
         }
      }
      // The id is set on the object returned by forCurrentThread(), not on the cached conversationQuery field.
      Query<DbMessage> query = conversationQuery.forCurrentThread();
      query.setParameter(0, conversationId);
      // Runs the query and returns all matching rows in one list; a conversation with no messages
      // gives an empty list.
      return query.list();
   }
}
