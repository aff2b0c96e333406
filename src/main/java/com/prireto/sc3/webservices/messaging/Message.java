package com.prireto.sc3.webservices.messaging;

/**
 * One message of a contact-accept batch: its body, the recipient's uid and the id that keys the
 * server's reply to it.
 */
public class Message {
    public final String body;
    public final String recipient;
    public final String outgoingUid;

    /**
     * The last argument (the sender on whose behalf it goes) is not sent.
     */
    public Message(String body, String recipient, String outgoingUid, String behalfOf) {
        this.body = body;
        this.recipient = recipient;
        this.outgoingUid = outgoingUid;
    }
}
