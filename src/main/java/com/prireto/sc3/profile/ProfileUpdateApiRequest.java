/*
 * Receives the outcome of a profile-update call made through Volley, acting as both its success
 * and its error listener. Each path ends in the listener, which is cast to UserProfileUpdater and
 * so must be one: a non-empty body is parsed by Gson into a ProfileResponseModel and passed to
 * onProfileUpdated, while an empty body or any error calls onProfileUpdateFailed.
 */
package com.prireto.sc3.profile;

import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.prireto.sc3.logging.Logger;

import java.io.UnsupportedEncodingException;

public class ProfileUpdateApiRequest implements Response.ErrorListener, Response.Listener<String> {

    public final String url;
    public final String body;
    public final RequestQueue requestQueue;
    public final String authToken;
    public final Gson gson;
    public final ProfileUpdateListener listener;

    public ProfileUpdateApiRequest(String url, String body, RequestQueue requestQueue, String authToken,
                            Gson gson, ProfileUpdateListener listener) {
        this.url = url;
        this.body = body;
        this.requestQueue = requestQueue;
        this.authToken = authToken;
        this.gson = gson;
        this.listener = listener;
    }

    @Override
    public void onResponse(String response) {
        // TextUtils.isEmpty also treats null as empty, so a null body takes the failure branch.
        if (!TextUtils.isEmpty(response)) {
            ProfileUpdateListener.ProfileResponseModel model = gson.fromJson(response,
                    ProfileUpdateListener.ProfileResponseModel.class);
            ((UserProfileUpdater) listener).onProfileUpdated(model);
        } else {
            Logger.logMessage(ProfileUpdateApiRequest.class.getSimpleName(),
                    "[PROFILE UPDATE] Empty response from server");
            ((UserProfileUpdater) listener).onProfileUpdateFailed();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stays as the logged text when there is no error body or when UTF-8 decoding throws.
        String message = "Unknow error";
        try {
            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                message = new String(error.networkResponse.data, "utf-8");
            }
        } catch (UnsupportedEncodingException ignored) {}

        Logger.logMessage(ProfileUpdateApiRequest.class.getSimpleName(), "Error response: " + message);
        ((UserProfileUpdater) listener).onProfileUpdateFailed();
    }
}
