/*
 * Maps DbContactProfileCard objects to DB_CONTACT_PROFILE_CARD and creates that table. bindValues
 * writes the seven columns by 1-based index, and readEntity reads them back from any cursor
 * offset. DbContactDao relies on that offset to read card columns that follow the contact columns
 * in its joined rows.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import app.text.util.StringUtils;

/**
 * DAO for table "DB_CONTACT_PROFILE_CARD".
 */
public class DbContactProfileCardDao extends AbstractDao<DbContactProfileCard, Long> {

    public static final String TABLENAME = "DB_CONTACT_PROFILE_CARD";

    /**
     * Properties of entity DbContactProfileCard.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals match the column order in createTable, the offsets in readEntity, and one less
         * than the indexes in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_CONTACT_PROFILE_CARD");
        public final static Property FirstName = new Property(1, String.class, "firstName", false, "FIRST_NAME", "DB_CONTACT_PROFILE_CARD");
        public final static Property LastName = new Property(2, String.class, "lastName", false, "LAST_NAME", "DB_CONTACT_PROFILE_CARD");
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME", "DB_CONTACT_PROFILE_CARD");
        public final static Property About = new Property(4, String.class, "about", false, "ABOUT", "DB_CONTACT_PROFILE_CARD");
        public final static Property InitialAlias = new Property(5, String.class, "initialAlias", false, "INITIAL_ALIAS", "DB_CONTACT_PROFILE_CARD");
        public final static Property LastAlias = new Property(6, String.class, "lastAlias", false, "LAST_ALIAS", "DB_CONTACT_PROFILE_CARD");
    };


    public DbContactProfileCardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left in place; with false, CREATE TABLE
        // fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" INTEGER PRIMARY KEY is SQLite's row id, so inserting a NULL id gets a new row id.
        // INITIAL_ALIAS and LAST_ALIAS are NOT NULL, so inserting a card without them fails.
        StringUtils.execSqlConcat("CREATE TABLE ", constraint, "\"DB_CONTACT_PROFILE_CARD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FIRST_NAME\" TEXT," + // 1: firstName
                "\"LAST_NAME\" TEXT," + // 2: lastName
                "\"NICKNAME\" TEXT," + // 3: nickname
                "\"ABOUT\" TEXT," + // 4: about
                "\"INITIAL_ALIAS\" TEXT NOT NULL ," + // 5: initialAlias
                "\"LAST_ALIAS\" TEXT NOT NULL );", db); // 6: lastAlias
    }

    /**
     * @inheritdoc
     */
    @Override
    public void bindValues(SQLiteStatement stmt, DbContactProfileCard entity) {
        // Clearing first makes every skipped nullable column write NULL instead of a value left
        // from the previous entity.
        stmt.clearBindings();

        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // First name, last name, nickname and about are optional; each is bound only when set and
        // is otherwise written as NULL.
        String firstName = entity.firstName;
        if (firstName != null) {
            stmt.bindString(2, firstName);
        }
 
        String lastName = entity.lastName;
        if (lastName != null) {
            stmt.bindString(3, lastName);
        }
 
        String nickname = entity.nickname;
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }
 
        String about = entity.getAbout();
        if (about != null) {
            stmt.bindString(5, about);
        }
        // Bound without a check, in line with the NOT NULL columns, so both aliases must be set
        // before saving.
        stmt.bindString(6, entity.initialAlias);
        stmt.bindString(7, entity.lastAlias);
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
    public DbContactProfileCard readEntity(Cursor cursor, int offset) {
        // Columns 0 to 4 are checked for NULL; the two alias columns are NOT NULL, so they are
        // read directly.
        DbContactProfileCard entity = new DbContactProfileCard( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // firstName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lastName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nickname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // about
            cursor.getString(offset + 5), // initialAlias
            cursor.getString(offset + 6) // lastAlias
        );
        return entity;
    }
    
    /**
     * @inheritdoc
     */
    @Override
    public Long updateKeyAfterInsert(DbContactProfileCard entity, long rowId) {
        // Puts the assigned row id on the card, and that id is what a contact's PROFILE_CARD_ID
        // refers to.
        entity.id = rowId;
        return rowId;
    }
    
    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(DbContactProfileCard entity) {
        if(entity != null) {
            return entity.id;
        } else {
            return null;
        }
    }

}
