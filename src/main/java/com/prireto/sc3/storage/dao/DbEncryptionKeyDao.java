/*
 * Maps DbEncryptionKey entities to DB_ENCRYPTION_KEY, whose primary key is a String column ID
 * rather than a generated row id. bindValues writes six columns, from id to iv, in property order,
 * and readEntity reads them back from a cursor offset. Because the key comes from the entity,
 * updateKeyAfterInsert ignores the row id that SQLite reports and returns the entity's own id.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import net.sqlcipher.database.SQLiteStatement;

/** 
 * DAO for table "DB_ENCRYPTION_KEY".
*/
public class DbEncryptionKeyDao extends AbstractDao<DbEncryptionKey, String> {

    public static final String TABLENAME = "DB_ENCRYPTION_KEY";

    /**
     * Properties of entity DbEncryptionKey.
    */
    public static class Properties {
        /**
         * The key column is the caller-supplied String ID, not _id, so an entity must carry its id
         * before insert.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID", "DB_ENCRYPTION_KEY");
        public final static Property File = new Property(1, String.class, "file", false, "FILE", "DB_ENCRYPTION_KEY");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME", "DB_ENCRYPTION_KEY");
        public final static Property Extension = new Property(3, String.class, "extension", false, "EXTENSION", "DB_ENCRYPTION_KEY");
        /**
         * KEY and IV are stored as raw byte blobs.
         */
        public final static Property Key = new Property(4, byte[].class, "key", false, "KEY", "DB_ENCRYPTION_KEY");
        public final static Property Iv = new Property(5, byte[].class, "iv", false, "IV", "DB_ENCRYPTION_KEY");
    };


    public DbEncryptionKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, DbEncryptionKey entity) {
        // Clears the bindings left by the previous use of the reused statement.
        stmt.clearBindings();
        // All six columns are bound with no null checks, so every field is expected to be set.
        stmt.bindString(1, entity.id);
        stmt.bindString(2, entity.file);
        stmt.bindString(3, entity.name);
        stmt.bindString(4, entity.extension);
        stmt.bindBlob(5, entity.key);
        stmt.bindBlob(6, entity.iv);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the String key with no null check, since the key is always supplied by the entity.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbEncryptionKey readEntity(Cursor cursor, int offset) {
        // The strings and blobs come back as getString and getBlob return them, in the order they
        // were bound.
        DbEncryptionKey entity = new DbEncryptionKey( //
            cursor.getString(offset + 0), // id
            cursor.getString(offset + 1), // file
            cursor.getString(offset + 2), // name
            cursor.getString(offset + 3), // extension
            cursor.getBlob(offset + 4), // key
            cursor.getBlob(offset + 5) // iv
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    public String updateKeyAfterInsert(DbEncryptionKey entity, long rowId) {
        // Unchanged key
        return entity.id;
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DbEncryptionKey entity) {
        // A null entity has no key.
        if(entity != null) {
            return entity.id;
        } else {
            return null;
        }
    }
    
}
