/*
 * Maps DbContact objects to and from rows of DB_CONTACT in an SQLCipher database through
 * greenDAO's AbstractDao, and adds a joined load that also fills each contact's profile card and
 * profile picture. bindValues writes fields by 1-based statement index and readEntity reads them
 * by 0-based cursor offset, both in the order of the Properties ordinals. queryWithJoins builds
 * and caches a SELECT with two LEFT JOINs, runs it, and passes the cursor to loadAllWithJoins,
 * which calls loadWithJoins for each row while it holds the identity scope lock. Each DAO's column
 * count decides where the next entity's columns start in a joined row.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import app.text.util.StringUtils;

/**
 * DAO for table "DB_CONTACT".
 */
public class DbContactDao extends AbstractDao<DbContact, Long> {

    public static final String TABLENAME = "DB_CONTACT";

    /**
     * Properties of entity DbContact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the cursor offset used in readEntity and one less than the bind index
         * used in bindValues, so all three must change together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_CONTACT");
        public final static Property Uid = new Property(1, String.class, "uid", false, "UID", "DB_CONTACT");
        public final static Property Origin = new Property(2, int.class, "origin", false, "ORIGIN", "DB_CONTACT");
        public final static Property Timestamp = new Property(3, Date.class, "timestamp", false, "TIMESTAMP", "DB_CONTACT");
        public final static Property Options = new Property(4, Integer.class, "options", false, "OPTIONS", "DB_CONTACT");
        public final static Property ContactStatus = new Property(5, int.class, "contactStatus", false, "CONTACT_STATUS", "DB_CONTACT");
        public final static Property NotificationsEnabled = new Property(6, boolean.class, "notificationsEnabled", false, "NOTIFICATIONS_ENABLED", "DB_CONTACT");
        public final static Property ContactDirection = new Property(7, String.class, "contactDirection", false, "CONTACT_DIRECTION", "DB_CONTACT");
        public final static Property ProfileCardId = new Property(8, long.class, "profileCardId", false, "PROFILE_CARD_ID", "DB_CONTACT");
        public final static Property ProfilePictureId = new Property(9, long.class, "profilePictureId", false, "PROFILE_PICTURE_ID", "DB_CONTACT");
    }

    ;

    /**
     * Kept so that joined loads can reach the card and picture DAOs and so that loaded contacts
     * can be attached to the session.
     */
    public DaoSession daoSession;

    /**
     * SELECT prefix built on the first queryWithJoins call and reused after that; it stays null
     * until then.
     */
    public String selectSql;

    public DbContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void bindValues(SQLiteStatement stmt, DbContact entity) {
        // The statement is reused, so clearing first makes a skipped optional field (id,
        // timestamp, options) write NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.id;
        // A null id leaves index 1 unbound, so NULL is written and updateKeyAfterInsert later
        // stores the row id that the database assigns.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check, so uid and contactDirection must be set on every contact
        // that is saved.
        stmt.bindString(2, entity.uid);
        stmt.bindLong(3, entity.origin);

        // Stored as epoch milliseconds; readEntity rebuilds the Date from the same long, so new
        // Date(1000) comes back as new Date(1000).
        Date timestamp = entity.timestampCreated;
        if (timestamp != null) {
            stmt.bindLong(4, timestamp.getTime());
        }

        Integer options = entity.options;
        if (options != null) {
            stmt.bindLong(5, options);
        }
        stmt.bindLong(6, entity.contactStatus);
        // Stored as 1 or 0; readEntity treats any non-zero value as true.
        stmt.bindLong(7, entity.notificationsEnabled ? 1L : 0L);
        stmt.bindString(8, entity.contactDirection);
        // Both profile ids are always bound, and queryWithJoins matches them against the _id
        // column of the card and picture tables.
        stmt.bindLong(9, entity.getProfileCardId());
        stmt.bindLong(10, entity.getProfilePictureId());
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
    public DbContact readEntity(Cursor cursor, int offset) {
        // The offset lets the same code read a contact at any position in a wider row; only id,
        // timestamp and options are checked for NULL.
        DbContact entity = new DbContact( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // uid
                cursor.getInt(offset + 2), // origin
                cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // timestamp
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // options
                cursor.getInt(offset + 5), // contactStatus
                cursor.getShort(offset + 6) != 0, // notificationsEnabled
                cursor.getString(offset + 7), // contactDirection
                cursor.getLong(offset + 8), // profileCardId
                cursor.getLong(offset + 9) // profilePictureId
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long updateKeyAfterInsert(DbContact entity, long rowId) {
        // Puts the new row id on the entity so that later updates and deletes address that row.
        entity.id = rowId;
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(DbContact entity) {
        if (entity != null) {
            return entity.id;
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public void attachEntity(DbContact entity) {
        // Gives the entity the session it needs to resolve relations; a null session is stored as
        // it is.
        entity.daoSession = daoSession;
        if (daoSession != null) {
            DbContactDao contactDao = daoSession.contactDao;
        }
    }

    /**
     * Builds one contact per cursor row, starting from the first row. An empty cursor returns an
     * empty list without taking the lock. The identity scope is locked once for the whole batch,
     * with room reserved for count entries, which is why loadWithJoins is called with lock set to
     * false. The finally block releases the lock even if a row fails. The cursor is not closed
     * here; the caller closes it.
     */
    public List<DbContact> loadAllWithJoins(Cursor c) {
        int count = c.getCount();
        List<DbContact> list = new ArrayList<DbContact>(count);

        if (c.moveToFirst()) {
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadWithJoins(c, false));
                } while (c.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }

    /**
     * selectionArgs fill the ? placeholders in the where text, which is added after the cached
     * SELECT prefix. The result holds every matching contact with its joined card and picture.
     */
    public List<DbContact> queryWithJoins(String where, String... selectionArgs) {
        SQLiteDatabase db = getDatabase();
        final StringBuilder builder = new StringBuilder();

        if (selectSql == null) {
            StringBuilder selectBuilder = new StringBuilder("SELECT ");

            // Column order is contact (T), then card (T0), then picture (T1); loadWithJoins
            // computes its offsets from this order.
            SqlUtils.appendColumns(selectBuilder, "T", getAllColumns());
            selectBuilder.append(',');
            SqlUtils.appendColumns(selectBuilder, "T0", daoSession.contactProfileCardDao.getAllColumns());
            selectBuilder.append(',');
            SqlUtils.appendColumns(selectBuilder, "T1", daoSession.contactProfilePictureDao.getAllColumns());

            selectBuilder.append(" FROM ");
            selectBuilder.append(getTablename()).append(" T");

            // LEFT JOIN keeps contacts that have no matching card or picture row; the columns of
            // the missing side come back as NULL.
            selectBuilder.append(" LEFT JOIN DB_CONTACT_PROFILE_CARD T0 ON T.\"PROFILE_CARD_ID\"=T0.\"_id\"");
            selectBuilder.append(" LEFT JOIN DB_CONTACT_PROFILE_PICTURE T1 ON T.\"PROFILE_PICTURE_ID\"=T1.\"_id\"");

            // The trailing space separates the last JOIN from the where text that follows.
            selectBuilder.append(' ');
            selectSql = selectBuilder.toString();
        }

        final String sql = StringUtils.appendStrings(builder, selectSql, where);
        // The cursor is closed in finally, so it is released even when loading throws.
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        try {
            return loadAllWithJoins(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads one joined row. With the ten contact and seven card columns listed in the Properties
     * classes, the card is read from offset 10 and the picture from offset 17.
     */
    public DbContact loadWithJoins(Cursor curs, boolean lock) {
        // lock says whether loadCurrent takes the identity scope lock itself; loadAllWithJoins
        // passes false because it already holds the lock.
        DbContact entity = loadCurrent(curs, 0, lock); // loading DbContact

        int offset = getAllColumns().length;

        DbContactProfileCard contactProfileCard = loadCurrentOther(daoSession.contactProfileCardDao, curs, offset);
        // A null result does not reach setProfileCard, so the contact keeps whatever card it
        // already had.
        if (contactProfileCard != null) {
            entity.setProfileCard(contactProfileCard);
        }

        offset += daoSession.contactProfileCardDao.getAllColumns().length;

        DbContactProfilePicture contactProfilePicture = loadCurrentOther(daoSession.contactProfilePictureDao, curs, offset);
        if (contactProfilePicture != null) {
            entity.setProfilePicture(contactProfilePicture);
        }

        return entity;
    }
}
