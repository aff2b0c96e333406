package com.prireto.sc3.eventbus.events.messaging;

import com.prireto.sc3.webservices.messaging.MessagingAPI;

/** Posted when the server gives a status for a sent item. */
public class MessageStatusReceivedEvent {
    public final String guid;
    public final MessagingAPI.Status status;

    public MessageStatusReceivedEvent(String guid, MessagingAPI.Status status) {
        this.guid = guid;
        this.status = status;
    }
}
