/*
 * Maps DbEcsRequest entities to the nine-column DB_ECS_REQUEST table for the greenDAO AbstractDao
 * base class. bindValues writes the id, version, request id and action, then five optional group
 * fields. readEntity reads them back from a cursor offset in the same order. The generated row id
 * is copied into the entity after insert, and readKey and getKey return it. Property index n is
 * read at offset+n and bound to statement slot n+1. For example, GroupName has index 6, is bound
 * to slot 7 and is read at offset+6.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import net.sqlcipher.database.SQLiteStatement;

/** 
 * DAO for table "DB_ECS_REQUEST".
*/
public class DbEcsRequestDao extends AbstractDao<DbEcsRequest, Long> {

    public static final String TABLENAME = "DB_ECS_REQUEST";

    /**
     * Properties of entity DbEcsRequest.
    */
    public static class Properties {
        /**
         * Primary key _id; a null id lets SQLite assign it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_ECS_REQUEST");
        /**
         * VERSION is an int column and is never NULL.
         */
        public final static Property Version = new Property(1, int.class, "version", false, "VERSION", "DB_ECS_REQUEST");
        /**
         * REQUEST_ID and ACTION are bound without null checks, while the five group columns after
         * them are optional.
         */
        public final static Property RequestId = new Property(2, String.class, "requestId", false, "REQUEST_ID", "DB_ECS_REQUEST");
        public final static Property Action = new Property(3, String.class, "action", false, "ACTION", "DB_ECS_REQUEST");
        /**
         * The five group columns may be NULL; a NULL comes back as a null field.
         */
        public final static Property GroupUid = new Property(4, String.class, "groupUid", false, "GROUP_UID", "DB_ECS_REQUEST");
        public final static Property GroupAccessibility = new Property(5, String.class, "groupAccessibility", false, "GROUP_ACCESSIBILITY", "DB_ECS_REQUEST");
        public final static Property GroupName = new Property(6, String.class, "groupName", false, "GROUP_NAME", "DB_ECS_REQUEST");
        public final static Property Members = new Property(7, String.class, "members", false, "MEMBERS", "DB_ECS_REQUEST");
        public final static Property GroupDirection = new Property(8, String.class, "groupDirection", false, "GROUP_DIRECTION", "DB_ECS_REQUEST");
    };


    public DbEcsRequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, DbEcsRequest entity) {
        // Clears the reused statement, so every optional slot that is skipped below ends up NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A missing id leaves slot 1 NULL for the database to generate.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.version);
        // The request id and action are bound unconditionally, so both must be set; the action is
        // taken through getAction.
        stmt.bindString(3, entity.requestId);
        stmt.bindString(4, entity.getAction());
 
        // Each optional group field is bound only when non-null. For example, a request with only
        // a group uid binds slot 5 and leaves slots 6 to 9 NULL.
        String groupUid = entity.getGroupUid();
        if (groupUid != null) {
            stmt.bindString(5, groupUid);
        }
 
        String groupAccessibility = entity.groupAccessibility;
        if (groupAccessibility != null) {
            stmt.bindString(6, groupAccessibility);
        }
 
        String groupName = entity.groupName;
        if (groupName != null) {
            stmt.bindString(7, groupName);
        }
 
        String members = entity.members;
        if (members != null) {
            stmt.bindString(8, members);
        }
 
        String groupDirection = entity.groupDirection;
        if (groupDirection != null) {
            stmt.bindString(9, groupDirection);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbEcsRequest readEntity(Cursor cursor, int offset) {
        // The first four columns are read directly, and the five group columns are checked with
        // isNull first, so the order here must match the order of the bindings.
        DbEcsRequest entity = new DbEcsRequest( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // version
            cursor.getString(offset + 2), // requestId
            cursor.getString(offset + 3), // action
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // groupUid
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // groupAccessibility
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // groupName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // members
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // groupDirection
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(DbEcsRequest entity, long rowId) {
        // Stores the generated row id in the entity and returns it as the key.
        entity.id = rowId;
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DbEcsRequest entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
