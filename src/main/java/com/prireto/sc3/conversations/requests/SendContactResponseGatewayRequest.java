package com.prireto.sc3.conversations.requests;

import com.google.gson.Gson;
import com.prireto.sc3.profile.ProfileCard;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

import java.util.UUID;

/**
 * Sends the user's ProfileCard as the answer to a contact request, under a fresh random guid, with no stored conversation
 * item.
 */
public class SendContactResponseGatewayRequest extends SendMessageGatewayRequest {
    public final Gson gson;
    public final ProfileCard profileCard;

    public SendContactResponseGatewayRequest(DbContact dbContact, ProfileCard profileCard, Gson gson) {
        super(dbContact, UUID.randomUUID().toString());
        this.profileCard = profileCard;
        this.gson = gson;
    }

    @Override // com.prireto.sc3.conversations.requests.SendMessageGatewayRequest, com.prireto.sc3.conversations.requests.GatewayRequest
    public MessagingAPI.MimeType getMimeType() {
        return MessagingAPI.MimeType.TEXT_CONTACT_RESPONSE;
    }

    @Override // com.prireto.sc3.conversations.requests.SendMessageGatewayRequest, com.prireto.sc3.conversations.requests.GatewayRequest
    public String getBody() {
        // Overridden because the inherited getBody() would read a DbMessage from a null
        // conversation item.
        return this.gson.toJson(this.profileCard);
    }
}
