package com.prireto.sc3.webservices.user.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soltavia.csg4.api.CsgBasicUrlProvider;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.user.structs.UserAPISignIn;
import com.prireto.sc3.webservices.user.structs.UserAPISignInResponse;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Signs in on the server the user chose. The reply, or an error that carries one, goes to
 * signInListener (its code tells success from a refusal); an error without a body to the
 * transport callbacks.
 */
public class UserAPIRequestSignIn extends UserAPIRequest {

	public final Response.Listener<UserAPISignInResponse> signInListener;

	public UserAPIRequestSignIn(UserAPISignIn body, String userApiServerUrl, Response.Listener<UserAPISignInResponse> signInListener) {
		this.signInListener = signInListener;
		URL url = ApiRequest.buildUrlWithParams(new CsgBasicUrlProvider(userApiServerUrl).getSignInUrl(), new HashMap<String, String>());

		request = new ApiRequest(
				Request.Method.POST,
				ApiRequest.stripQueryParams(url),
				url,
				NetworkFunctions.gson.toJson(body),
				this,
				this,
				ApiRequest.APIType.USER);

		retryEnabled = false;
	}

	@Override
	public void onResponse(String jsonString) {
		signInListener.onResponse(NetworkFunctions.gson.fromJson(jsonString, UserAPISignInResponse.class));
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (error.networkResponse != null && NetworkFunctions.isValidJsonResponse(new String(error.networkResponse.data, StandardCharsets.UTF_8))) {
			onResponse(new String(error.networkResponse.data, StandardCharsets.UTF_8));
		} else {
			handleVolleyError(error);
		}
	}
}
