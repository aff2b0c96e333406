/*
 * Holds one key-exchange record of a conversation as a DB_KEY_EXCHANGE row, with the shared
 * message fields of DbMessageApiItem plus a key type code and a fingerprint. DbKeyExchangeDao
 * builds instances through the full constructor when it reads rows and reads the public fields
 * when it binds inserts. App code uses the short constructor, which fills state through the
 * base-class setters. Conversation and sender are loaded lazily through the transient daoSession
 * and cached with the id they were loaded for, so a changed id causes a reload.
 */
package com.prireto.sc3.storage.dao;

import com.soltavia.csg4.typed_query.SqlProperty;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;

public class DbKeyExchange extends DbMessageApiItem implements Serializable {

    /**
     * Ordinals match the column positions in DbKeyExchangeDao.Properties and readEntity, so the
     * numbering skips the columns that have no SqlProperty here.
     */
    public static final SqlProperty ID = new SqlProperty(0, Long.class, "id", true, "_id", "DB_KEY_EXCHANGE");
    public static final SqlProperty TYPE = new SqlProperty(1, int.class, "type", false, "TYPE", "DB_KEY_EXCHANGE");
    public static final SqlProperty INCOMING = new SqlProperty(2, boolean.class, "incoming", false, "INCOMING", "DB_KEY_EXCHANGE");
    public static final SqlProperty TIMESTAMP_SORT = new SqlProperty(4, Date.class, "timestampSort", false, "TIMESTAMP_SORT", "DB_KEY_EXCHANGE");
    public static final SqlProperty CONVERSATION_ID = new SqlProperty(5, long.class, "conversationId", false, "CONVERSATION_ID", "DB_KEY_EXCHANGE");
    public static final SqlProperty MESSAGE_STATUS = new SqlProperty(8, int.class, "messageStatus", false, "MESSAGE_STATUS", "DB_KEY_EXCHANGE");
    public static final SqlProperty TIMESTAMP_SENT = new SqlProperty(10, Date.class, "timestampSent", false, "TIMESTAMP_SENT", "DB_KEY_EXCHANGE");
    public static final SqlProperty READ = new SqlProperty(14, boolean.class, "read", false, "READ", "DB_KEY_EXCHANGE");
    public static final SqlProperty KEY_TYPE = new SqlProperty(19, int.class, "keyType", false, "KEY_TYPE", "DB_KEY_EXCHANGE");
    public static final SqlProperty FINGERPRINT = new SqlProperty(20, String.class, "fingerprint", false, "FINGERPRINT", "DB_KEY_EXCHANGE");

    public Long id;

    public int type;

    public boolean incoming;

    public Date timestampServer;

    /**
     * getDate and setDate use this field; DbKeyExchangeDao.bindValues calls getTime on it without
     * a null check, so it must be set before the entity is stored.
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

    /** Used to resolve relations */
    public transient DaoSession daoSession;

    /**
     * Sender last loaded by getSender; cachedContactId holds the contactId it was loaded for.
     */
    public DbContact cachedContact;

    public Long cachedContactId;

    /**
     * Conversation last loaded by getConversation; cachedConversationId holds the id it was loaded
     * for.
     */
    public DbConversation conversation;

    public Long cachedConversationId;

    /**
     * Code of a DbKeyExchangeType, bound to KEY_TYPE; getExchangeType maps it back.
     */
    public int keyType;

    public String fingerprint;

    public DbKeyExchange() {}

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
        // Stamps the key-exchange item-type code; rows read by the DAO get type from the TYPE
        // column instead.
        this.type = DbConversationItemType.KEY_EXCHANGE.getCode();
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public int getMessageStatus() {
        return messageStatus;
    }

    public DbKeyExchangeType getExchangeType() {
        return DbKeyExchangeType.getKeyExchangeType(keyType);
    }

    public boolean isIncoming() {
        return incoming;
    }

    public int getKeyType() {
        return this.keyType;
    }

    public DbKeyExchange(Long id, int type, boolean incoming, Date timestampServer, Date timestampSort,
                         long conversationId, Long contactId, String requestId, int messageStatus, String guid,
                         Date timestampSent, Date timestampDelivered, Date timestampReceived, Date timestampRead,
                         boolean read, String behalfOfUid, String archiverRecipient, Double archiverTimestamp,
                         String archiverMessageType, int keyType, String fingerprint) {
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
        this.keyType = keyType;
        this.fingerprint = fingerprint;
    }

    @Override
    public void setDate(Date date) {
        this.timestampSort = date;
    }

    @Override
    public void setTimestampSent(Date date) {
        this.timestampSent = date;
    }

    /** To-one relationship, resolved on first access. */
    @Override
    public DbConversation getConversation() {
        // The primitive id is boxed for the equals check. With conversationId 7 and no cache, the
        // row is loaded and 7 is cached; a second call returns the cached object with no query;
        // after conversationId is set to 9 directly, the next call loads again. The load runs
        // outside the lock, and only the two assignments are synchronized so object and id change
        // together.
        long __key = this.conversationId;
        if (cachedConversationId == null || !cachedConversationId.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            // daoSession is transient and set by the DAO's attachEntity, so a deserialized or
            // never-attached entity ends up here.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DbConversation conversationNew = (DbConversation) daoSession.conversationDao.load(__key);
            synchronized (this) {
                conversation = conversationNew;
                cachedConversationId = __key;
            }
        }
        return conversation;
    }

    @Override
    public long getConversationId() {
        return conversationId;
    }

    /** To-one relationship, resolved on first access. */
    @Override
    public DbContact getSender() {
        Long __key = this.contactId;
        // contactId may be null; cachedContactId then stays null too, so this branch and its
        // session lookup run on every call.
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


    @Override
    public void setMessageStatus(int status) {
        this.messageStatus = status;
    }

    @Override
    public void setBehalfOfUid(String behalfOfUid) {
        this.behalfOfUid = behalfOfUid;
    }

    @Override
    public void setConversation(DbConversation conversation) {
        // conversationId is a primitive long, so a null conversation is refused; setting the id
        // and cache key together lets the next getConversation return this object without a query.
        if (conversation == null) {
            throw new DaoException("To-one property 'conversationId' has not-null constraint; cannot set to-one to null");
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
            // A null contact clears contactId and the cache key, unsetting the sender instead of
            // refusing it.
            contactId = cachedContact == null ? null : cachedContact.id;
            cachedContactId = contactId;
        }
    }

    /**
     * The base constructor sets the guid and gives an outgoing item PENDING status and a new
     * request id; this constructor then sets status NONE for either direction, keeping the request
     * id. The item starts marked read, and exchangeType must be non-null because its code is read
     * here.
     */
    public DbKeyExchange(String guid, boolean incoming, DbConversation conversation,
                         DbContact sender, String fingerprint, DbKeyExchangeType exchangeType) {
        super(guid, incoming, conversation, sender);
        this.setStatus(DbMessageStatus.NONE);
        this.fingerprint = fingerprint;
        this.keyType = exchangeType.getCode();
        this.read = true;
    }
}
