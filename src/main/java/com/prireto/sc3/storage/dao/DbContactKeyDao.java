/*
 * Maps DbContactKey objects to and from rows of DB_CONTACT_KEY through AbstractDao, binding by
 * 1-based index and reading by cursor offset in the order of the Properties ordinals.
 * queryByContactId returns the keys stored for one contact. It uses a parameterised query that is
 * built once, shared by all callers, and copied for each thread before its parameter is set.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

/**
 * DAO for table "DB_CONTACT_KEY".
 */
public class DbContactKeyDao extends AbstractDao<DbContactKey, Long> {

    public static final String TABLENAME = "DB_CONTACT_KEY";

    /**
     * Properties of entity DbContactKey.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the readEntity offset and one less than the bindValues index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_CONTACT_KEY");
        public final static Property CoreIdentifier = new Property(1, String.class, "coreIdentifier", false, "CORE_IDENTIFIER", "DB_CONTACT_KEY");
        public final static Property CoreVersion = new Property(2, String.class, "coreVersion", false, "CORE_VERSION", "DB_CONTACT_KEY");
        public final static Property Key = new Property(3, byte[].class, "key", false, "KEY", "DB_CONTACT_KEY");
        public final static Property Timestamp = new Property(4, Date.class, "timestamp", false, "TIMESTAMP", "DB_CONTACT_KEY");
        public final static Property Verified = new Property(5, boolean.class, "verified", false, "VERIFIED", "DB_CONTACT_KEY");
        public final static Property ContactId = new Property(6, long.class, "contactId", false, "CONTACT_ID", "DB_CONTACT_KEY");
    }

    ;

    public DaoSession daoSession;

    /**
     * Built lazily inside queryByContactId while the DAO's monitor is held, then reused for every
     * later call.
     */
    public Query<DbContactKey> contactIdQuery;

    public DbContactKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void bindValues(SQLiteStatement stmt, DbContactKey entity) {
        // Clearing first makes a null id write NULL instead of a value left from the previous
        // entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Every column except id is bound without a null check. A null createdAt throws
        // NullPointerException at getTime.
        stmt.bindString(2, entity.getCoreIdentifier());
        stmt.bindString(3, entity.coreVersion);
        stmt.bindBlob(4, entity.keyData);
        // Epoch milliseconds; readEntity turns the same long back into a Date.
        stmt.bindLong(5, entity.createdAt.getTime());
        stmt.bindLong(6, entity.verified ? 1L : 0L);
        stmt.bindLong(7, entity.contactId);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public DbContactKey readEntity(Cursor cursor, int offset) {
        // Only the id column is checked for NULL; every other column is read directly at its
        // ordinal offset.
        DbContactKey entity = new DbContactKey( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // coreIdentifier
                cursor.getString(offset + 2), // coreVersion
                cursor.getBlob(offset + 3), // key
                new Date(cursor.getLong(offset + 4)), // timestamp
                cursor.getShort(offset + 5) != 0, // verified
                cursor.getLong(offset + 6) // contactId
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long updateKeyAfterInsert(DbContactKey entity, long rowId) {
        // Stores the row id the database assigned, so later updates address this row.
        entity.id = rowId;
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(DbContactKey entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public void attachEntity(DbContactKey entity) {
        entity.attachSession(daoSession);
    }

    /**
     * Returns the keys that belong to the given contact.
     */
    public List<DbContactKey> queryByContactId(long contactId) {
        // Holding the monitor keeps two threads from building the shared query at the same time.
        synchronized(this) {
            if( contactIdQuery == null) {
                QueryBuilder queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; setParameter gives it the real contact id on
                // each call.
                queryBuilder.where(Properties.ContactId.eq(null));
                contactIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own copy, so setting the parameter here does not
        // change the query seen by other threads.
        Query<DbContactKey> query = contactIdQuery.forCurrentThread();
        query.setParameter(0, contactId);
        return query.list();
    }

}
