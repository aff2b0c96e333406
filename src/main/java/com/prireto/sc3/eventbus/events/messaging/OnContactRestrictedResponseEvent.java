package com.prireto.sc3.eventbus.events.messaging;

/** Posted when the server refuses a message because its recipient is restricted. */
public class OnContactRestrictedResponseEvent {
    public final String uid;

    public OnContactRestrictedResponseEvent(String uid) {
        this.uid = uid;
    }
}
