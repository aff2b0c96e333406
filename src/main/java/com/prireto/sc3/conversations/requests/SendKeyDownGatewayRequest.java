/*
 * Gateway request with the KEY_DOWN MIME type and message type 2, built from a DbKeyExchange
 * (contact, guid, item) plus a raw payload. The body is that payload decoded as a String with the
 * platform default charset.
 */
package com.prireto.sc3.conversations.requests;

import com.prireto.sc3.storage.dao.DbKeyExchange;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

public class SendKeyDownGatewayRequest extends GatewayRequest {
    public final byte[] payload;

    public SendKeyDownGatewayRequest(DbKeyExchange dbKeyExchange, byte[] bArr) {
        super(dbKeyExchange.getContact(), dbKeyExchange.guid, dbKeyExchange);
        this.payload = bArr;
    }

    @Override // com.prireto.sc3.conversations.requests.GatewayRequest
    public MessagingAPI.MimeType getMimeType() {
        return MessagingAPI.MimeType.KEY_DOWN;
    }

    @Override // com.prireto.sc3.conversations.requests.GatewayRequest
    public int getMessageType() {
        return 2;
    }

    @Override // com.prireto.sc3.conversations.requests.GatewayRequest
    public String getBody() {
        return new String(this.payload);
    }
}
