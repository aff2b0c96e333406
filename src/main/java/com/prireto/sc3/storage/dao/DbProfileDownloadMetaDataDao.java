/*
 * Maps DB_PROFILE_DOWNLOAD_META_DATA rows, an _id key and a KEY_MATERIAL string, to
 * DbProfileDownloadMetaData objects for the greenDAO base class. bindValues fills slots 1 and 2,
 * readEntity reads offset+0 and offset+1, and after an insert updateKeyAfterInsert writes the
 * generated row id onto the entity.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import net.sqlcipher.database.SQLiteStatement;

public class DbProfileDownloadMetaDataDao extends AbstractDao<DbProfileDownloadMetaData, Long> {

    public static final String TABLENAME = "DB_PROFILE_DOWNLOAD_META_DATA";

    /**
     * Properties of entity DbProfileDownloadMetaData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_PROFILE_DOWNLOAD_META_DATA");
        public final static Property KeyMaterial = new Property(1, String.class, "keyMaterial", false, "KEY_MATERIAL", "DB_PROFILE_DOWNLOAD_META_DATA");
    }

    public DbProfileDownloadMetaDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * @inheritdoc
     */
    @Override
    public void bindValues(SQLiteStatement stmt, DbProfileDownloadMetaData entity) {
        // The statement is reused, so clearing comes first; without it a null id would keep the id
        // bound for the previous entity.
        stmt.clearBindings();

        // A null id leaves slot 1 NULL; the key produced by an insert is written back by
        // updateKeyAfterInsert(DbProfileDownloadMetaData, long).
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // keyMaterial is bound without a null check.
        stmt.bindString(2, entity.keyMaterial);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(DbProfileDownloadMetaData entity) {
        // A null entity and an entity not yet inserted both give null.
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
    public DbProfileDownloadMetaData readEntity(Cursor cursor, int offset) {
        // A NULL id becomes null, and keyMaterial is read with getString directly. With offset 2,
        // id comes from column 2 and keyMaterial from column 3.
        DbProfileDownloadMetaData entity = new DbProfileDownloadMetaData( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1) // keyMaterial
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long updateKeyAfterInsert(DbProfileDownloadMetaData entity, long rowId) {
        // Sets the entity's id to the row id of the insert and returns it as the key.
        entity.id = rowId;
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // NULL in the id column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

}
