/*
 * Holds one row of the profile picture table: the image bytes, key material, two URIs and a token.
 * Any field may be null, and DbContactProfilePictureDao writes a null field as NULL. The static
 * SqlProperty fields describe two of its columns for typed queries.
 */
package com.prireto.sc3.storage.dao;

import com.soltavia.csg4.typed_query.SqlProperty;

import java.io.Serializable;

/**
 * Entity mapped to table "DB_CONTACT_PROFILE_PICTURE".
 */
public class DbContactProfilePicture implements Serializable {
    /**
     * Ordinals match DbContactProfilePictureDao.Properties: PROFILE_IMAGE_KEY_MATERIAL is 2 and
     * PROFILE_IMAGE_URI is 3.
     */
    public static final SqlProperty ProfileImageKeyMaterial = new SqlProperty(2, byte[].class, "profileImageKeyMaterial", false, "PROFILE_IMAGE_KEY_MATERIAL", "DB_CONTACT_PROFILE_PICTURE");
    public static final SqlProperty ProfileImageUri = new SqlProperty(3, String.class, "profileImageUri", false, "PROFILE_IMAGE_URI", "DB_CONTACT_PROFILE_PICTURE");

    /**
     * Row id; stays null until the entity is inserted.
     */
    public Long id;
    public byte[] profileImage;
    public byte[] profileImageKeyMaterial;
    public String profileImageUri;
    public String profileImageDownloadUri;
    public String authToken;

    public DbContactProfilePicture() {
    }

    public DbContactProfilePicture(Long id, byte[] profileImage, byte[] profileImageKeyMaterial, String profileImageUri, String profileImageDownloadUri, String authToken) {
        this.id = id;
        this.profileImage = profileImage;
        this.profileImageKeyMaterial = profileImageKeyMaterial;
        this.profileImageUri = profileImageUri;
        this.profileImageDownloadUri = profileImageDownloadUri;
        this.authToken = authToken;
    }

}
