package com.prireto.sc3.conversations.requests;

import com.google.gson.Gson;
import com.prireto.sc3.profile.ProfileCard;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

/**
 * Sends the user's ProfileCard as the answer to a contact request: built and sent as a contact
 * request is, under the response's mime type.
 */
public class SendContactResponseGatewayRequest extends SendContactRequestGatewayRequest {

    public SendContactResponseGatewayRequest(DbContact dbContact, ProfileCard profileCard, Gson gson) {
        super(dbContact, profileCard, gson);
    }

    @Override // com.prireto.sc3.conversations.requests.SendContactRequestGatewayRequest
    public MessagingAPI.MimeType getMimeType() {
        return MessagingAPI.MimeType.TEXT_CONTACT_RESPONSE;
    }
}
