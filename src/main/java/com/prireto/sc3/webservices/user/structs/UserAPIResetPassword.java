/*
 * Reset-password request body that holds only the email, serialized under the key email.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

public class UserAPIResetPassword extends BaseUserApiRequest {
    
	@SerializedName("email")
	public String email;

	public UserAPIResetPassword(String email) {		
		this.email = email;
	}
		
}
