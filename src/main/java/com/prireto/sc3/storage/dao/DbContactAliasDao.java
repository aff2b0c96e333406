/*
 * Maps DbContactAlias entities, each a name tied to a contact id, to the DB_CONTACT_ALIAS table
 * for greenDAO, and adds a lookup of all aliases of one contact. The lookup builds one
 * parameterised query lazily and reuses it across calls. A per-thread copy of that query receives
 * each call's contact id.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

/**
 * DAO for table "DB_CONTACT_ALIAS".
*/
public class DbContactAliasDao extends AbstractDao<DbContactAlias, Long> {

    public static final String TABLENAME = "DB_CONTACT_ALIAS";

    /**
     * Properties of entity DbContactAlias.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_CONTACT_ALIAS");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME", "DB_CONTACT_ALIAS");
        public final static Property ContactId = new Property(2, long.class, "contactId", false, "CONTACT_ID", "DB_CONTACT_ALIAS");
    }

    public DaoSession daoSession;

    /**
     * Built once, on the first call to findByContactId, under this DAO's lock.
     */
    public Query<DbContactAlias> aliasQuery;

    public DbContactAliasDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, DbContactAlias entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.name;
        if (name != null) {
            stmt.bindString(2, name);
        }
        // contactId is a primitive long, so every alias row is written with a contact id.
        stmt.bindLong(3, entity.contactId);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbContactAlias readEntity(Cursor cursor, int offset) {
        DbContactAlias entity = new DbContactAlias( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.getLong(offset + 2) // contactId
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(DbContactAlias entity, long rowId) {
        entity.id = rowId;
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DbContactAlias entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /** Returns the aliases of the contact with the given id. */
    public List<DbContactAlias> findByContactId(long contactId) {
        // The lock ensures that only one thread builds and stores the shared query.
        synchronized (this) {
            if (aliasQuery == null) {
                QueryBuilder<DbContactAlias> queryBuilder = queryBuilder();
                // The null passed to eq is a placeholder; each call fills parameter 0 with the
                // real contact id.
                queryBuilder.where(Properties.ContactId.eq(null));
                aliasQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a query instance for the calling thread, so setting its parameter
        // does not disturb other threads that use aliasQuery.
        Query<DbContactAlias> query = aliasQuery.forCurrentThread();
        query.setParameter(0, contactId);
        return query.list();
    }

    @Override
    public void attachEntity(DbContactAlias entity) {
        // Unlike the other DAOs, attaching is delegated to the entity's own attachSession method.
        entity.attachSession(daoSession);
    }
    
}
