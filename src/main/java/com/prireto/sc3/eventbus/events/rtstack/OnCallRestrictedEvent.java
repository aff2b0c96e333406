package com.prireto.sc3.eventbus.events.rtstack;

/** Posted when the switch refuses a call because the contact is restricted. */
public class OnCallRestrictedEvent {
    public final String reason;

    public OnCallRestrictedEvent(String reason) {
        this.reason = reason;
    }
}
