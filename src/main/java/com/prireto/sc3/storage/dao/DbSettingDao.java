/*
 * Maps DB_SETTING rows, an _id key, a SETTING_NAME and an optional SETTING_VALUE, to DbSetting
 * objects for the greenDAO base class. bindValues fills slots 1 to 3 and readEntity reads offset+0
 * to offset+2 in the same order. updateKeyAfterInsert puts the row id of a new insert on the
 * entity.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import net.sqlcipher.database.SQLiteStatement;

public class DbSettingDao extends AbstractDao<DbSetting, Long> {

   public static final String TABLENAME = "DB_SETTING";

   /**
    * Properties of entity DbSetting.<br/>
    * Can be used for QueryBuilder and for referencing column names.
    */
   public static class Properties {
      public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_SETTING");
      public final static Property SettingName = new Property(1, String.class, "settingName", false, "SETTING_NAME", "DB_SETTING");
      public final static Property SettingValue = new Property(2, String.class, "settingValue", false, "SETTING_VALUE", "DB_SETTING");
   }

   ;

   public DbSettingDao(DaoConfig config, DaoSession daoSession) {
      super(config, daoSession);
   }

   /**
    * @inheritdoc
    */
   @Override
   public void bindValues(SQLiteStatement stmt, DbSetting entity) {
      // The statement is reused, so clearing comes first: a null id or value would otherwise keep
      // the previous entity's binding instead of becoming NULL.
      stmt.clearBindings();

      // A null id leaves slot 1 NULL; the key from an insert is written back by updateKeyAfterInsert(DbSetting,
      // long).
      Long id = entity.id;
      if (id != null) {
         stmt.bindLong(1, id);
      }
      // The name has no null check, while a null value below is skipped and so stays NULL.
      stmt.bindString(2, entity.getSettingName());

      String settingValue = entity.getSettingValue();
      if (settingValue != null) {
         stmt.bindString(3, settingValue);
      }
   }

   /**
    * @inheritdoc
    */
   @Override
   public Long getKey(DbSetting entity) {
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
   public DbSetting readEntity(Cursor cursor, int offset) {
      // settingName is read directly, but a NULL settingValue column turns back into null,
      // matching bindValues.
      DbSetting entity = new DbSetting( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // settingName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // settingValue
      );
      return entity;
   }

   /**
    * @inheritdoc
    */
   @Override
   public Long updateKeyAfterInsert(DbSetting entity, long rowId) {
      // Writes the generated row id to the entity and returns it as the key.
      entity.id = rowId;
      return rowId;
   }

   /**
    * @inheritdoc
    */
   @Override
   public Long readKey(Cursor cursor, int offset) {
      // A NULL id column yields a null key.
      return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
   }

}
