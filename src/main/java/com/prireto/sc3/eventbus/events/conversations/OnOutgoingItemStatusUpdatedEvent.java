package com.prireto.sc3.eventbus.events.conversations;

import com.prireto.sc3.storage.dao.DbConversationItem;
import com.prireto.sc3.storage.dao.DbMessageStatus;

/** Posted when an outgoing item's send ends in a status other than sent, and when an item's status changes to one the server gives. */
public class OnOutgoingItemStatusUpdatedEvent {
    public final DbMessageStatus status;
    public final DbConversationItem item;

    public OnOutgoingItemStatusUpdatedEvent(DbMessageStatus status, DbConversationItem item) {
        this.status = status;
        this.item = item;
    }
}
