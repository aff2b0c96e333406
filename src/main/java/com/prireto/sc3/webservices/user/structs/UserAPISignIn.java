/*
 * Sign-in body. The constructor's password reaches enc_password through UserAPIStruct. The
 * separate password and device_id fields here keep null and zero.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

public class UserAPISignIn extends UserAPIStruct {

	@SerializedName("password")
	public String password = null;

	@SerializedName("device_id")
	public int device_id = 0;

	public UserAPISignIn(String fingerprint, String[] core, String email, String password) {
		super(fingerprint, core, email, password);

		this.email = email;
	}	

}
