/*
 * Reset-password reply: the uid, empty by default, plus the inherited code and result.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

public class UserAPIResetPasswordResponse extends UserAPIResponse {

	@SerializedName("uid")
	public String uid = "";

	public String getUID() {
		return uid;
	}	

}
