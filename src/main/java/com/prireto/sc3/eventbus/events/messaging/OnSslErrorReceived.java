package com.prireto.sc3.eventbus.events.messaging;

/** Posted when a message send fails on the server's certificate. */
public class OnSslErrorReceived {
    public final String cause;

    public OnSslErrorReceived(String cause) {
        this.cause = cause;
    }
}
