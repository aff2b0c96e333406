/*
 * Maps DbEcsNotification entities to the two-column DB_ECS_NOTIFICATION table for the greenDAO
 * AbstractDao base class. The id is bound to slot 1 and the uid to slot 2; on reading, they come
 * from offset and offset+1. After an insert, the generated row id is written back into the entity.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import net.sqlcipher.database.SQLiteStatement;

/** 
 * DAO for table "DB_ECS_NOTIFICATION".
*/
public class DbEcsNotificationDao extends AbstractDao<DbEcsNotification, Long> {

    public static final String TABLENAME = "DB_ECS_NOTIFICATION";

    /**
     * Properties of entity DbEcsNotification.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_ECS_NOTIFICATION");
        public final static Property Uid = new Property(1, String.class, "uid", false, "UID", "DB_ECS_NOTIFICATION");
    };


    public DbEcsNotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, DbEcsNotification entity) {
        // Clears bindings from the reused statement, so slot 1 is NULL when the id is skipped.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 NULL, so SQLite assigns the key; updateKeyAfterInsert then
        // stores it.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The uid is bound with no null check.
        stmt.bindString(2, entity.uid);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbEcsNotification readEntity(Cursor cursor, int offset) {
        // The id is read with a null check; the uid is read as whatever getString returns.
        DbEcsNotification entity = new DbEcsNotification( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1) // uid
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(DbEcsNotification entity, long rowId) {
        // Writes the generated row id into the entity and returns it as its key.
        entity.id = rowId;
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DbEcsNotification entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
