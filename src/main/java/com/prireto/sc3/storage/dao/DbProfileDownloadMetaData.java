/*
 * Serializable holder for one DB_PROFILE_DOWNLOAD_META_DATA row: a nullable Long id and a
 * keyMaterial string.
 */
package com.prireto.sc3.storage.dao;

import java.io.Serializable;

public class DbProfileDownloadMetaData implements Serializable {

   public Long id;
   public String keyMaterial;

   public DbProfileDownloadMetaData() {

   }

   public Long getId() {
      return id;
   }

   public DbProfileDownloadMetaData(Long id, String keyMaterial) {
      this.id = id;
      this.keyMaterial = keyMaterial;
   }

}
