package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import net.sqlcipher.database.SQLiteStatement;

/**
 * DAO for DbGroupMember rows in DB_GROUP_MEMBER. The ordinals in Properties fix the column order:
 * bindValues binds ordinal + 1 and readEntity reads offset + ordinal.
 */
public class DbGroupMemberDao extends AbstractDao {

  public static final String TABLENAME = "DB_GROUP_MEMBER";

  /**
   * Properties of entity DbGroupMember.<br/>
   * Can be used for referencing column names.
   */
  public static class Properties {

    /** A getter property to return column id */
    public static final Property Id = new Property(0, Long.class, "id", true, "_id", "DB_GROUP_MEMBER");

    /** A getter property to return column groupUid */
    public static final Property GroupUid = new Property(1, String.class, "groupUid", false, "GROUP_UID",
            "DB_GROUP_MEMBER");

    /** A getter property to return column uid */
    public static final Property Uid = new Property(2, String.class, "uid", false, "UID", "DB_GROUP_MEMBER");

    /** A getter property to return column name */
    public static final Property Name = new Property(3, String.class, "name", false, "NAME", "DB_GROUP_MEMBER");

    /** A getter property to return column alias */
    public static final Property Alias = new Property(4, String.class, "alias", false, "ALIAS", "DB_GROUP_MEMBER");

    /** A getter property to return column permission */
    public static final Property Permission = new Property(5, Integer.class, "permission", false, "PERMISSION",
            "DB_GROUP_MEMBER");

    /** A getter property to return column memberStatus */
    public static final Property MemberStatus = new Property(6, Integer.class, "memberStatus", false,
            "MEMBER_STATUS", "DB_GROUP_MEMBER");
  }


  public DbGroupMemberDao(DaoConfig config, DaoSession daoSession) {
    super(config, daoSession);
  }

  @Override
  public Object readKey(Cursor cursor, int offset) {
    // The key is column 0 relative to offset. It is null when that row has no _id.
    return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
  }

  /** @inheritdoc */
  @Override
  public Object getKey(Object object) {
    DbGroupMember entity = (DbGroupMember) object;
    return entity != null ? entity.id : null;
  }

  /** @inheritdoc */
  @Override
  public Object updateKeyAfterInsert(Object entity, long rowId) {
    ((DbGroupMember) entity).id = rowId;
    // Writing the row id back lets later updates and deletes of this entity find the row.
    return rowId;
  }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Object object) {
      DbGroupMember entity = (DbGroupMember) object;

      // The statement is reused. Clearing it stops a column that is skipped for a null value from
      // keeping the value bound for the previous entity.
      stmt.clearBindings();

      Long id = entity.id;
      // A null id leaves _id unbound, so the insert gets a new row id, which updateKeyAfterInsert
      // stores.
      if (id != null) {
        stmt.bindLong(1, id);
      }
      // groupUid and uid are bound with no null check, so callers must set both before saving.
      stmt.bindString(2, entity.groupUid);
      stmt.bindString(3, entity.uid);

      String name = entity.name;
      if (name != null) {
        stmt.bindString(4, name);
      }
      // Alias comes from getAlias(), not the field, and is also bound with no null check.
      stmt.bindString(5, entity.getAlias());

      Integer permission = entity.permission;
      if (permission != null) {
        stmt.bindLong(6, permission);
      }
      Integer memberStatus = entity.memberStatus;
      if (memberStatus != null) {
        stmt.bindLong(7, memberStatus);
      }
    }

  /** @inheritdoc */
  @Override
  public Object readEntity(Cursor cursor, int offset) {
    // The arguments follow column ordinals 0 to 6. groupUid, uid and alias are read without isNull
    // checks.
    DbGroupMember entity = new DbGroupMember( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // groupUid
            cursor.getString(offset + 2), // uid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.getString(offset + 4), // alias
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // permission
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6) // memberStatus
    );
    return entity;
  }



}
