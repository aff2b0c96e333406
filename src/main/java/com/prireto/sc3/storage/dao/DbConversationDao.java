/*
 * Maps DbConversation entities to rows of the DB_CONVERSATION table for the greenDAO AbstractDao
 * base class, writing through SQLCipher statements. bindValues writes six columns in a fixed
 * order: id, contact id, hidden flag, unread count, preview text and preview time. readEntity
 * reads the same six back from a cursor, starting at an offset. readKey and getKey give the Long
 * primary key, and updateKeyAfterInsert copies the row id that SQLite generated back into the
 * entity. Property indices 0 to 5, cursor offsets 0 to 5 and statement slots 1 to 6 all describe
 * one column order, so a change to one must be made in all three.
 */
package com.prireto.sc3.storage.dao;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

import net.sqlcipher.database.SQLiteStatement;

public class DbConversationDao
  extends AbstractDao<DbConversation, Long>
{
  public static final String TABLENAME = "DB_CONVERSATION";
  /**
   * Session this DAO was built with; attachEntity hands it to every entity passed in.
   */
  public DaoSession session;
  
  public DbConversationDao(DaoConfig paramDaoConfig, DaoSession paramDaoSession)
  {
    super(paramDaoConfig, paramDaoSession);
    session = paramDaoSession;
  }
  
  @Override
  public void attachEntity(DbConversation paramDbConversation)
  {
    paramDbConversation.daoSession = session;
    if (session != null) {
      DbConversationDao conversationDao = session.conversationDao;
    }
  }
  
  @Override
  public Long readKey(Cursor paramCursor, int paramInt)
  {
    paramInt += 0;
    // A NULL id column gives null rather than a number, so a row without a key is not mistaken for
    // key 0.
    if (paramCursor.isNull(paramInt)) {
      return null;
    }
    return Long.valueOf(paramCursor.getLong(paramInt));
  }
  
  @Override
  public Long getKey(DbConversation paramDbConversation)
  {
    if (paramDbConversation != null) {
      return paramDbConversation.id;
    }
    return null;
  }
  
  @Override
  public void bindValues(SQLiteStatement paramSQLiteStatement, DbConversation paramDbConversation)
  {
    // The statement is reused, and the null id, text and date are skipped below, so clearing first
    // leaves those slots NULL instead of keeping the previous entity's values.
    paramSQLiteStatement.clearBindings();
    Long localLong = paramDbConversation.id;
    if (localLong != null) {
      // With a null id, slot 1 stays NULL and SQLite assigns the row id on insert;
      // updateKeyAfterInsert then stores it in the entity.
      paramSQLiteStatement.bindLong(1, localLong.longValue());
    }
    paramSQLiteStatement.bindLong(2, paramDbConversation.getContactId());
    long l;
    // The boolean is stored as an integer 0 or 1; readEntity turns any non-zero value back into
    // true.
    if (paramDbConversation.hidden) {
      l = 1L;
    } else {
      l = 0L;
    }
    paramSQLiteStatement.bindLong(3, l);
    paramSQLiteStatement.bindLong(4, paramDbConversation.getUnreadMessages());
    String str = paramDbConversation.previewText;
    if (str != null) {
      paramSQLiteStatement.bindString(5, str);
    }
    Date localDate = paramDbConversation.getPreviewTimestamp();
    if (localDate != null) {
      // The preview time is stored as epoch milliseconds, so new Date(1000) is written as 1000 and
      // read back as the same Date.
      paramSQLiteStatement.bindLong(6, localDate.getTime());
    }
  }
  
  @Override
  public Long updateKeyAfterInsert(DbConversation paramDbConversation, long paramLong)
  {
    // Writes the generated row id into the entity so later updates and deletes find the row by it.
    paramDbConversation.id = Long.valueOf(paramLong);
    return Long.valueOf(paramLong);
  }
  
  @Override
  public DbConversation readEntity(Cursor paramCursor, int paramInt)
  {
    // Every column is read relative to the offset. With offset 3, the id comes from column 3, the
    // contact id from 4 and so on, up to the preview timestamp from 8.
    int i = paramInt + 0;
    Long localLong;
    if (paramCursor.isNull(i)) {
      localLong = null;
    } else {
      localLong = Long.valueOf(paramCursor.getLong(i));
    }
    long l = paramCursor.getLong(paramInt + 1);
    boolean bool = paramCursor.getShort(paramInt + 2) != 0;
    int j = paramCursor.getInt(paramInt + 3);
    i = paramInt + 4;
    Date localDate = null;
    String str;
    if (paramCursor.isNull(i)) {
      str = null;
    } else {
      str = paramCursor.getString(i);
    }
    paramInt += 5;
    if (!paramCursor.isNull(paramInt)) {
      localDate = new Date(paramCursor.getLong(paramInt));
    }
    // A NULL preview text or timestamp reaches the entity as null.
    return new DbConversation(localLong, l, bool, j, str, localDate);
  }
  
  public static class Properties
  {
    public static final Property ContactId = new Property(1, Long.TYPE, "contactId", false, "CONTACT_ID", "DB_CONVERSATION");
    public static final Property Hidden = new Property(2, Boolean.TYPE, "hidden", false, "HIDDEN", "DB_CONVERSATION");
    public static final Property Id;
    public static final Property PreviewText = new Property(4, String.class, "previewText", false, "PREVIEW_TEXT", "DB_CONVERSATION");
    public static final Property PreviewTimestamp = new Property(5, Date.class, "previewTimestamp", false, "PREVIEW_TIMESTAMP", "DB_CONVERSATION");
    public static final Property UnreadMessages;
    
    static
    {
      Id = new Property(0, Long.class, "id", true, "_id", "DB_CONVERSATION");
      UnreadMessages = new Property(3, Integer.TYPE, "unreadMessages", false, "UNREAD_MESSAGES", "DB_CONVERSATION");
    }
  }
}
