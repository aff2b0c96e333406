package com.prireto.sc3.webservices.user.requests;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.soltavia.csg4.api.CsgBasicUrlProvider;
import com.google.gson.JsonParseException;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.user.UserAPI;
import com.prireto.sc3.webservices.user.structs.UserAPIResetPassword;
import com.prireto.sc3.webservices.user.structs.UserAPIResetPasswordResponse;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;

public class UserAPIRequestSendResetPassword extends UserAPIRequest {

	/**
	 * Builds its own URL provider from the given server address instead of using the shared
	 * provider.
	 */
	public UserAPIRequestSendResetPassword (UserAPIResetPassword body, String userApiServerUrl) {
	
		HashMap<String, String> params = new HashMap<String, String>();
				
		URL url = ApiRequest.buildUrlWithParams(new CsgBasicUrlProvider(userApiServerUrl).getResetPasswordUrl(), params);
		URL cleanForHockeyUrl = ApiRequest.stripQueryParams(url);

		request = new ApiRequest(
				Request.Method.POST,
				cleanForHockeyUrl,
				url,
				NetworkFunctions.gson.toJson(body),
				this,
				this,
				ApiRequest.APIType.USER);
		    
		// Retrying is switched off for this request only.
		retryEnabled = false;
	}

	@Override
	public void onResponse(String jsonString) {
		if (!TextUtils.isEmpty(jsonString)) { 
			handleResponse(jsonString);
		} else {
			Logger.logMessage(UserAPIRequestSendResetPassword.class.getName(), "[RESET PASS] Reset pass empty response");
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// An error that carries a body is parsed like a success, since the reset reply holds its
		// own code and result. Only errors without a body go to handleVolleyError.
		try {
			if(error.networkResponse != null) {
				// UTF-8 is always supported, so the catch below only satisfies the checked
				// exception.
				String jsonString = new String(error.networkResponse.data,"utf-8");
				Logger.logMessage(getClass().getName(), "[RESET PASS] Reset pass ERROR response received" + jsonString);
				handleResponse(jsonString);
			} else {
				handleVolleyError(error);
			}
		} catch(UnsupportedEncodingException e) {
			Logger.logMessageWithException(UserAPIRequestSendResetPassword.class.getName(), "[RESET PASS] Unsupported encoding in ERROR response", e);
		}
	}
	
	/**
	 * Used by both the success and error paths. A null parse result becomes a generic error.
	 * Malformed JSON is logged and reported as a generic error. Any other exception, including one from the listener,
	 * is rethrown.
	 */
	public final void handleResponse(String jsonString) {
		try {
			
			UserAPIResetPasswordResponse fromJson = NetworkFunctions.gson.fromJson(jsonString, UserAPIResetPasswordResponse.class);
			
			if (listener4 != null) {
				Logger.logMessage(getClass().getName(), "[RESET PASS] Reset pass response received, notifying listener...");
				if(fromJson != null) {
					((UserAPI) listener4).onResetPasswordResponse(fromJson);
				} else {
					listener4.onGenericError();
				}
			} else {
				Logger.logMessage(getClass().getName(), "[RESET PASS] Reset pass response received, but there is no listener");
			}
		} catch (JsonParseException jsonParseEx) {
			Logger.logMessageWithException(UserAPIRequestSendResetPassword.class.getName(), "[RESET PASS] JSON parsing error", jsonParseEx);
			if (listener4 != null) {
				listener4.onGenericError();
			}
		} catch (Exception e) {
			Logger.logMessage("HockeyLog", "Data: " + jsonString);
			throw new RuntimeException("JSON Exception", e);
		}
	}
		
}
