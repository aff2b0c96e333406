package com.prireto.sc3.eventbus.events.conversations;

import com.prireto.sc3.storage.dao.DbConversation;

/** Posted after a conversation row is written. */
public class ConversationUpdatedEvent {
    public final DbConversation conversation;

    public ConversationUpdatedEvent(final DbConversation conversation) {
        this.conversation = conversation;
    }
}
