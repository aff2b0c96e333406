package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

import net.sqlcipher.database.SQLiteStatement;

/**
 * DAO for DbKeyExchange rows. Bind positions are ordinal + 1 of Properties, and read positions are
 * offset + ordinal.
 */
public class DbKeyExchangeDao extends AbstractDao {

  public static final String TABLENAME = "DB_KEY_EXCHANGE";

  /**
   * Kept so that attachEntity can give each loaded entity its session.
   */
  public DaoSession session;

  /**
   * Properties of entity DbKeyExchange.<br/>
   * Can be used for referencing column names.
   */
  public static class Properties {

      /** A getter property to return column id */
      public static final Property Id = new Property(0, Long.class, "id", true, "_id", "DB_KEY_EXCHANGE");

      /** A getter property to return column type */
      public static final Property Type = new Property(1, int.class, "type", false, "TYPE", "DB_KEY_EXCHANGE");

      /** A getter property to return column incoming field */
      public static final Property Incoming = new Property(2, boolean.class, "incoming", false, "INCOMING",
              "DB_KEY_EXCHANGE");

      /** A getter property to return column timestampServer */
      public static final Property TimestampServer = new Property(3, Date.class, "timestampServer", false,
              "TIMESTAMP_SERVER", "DB_KEY_EXCHANGE");

      /** A getter property to return column timestampSort */
      public static final Property TimestampSort = new Property(4, Date.class, "timestampSort", false,
              "TIMESTAMP_SORT", "DB_KEY_EXCHANGE");

      /** A getter property to return column conversationId */
      public static final Property ConversationId = new Property(5, long.class, "conversationId", false,
              "CONVERSATION_ID", "DB_KEY_EXCHANGE");

      /** A getter property to return column contactId */
      public static final Property ContactId = new Property(6, Long.class, "contactId", false, "CONTACT_ID",
              "DB_KEY_EXCHANGE");

      /** A getter property to return column requestId */
      public static final Property RequestId = new Property(7, String.class, "requestId", false, "REQUEST_ID",
              "DB_KEY_EXCHANGE");

      /** A getter property to return column messageStatus */
      public static final Property MessageStatus = new Property(8, int.class, "messageStatus", false,
              "MESSAGE_STATUS", "DB_KEY_EXCHANGE");

      /** A getter property to return column guid */
      public static final Property Guid = new Property(9, String.class, "guid", false, "GUID", "DB_KEY_EXCHANGE");

      /** A getter property to return column timestampSent */
      public static final Property TimestampSent = new Property(10, Date.class, "timestampSent", false,
              "TIMESTAMP_SENT", "DB_KEY_EXCHANGE");

      /** A getter property to return column timestampDelivered */
      public static final Property TimestampDelivered = new Property(11, Date.class, "timestampDelivered", false,
              "TIMESTAMP_DELIVERED", "DB_KEY_EXCHANGE");

      /** A getter property to return column timestampReceived */
      public static final Property TimestampReceived = new Property(12, Date.class, "timestampReceived", false,
              "TIMESTAMP_RECEIVED", "DB_KEY_EXCHANGE");

      /** A getter property to return column timestampRead */
      public static final Property TimestampRead = new Property(13, Date.class, "timestampRead", false,
              "TIMESTAMP_READ", "DB_KEY_EXCHANGE");

      /** A getter property to return column read */
      public static final Property Read = new Property(14, boolean.class, "read", false, "READ", "DB_KEY_EXCHANGE");

      /** A getter property to return column behalfOfUid */
      public static final Property BehalfOfUid = new Property(15, String.class, "behalfOfUid", false,
              "BEHALF_OF_UID", "DB_KEY_EXCHANGE");

      /** A getter property to return column archiverRecipient */
      public static final Property ArchiverRecipient = new Property(16, String.class, "archiverRecipient", false,
              "ARCHIVER_RECIPIENT", "DB_KEY_EXCHANGE");

      /** A getter property to return column archiverTimestamp */
      public static final Property ArchiverTimestamp = new Property(17, Double.class, "archiverTimestamp", false,
              "ARCHIVER_TIMESTAMP", "DB_KEY_EXCHANGE");

      /** A getter property to return column archiverMessageType */
      public static final Property ArchiverMessageType = new Property(18, String.class, "archiverMessageType",
              false, "ARCHIVER_MESSAGE_TYPE", "DB_KEY_EXCHANGE");

      /** A getter property to return column keyType */
      public static final Property KeyType = new Property(19, int.class, "keyType", false, "KEY_TYPE",
              "DB_KEY_EXCHANGE");

      /** A getter property to return column fingerprint */
      public static final Property Fingerprint = new Property(20, String.class, "fingerprint", false,
              "FINGERPRINT", "DB_KEY_EXCHANGE");
  }

  public DbKeyExchangeDao(DaoConfig config, DaoSession daoSession) {
    super(config, daoSession);
    this.session = daoSession;
  }

  /** @inheritdoc */
  @Override
  public void attachEntity(Object object) {
    DbKeyExchange entity = (DbKeyExchange) object;
    // Without this session, getConversation and getSender throw "Entity is detached from DAO
    // context".
    entity.daoSession = session;
    if(session != null) {
        DbKeyExchangeDao dao = session.keyExchangeDao;
    }
  }

  @Override
  public Object readKey(Cursor cursor, int offset) {
    // The key is column 0 relative to offset. It is null when the row has no _id.
    return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
  }

  /** @inheritdoc */
  @Override
  public Object getKey(Object object) {
    DbKeyExchange entity = (DbKeyExchange) object;
    return entity != null ? entity.id : null;
  }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Object object) {
      DbKeyExchange entity = (DbKeyExchange) object;

      // The statement is reused. Clearing it stops a skipped nullable column from keeping the
      // previous entity's value.
      stmt.clearBindings();

      Long id = entity.id;
      // A null id leaves _id unbound, so the insert gets a new row id.
      if (id != null) {
        stmt.bindLong(1, id);
      }
      stmt.bindLong(2, entity.type);
      // Booleans are stored as 1 or 0. readEntity treats any nonzero value as true.
      stmt.bindLong(3, entity.isIncoming() ? 1L : 0L);

      Date timestampServer = entity.timestampServer;
      if (timestampServer != null) {
        // Dates are stored as epoch milliseconds, so a Date one second after the epoch binds 1000.
        // A null date leaves the column NULL.
        stmt.bindLong(4, (timestampServer.getTime()));
      }
      Date timestampSort = entity.timestampSort;
      // timestampSort has no null check. A null value throws NullPointerException here, so setDate
      // must run before saving.
      stmt.bindLong(5, timestampSort.getTime());
      // conversationId is always bound, and it is 0 if no conversation was set.
      stmt.bindLong(6, entity.conversationId);

      Long contactId = entity.contactId;
      if (contactId != null) {
        stmt.bindLong(7, contactId);
      }
      String requestId = entity.requestId;
      if (requestId != null) {
        stmt.bindString(8, requestId);
      }
      // Status is stored as its DbMessageStatus code.
      stmt.bindLong(9, entity.messageStatus);

      String guid = entity.guid;
      if (guid != null) {
        stmt.bindString(10, guid);
      }
      Date timestampSent = entity.timestampSent;
      if (timestampSent != null) {
        stmt.bindLong(11, (timestampSent.getTime()));
      }
      Date timestampDelivered = entity.timestampDelivered;
      if (timestampDelivered != null) {
        stmt.bindLong(12, (timestampDelivered.getTime()));
      }
      Date timestampReceived = entity.timestampReceived;
      if (timestampReceived != null) {
        stmt.bindLong(13, (timestampReceived.getTime()));
      }
      Date timestampRead = entity.timestampRead;
      if (timestampRead != null) {
        stmt.bindLong(14, (timestampRead.getTime()));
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
        // archiverTimestamp is bound as a floating-point value and read back with getDouble.
        stmt.bindDouble(18, archiverTimestamp);
      }

      String archiverMessageType = entity.archiverMessageType;
      if (archiverMessageType != null) {
        stmt.bindString(19, archiverMessageType);
      }
      // keyType is always bound. fingerprint is bound with no null check, so it must be set before
      // saving.
      stmt.bindLong(20, entity.getKeyType());
      stmt.bindString(21, entity.fingerprint);
    }

  /** @inheritdoc */
  @Override
  public Object updateKeyAfterInsert(Object entity, long rowId) {
    ((DbKeyExchange) entity).id = rowId;
    // Writing the row id back lets later updates and deletes address this row.
    return rowId;
  }

  @Override
  public Object readEntity(Cursor cursor, int offset) {
    // The arguments must match both the constructor's parameter order and the column ordinals 0 to
    // 20. Columns read without isNull are treated as always present, and booleans are nonzero
    // shorts.
    DbKeyExchange entity = new DbKeyExchange( //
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
            cursor.getInt(offset + 19), // keyType
            cursor.getString(offset + 20) // fingerprint
    );
    return entity;
  }

}
