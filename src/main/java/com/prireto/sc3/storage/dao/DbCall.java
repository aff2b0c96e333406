/*
 * Holds one call record from the DB_CALL table as a conversation item, with the row's columns as
 * public fields and lazily loaded links to its DbConversation and DbContact. The relation getters
 * load through the DaoSession that a DAO places in daoSession. Each loaded object is cached
 * together with the id it was loaded for, so a later id change triggers a reload. setConversation
 * and setContact update the object, the id and the cache key together under the instance lock. The
 * SqlProperty constants describe a subset of the columns, with their ordinals.
 */
package com.prireto.sc3.storage.dao;

import com.soltavia.csg4.services.call.CsgDisconnectCause;
import com.soltavia.csg4.typed_query.SqlProperty;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;

/**
 * Entity mapped to table "DB_CALL".
 */
public class DbCall extends DbConversationItem implements Serializable {

    /**
     * Ordinals match DbCallDao.Properties; for example, DISCONNECT_CAUSE is 7 and READ is 12 in
     * both.
     */
    public static final SqlProperty ID = new SqlProperty(0, Long.class, "id", true, "_id", "DB_CALL");
    public static final SqlProperty TYPE = new SqlProperty(1, int.class, "type", false, "TYPE", "DB_CALL");
    public static final SqlProperty INCOMING = new SqlProperty(2, boolean.class, "incoming", false, "INCOMING", "DB_CALL");
    public static final SqlProperty TIMESTAMP_SERVER = new SqlProperty(3, Date.class, "timestampServer", false, "TIMESTAMP_SERVER", "DB_CALL");
    public static final SqlProperty TIMESTAMP_SORT = new SqlProperty(4, Date.class, "timestampSort", false, "TIMESTAMP_SORT", "DB_CALL");
    public static final SqlProperty CONVERSATION_ID = new SqlProperty(5, long.class, "conversationId", false, "CONVERSATION_ID", "DB_CALL");
    public static final SqlProperty DISCONNECT_CAUSE = new SqlProperty(7, int.class, "disconnectCause", false, "DISCONNECT_CAUSE", "DB_CALL");
    public static final SqlProperty TIMESTAMP_STARTED = new SqlProperty(10, Date.class, "timestampStarted", false, "TIMESTAMP_STARTED", "DB_CALL");
    public static final SqlProperty TIMESTAMP_ENDED = new SqlProperty(11, Date.class, "timestampEnded", false, "TIMESTAMP_ENDED", "DB_CALL");
    public static final SqlProperty READ = new SqlProperty(12, boolean.class, "read", false, "READ", "DB_CALL");

    public Long id;
    public int type;
    public boolean incoming;
    public Date timestampServer;
    public Date timestampSort;
    public long conversationId;
    public Long contactId;
    public int disconnectCause;
    public String ip;
    public Integer port;
    public Date timestampStarted;
    public Date timestampEnded;
    public boolean read;

    @Override
    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    /**
     * Reloads the contact only when nothing was cached or contactId has changed since the last
     * load, and throws DaoException when no session is attached. The lookup runs outside the lock,
     * which only guards writing the cached object and key as a pair.
     */
    @Override
    public DbContact getSender() {
        Long contactId = this.contactId;
        Long contactKey = this.contactKey;
        if (contactKey == null || !contactKey.equals(contactId)) {
            DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DbContact contact = (DbContact) daoSession.contactDao.load(contactId);
            synchronized (this) {
                this.contact = contact;
                this.contactKey = contactId;
            }
        }
        return contact;
    }

    /**
     * Same caching rule as getSender, keyed on conversationId; because the id is a primitive long,
     * it is compared in boxed form against conversationKey.
     */
    @Override
    public DbConversation getConversation() {
        long conversationId = this.conversationId;
        Long conversationKey = this.conversationKey;
        if (conversationKey == null || !conversationKey.equals(conversationId)) {
            DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DbConversation conversation = (DbConversation) daoSession.conversationDao.load(conversationId);
            synchronized (this) {
                this.conversation = conversation;
                this.conversationKey = conversationId;
            }
        }
        return conversation;
    }
    @Override
    public Long getId() {
        return id;
    }

    /**
     * The sort timestamp doubles as the item's date, and setDate writes the same field.
     */
    @Override
    public Date getDate() {
        return timestampSort;
    }

    @Override
    public int getTypeCode() {
        return type;
    }

    /**
     * Stamps the call's type code, which DbCallDao binds into the TYPE column without a null
     * check.
     */
    @Override
    public void initialize() {
        type = DbConversationItemType.CALL.getCode();
    }

    /** Used to resolve relations */
    public transient DaoSession daoSession;

    /**
     * Cached relation object, valid only while conversationKey equals conversationId.
     */
    public DbConversation conversation;

    /** Conversation id for which {@link #conversation} was last resolved. */
    public Long conversationKey;

    public DbContact contact;

    /** Contact id for which {@link #contact} was last resolved. */
    public Long contactKey;

    /**
     * Rejects null because conversationId is a primitive long backing a not-null column. Setting
     * the id, object and key together keeps getConversation from reloading. The conversation's id
     * is unboxed into a long, so a conversation whose id is still null throws
     * NullPointerException.
     */
    @Override
    public void setConversation(DbConversation conversation) {
        if (conversation == null) {
            throw new DaoException("To-one property 'conversationId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.conversation = conversation;
            conversationId = conversation.id;
            conversationKey = conversationId;
        }
    }

    /**
     * Unlike setConversation, this accepts null: it clears contactId and leaves contactKey null as
     * well.
     */
    @Override
    public void setContact(DbContact contact) {
        synchronized (this) {
            this.contact = contact;
            contactId = contact == null ? null : contact.id;
            contactKey = contactId;
        }
    }

    public DbCall() {
    }

    /**
     * Row constructor used by DbCallDao.readEntity, with arguments in column order; no relations
     * are resolved here.
     */
    public DbCall(Long id, int type, boolean incoming, Date timestampServer, Date timestampSort, long conversationId, Long contactId, int disconnectCause, String ip, Integer port, Date timestampStarted, Date timestampEnded, boolean read) {
        this.id = id;
        this.type = type;
        this.incoming = incoming;
        this.timestampServer = timestampServer;
        this.timestampSort = timestampSort;
        this.conversationId = conversationId;
        this.contactId = contactId;
        this.disconnectCause = disconnectCause;
        this.ip = ip;
        this.port = port;
        this.timestampStarted = timestampStarted;
        this.timestampEnded = timestampEnded;
        this.read = read;
    }

    @Override
    public void setDate(Date date) {
        timestampSort = date;
    }

    @Override
    public long getConversationId() {
        return conversationId;
    }

    /**
     * Builds a new call, setting timestampServer to the current time. cause must be non-null,
     * because setDisconnectCause calls getCode() on it.
     */
    public DbCall(boolean incoming, DbConversation conversation, DbContact contact, CsgDisconnectCause disconnectCause, Date start, Date end) {
        super(incoming, conversation, contact);
        setDisconnectCause(disconnectCause);
        timestampServer = new Date();
        this.timestampStarted = start;
        this.timestampEnded = end;
    }

    /**
     * Only the cause's numeric code is kept, and DbCallDao stores it in DISCONNECT_CAUSE.
     */
    public void setDisconnectCause(CsgDisconnectCause cause) {
        this.disconnectCause = cause.getCode();
    }
}
