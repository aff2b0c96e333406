/*
 * Maps rows of the DB_PBX_EXTENSION table to DbPbxExtension objects and back for the greenDAO base
 * class. All five columns are strings, and the key is the ID column itself, not the row id of the
 * insert. bindValues writes the fields to slots 1 to 5 and readEntity reads them from offset+0 to
 * offset+4 in the same order.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import net.sqlcipher.database.SQLiteStatement;

public class DbPbxExtensionDao extends AbstractDao<DbPbxExtension, String> {

   public static final String TABLENAME = "DB_PBX_EXTENSION";

   /**
    * Properties of entity DbPbxExtension.<br/>
    * Can be used for QueryBuilder and for referencing column names.
    */
   public static class Properties {
      /**
       * Unlike the other tables here, the key column is ID, a String, not _id.
       */
      public final static Property Id = new Property(0, String.class, "id", true, "ID", "DB_PBX_EXTENSION");
      public final static Property PbxAlias = new Property(1, String.class, "pbxAlias", false, "PBX_ALIAS", "DB_PBX_EXTENSION");
      public final static Property PbxUid = new Property(2, String.class, "pbxUid", false, "PBX_UID", "DB_PBX_EXTENSION");
      public final static Property Name = new Property(3, String.class, "name", false, "NAME", "DB_PBX_EXTENSION");
      public final static Property Extension = new Property(4, String.class, "extension", false, "EXTENSION", "DB_PBX_EXTENSION");
   }

   ;

   public DbPbxExtensionDao(DaoConfig config, DaoSession daoSession) {
      super(config, daoSession);
   }

   /**
    * @inheritdoc
    */
   @Override
   public void bindValues(SQLiteStatement stmt, DbPbxExtension entity) {
      stmt.clearBindings();
      // Every field goes through bindString without a null check, unlike the nullable columns of
      // the other daos.
      stmt.bindString(1, entity.id);
      stmt.bindString(2, entity.pbxAlias);
      stmt.bindString(3, entity.pbxUid);
      stmt.bindString(4, entity.name);
      stmt.bindString(5, entity.extension);
   }

   /**
    * @inheritdoc
    */
   @Override
   public String getKey(DbPbxExtension entity) {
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
   public DbPbxExtension readEntity(Cursor cursor, int offset) {
      // All five columns are read with getString, with no isNull check.
      DbPbxExtension entity = new DbPbxExtension( //
            cursor.getString(offset + 0), // id
            cursor.getString(offset + 1), // pbxAlias
            cursor.getString(offset + 2), // pbxUid
            cursor.getString(offset + 3), // name
            cursor.getString(offset + 4) // extension
      );
      return entity;
   }

   /**
    * @inheritdoc
    */
   @Override
   public String updateKeyAfterInsert(DbPbxExtension entity, long rowId) {
      // The row id from the insert is ignored; the key stays the String id the entity already
      // held.
      return entity.id;
   }

   /**
    * @inheritdoc
    */
   @Override
   public String readKey(Cursor cursor, int offset) {
      // The key is read directly from offset as a String.
      return cursor.getString(offset + 0);
   }

}
