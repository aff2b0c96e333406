/*
 * Holds one conversation row and loads its related data through the attached DaoSession: the
 * contact by contactId, and the attachments and messages by this conversation's id. Each list is
 * fetched on first access and then kept. The contact is fetched again whenever contactId differs
 * from the id it was last loaded for. Every relation needs daoSession to be set and throws
 * DaoException when it is null.
 */
package com.prireto.sc3.storage.dao;

import com.soltavia.csg4.typed_query.SqlProperty;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table "DB_CONVERSATION".
 */
public class DbConversation implements Serializable {
    /**
     * Ordinals follow the constructor's parameter order, from id at 0 to previewTimestamp at 5.
     */
    public static final SqlProperty Id = new SqlProperty(0, Long.class, "id", true, "_id", "DB_CONVERSATION");
    public static final SqlProperty ContactId = new SqlProperty(1, long.class, "contactId", false, "CONTACT_ID", "DB_CONVERSATION");
    public static final SqlProperty Hidden = new SqlProperty(2, boolean.class, "hidden", false, "HIDDEN", "DB_CONVERSATION");
    public static final SqlProperty UnreadMessages = new SqlProperty(3, int.class, "unreadMessages", false, "UNREAD_MESSAGES", "DB_CONVERSATION");
    public static final SqlProperty PreviewText = new SqlProperty(4, String.class, "previewText", false, "PREVIEW_TEXT", "DB_CONVERSATION");
    public static final SqlProperty PreviewTimestamp = new SqlProperty(5, Date.class, "previewTimestamp", false, "PREVIEW_TIMESTAMP", "DB_CONVERSATION");

    public Long id;
    public long contactId;
    public boolean hidden;
    public int unreadMessages;
    public String previewText;
    public Date previewTimestamp;

    /** Used to resolve relations */
    public transient DaoSession daoSession;

    public DbContact contact;
    /**
     * The contactId that contact was last loaded for; it is null until the first getContact call.
     */
    public Long contactIdCache;
    public List<DbAttachment> attachments;
    public List<DbMessage> messages;

    public DbConversation() {
    }

    public long getContactId() {
        return contactId;
    }

    /**
     * To-many relationship, resolved on first access.
     */
    public List<DbAttachment> getAttachments() {
        // The query runs outside the lock. If two threads race, the first list stored wins and the
        // other is discarded; after that, the list is not reloaded here.
        if (attachments == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<DbAttachment> attachmentsNew = daoSession.attachmentDao
                    .findByConversationId(id);
            synchronized (this) {
                if (attachments == null) {
                    attachments = attachmentsNew;
                }
            }
        }
        return attachments;
    }

    /** To-one relationship, resolved on first access and whenever the contact id changes. */
    public DbContact getContact() {
        // Example: with contactId 5 and the cache null, contact 5 is loaded and the cache becomes
        // 5. Later calls return it until contactId becomes 7, which loads contact 7.
        long __key = this.contactId;
        if (contactIdCache == null || !contactIdCache.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DbContactDao targetDao = daoSession.contactDao;
            DbContact contactNew = targetDao.load(__key);
            synchronized (this) {
                // Contact and cache key are set together under the lock, so a reader never sees
                // one without the other.
                contact = contactNew;
            	contactIdCache = __key;
            }
        }
        return contact;
    }
    /**
     * To-many relationship, resolved on first access.
     */
    public List<DbMessage> getMessages() {
        // Same pattern as getAttachments: the query runs outside the lock, and only the first
        // result stored is kept.
        if (messages == null) {
        	final DaoSession daoSession = this.daoSession;
        	if (daoSession == null) {
        		throw new DaoException("Entity is detached from DAO context");
            }
            List<DbMessage> messagesNew = daoSession.messageDao
            		.loadByConversationId(id);
        	synchronized (this) {
                if (messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    public Date getPreviewTimestamp() {
        return previewTimestamp;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    /**
     * daoSession is not set here, so the relation getters throw until the entity is attached.
     */
    public DbConversation(Long id, long contactId, boolean hidden, int unreadMessages, String previewText, Date previewTimestamp) {
        this.id = id;
        this.contactId = contactId;
        this.hidden = hidden;
        this.unreadMessages = unreadMessages;
        this.previewText = previewText;
        this.previewTimestamp = previewTimestamp;
    }

}
