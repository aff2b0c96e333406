/*
 * Looks up stored encryption keys by id with a raw WHERE clause on the key DAO.
 */
package com.prireto.sc3.storage.repository;

import com.prireto.sc3.storage.dao.DbEncryptionKey;
import com.prireto.sc3.storage.dao.DbEncryptionKeyDao;

import java.util.List;

public class EncryptionKeyRepositoryImpl implements EncryptionKeyRepository {

  public DbEncryptionKeyDao dao;

  public EncryptionKeyRepositoryImpl(DbEncryptionKeyDao dao) {
    this.dao = dao;
  }

  /**
   * Returns the first row whose ID matches, or null when there is no match or the query throws.
   */
  public DbEncryptionKey findKeyById(String id) {

    DbEncryptionKey key = null;
    try {
      List<DbEncryptionKey> result = dao.queryRaw("WHERE ID=?", new String[]{id});
      if (result != null && !result.isEmpty()) {
        key = result.get(0);
      }
    } catch (Exception e) {
      // noop
    }

    return key;
  }
}
