/*
 * Plain-text gateway request (message type 3, TEXT_PLAIN) and parent of the CCI and
 * contact-request variants. The DbMessage constructor copies the archiver type and recipient and
 * converts the server time to seconds; the contact-and-id constructor keeps the defaults and a
 * null conversation item.
 */
package com.prireto.sc3.conversations.requests;

import com.prireto.sc3.enums.ArchiverMessageType;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbMessage;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

public class SendMessageGatewayRequest extends GatewayRequest {
    public SendMessageGatewayRequest(DbMessage dbMessage) {
        super(dbMessage.getContact(), dbMessage.guid, dbMessage);
        this.archiverType = ArchiverMessageType.fromString(dbMessage.archiverMessageType);
        this.remoteId = dbMessage.archiverRecipient;
        // Seconds with a fraction: a server time of 1500 ms gives 1.5.
        this.timestamp = dbMessage.timestampServer.getTime() / 1000.0d;
    }

    public SendMessageGatewayRequest(DbContact dbContact, String str) {
        super(dbContact, str, null);
    }

    @Override // com.prireto.sc3.conversations.requests.GatewayRequest
    public int getMessageType() {
        return 3;
    }

    @Override // com.prireto.sc3.conversations.requests.GatewayRequest
    public MessagingAPI.MimeType getMimeType() {
        return MessagingAPI.MimeType.TEXT_PLAIN;
    }

    @Override // com.prireto.sc3.conversations.requests.GatewayRequest
    public String getBody() {
        // Requires conversationItem to be a DbMessage, which the DbMessage constructor ensures.
        return ((DbMessage) conversationItem).content;
    }
}
