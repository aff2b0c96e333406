/*
 * Adds message state to a conversation item: the DbMessageStatus value is stored as an int through
 * the subclass's setMessageStatus and getMessageStatus. The constructor assigns the guid and picks
 * the initial status by direction.
 */
package com.prireto.sc3.storage.dao;

import java.util.Date;
import java.util.UUID;

/**
 * Conversation item that carries message state: status, guid and request id.
 */
public abstract class DbMessageApiItem extends DbConversationItem {

    public DbMessageApiItem() {
        super();
    }

    /**
     * Stores only the enum's code, so the status read back is whatever DbMessageStatus.getStatus
     * returns for that code.
     */
    public void setStatus(DbMessageStatus status) {
        setMessageStatus(status.getCode());
    }

    public DbMessageStatus getStatus() {
        return DbMessageStatus.getStatus(getMessageStatus());
    }

    /**
     * These setters run before the subclass constructor body, so the subclass fields they write
     * must have no initializers that would overwrite them.
     */
    public DbMessageApiItem(String guid, boolean incoming, DbConversation conversation, DbContact sender) {
        super(incoming, conversation, sender);
        setGuid(guid);
        if (incoming) {
            setStatus(DbMessageStatus.NONE);
        } else {
            // Outgoing items start pending and get a fresh request id
            setStatus(DbMessageStatus.PENDING);
            setRequestId(UUID.randomUUID().toString());
        }
    }

    public abstract void setMessageStatus(int status);
    public abstract void setBehalfOfUid(String behalfOfUid);
    public abstract void setGuid(String guid);
    public abstract void setTimestampSent(Date date);
    public abstract void setRequestId(String requestId);

    public abstract String getGuid();
    public abstract int getMessageStatus();
}
