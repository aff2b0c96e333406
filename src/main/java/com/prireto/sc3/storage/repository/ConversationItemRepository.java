/*
 * Declares the storage contract for conversation items: creating, updating and loading items;
 * looking them up by guid or request id; and listing or querying them by type, status, direction
 * and creation time. The query methods return greenDAO Query objects rather than lists, so the
 * caller runs them. Most queries come in pairs, one scoped to a single conversation and a
 * ByDirection twin that spans all conversations.
 */
package com.prireto.sc3.storage.repository;

import com.prireto.sc3.storage.dao.DbAttachment;
import com.prireto.sc3.storage.dao.DbCall;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbConversation;
import com.prireto.sc3.storage.dao.DbConversationItem;
import com.prireto.sc3.storage.dao.DbConversationItemType;
import com.prireto.sc3.storage.dao.DbKeyExchange;
import com.prireto.sc3.storage.dao.DbMessage;
import com.prireto.sc3.storage.dao.DbMessageApiItem;
import com.prireto.sc3.storage.dao.DbMessageStatus;
import com.soltavia.csg4.services.call.CsgDisconnectCause;

import de.greenrobot.dao.query.Query;

import java.util.Date;
import java.util.List;

/**
 * Stores and looks up the items of conversations: key exchanges, messages, calls and attachments.
 */
public interface ConversationItemRepository extends Repository {
    void deleteConversation(DbConversation conversation);
    void addItem(DbConversationItem newItem);
    DbCall createCall(DbConversation conversation, DbContact contact, CsgDisconnectCause cause, Date startTime, boolean isIncoming, boolean read);
    void updateItem(DbConversationItem item);
    DbMessageApiItem findItemByGuid(String guid);
    DbMessageApiItem findItemByRequestId(String requestId, DbConversationItemType type);
    /**
     * Filters across all conversations by both type and status arrays; listItemsForConversation
     * applies the same filters to one conversation id.
     */
    List<DbMessageApiItem> listAllItems(DbConversationItemType[] types, DbMessageStatus[] statuses);
    List<DbMessageApiItem> listItemsForConversation(Long conversationId, DbConversationItemType[] types, DbMessageStatus[] statuses);
    DbConversationItem loadItem(long itemId, DbConversationItemType type);
    /**
     * Statuses are varargs here, while kinds is a List instead of the arrays the two list methods
     * above take.
     */
    List<DbMessageApiItem> listItemsSince(Date date, List<DbConversationItemType> kinds, DbMessageStatus... statuses);
    DbAttachment findAttachmentByGuid(String guid);
    DbMessage findMessageByGuid(String guid);
    DbKeyExchange findKeyExchangeByGuid(String guid);
    void deleteConversationItems(long convId);
    /**
     * inbound selects direction and createdBefore bounds creation time; the key-exchange and
     * attachment queries below take the same arguments.
     */
    Query<DbMessage> queryMessages(long conversationId, boolean inbound, Date createdBefore, DbMessageStatus... statuses);
    Query<DbMessage> queryMessagesByDirection(boolean inbound, Date createdBefore, DbMessageStatus... statuses);
    Query<DbKeyExchange> queryKeyExchanges(long conversationId, boolean inbound, Date createdBefore, DbMessageStatus... statuses);
    Query<DbKeyExchange> queryKeyExchangesByDirection(boolean inbound, Date createdBefore, DbMessageStatus... statuses);
    boolean hasPendingKeyExchange(long conversationId);
    void deleteAttachments(long conversationId);
    Query<DbAttachment> queryAttachments(long conversationId, boolean inbound, Date createdBefore, DbMessageStatus... statuses);
    Query<DbAttachment> queryAttachmentsByDirection(boolean inbound, Date createdBefore, DbMessageStatus... statuses);
    DbAttachment loadAttachment(Long attachmentId);
}
