/*
 * Gateway request for an attachment: contact, conversation item and content (its guid) all come
 * from the DbAttachment. It reports message type 4 and the ATTACHMENT MIME type, and getBody
 * returns null, so no text body is supplied.
 */
package com.prireto.sc3.conversations.requests;

import com.prireto.sc3.storage.dao.DbAttachment;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

public class SendAttachmentGatewayRequest extends GatewayRequest {
    public SendAttachmentGatewayRequest(DbAttachment dbAttachment) {
        super(dbAttachment.getContact(), dbAttachment.guid, dbAttachment);
    }

    @Override // com.prireto.sc3.conversations.requests.GatewayRequest
    public MessagingAPI.MimeType getMimeType() {
        return MessagingAPI.MimeType.ATTACHMENT;
    }

    @Override // com.prireto.sc3.conversations.requests.GatewayRequest
    public int getMessageType() {
        return 4;
    }

    @Override // com.prireto.sc3.conversations.requests.GatewayRequest
    public String getBody() {
        return null;
    }
}
