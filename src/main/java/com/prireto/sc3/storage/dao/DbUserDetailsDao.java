/*
 * Maps DB_USER_DETAILS rows to DbUserDetails objects for the greenDAO base class. The columns are
 * an _id key, CORE_VERSION and CORE_TYPE strings, PRIVATE_KEY and PUBLIC_KEY blobs, and a
 * TIMESTAMP. bindValues writes slots 1 to 6 and readEntity reads offset+0 to offset+5 in
 * Properties order. updateKeyAfterInsert records the row id of a new insert on the entity, and
 * rows are written through the SQLCipher statement type.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

import net.sqlcipher.database.SQLiteStatement;

public class DbUserDetailsDao extends AbstractDao<DbUserDetails, Long> {

   public static final String TABLENAME = "DB_USER_DETAILS";

   /**
    * Properties of entity DbUserDetails.<br/>
    * Can be used for QueryBuilder and for referencing column names.
    */
   public static class Properties {
      public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_USER_DETAILS");
      public final static Property CoreVersion = new Property(1, String.class, "coreVersion", false, "CORE_VERSION", "DB_USER_DETAILS");
      public final static Property CoreType = new Property(2, String.class, "coreType", false, "CORE_TYPE", "DB_USER_DETAILS");
      /**
       * The two key columns are byte arrays, bound with bindBlob and read back with getBlob.
       */
      public final static Property PrivateKey = new Property(3, byte[].class, "privateKey", false, "PRIVATE_KEY", "DB_USER_DETAILS");
      public final static Property PublicKey = new Property(4, byte[].class, "publicKey", false, "PUBLIC_KEY", "DB_USER_DETAILS");
      public final static Property Timestamp = new Property(5, Date.class, "timestamp", false, "TIMESTAMP", "DB_USER_DETAILS");
   }

   ;

   public DbUserDetailsDao(DaoConfig config, DaoSession daoSession) {
      super(config, daoSession);
   }

   /**
    * @inheritdoc
    */
   @Override
   public void bindValues(SQLiteStatement stmt, DbUserDetails entity) {
      // The statement is reused, so clearing comes first; otherwise a null id would keep the
      // previous entity's id binding.
      stmt.clearBindings();

      // A null id leaves slot 1 NULL; the key from an insert is written back by updateKeyAfterInsert(DbUserDetails,
      // long).
      Long id = entity.getId();
      if (id != null) {
         stmt.bindLong(1, id);
      }
      stmt.bindString(2, entity.coreVersion);
      stmt.bindString(3, entity.coreType);
      stmt.bindBlob(4, entity.getPrivateKey());
      stmt.bindBlob(5, entity.getPublicKey());
      // Only id is null-checked. The timestamp is turned into epoch milliseconds here, so a null
      // timestamp throws NullPointerException.
      stmt.bindLong(6, entity.timestamp.getTime());
   }

   /**
    * @inheritdoc
    */
   @Override
   public Long getKey(DbUserDetails entity) {
      if (entity != null) {
         return entity.getId();
      } else {
         return null;
      }
   }

   /**
    * @inheritdoc
    */
   @Override
   public DbUserDetails readEntity(Cursor cursor, int offset) {
      // Only the id column is checked for NULL. The timestamp is rebuilt with new Date from its
      // milliseconds, so a stored 1000 becomes Date(1000).
      DbUserDetails entity = new DbUserDetails( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // coreVersion
            cursor.getString(offset + 2), // coreType
            cursor.getBlob(offset + 3), // privateKey
            cursor.getBlob(offset + 4), // publicKey
            new Date(cursor.getLong(offset + 5)) // timestamp
      );
      return entity;
   }

   /**
    * @inheritdoc
    */
   @Override
   public Long updateKeyAfterInsert(DbUserDetails entity, long rowId) {
      // Stores the generated row id on the entity and returns it as the key.
      entity.id = rowId;
      return rowId;
   }

   /**
    * @inheritdoc
    */
   @Override
   public Long readKey(Cursor cursor, int offset) {
      // A NULL id column gives a null key.
      return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
   }

}
