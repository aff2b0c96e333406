/*
 * Sign-up body: the UserAPIStruct credential and device fields plus first and last name. All of
 * them are set once in the constructor, and there are no setters.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

public class UserAPISignUp extends UserAPIStruct {
	
	@SerializedName("first_name")
	public String first_name;
	
	@SerializedName("last_name")
	public String last_name;
		
	public UserAPISignUp(String fingerprint, String[] core, String email, String password, String first_name, String last_name) {
		super(fingerprint, core, email, password);
		
		this.first_name = first_name;
		this.last_name = last_name;
	}

}
