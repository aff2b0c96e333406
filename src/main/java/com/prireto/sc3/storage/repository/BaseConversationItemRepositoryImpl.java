/*
 * Deletes and creates base conversation items and the notification rows tied to them. Deleting a
 * conversation's items goes deleteForConversation, then deleteForConversationId, then
 * DeleteForConversationRunnable, which runs the raw notification delete before the cached greenDAO
 * delete query, all inside one database transaction. Every public operation is synchronized on the
 * instance, so these paths never interleave on one repository. createEcsNotification inserts a
 * notification-type item and then tells both the conversation and messaging services about it.
 */
package com.prireto.sc3.storage.repository;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.message.CsgMessageItemEvent;
import com.prireto.sc3.storage.dao.DbBaseConversationItem;
import com.prireto.sc3.storage.dao.DbBaseConversationItemDao;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbConversation;
import com.prireto.sc3.storage.dao.DbConversationItemType;
import com.prireto.sc3.storage.dao.DbEcsNotificationDao;
import com.prireto.sc3.storage.dao.DbEcsNotificationType;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.util.Date;

public class BaseConversationItemRepositoryImpl implements BaseConversationItemRepository {

    public final DbBaseConversationItemDao dao;
    public final DbEcsNotificationDao ecsNotificationDao;

    /**
     * Built lazily by getDeleteQuery and then reused; each thread gets its own copy through
     * forCurrentThread.
     */
    public DeleteQuery<DbBaseConversationItem> deleteQuery;

    public BaseConversationItemRepositoryImpl(
            DbBaseConversationItemDao dao,
            DbEcsNotificationDao ecsNotificationDao) {
        EventBus.getDefault();
        HandlerThread handlerThread = new HandlerThread("EcsNotificationRepoPoster");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        new Handler(looper);
        handlerThread.quit();

        this.dao = dao;
        this.ecsNotificationDao = ecsNotificationDao;
    }

    public synchronized void deleteForConversation(DbConversation conversation) {
        deleteForConversationId(conversation.id);
    }

    /**
     * If the runnable throws, setTransactionSuccessful is skipped and endTransaction rolls back
     * both deletions, so notifications are never removed while their items stay.
     */
    public synchronized void deleteForConversationId(long conversationId) {
        AbstractDaoSession session = dao.getSession();
        Runnable runnable = new DeleteForConversationRunnable(this, conversationId);
        // Both deletions run in one transaction
        session.getDatabase().beginTransaction();
        try {
            runnable.run();
            session.getDatabase().setTransactionSuccessful();
        } finally {
            session.getDatabase().endTransaction();
        }
    }

    public final synchronized void deleteEcsNotifications(long conversationId) {
        // Removes every notification row reached by joining from this conversation's item rows
        // through EcsNotificationId. Because it matches through the items, it only finds rows
        // while those items still exist.
        String query = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s INNER JOIN %s ON (%s = %s) WHERE %s = ?)",
                "DB_ECS_NOTIFICATION",
                DbEcsNotificationDao.Properties.Id.columnName,
                "DB_ECS_NOTIFICATION." + DbEcsNotificationDao.Properties.Id.columnName,
                "DB_BASE_CONVERSATION_ITEM",
                "DB_ECS_NOTIFICATION",
                "DB_ECS_NOTIFICATION." + DbEcsNotificationDao.Properties.Id.columnName,
                "DB_BASE_CONVERSATION_ITEM." + DbBaseConversationItemDao.Properties.EcsNotificationId.columnName,
                "DB_BASE_CONVERSATION_ITEM." + DbBaseConversationItemDao.Properties.ConversationId.columnName);
        // The conversation id is bound to the single ? placeholder rather than spliced into the
        // SQL text.
        ecsNotificationDao.getDatabase().execSQL(query, new Object[]{conversationId});
    }

    public final synchronized void deleteByConversationId(long conversationId) {
        DeleteQuery<DbBaseConversationItem> query = getDeleteQuery();
        // forCurrentThread returns a copy owned by the calling thread, so setting the parameter
        // does not disturb the shared cached query.
        DeleteQuery<DbBaseConversationItem> different = query.forCurrentThread();
        // Parameter 0 replaces the placeholder value 0 that the query was built with.
        different.setParameter(0, conversationId);
        // Removes the rows in SQL only; entities already loaded stay in the DAO's identity scope.
        different.executeDeleteWithoutDetachingEntities();
    }

    public final synchronized DeleteQuery<DbBaseConversationItem> getDeleteQuery() {
        if (deleteQuery == null) {
            QueryBuilder<DbBaseConversationItem> queryBuilder = dao.queryBuilder();
            // The 0 is a placeholder; every caller sets the real conversation id before executing.
            WhereCondition condition = DbBaseConversationItemDao.Properties.ConversationId.eq(0);
            queryBuilder.whereCollector.add(condition, new WhereCondition[0]);
            deleteQuery = queryBuilder.buildDelete();
        }
        return deleteQuery;
    }

    /**
     * Clears both whole tables with no transaction of its own; callers that need atomicity wrap
     * it, as ConversationRepositoryImpl.deleteAllData does.
     */
    public synchronized void wipe() {
        dao.deleteAll();
        ecsNotificationDao.deleteAll();
    }

    /**
     * The new item is stored already read and stamped with the current time. The services are
     * notified only after the insert, so listeners receive an item that greenDAO has given its
     * generated id.
     */
    public void createEcsNotification(DbContact dbContact, DbConversation dbConversation, DbEcsNotificationType type, String behalfOfUid, String subject) {
        synchronized (this) {
            final DbBaseConversationItem dbBaseConversationItem = new DbBaseConversationItem();
            dbBaseConversationItem.typeCode = DbConversationItemType.ECS_NOTIFICATION.getCode();
            dbBaseConversationItem.setDate(new Date());
            dbBaseConversationItem.setContact(dbContact);
            dbBaseConversationItem.setConversation(dbConversation);
            dbBaseConversationItem.subTypeCode = type.getCode();
            dbBaseConversationItem.read = true;
            dbBaseConversationItem.behalfOfUid = behalfOfUid;
            dbBaseConversationItem.subject = subject;
            dao.insert((DbBaseConversationItem)dbBaseConversationItem);
            CsgProvider.INSTANCE.getConversationService().notifyConversationItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, dbBaseConversationItem);
            CsgProvider.INSTANCE.getMessagingService().notifyMessagingItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, dbBaseConversationItem);
        }
    }

    /**
     * Carries the repository and conversation id into deleteForConversationId's transaction.
     */
    public static class DeleteForConversationRunnable implements Runnable {

        public final BaseConversationItemRepositoryImpl repository;
        public final long conversationId;

        public DeleteForConversationRunnable(
                BaseConversationItemRepositoryImpl repository,
                long conversationId) {
            this.repository = repository;
            this.conversationId = conversationId;
        }

        @Override
        public void run() {
            // Notifications must go first, because their delete finds rows by joining through the
            // items that the next call removes. Reversing the order would leave the notifications
            // behind.
            repository.deleteEcsNotifications(conversationId);
            repository.deleteByConversationId(conversationId);
        }
    }
}
