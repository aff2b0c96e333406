/*
 * Stores PBX extension rows through greenDAO and reads them back by id or by PBX uid with raw
 * WHERE clauses.
 */
package com.prireto.sc3.storage.repository;

import com.prireto.sc3.storage.dao.DbPbxExtension;
import com.prireto.sc3.storage.dao.DbPbxExtensionDao;

import java.util.List;

public class PbxExtensionRepositoryImpl implements PbxExtensionRepository {

    public DbPbxExtensionDao pbxExtensionDao;

    public PbxExtensionRepositoryImpl(DbPbxExtensionDao pbxExtensionDao) {
        this.pbxExtensionDao = pbxExtensionDao;
    }

    public DbPbxExtension createExtension(String pbxUid,
                                          String extension,
                                          String displayName,
                                          String context) {
        // The id joins extension and context with '#', so extension 100 and context office give
        // 100#office; pbxUid is not part of it, and insertOrReplace overwrites any row with the
        // same id.
        DbPbxExtension pbxExtension =
                new DbPbxExtension(String.format("%s#%s", extension, context), pbxUid, extension,
                        displayName, context);
        pbxExtensionDao.insertOrReplace(pbxExtension);
        return pbxExtension;
    }

    /**
     * The argument is matched against the ID column, so it must be a key built as in
     * createExtension; the first match is returned, and no match or any exception gives null.
     */
    public DbPbxExtension getExtensionById(String pbxUid) {
        try {
            List<DbPbxExtension> dbPbxExtensions =
                    pbxExtensionDao.queryRaw("WHERE ID=?", String.valueOf(pbxUid));

            if (dbPbxExtensions != null && !dbPbxExtensions.isEmpty()) {
                return dbPbxExtensions.get(0);
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Unlike getExtensionById, errors from the query propagate and the DAO's list is returned as
     * is.
     */
    public List<DbPbxExtension> getExtensionsByPbxUid(String uid) {
        return pbxExtensionDao.queryRaw("WHERE PBX_UID=?", String.valueOf(uid));
    }
}
