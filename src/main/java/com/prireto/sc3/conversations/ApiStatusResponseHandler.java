/*
 * Handles the Volley reply to a status-setting request. A non-null body is parsed as a JSON object
 * whose values are SetStatusForGuidResponse entries, and the map goes to handleResponses on the
 * listener cast to StatusSetter. If parsing or handling throws, or Volley reports an error, it
 * calls resumeActive instead. A null body does nothing.
 */
package com.prireto.sc3.conversations;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prireto.sc3.conversations.responses.SetStatusForGuidResponse;

import java.lang.reflect.Type;
import java.util.Map;

public class ApiStatusResponseHandler implements Response.ErrorListener, Response.Listener<String> {

    public final SetStatusResponseListener listener;
    public final Gson gson;

    public ApiStatusResponseHandler(SetStatusResponseListener listener, Gson gson) {
        this.listener = listener;
        this.gson = gson;
    }

    @Override
    public void onResponse(String response) {
        if (response != null) {
            try {
                // The anonymous TypeToken subclass keeps the full generic map type at runtime, so
                // Gson builds SetStatusForGuidResponse values rather than plain maps.
                Type type = new TypeToken<Map<String, SetStatusForGuidResponse>>() {}.getType();
                Map<String, SetStatusForGuidResponse> responses = gson.fromJson(response, type);
                ((StatusSetter) listener).handleResponses(responses);
            } catch (Exception ex) {
                ((StatusSetter) listener).resumeActive();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError ex) {
        ((StatusSetter) listener).resumeActive();
    }

    /**
     * Marker type with no methods; the handler casts whatever it receives to StatusSetter.
     */
    public interface SetStatusResponseListener {
    }
}
