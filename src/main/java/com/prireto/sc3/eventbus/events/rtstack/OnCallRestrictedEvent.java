package com.prireto.sc3.eventbus.events.rtstack;

/** Posted when the call stack refuses a call because a party is restricted; reason says why. */
public class OnCallRestrictedEvent {
    public final String reason;

    public OnCallRestrictedEvent(String reason) {
        this.reason = reason;
    }
}
