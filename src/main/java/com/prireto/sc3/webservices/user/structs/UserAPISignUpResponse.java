package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

/**
 * The sign-up reply: its code (E0205 when the account was made) and the token and address the
 * sign-up completed screen offers for contacting support.
 */
public class UserAPISignUpResponse extends UserAPIResponse {

	@SerializedName("verification_support_email_token")
	public String verification_support_email_token;

	@SerializedName("verification_support_email_address")
	public String verification_support_email_address;

}
