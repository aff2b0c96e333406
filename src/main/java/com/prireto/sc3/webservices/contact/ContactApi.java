/*
 * Looks up contact records for one or more user uids by queuing a POST lookup request on a Volley
 * queue shared by all instances, then relays the answer to an optional listener. Each lookup
 * builds a ContactAPIUidLookupRequest with this object as its callback, so responses come back
 * through the overridden methods below. Those methods forward to listener only when it is
 * non-null, so results arriving while it is unset are dropped. Timeouts end here and never reach
 * the listener.
 */
package com.prireto.sc3.webservices.contact;

import com.android.volley.RequestQueue;
import com.soltavia.csg4.api.CsgAliasLookupRequestDTO;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.prireto.sc3.webservices.BaseApiRequest;
import com.prireto.sc3.webservices.contact.requests.ContactAPIRequest;
import com.prireto.sc3.webservices.contact.requests.ContactAPIUidLookupRequest;

import java.util.Map;

public final class ContactApi implements ContactAPIRequest.ContactAPIListener {
    /**
     * Static, so the queue taken from CsgProvider by the first constructor is reused by every
     * later instance.
     */
    public static RequestQueue requestQueue;
    public String userUid;
    public ContactAPIRequest.ContactAPIListener listener;

    public ContactApi() {
        super();
        if (requestQueue == null) {
            requestQueue = CsgProvider.INSTANCE.getHttpClientHolder().getRequestQueue();
        }
    }

    public void lookupUid(final String uid) {
        // Wraps the single uid in an array so the request body has the same shape as a call to
        // lookupUids with one argument.
        final String[] uids = { uid };
        // The DTO carries the uid read from PrivateStorage, while the userUid field is passed
        // separately and ends up on the request object itself.
        BaseApiRequest apiRequest = new ContactAPIUidLookupRequest(this,
                new CsgAliasLookupRequestDTO(PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID), uids, true),
                userUid);
        requestQueue.add(apiRequest.request);
    }

    /**
     * Called with no arguments, this still sends a lookup with an empty uid array.
     */
    public void lookupUids(final String... uids) {
        BaseApiRequest apiRequest = new ContactAPIUidLookupRequest(this,
                new CsgAliasLookupRequestDTO(PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID), uids, true),
                userUid);
        requestQueue.add(apiRequest.request);
    }

    @Override
    public void onContactsFound(final Map<String, ContactQueryResponseDto> contactQueryResponses) {
        if (this.listener != null) {
            this.listener.onContactsFound(contactQueryResponses);
        }
    }

    @Override
    public void onNoContactsFound() {
        if (this.listener != null) {
            this.listener.onNoContactsFound();
        }
    }

    @Override
    public void onTimeout() {}

    @Override
    public void onGenericError() {
        if (this.listener != null) {
            this.listener.onGenericError();
        }
    }

    @Override
    public void onNoConnection() {
        if (this.listener != null) {
            this.listener.onNoConnection();
        }
    }

    @Override
    public void onSslError(String cause, Throwable error) {
        if (this.listener != null) {
            this.listener.onSslError(cause, error);
        }
    }
}
