/*
 * Base for requests to the messaging gateway: each holds a contact, a conversation item and an
 * identifier in content, and subclasses supply the body, MIME type and integer message type.
 * timestamp starts at -1.0 and archiverType at NONE; SendMessageGatewayRequest's DbMessage
 * constructor replaces both.
 */
package com.prireto.sc3.conversations.requests;

import com.prireto.sc3.enums.ArchiverMessageType;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbConversationItem;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

public abstract class GatewayRequest {
    public ArchiverMessageType archiverType;
    public DbConversationItem conversationItem;
    public DbContact contact;
    public String content;
    public String remoteId;
    public double timestamp;

    public abstract String getBody();

    public abstract MessagingAPI.MimeType getMimeType();

    public abstract int getMessageType();

    public GatewayRequest(DbContact dbContact, String str, DbConversationItem dbConversationItem) {
        this.conversationItem = dbConversationItem;
        this.contact = dbContact;
        this.content = str;
        this.timestamp = -1.0d;
        this.archiverType = ArchiverMessageType.NONE;
    }
}
