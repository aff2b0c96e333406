package com.prireto.sc3.storage.dao;

import java.io.Serializable;

/**
 * One row of DB_PBX_EXTENSION: an extension of a PBX contact, keyed by "pbxUid#extension".
 */
public class DbPbxExtension implements Serializable {

   public String id;
   public String pbxAlias;
   public String pbxUid;
   public String name;
   public String extension;

   /**
    * The argument order matches the column order DbPbxExtensionDao reads.
    */
   public DbPbxExtension(String id, String pbxAlias, String pbxUid, String name, String extension) {
      this.id = id;
      this.pbxAlias = pbxAlias;
      this.pbxUid = pbxUid;
      this.name = name;
      this.extension = extension;
   }
}
