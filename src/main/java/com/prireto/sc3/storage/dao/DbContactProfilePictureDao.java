/*
 * Maps DbContactProfilePicture objects to and from rows of DB_CONTACT_PROFILE_PICTURE through
 * AbstractDao. Every column is optional, so bindValues binds only non-null fields and readEntity
 * turns each NULL back into null. The offset argument lets DbContactDao read picture columns that
 * come after the contact and card columns in its joined rows.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import net.sqlcipher.database.SQLiteStatement;

/**
 * DAO for table "DB_CONTACT_PROFILE_PICTURE".
 */
public class DbContactProfilePictureDao extends AbstractDao<DbContactProfilePicture, Long> {

    public static final String TABLENAME = "DB_CONTACT_PROFILE_PICTURE";

    /**
     * Properties of entity DbContactProfilePicture.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the readEntity offset and one less than the bindValues index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", "DB_CONTACT_PROFILE_PICTURE");
        public final static Property ProfileImage = new Property(1, byte[].class, "profileImage", false, "PROFILE_IMAGE", "DB_CONTACT_PROFILE_PICTURE");
        public final static Property ProfileImageKeyMaterial = new Property(2, byte[].class, "profileImageKeyMaterial", false, "PROFILE_IMAGE_KEY_MATERIAL", "DB_CONTACT_PROFILE_PICTURE");
        public final static Property ProfileImageUri = new Property(3, String.class, "profileImageUri", false, "PROFILE_IMAGE_URI", "DB_CONTACT_PROFILE_PICTURE");
        public final static Property ProfileImageDownloadUri = new Property(4, String.class, "profileImageDownloadUri", false, "PROFILE_IMAGE_DOWNLOAD_URI", "DB_CONTACT_PROFILE_PICTURE");
        public final static Property AuthToken = new Property(5, String.class, "authToken", false, "AUTH_TOKEN", "DB_CONTACT_PROFILE_PICTURE");
    };


    public DbContactProfilePictureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * @inheritdoc
     */
    @Override
    public void bindValues(SQLiteStatement stmt, DbContactProfilePicture entity) {
        // Clearing first matters here because every column may be skipped; a skipped column is
        // then written as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Image bytes and key material are stored as BLOBs and bound only when non-null.
        byte[] profileImage = entity.profileImage;
        if (profileImage != null) {
            stmt.bindBlob(2, profileImage);
        }
 
        byte[] profileImageKeyMaterial = entity.profileImageKeyMaterial;
        if (profileImageKeyMaterial != null) {
            stmt.bindBlob(3, profileImageKeyMaterial);
        }
 
        // The two URIs and the token are text columns, bound only when set.
        String profileImageUri = entity.profileImageUri;
        if (profileImageUri != null) {
            stmt.bindString(4, profileImageUri);
        }
 
        String profileImageDownloadUri = entity.profileImageDownloadUri;
        if (profileImageDownloadUri != null) {
            stmt.bindString(5, profileImageDownloadUri);
        }
 
        String authToken = entity.authToken;
        if (authToken != null) {
            stmt.bindString(6, authToken);
        }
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
    public DbContactProfilePicture readEntity(Cursor cursor, int offset) {
        // Every column is checked for NULL, so an all-NULL row still builds an entity whose fields
        // are all null.
        DbContactProfilePicture entity = new DbContactProfilePicture( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1), // profileImage
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // profileImageKeyMaterial
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // profileImageUri
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // profileImageDownloadUri
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // authToken
        );
        return entity;
    }
    
    /**
     * @inheritdoc
     */
    @Override
    public Long updateKeyAfterInsert(DbContactProfilePicture entity, long rowId) {
        // Puts the assigned row id on the entity, and that id is what a contact's
        // PROFILE_PICTURE_ID refers to.
        entity.id = rowId;
        return rowId;
    }
    
    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(DbContactProfilePicture entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.id;
        } else {
            return null;
        }
    }

}
