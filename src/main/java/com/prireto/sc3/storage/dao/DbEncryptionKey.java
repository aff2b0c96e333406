package com.prireto.sc3.storage.dao;

import java.io.Serializable;

/**
 * One row of DB_ENCRYPTION_KEY: an AES key and IV kept under a String id.
 */
public class DbEncryptionKey implements Serializable {

   public String id;
   public String file;
   public String name;
   public String extension;
   public byte[] key;
   public byte[] iv;

   /**
    * The argument order matches the column order DbEncryptionKeyDao reads.
    */
   public DbEncryptionKey(String id, String file, String name, String extension, byte[] key, byte[] iv) {
      this.id = id;
      this.file = file;
      this.name = name;
      this.extension = extension;
      this.key = key;
      this.iv = iv;
   }
}
