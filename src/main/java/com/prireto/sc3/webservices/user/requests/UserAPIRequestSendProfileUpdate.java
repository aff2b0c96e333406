/*
 * Sends a profile update as a PUT to the profile URL. The update's uid goes in as a query
 * parameter and the whole object goes in as the JSON body. A parsed reply is handed to
 * UserAPI.onProfileResponse.
 */
package com.prireto.sc3.webservices.user.requests;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.soltavia.csg4.services.CsgProvider;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.user.UserAPI;
import com.prireto.sc3.webservices.user.structs.UserAPIProfileResponse;
import com.prireto.sc3.webservices.user.structs.UserAPIProfileUpdate;

import java.net.URL;
import java.util.HashMap;

public class UserAPIRequestSendProfileUpdate extends UserAPIRequest {

	public UserAPIRequestSendProfileUpdate (UserAPIProfileUpdate body) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", body.getUid());
				
		URL url = ApiRequest.buildUrlWithParams(CsgProvider.INSTANCE.getUrlProvider().getProfileUrl(), params);
		// url keeps the uid parameter. The other URL passed to ApiRequest is the result of
		// stripQueryParams on it.
		URL cleanForHockeyUrl = ApiRequest.stripQueryParams(url);

		request = new ApiRequest(
				Request.Method.PUT,
				cleanForHockeyUrl,
				url,
				NetworkFunctions.gson.toJson(body),
				this,
				this,
				ApiRequest.APIType.USER);
	}

	@Override
	public void onResponse(String jsonString) {
		// TextUtils.isEmpty is true for null as well as for an empty string, so neither kind of
		// body reaches the listener.
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				
				UserAPIProfileResponse fromJson = null;
				
				// A parse that yields null is dropped without any callback.
				if ((fromJson = NetworkFunctions.gson.fromJson(jsonString, UserAPIProfileResponse.class)) != null) {					
					if (listener4 != null) {						
						((UserAPI) listener4).onProfileResponse(fromJson);
					}		
				}				
			} catch (Exception e) {
				String dataString = "Data: " + jsonString;
				// Any failure, whether in parsing or inside the listener call, is rethrown
				// unchecked with the original cause attached.
				throw new RuntimeException("JSON Exception", e);
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Errors are only printed, so the listener gets no callback for a failed update.
		error.printStackTrace();
	}
		
}
