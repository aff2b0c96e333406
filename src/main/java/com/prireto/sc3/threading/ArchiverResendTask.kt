/*
 * Finds the archiver contact and its conversation, reads all of that conversation's items, and
 * hands one of them back to the conversations agent to be sent again. A raw SQL union across the
 * five item tables yields id, type code and read flag rows sorted newest first. Each row is loaded
 * through the DAO that matches its type. The loaded items are filtered down to message-API items
 * whose status is in RESEND_STATUSES. No state is kept between runs, and the task reads through
 * the message service's storage agent.
 */
package com.prireto.sc3.threading

import android.database.Cursor
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.message.CsgMessageReference
import com.soltavia.csg4.services.message.MessageServiceImpl
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.utils.Utils
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import de.greenrobot.dao.AbstractDaoSession
import net.sqlcipher.database.SQLiteDatabase
import java.util.Arrays

/**
 * Resends at most one item per run: the newest item in the archiver's conversation whose status is in
 * RESEND_STATUSES.
 */
class ArchiverResendTask : Runnable {

    /**
     * Each early return happens before the database is touched, so a missing archiver UID, contact
     * or conversation leaves nothing to clean up.
     */
    override fun run() {
        // With no archiver contact, the run ends without doing anything.
        val currentConversationId = (CsgProvider.contactRepository as ContactRepositoryImpl).getContactByUid(ArchiverUtils.getArchiverUid() ?: return)?.id ?: return
        // The contact's id is used as the conversation id here.
        val conversation = (CsgProvider.conversationService as ConversationServiceImpl).getConversation(currentConversationId) ?: return

        val messageService = CsgProvider.messageService
        val conversationId = conversation.id
        val messageServiceImpl = messageService as MessageServiceImpl
        val daoSession: AbstractDaoSession = messageServiceImpl.storageAgent.daoSession
        val database: SQLiteDatabase = daoSession.database
        val references = ArrayList<CsgMessageReference>()
        // The same clause is applied to each of the five tables in the union, and the conversation
        // id is inserted directly into the SQL text.
        val where = "WHERE CONVERSATION_ID = $conversationId"
        // Union of every item table of the conversation, newest first
        val query = "SELECT DB_CONVERSATION_ITEM.* FROM (SELECT DB_KEY_EXCHANGE._id AS _id,DB_KEY_EXCHANGE.TYPE AS TYPE,DB_KEY_EXCHANGE.READ AS READ,DB_KEY_EXCHANGE.TIMESTAMP_SORT AS TIMESTAMP_SORT FROM DB_KEY_EXCHANGE " +
                where + " " +
                "UNION " +
                "SELECT " +
                "DB_MESSAGE._id AS _id," + "DB_MESSAGE.TYPE AS TYPE," + "DB_MESSAGE.READ AS READ," +
                "DB_MESSAGE.TIMESTAMP_SORT AS TIMESTAMP_SORT " +
                "FROM DB_MESSAGE " + where + " " + "UNION " +
                "SELECT " + "DB_ATTACHMENT._id AS _id," + "DB_ATTACHMENT.TYPE AS TYPE," +
                "DB_ATTACHMENT.READ AS READ," +
                "DB_ATTACHMENT.TIMESTAMP_SORT AS TIMESTAMP_SORT " +
                "FROM DB_ATTACHMENT " +
                where + " " +
                "UNION " + "SELECT " + "DB_CALL._id AS _id," + "DB_CALL.TYPE AS TYPE," +
                "DB_CALL.READ AS READ," + "DB_CALL.TIMESTAMP_SORT AS TIMESTAMP_SORT " + "FROM DB_CALL " + where +
                " " +
                "UNION " +
                "SELECT " +
                "DB_BASE_CONVERSATION_ITEM._id AS _id," +
                "DB_BASE_CONVERSATION_ITEM.TYPE_CODE AS TYPE," + "DB_BASE_CONVERSATION_ITEM.READ AS READ," +
                "DB_BASE_CONVERSATION_ITEM.TIMESTAMP_CREATED AS TIMESTAMP_SORT " + "FROM DB_BASE_CONVERSATION_ITEM " +
                where + " " + ") DB_CONVERSATION_ITEM " + "ORDER BY DB_CONVERSATION_ITEM.TIMESTAMP_SORT DESC" +
                " "
        // Columns are read by position: 0 is _id, 1 is TYPE and 2 is READ. The base item table
        // supplies TYPE_CODE as TYPE and TIMESTAMP_CREATED as the sort key, so its rows line up
        // with the others.
        val cursor: Cursor? = database.rawQuery(query, null)
        // A null cursor leaves references empty, so the run ends without sending.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                references.add(CsgMessageReference(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2)))
            }
            cursor.close()
        }

        val items: List<DbConversationItem> = if (references.isEmpty()) {
            emptyList()
        } else {
            // Each reference is loaded by the DAO for its type and the query order is kept; a type
            // code outside the five handled types throws NoWhenBranchMatchedException and ends the
            // run.
            references.map { ref ->
                val item: DbConversationItem = when (DbConversationItemType.getType(ref.type)) {
                    DbConversationItemType.KEY_EXCHANGE -> messageServiceImpl.storageAgent.keyExchangeDao.load(ref.id) as DbConversationItem
                    DbConversationItemType.MESSAGE -> messageServiceImpl.storageAgent.messageDao.load(ref.id)
                    DbConversationItemType.CALL -> messageServiceImpl.storageAgent.callDao.load(ref.id)
                    DbConversationItemType.ATTACHMENT -> messageServiceImpl.storageAgent.attachmentDao.load(ref.id) as DbConversationItem
                    DbConversationItemType.ECS_NOTIFICATION -> messageServiceImpl.storageAgent.baseConversationItemDao.load(ref.id)
                    else -> throw NoWhenBranchMatchedException()
                }
                item
            }
        }

        // Only DbMessageApiItem instances whose status is in RESEND_STATUSES survive, so other
        // item types never reach sendItem.
        val filteredItems = Utils.filterList(items) {
            it is DbMessageApiItem && RESEND_STATUSES.contains(it.status)
        }
        if (!filteredItems.isEmpty()) {
            // Only the element at index 0 is resent, and the next run repeats the query to pick up
            // the following one.
            CsgProvider.conversationsAgent.sendItem(filteredItems[0] as DbMessageApiItem)
        }
    }

    companion object {
        @JvmField
        val RESEND_STATUSES = Arrays.asList(DbMessageStatus.SENDFAILED, DbMessageStatus.PENDING, DbMessageStatus.CRYPTOERROR, DbMessageStatus.PENDING_KX)

    }
}
