/*
 * Holds one SQL ORDER BY fragment that sorts contacts by a lower-cased display name. It is built
 * once, when the class loads, from the column names of the contact and profile-card tables.
 */
package com.prireto.sc3.constants;

import com.prireto.sc3.storage.dao.DbContactDao;
import com.prireto.sc3.storage.dao.DbContactProfileCardDao;

/**
 * The fragment expects the query to alias the profile-card table as A and the contact table as T.
 * Each CASE takes the first non-null, non-empty value of nickname, first name and last alias. The
 * first CASE yields a value only when T's uid IS NULL, the second only when it is not. Example: a
 * contact with no UID, nickname '' and first name 'Bob' gives ('bob', NULL). A contact with a UID
 * and nickname 'Ann' gives (NULL, 'ann'). In an ascending SQLite sort NULL comes first, so the UID
 * contacts come first, ordered by the second term. A contact with all three names empty gets NULL
 * in both terms.
 */
public class DatabaseConstant {

    // Two sort terms: the lower-cased display name of contacts without a UID, then of contacts with one.
    public static final String SORT_ORDER_SQL = new StringBuilder("CASE ")
            .append("WHEN A.").append(DbContactProfileCardDao.Properties.Nickname.columnName).append(" IS NOT NULL AND A.").append(DbContactProfileCardDao.Properties.Nickname.columnName).append(" != '' AND T.").append(DbContactDao.Properties.Uid.columnName).append(" IS NULL ")
            .append("THEN LOWER(A.").append(DbContactProfileCardDao.Properties.Nickname.columnName).append(")  ")
            .append("WHEN A.").append(DbContactProfileCardDao.Properties.FirstName.columnName).append(" IS NOT NULL AND A.").append(DbContactProfileCardDao.Properties.FirstName.columnName).append(" != '' AND T.").append(DbContactDao.Properties.Uid.columnName).append(" IS NULL ")
            .append("THEN LOWER(A.").append(DbContactProfileCardDao.Properties.FirstName.columnName).append(")  ")
            .append("WHEN A.").append(DbContactProfileCardDao.Properties.LastAlias.columnName).append(" IS NOT NULL AND A.").append(DbContactProfileCardDao.Properties.LastAlias.columnName).append(" != '' AND T.").append(DbContactDao.Properties.Uid.columnName).append(" IS NULL ")
            .append("THEN LOWER(A.").append(DbContactProfileCardDao.Properties.LastAlias.columnName).append(") ")
            .append("ELSE NULL END, ")
            .append(" CASE ")
            .append(" WHEN A.").append(DbContactProfileCardDao.Properties.Nickname.columnName).append(" IS NOT NULL AND A.").append(DbContactProfileCardDao.Properties.Nickname.columnName).append(" != '' AND T.").append(DbContactDao.Properties.Uid.columnName).append(" IS NOT NULL ")
            .append("THEN LOWER(A.").append(DbContactProfileCardDao.Properties.Nickname.columnName).append(")  ")
            .append("WHEN A.").append(DbContactProfileCardDao.Properties.FirstName.columnName).append(" IS NOT NULL AND A.").append(DbContactProfileCardDao.Properties.FirstName.columnName).append(" != '' AND T.").append(DbContactDao.Properties.Uid.columnName).append(" IS NOT NULL ")
            .append("THEN LOWER(A.").append(DbContactProfileCardDao.Properties.FirstName.columnName).append(")  ")
            .append("WHEN A.").append(DbContactProfileCardDao.Properties.LastAlias.columnName).append(" IS NOT NULL AND A.").append(DbContactProfileCardDao.Properties.LastAlias.columnName).append(" != '' AND T.").append(DbContactDao.Properties.Uid.columnName).append(" IS NOT NULL ")
            .append("THEN LOWER(A.").append(DbContactProfileCardDao.Properties.LastAlias.columnName).append(") ")
            .append("ELSE NULL END ")
            .toString();

}
