/*
 * Builds one POST to the alias lookup URL with the serialized lookup DTO, and turns the server's
 * answer into contact callbacks. A non-empty body is parsed as a map of contact DTOs and passed to
 * onContactsFound. Every error ends in onNoContactsFound.
 */
package com.prireto.sc3.webservices.contact.requests;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.soltavia.csg4.api.CsgAliasLookupRequestDTO;
import com.soltavia.csg4.services.CsgProvider;
import com.google.gson.reflect.TypeToken;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.contact.ContactQueryResponseDto;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.Map;

public class ContactAPIUidLookupRequest extends ContactAPIRequest {

    public ContactAPIUidLookupRequest(ContactAPIListener apiListener, CsgAliasLookupRequestDTO lookupRequest,
                                      String userUid) {
        super(apiListener);
        // Adds a nonce to the lookup URL; both this URL and its copy without query parameters are
        // handed to ApiRequest.
        URL url = ApiRequest.createUrlWithNonce(CsgProvider.INSTANCE.getUrlProvider().getAliasLookupUrl());
        URL fakeUrl = ApiRequest.stripQueryParams(url);
        this.request = new ApiRequest(Request.Method.POST, fakeUrl, url,
                NetworkFunctions.gson.toJson(lookupRequest), this, this, ApiRequest.APIType.CONTACT);
        // Set after construction, so the ApiRequest exists before the uid is attached to it.
        this.request.userUid = userUid;
    }

    @Override
    public void onResponse(String responseMsg) {
        // A null or empty body is reported as no contacts instead of being handed to Gson.
        if (responseMsg == null || responseMsg.isEmpty()) {
            listener2.onNoContactsFound();
        } else {
            // The anonymous TypeToken subclass keeps the generic key and value types, so Gson
            // builds a Map of ContactQueryResponseDto instead of raw maps.
            Type type = new TypeToken<Map<String, ContactQueryResponseDto>>(){}.getType();
            Map<String, ContactQueryResponseDto> dtos =
                    (Map<String, ContactQueryResponseDto>) NetworkFunctions.gson.fromJson(responseMsg, type);
            listener2.onContactsFound(dtos);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only NoConnectionError goes through handleVolleyError. Every error, whatever its type, ends
        // with onNoContactsFound below.
        if (!(error instanceof ServerError)) {
            if (error instanceof NoConnectionError) {
                handleVolleyError(error);
            } else if (!(error instanceof NetworkError)) {
                boolean timedOut = error instanceof TimeoutError;
            }
        }

        listener2.onNoContactsFound();
    }
}
