package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

/**
 * The sign-in reply: its code, the profile, and what the app keeps for the account (user and
 * device id, the token its signed requests carry, the call switch it registers with).
 */
public class UserAPISignInResponse extends UserAPIProfileResponse {

	@SerializedName("uid")
	public String uid;

	@SerializedName("did")
	public String did;

	@SerializedName("signalling_token")
	public String signalling_token;

	@SerializedName("switch_address")
	public String switch_address;

}
