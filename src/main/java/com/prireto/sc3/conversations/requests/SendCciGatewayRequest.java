/*
 * Gateway request whose body is a CCI request serialized to JSON. It uses
 * SendMessageGatewayRequest's contact-and-id constructor with a fresh random UUID, so
 * conversationItem is null and getBody is overridden to serialize cciRequest with the supplied
 * Gson instead of reading a DbMessage. Message type 3 is inherited; the MIME type is
 * TEXT_ECS_REQUEST.
 */
package com.prireto.sc3.conversations.requests;

import com.google.gson.Gson;
import com.prireto.sc3.groups.cci.requests.CciRequest;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

import java.util.UUID;

public class SendCciGatewayRequest extends SendMessageGatewayRequest {
    public final CciRequest cciRequest;
    public final Gson gson;

    public SendCciGatewayRequest(DbContact dbContact, Gson gson, CciRequest cciRequest) {
        super(dbContact, UUID.randomUUID().toString());
        this.gson = gson;
        this.cciRequest = cciRequest;
    }

    @Override // com.prireto.sc3.conversations.requests.SendMessageGatewayRequest, com.prireto.sc3.conversations.requests.GatewayRequest
    public MessagingAPI.MimeType getMimeType() {
        return MessagingAPI.MimeType.TEXT_ECS_REQUEST;
    }

    @Override // com.prireto.sc3.conversations.requests.SendMessageGatewayRequest, com.prireto.sc3.conversations.requests.GatewayRequest
    public String getBody() {
        String json = this.gson.toJson(this.cciRequest);
        new StringBuilder("Sending: ").append(json);
        return json;
    }
}
