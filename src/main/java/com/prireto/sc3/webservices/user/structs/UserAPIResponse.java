/*
 * Shared base for user-service replies. If the reply omits code or result, they keep E0000 and
 * Integer.MAX_VALUE. getCode maps the raw string through Responses.getResponse.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.webservices.user.UserApiResponses.Responses;

public class UserAPIResponse {

	public static final String UNKNOWN_ERROR_CODE = "E0000";
	
	@SerializedName("code")
	public String code = UNKNOWN_ERROR_CODE;

	@SerializedName("result")
	public int result = Integer.MAX_VALUE;
	
	public Responses getCode() {
		return Responses.getResponse(code);
	}

	public int getResult() {
		return result;
	}

}
