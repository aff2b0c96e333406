/*
 * Reacts to outgoing-item status events on the default EventBus, but only for key-exchange items
 * whose contact passes isContactValid. When a KEY_UP ends EXPIRED or SENDFAILED, that status is
 * copied to the conversation's recent PENDING_KX items. When any other exchange type reaches
 * DELIVERED, the contact's failed messages are resent. It reaches ConversationsAgent through
 * CsgProvider each time rather than holding a reference.
 */
package com.prireto.sc3.conversations;

import com.soltavia.csg4.services.CsgProvider;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.prireto.sc3.eventbus.events.conversations.OnOutgoingItemStatusUpdatedEvent;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbConversation;
import com.prireto.sc3.storage.dao.DbConversationItem;
import com.prireto.sc3.storage.dao.DbConversationItemType;
import com.prireto.sc3.storage.dao.DbKeyExchange;
import com.prireto.sc3.storage.dao.DbKeyExchangeType;
import com.prireto.sc3.storage.dao.DbMessageStatus;
import com.prireto.sc3.storage.repository.ConversationRepository;
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl;

import de.greenrobot.event.EventBus;

public class Gateway {

    public Gateway() {
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Only EXPIRED and SENDFAILED act. The two checks exclude each other, and every other status
     * is ignored.
     */
    public void handleItemStatusUpdate(OnOutgoingItemStatusUpdatedEvent itemStatusUpdatedEvent) {
        DbMessageStatus messageStatus = itemStatusUpdatedEvent.status;
        if (messageStatus == DbMessageStatus.EXPIRED) {
            CsgProvider.INSTANCE.getConversationsAgent()
                    .updatePendingItemsStatus(itemStatusUpdatedEvent.item.getConversation(), DbMessageStatus.EXPIRED);
        }
        if (messageStatus == DbMessageStatus.SENDFAILED) {
            CsgProvider.INSTANCE.getConversationsAgent()
                    .updatePendingItemsStatus(itemStatusUpdatedEvent.item.getConversation(), DbMessageStatus.SENDFAILED);
        }
    }

    @SuppressWarnings({"UnusedDeclaration", "unused"})
    public void onEvent(OnOutgoingItemStatusUpdatedEvent itemStatusUpdatedEvent) {
        DbConversationItem conversationItem = itemStatusUpdatedEvent.item;
        DbContact contact = conversationItem.getContact();

        // A null or invalid contact drops the event before any cast or dispatch.
        if (!isContactValid(contact)) return;

        if (conversationItem.getType() == DbConversationItemType.KEY_EXCHANGE) {
            DbKeyExchange keyExchange = (DbKeyExchange) conversationItem;

            dispatchKeyExchangeStatus(keyExchange, contact, itemStatusUpdatedEvent);
        }
    }

    public void dispatchKeyExchangeStatus(DbKeyExchange keyExchange, DbContact contact,
                                          OnOutgoingItemStatusUpdatedEvent itemStatusUpdatedEvent) {
        // The else branch covers KEY_DOWN and any other exchange type, not only KEY_DOWN.
        if (keyExchange.getExchangeType() == DbKeyExchangeType.KEY_UP) {
            handleItemStatusUpdate(itemStatusUpdatedEvent);
        } else {
            onKeyExchangeDelivered(keyExchange, contact);
        }
    }

    public void onKeyExchangeDelivered(DbKeyExchange keyExchange, DbContact contact) {
        DbMessageStatus itemStatus = keyExchange.getStatus();
        // Only DELIVERED triggers a resend, and that resend still does nothing unless the
        // MESSAGE_RESEND setting is on.
        if (itemStatus == DbMessageStatus.DELIVERED) {
            ConversationRepository repository = CsgProvider.INSTANCE.getStorageAgent().getConversationRepository();
            DbConversation conversation = ((ConversationRepositoryImpl) repository)
                    .getOrCreateConversation(contact.id);
            CsgProvider.INSTANCE.getConversationsAgent()
                    .resendFailedMessages(conversation.id);
        }
    }

    /**
     * Besides the two SafeParcelWriter checks on contactStatus, the value 8 bit must be clear. For
     * example, a status of 12 has that bit set and fails, while 4 passes this bit test.
     */
    public boolean isContactValid(DbContact contact) {
        return contact != null && !SafeParcelWriter.i(contact.contactStatus) && !SafeParcelWriter.d(contact.contactStatus)
                && (contact.contactStatus & 8) == 0;
    }
}
