/*
 * Holds one message of a conversation as a DB_MESSAGE row: the shared message fields of
 * DbMessageApiItem plus its text in content. The full constructor takes every column in ordinal
 * order, for code that rebuilds an entity from a row. The short constructor is for app code and
 * sets state through the base-class setters. Sender and conversation are resolved lazily through
 * the transient daoSession and cached together with the id they were loaded for, under a lock on
 * this object.
 */
package com.prireto.sc3.storage.dao;

import com.soltavia.csg4.typed_query.SqlProperty;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;

public class DbMessage extends DbMessageApiItem implements Serializable {

    /**
     * Ordinals 0 to 18 follow the same column order as DB_KEY_EXCHANGE; 19 is CONTENT where the
     * key-exchange table has KEY_TYPE.
     */
    public static final SqlProperty ID = new SqlProperty(0, Long.class, "id", true, "_id", "DB_MESSAGE");
    public static final SqlProperty TYPE = new SqlProperty(1, int.class, "type", false, "TYPE", "DB_MESSAGE");
    public static final SqlProperty INCOMING = new SqlProperty(2, boolean.class, "incoming", false, "INCOMING", "DB_MESSAGE");
    public static final SqlProperty TIMESTAMP_SORT = new SqlProperty(4, Date.class, "timestampSort", false, "TIMESTAMP_SORT", "DB_MESSAGE");
    public static final SqlProperty CONVERSATION_ID = new SqlProperty(5, long.class, "conversationId", false, "CONVERSATION_ID", "DB_MESSAGE");
    public static final SqlProperty MESSAGE_STATUS = new SqlProperty(8, int.class, "messageStatus", false, "MESSAGE_STATUS", "DB_MESSAGE");
    public static final SqlProperty TIMESTAMP_SENT = new SqlProperty(10, Date.class, "timestampSent", false, "TIMESTAMP_SENT", "DB_MESSAGE");
    public static final SqlProperty READ = new SqlProperty(14, boolean.class, "read", false, "READ", "DB_MESSAGE");
    public static final SqlProperty BEHALF_OF_UID = new SqlProperty(15, String.class, "behalfOfUid", false, "BEHALF_OF_UID", "DB_MESSAGE");
    public static final SqlProperty CONTENT = new SqlProperty(19, String.class, "content", false, "CONTENT", "DB_MESSAGE");

    public Long id;

    public int type;

    public boolean incoming;

    public Date timestampServer;

    /**
     * getDate and setDate read and write this field, not timestampServer or timestampSent.
     */
    public Date timestampSort;

    public long conversationId;

    public Long contactId;

    public String requestId;

    public int messageStatus;

    public String guid;

    public Date timestampSent;

    public Date timestampDelivered;

    public Date timestampReceived;

    public Date timestampRead;

    public boolean read;

    public String behalfOfUid;

    public String archiverRecipient;

    public Double archiverTimestamp;

    public String archiverMessageType;

    /**
     * Message text; the short constructor sets it and it is the last argument of the full
     * constructor.
     */
    public String content;

    /**
     * used for dynamic access for one-to-many
     */
    public transient DaoSession daoSession;

    /**
     * Sender from the last lookup, valid only while cachedContactId equals contactId.
     */
    public DbContact cachedContact;
    public Long cachedContactId;

    /**
     * Conversation from the last lookup, valid only while cachedConversationId equals
     * conversationId.
     */
    public DbConversation conversation;
    public Long cachedConversationId;

    public DbMessage() {
    }

    @Override
    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Date getDate() {
        return timestampSort;
    }


    @Override
    public int getTypeCode() {
        return type;
    }

    @Override
    public void initialize() {
        // Stamps the MESSAGE item-type code; the full constructor takes type from its argument
        // instead.
        this.type = DbConversationItemType.MESSAGE.getCode();
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public int getMessageStatus() {
        return messageStatus;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public String getRequestId() {
        return requestId;
    }

    public DbMessage(Long id, int type, boolean incoming, Date timestampServer,
                     Date timestampSort, long conversationId, Long contactId, String requestId,
                     int messageStatus, String guid, Date timestampSent, Date timestampDelivered,
                     Date timestampReceived, Date timestampRead, boolean read, String behalfOfUid,
                     String archiverRecipient, Double archiverTimestamp,
                     String archiverMessageType, String content) {
        this.id = id;
        this.type = type;
        this.incoming = incoming;
        this.timestampServer = timestampServer;
        this.timestampSort = timestampSort;
        this.conversationId = conversationId;
        this.contactId = contactId;
        this.requestId = requestId;
        this.messageStatus = messageStatus;
        this.guid = guid;
        this.timestampSent = timestampSent;
        this.timestampDelivered = timestampDelivered;
        this.timestampReceived = timestampReceived;
        this.timestampRead = timestampRead;
        this.read = read;
        this.behalfOfUid = behalfOfUid;
        this.archiverRecipient = archiverRecipient;
        this.archiverTimestamp = archiverTimestamp;
        this.archiverMessageType = archiverMessageType;
        this.content = content;
    }

    @Override
    public void setDate(Date date) {
        this.timestampSort = date;
    }

    @Override
    public void setTimestampSent(Date date) {
        this.timestampSent = date;
    }

    public void setTimestampReceived(Date date) {
        this.timestampReceived = date;
    }

    @Override
    public long getConversationId() {
        return conversationId;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    @Override
    public DbContact getSender() {
        Long __key = this.contactId;
        // A reload happens when no lookup has run yet or contactId changed since the last one;
        // with a null contactId the cache key stays null, so the session is asked on every call.
        if (cachedContactId == null || !cachedContactId.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DbContact cachedContactNew = (DbContact) daoSession.contactDao.load(__key);
            synchronized (this) {
                cachedContact = cachedContactNew;
                cachedContactId = __key;
            }
        }
        return cachedContact;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    @Override
    public DbConversation getConversation() {
        long __key = this.conversationId;
        // Compares the cached key with the boxed primitive id; for example, a cache of 3 and
        // conversationId 3 return the stored object, while conversationId 4 loads a fresh one.
        if (cachedConversationId == null || !cachedConversationId.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock so the query does not hold this object's monitor;
            // only the paired assignments below are synchronized.
            DbConversation conversationNew = (DbConversation) daoSession.conversationDao.load(__key);
            synchronized (this) {
                conversation = conversationNew;
                cachedConversationId = __key;
            }
        }
        return conversation;
    }

    @Override
    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    @Override
    public void setBehalfOfUid(String behalfOfUid) {
        this.behalfOfUid = behalfOfUid;
    }

    @Override
    public void setConversation(DbConversation conversation) {
        // conversationId is a primitive long and cannot hold null, so a null conversation is
        // refused rather than stored.
        if (conversation == null) {
            throw new DaoException(
                    "To-one property 'conversationId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.conversation = conversation;
            conversationId = conversation.id;
            cachedConversationId = conversationId;
        }
    }

    @Override
    public void setContact(DbContact cachedContact) {
        synchronized (this) {
            this.cachedContact = cachedContact;
            // A null contact clears contactId and the cache key together, leaving the sender
            // unset.
            contactId = cachedContact == null ? null : cachedContact.id;
            cachedContactId = contactId;
        }
    }

    /**
     * content is set after the base constructor has chosen the guid and status, and the status is
     * then forced to NONE, so an outgoing message keeps the request id from the base but not its
     * PENDING status.
     */
    public DbMessage(String guid, boolean incoming, DbConversation conversation, DbContact sender, String content) {
        super(guid, incoming, conversation, sender);
        this.content = content;
        setStatus(DbMessageStatus.NONE);
    }
}
