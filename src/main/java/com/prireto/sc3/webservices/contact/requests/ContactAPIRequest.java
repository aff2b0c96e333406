/*
 * Base for contact lookup requests: it is both the Volley success and error listener for its own
 * request and keeps the caller's listener with the contact-specific callbacks.
 */
package com.prireto.sc3.webservices.contact.requests;

import com.android.volley.Response;
import com.prireto.sc3.webservices.ApiListener;
import com.prireto.sc3.webservices.BaseApiRequest;
import com.prireto.sc3.webservices.contact.ContactQueryResponseDto;

import java.util.Map;

public abstract class ContactAPIRequest extends BaseApiRequest implements
        Response.Listener<String>,
        Response.ErrorListener {

    /**
     * Same object passed to super, kept with the narrower type so subclasses can call
     * onContactsFound and onNoContactsFound without casting.
     */
    public ContactAPIListener listener2;

    public ContactAPIRequest(ContactAPIListener apiListener) {
        super(apiListener);
        this.listener2 = apiListener;
    }

    public interface ContactAPIListener extends ApiListener {
        void onContactsFound(Map<String, ContactQueryResponseDto> contactQueryResponses);
        void onNoContactsFound();
    }
}
