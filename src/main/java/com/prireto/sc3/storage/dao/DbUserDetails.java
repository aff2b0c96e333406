/*
 * Serializable record of one DB_USER_DETAILS row: an id, two strings, private and public key
 * bytes, and a timestamp. The getters return the stored arrays themselves, so a change to a
 * returned array changes the entity.
 */
package com.prireto.sc3.storage.dao;

import java.io.Serializable;
import java.util.Date;

public class DbUserDetails implements Serializable {

   public Long id;
   public String coreVersion;
   public String coreType;
   public byte[] privateKey;
   public byte[] publicKey;
   public Date timestamp;

   public DbUserDetails() {

   }

   public Long getId() {
      return id;
   }

   public DbUserDetails(Long id, String coreVersion, String coreType, byte[] privateKey, byte[] publicKey, Date timestamp) {
      this.id = id;
      this.coreVersion = coreVersion;
      this.coreType = coreType;
      this.privateKey = privateKey;
      this.publicKey = publicKey;
      this.timestamp = timestamp;
   }

   public byte[] getPrivateKey() {
      return privateKey;
   }

   public byte[] getPublicKey() {
      return publicKey;
   }

}
