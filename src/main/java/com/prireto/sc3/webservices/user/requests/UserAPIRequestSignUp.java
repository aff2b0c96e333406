/*
 * Builds one POST whose body is the sign-up struct turned to JSON by the shared Gson, with retries
 * off. A success and an error that carries a JSON body go through the same decoding, so UserAPI
 * reads the reply's code in one place.
 */
package com.prireto.sc3.webservices.user.requests;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.soltavia.csg4.api.CsgBasicUrlProvider;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.user.UserAPI;
import com.prireto.sc3.webservices.user.structs.UserAPISignUp;
import com.prireto.sc3.webservices.user.structs.UserAPISignUpResponse;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Creates an account on the server the user chose. The reply, or an error that carries one, goes
 * to UserAPI.onSignUpResponse; an error without a body to the transport callbacks.
 */
public class UserAPIRequestSignUp extends UserAPIRequest {

	public UserAPIRequestSignUp(UserAPISignUp body, String userApiServerUrl) {
		// No query parameters are added; the request gets both the stripped base URL and the full
		// one.
		URL url = ApiRequest.buildUrlWithParams(new CsgBasicUrlProvider(userApiServerUrl).getSignUpUrl(), new HashMap<String, String>());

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

	/**
	 * listener4 must hold a UserAPI when the reply arrives, or the cast throws.
	 */
	@Override
	public void onResponse(String jsonString) {
		((UserAPI) listener4).onSignUpResponse(NetworkFunctions.gson.fromJson(jsonString, UserAPISignUpResponse.class));
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Example: an HTTP error whose body is JSON is decoded like a success; a missing or
		// non-JSON body goes to handleVolleyError.
		if (error.networkResponse != null && NetworkFunctions.isValidJsonResponse(new String(error.networkResponse.data, StandardCharsets.UTF_8))) {
			onResponse(new String(error.networkResponse.data, StandardCharsets.UTF_8));
		} else {
			handleVolleyError(error);
		}
	}
}
